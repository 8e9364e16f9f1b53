import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;

/**
 * A double-buffered Panel.
 */

public abstract class BufferedPanel extends Panel {

    private boolean ready, updating;
    private Image buffer;
    private Dimension bufferSize = new Dimension();
    private boolean painting = true;
    private long lastRepaintTime = 0;

    public BufferedPanel() {
    }

    public void paint(Graphics g) {
        painting = true;
        try {
            // Paint through the buffer while not ready or while updating
            boolean useBuffer = !ready || updating;

            Dimension size = size();
            if (!useBuffer) {
                g.setColor(getBackground());
                g.fillRect(0, 0, size.width, size.height);
                g.setColor(getForeground());
                paintContent(g);
                return;
            }

            // Do not recreate buffer unless dimensions increase
            // otherwise overwrite all pixels in buffer
            Rectangle clip = g.getClipRect();
            if (clip != null) clip = clip.intersection(new Rectangle(0, 0, size.width, size.height));
            int clipX1 = (clip != null ? clip.x : 0);
            int clipY1 = (clip != null ? clip.y : 0);
            int clipW = (clip != null ? clip.width : size.width);
            int clipH = (clip != null ? clip.height : size.height);

            // Keeps the image at least 1x1 even when the clip is empty.
            Dimension clipRegionSize = new Dimension(Math.max(clipW, 1), Math.max(clipH, 1));
            if (bufferSize.width < clipRegionSize.width || bufferSize.height < clipRegionSize.height) {
                // Dispose of the older buffer if necessary
                if (buffer != null) {
                    buffer.getGraphics().dispose();
                    buffer.flush();
                }
                buffer = createImage(Math.max(clipW, 1), Math.max(clipH, 1));
                bufferSize = clipRegionSize;
            }
            Graphics bufferGraphics = buffer.getGraphics();
            bufferGraphics.setClip(0, 0, clipW, clipH);
            // Shifting by the clip origin lets paintContent keep using panel coordinates while
            // only the clipped part lands in the buffer.
            bufferGraphics.translate(-clipX1, -clipY1);

            // Fill bk and paint contents
            bufferGraphics.setColor(getBackground());
            bufferGraphics.fillRect(0, 0, size.width, size.height);
            bufferGraphics.setColor(getForeground());
            paintContent(bufferGraphics);

            // Paint to screen
            g.drawImage(buffer, clipX1, clipY1, clipW + clipX1, clipH + clipY1, 0, 0, clipW, clipH, null);

            // Do not leave any extra resources on this bad boy!
            bufferGraphics.dispose();
        } catch (Exception e) {
            g.setColor(Color.black);
            g.drawString("Exception: " + e, 0, 20);
            e.printStackTrace();
        }
    }

    /**
     * Paint the contents of this panel.
     */
    public abstract void paintContent(Graphics g);

    /**
     * Update sans erase.
     */
    public void update(Graphics g) {
        // Skips the default erase, since paint already fills the background; erasing first would
        // make it flicker.
        paint(g);
    }

    /**
     * Do not draw to the screen, draw to the buffer
     * to avoid flickering.
     */
    public void setUpdating(boolean b) {
        updating = b;
    }

    /**
     * Mark ready for display, so as to prevent a "black frame" from
     * showing up.
     */
    public void markReady() {
        ready = true;
    }

    public boolean isUpdating() {
        return updating;
    }

}
