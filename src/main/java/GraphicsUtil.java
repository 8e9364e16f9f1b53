import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Graphics and layout utilities.
 */

public class GraphicsUtil {
	private static int[] FILL_MODES = new int[4];
	static {
		// Index 0 is left as 0, which is GridBagConstraints.NONE.
		FILL_MODES[1] = GridBagConstraints.HORIZONTAL;
		FILL_MODES[2] = GridBagConstraints.VERTICAL;
		FILL_MODES[3] = GridBagConstraints.BOTH;
	}
	
	// Laid out like a numeric keypad, 0 and 5 being the center
	private static int[] ANCHOR_MODES = {
		GridBagConstraints.CENTER, 
		GridBagConstraints.NORTHWEST, 
		GridBagConstraints.NORTH, 
		GridBagConstraints.NORTHEAST, 
		GridBagConstraints.WEST, 
		GridBagConstraints.CENTER, 
		GridBagConstraints.EAST, 
		GridBagConstraints.SOUTHWEST, 
		GridBagConstraints.SOUTH, 
		GridBagConstraints.SOUTHEAST
	};
	
	/**
	 * Display a vertical gradient in the specified rectangle.
	 */
	public static void drawGradient(Graphics g, int x, int y, int w, int h, Color top, Color bottom) {
		float f;
		for (int row = 0; row < h; row++) {
			// f runs from 0 up to (h-1)/h, so the last row is just short of the bottom colour.
			// With h <= 0 nothing is drawn.
			f = (float) row / h;
			g.setColor(new Color(interpolate(top.getRed(), bottom.getRed(), f), interpolate(top.getGreen(), bottom.getGreen(), f), interpolate(top.getBlue(), bottom.getBlue(), f)));
			g.drawLine(x, y + row, x + w, y + row);
		}
	}

	/**
	 * Build GridBagConstraints quickly.
	 */
 	public static GridBagConstraints makeConstraints(int x, int y, String desc) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.anchor = GridBagConstraints.WEST;
		if (desc != null) {
			// Key letters are also the delimiters and are returned as tokens, so "x1y1f3t15" reads
			// as pairs: key x=1, y=1, f=3, t=15.
			StringTokenizer toke = new StringTokenizer(desc, "whafxypiltrb", true);
			while (toke.hasMoreTokens()) { 
				try {
					String what = toke.nextToken();
					// A missing or non-numeric value, or an anchor or fill index out of range,
					// stops parsing. Keys read before it stay applied and the rest are ignored.
					int amt = Integer.parseInt(toke.nextToken());
					if(what.equals("w")) {	// Grid width
						gbc.gridwidth = amt;
					} else if(what.equals("h")) { // Grid height
						gbc.gridheight = amt;
					} else if(what.equals("a")) { // Anchor mode
						gbc.anchor = ANCHOR_MODES[amt];
					} else if(what.equals("f")) { // Fill mode
						gbc.fill = FILL_MODES[amt];
					} else if(what.equals("x")) { // Weight x
						gbc.weightx = amt;
					} else if(what.equals("y")) { // Weight y
						gbc.weighty = amt;
					} else if(what.equals("p")) { // Padding (both)
						gbc.ipadx = amt;
						gbc.ipady = amt;
					} else if(what.equals("i")) { // Insets (all sides)
						gbc.insets = new Insets(amt, amt, amt, amt);
					} else if(what.equals("l")) { // Left inset
						// Changes only this instance, because a new GridBagConstraints gets its
						// own Insets.
						gbc.insets.left = amt;
					} else if(what.equals("t")) { // Top inset
						gbc.insets.top = amt;
					} else if(what.equals("r")) { // Right inset
						gbc.insets.right = amt;
					} else if(what.equals("b")) { // Bottom inset
						gbc.insets.bottom = amt;
					} else {
						System.out.println("?GBC:" + what);
					}
				} catch(Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}
		return gbc; 
	}
	
	
	/**
	 * Utility function for drawGradient.
	 */
	private static int interpolate(int lo, int hi, float mix) {
		// Same as lo + (hi - lo) * mix, truncated toward zero. For example lo=200, hi=100, mix=0.5
		// gives 150.
		return (int) (lo + hi * mix - lo * mix);
	}
	
	/**
	 * Ensure that a number uses two digits.
	 */
	private static String twoDigits(int x) {
		return (x < 10 ? "0" : "") + x;
	}
	
	/**
	 * Format time HH:MM.SS
	 */	
	public static String formatTime(Date t) {
		return twoDigits(t.getHours()) + ":" + twoDigits(t.getMinutes()) + "." + twoDigits(t.getSeconds());
	}
	
	/**
	 * Format time from long
	 */
	public static String formatTime(long t) {
		return formatTime(new Date(t));
	}
	

}
