/*
 * Draws a row of bars, one per LatencyGraph.TIME_SPANS entry, between a zoom-down icon on the left
 * and a zoom-up icon on the right, highlighting the selected index. Clicking an icon steps the
 * selection down or up and clicking a bar selects it directly; each click posts an ACTION_EVENT so
 * a listener can read getSelectedIndex. Both icons are loaded from the applet's code base on first
 * paint, blocking on a MediaTracker until they arrive.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;

/**
 * A zoom control-esque widget.
 */
public class ZoomBar extends Panel {

    /**
     * Starts on the last stop.
     */
    private int selectedIndex = LatencyGraph.TIME_SPANS.length - 1;
    private Image zoomUpImage, zoomDownImage;
    private PingGrapherApplet applet;

    public boolean mouseExit(Event evt, int x, int y) {
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        return true;
    }

    public ZoomBar(PingGrapherApplet applet) {
        this.applet = applet;
    }

    public void paint(Graphics g) {
        if (zoomUpImage == null || zoomDownImage == null) {
            zoomUpImage = applet.getImage(applet.getCodeBase(), "zoomup.gif");
            zoomDownImage = applet.getImage(applet.getCodeBase(), "zoomdown.gif");

            MediaTracker mt = new MediaTracker(this);
            mt.addImage(zoomUpImage, 1);
            mt.addImage(zoomDownImage, 2);
            try {
                mt.waitForAll();
            } catch (Exception e) {
            }
        }

        int h = size().height;
        int zy = (h / 2) - zoomDownImage.getHeight(null);
        System.out.println("zy=" + zy);

        // Zoom-down icon
        g.drawImage(zoomDownImage, 0, h / 2 - zoomDownImage.getHeight(null) / 2, null);

        // Shifts the bars right past the 19 px left icon.
        g.translate(19, 0);
        int nStops = LatencyGraph.TIME_SPANS.length;
        int minH = 5, maxH = 25;
        for (int i = 0; i < nStops; i++) {
            // Heights grow linearly with the index: six stops give 5, 8, 11, 15, 18 and 21 px.
            int selH = minH + (i * (maxH - minH)) / nStops;
            GraphicsUtil.drawGradient(
                    g, i * 8, maxH - selH, 5, selH + 1,
                    (i == selectedIndex ? new Color(255, 152, 77) : new Color(77, 86, 255)),
                    (i == selectedIndex ? new Color(255, 77, 81) : new Color(136, 77, 255)));
            g.drawRect(i * 8, maxH - selH, 5, selH);
        }

        g.drawImage(zoomUpImage, (nStops * 8), h / 2 - zoomUpImage.getHeight(null) / 2, null);
    }

    public Dimension minimumSize() {
        // Six stops give 6 * 8 - 2 + 38 = 84 px wide.
        return new Dimension(LatencyGraph.TIME_SPANS.length * 8 - 2 + 19 + 19, 26);
    }

    public boolean mouseDown(Event evt, int x, int y) {
        // Graph icons are 5 px wide, 8 px on center
        int nStops = LatencyGraph.TIME_SPANS.length;
        // Bars sit 8 px apart and use the first six pixels of each cell, so clicks in the gaps are
        // ignored: x 38 falls on bar 2, x 25 falls in a gap. Beyond the last bar, x 67 and above
        // step the selection up.
        if (x < 19 || (x - 19) % 8 <= 5 || x - 19 > nStops * 8) {
            selectedIndex
                    = x < 19 ? Math.max(0, selectedIndex - 1)
                    : (x >= (nStops * 8) + 19
                    ? Math.min(selectedIndex + 1, nStops - 1) : (x - 19) / 8);
            postEvent(new Event(this, Event.ACTION_EVENT, null));
            repaint();
        }
        return true;
    }

    public Dimension preferredSize() {
        return minimumSize();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean mouseMove(Event evt, int x, int y) {
        int nStops = LatencyGraph.TIME_SPANS.length;
        // The hand cursor shows over icons and bars, the default cursor over the gaps.
        setCursor(new Cursor(x >= 19 && (x - 19) % 8 > 5 && x - 19 <= nStops * 8 ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
        return true;
    }

}
