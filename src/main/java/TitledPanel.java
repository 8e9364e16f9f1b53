/*
 * Wraps one content panel in a rounded frame with a gradient title bar and gradient body,
 * reserving the bar's height through the content's GridBag insets and adding the frame to the
 * content's sizes.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Panel;

/**
 * Simple titled panel with rounded corners.
 */

public class TitledPanel extends Panel {	
    private static final int TITLE_BAR_HEIGHT = 15;
	
	private String title;
    private Panel content;
	
	public TitledPanel(Panel p, String t) {
        this(p, t, true);
	}
	
	public TitledPanel(Panel p, String t, boolean preserveSpaceReserved) {
		super();

		title = t;
        content = p;

		setLayout(new GridBagLayout());
        // The spec reads weight x 1, weight y 1, fill both, then insets of 15 at the top and 5 on
        // the bottom, left and right, so the content fills the frame below the title bar.
        add(p, GraphicsUtil.makeConstraints(0, 0, "x1y1f3t" + TITLE_BAR_HEIGHT + "b5l5r5"));
	}
	
	public void paint(Graphics g) {
		int width = size().width;
		int height = size().height;
		
		GraphicsUtil.drawGradient(g, 1, 1, width, TITLE_BAR_HEIGHT - 2, new Color(192, 208, 240), new Color(247, 247, 247));
		g.setColor(new Color(21, 50, 144));
		g.setFont(new Font("Helvetica", Font.BOLD, 11));
		g.drawString(title, 13, TITLE_BAR_HEIGHT - 4);
		GraphicsUtil.drawGradient(g, 1, TITLE_BAR_HEIGHT - 1, width - 3, height - TITLE_BAR_HEIGHT, new Color(247, 247, 247), new Color(226, 234, 243));
		g.setColor(new Color(133, 150, 202));
		g.drawRoundRect(0, 0, width - 1, height - 1, 8, 8);

		super.paint(g);
	}
	
	public Dimension minimumSize() {
        Dimension size = content.minimumSize();
		// Adds 4 px of width and the title bar plus 2 px of height to the content's size.
		return new Dimension(size.width + 4, size.height + TITLE_BAR_HEIGHT + 2);
	}
	
	public Dimension preferredSize() {
        Dimension size = content.preferredSize();
        return new Dimension(size.width + 4, size.height + TITLE_BAR_HEIGHT + 2);
	}
}
