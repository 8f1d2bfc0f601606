/*
 * A Swing panel that paints a grid of color cells and reports the cell under a mouse press to
 * registered ColorListener objects. The constructor stores the grid and the initially selected
 * color, then installs one mouse listener for presses, moves and exits. Presses go to the
 * listeners, while moves and exits update the rollover color and repaint. Cell size, spacing and
 * margin are recomputed from the grid's dimensions in getPreferredSize, getColor and
 * paintComponent, so hit testing and drawing share one layout. The static factories build default
 * grids from packed RGB tables and make the first cell fully transparent.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;

public class ColorSwatch extends JPanel {

  /**
   * Listeners are notified in registration order on each mouse press; the field is transient, so
   * it is skipped when the panel is serialized.
   */
  private final transient ArrayList<ColorListener> listeners = new ArrayList<>();

	/**
	 * Grid indexed [row][column]. Every row is taken to be as long as row 0 and every cell to be
	 * non-null, because painting calls getAlpha on each cell and the layout reads only
	 * colors[0].length for the column count.
	 */
	private Color[][] colors;
	/**
	 * Initially selected color, outlined in black wherever an equal cell appears; nothing in this
	 * class changes it after construction.
	 */
	private Color color;
	/**
	 * Color of the cell under the pointer, or null when the pointer is outside the grid or has
	 * left the panel; every cell equal to it gets an outline.
	 */
	private Color rolloverColor = null;
	private static final Color ROLLOVER_COLOR = Color.BLACK;

	/**
	 * Packed 0xRRGGBB values in nine rows of thirteen, read by getDefaultColors.
	 */
	private static final int[][] DEFAULT_COLORS2 = { 
    { 0x330000, 0x333300, 0x193300, 0x003300, 0x003319, 0x003333, 0x001933, 0x000033, 0x190033, 0x330033, 0x330019, 0x000000, 0x000000 },
    { 0x660000, 0x663300, 0x666600, 0x336600, 0x006600, 0x006633, 0x006666, 0x003366, 0x000066, 0x330066, 0x660066, 0x660033, 0x202020 },
    { 0x990000, 0x994c00, 0x999900, 0x4c9900, 0x009900, 0x00994c, 0x009999, 0x004c99, 0x000099, 0x4c0099, 0x990099, 0x99004c, 0x404040 },
    { 0xcc0000, 0xcc6600, 0xcccc00, 0x66cc00, 0x00cc00, 0x00cc66, 0x00cccc, 0x0066cc, 0x0000cc, 0x6600cc, 0xcc00cc, 0xcc0066, 0x606060 },
    { 0xff0000, 0xff8000, 0xffff00, 0x80ff00, 0x00ff00, 0x00ff80, 0x00ffff, 0x0080ff, 0x0000ff, 0x7f00ff, 0xff00ff, 0xff007f, 0x808080 },
    { 0xff3333, 0xff9933, 0xffff33, 0x99ff33, 0x33ff33, 0x33ff99, 0x33ffff, 0x3399ff, 0x3333ff, 0x9933ff, 0xff33ff, 0xff3399, 0xa0a0a0 },
    { 0xff6666, 0xffb266, 0xffff66, 0xb2ff66, 0x66ff66, 0x66ffb2, 0x66ffff, 0x66b2ff, 0x6666ff, 0xb266ff, 0xff66ff, 0xff66b2, 0xc0c0c0 },
    { 0xff9999, 0xffcc99, 0xffff99, 0xccff99, 0x99ff99, 0x99ffcc, 0x99ffff, 0x99ccff, 0x9999ff, 0xcc99ff, 0xff99ff, 0xff99cc, 0xffffff },
    { 0xffcccc, 0xffe5cc, 0xffffcc, 0xe5ffcc, 0xccffcc, 0xccffe5, 0xccffff, 0xcce5ff, 0xccccff, 0xe5ccff, 0xffccff, 0xffcce5, 0xffffff } };

	/**
	 * Packed 0xRRGGBB values in one flat list; getDefaultColors2 wraps it column by column into an
	 * 11-row grid.
	 */
	private static final int[] DEFAULT_COLORS = {
	    0x000000, 0x000000, 0x696969, 0x808080, 0xa9a9a9, 0xc0c0c0, 0xd3d3d3, 0xdcdcdc, 0xf5f5f5, 0xffffff, // Grays
	    0x8b0000, 0xa52a2a, 0xb22222, 0xdc143c, 0xff0000, 0xff6347, 0xff7f50, 0xcd5c5c, 0xf08080, 0xe9967a, // Reds
	    0xfa8072, 0xffa07a, 0xff4500, 0xff8c00, 0xffa500, 0xffd700, 0xb8860b, 0xdaa520, 0xeee8aa, 0xbdb76b, // Yellows
	    0xf0e68c, 0x808000, 0xffff00, 0x9acd32, 0x556b2f, 0x6b8e23, 0x7cfc00, 0x7fff00, 0xadff2f, 0x006400, // Greens
	    0x008000, 0x228b22, 0x00ff00, 0x32cd32, 0x90ee90, 0x98fb98, 0x8fbc8f, 0x00fa9a, 0x00ff7f, 0x2e8b57, // Greens
	    0x66cdaa, 0x3cb371, 0x20b2aa, 0x2f4f4f, 0x008080, 0x008b8b, 0x00ffff, 0x00ffff, 0xe0ffff, 0x00ced1, // Blues
	    0x40e0d0, 0x48d1cc, 0xafeeee, 0x7fffd4, 0xb0e0e6, 0x5f9ea0, 0x4682b4, 0x6495ed, 0x00bfff, 0x1e90ff, // Blues 
	    0xadd8e6, 0x87ceeb, 0x87cefa, 0x191970, 0x000080, 0x00008b, 0x0000cd, 0x0000ff, 0x4169e1, 0x8a2be2, // Blues 
	    0x4b0082, 0x483d8b, 0x6a5acd, 0x7b68ee, 0x9370db, 0x8b008b, 0x9400d3, 0x9932cc, 0xba55d3, 0x800080, // Purples
	    0xd8bfd8, 0xdda0dd, 0xee82ee, 0xff00ff, 0xda70d6, 0xc71585, 0xdb7093, 0xff1493, 0xff69b4, 0xffb6c1, // Pinks
	    0xffc0cb, 0xfaebd7, 0xf5f5dc, 0xffe4c4, 0xffebcd, 0xf5deb3, 0xfff8dc, 0xfffacd, 0xfafad2, 0xffffe0, // Tans
	    0x8b4513, 0xa0522d, 0xd2691e, 0xcd853f, 0xf4a460, 0xdeb887, 0xd2b48c, 0xbc8f8f, 0xffe4b5, 0xffdead, // Browns
	    0xffdab9, 0xffe4e1, 0xfff0f5, 0xfaf0e6, 0xfdf5e6, 0xffefd5, 0xfff5ee, 0xf5fffa, 0x708090, 0x778899, // Whites 
	    0xb0c4de, 0xe6e6fa, 0xfffaf0, 0xf0f8ff, 0xf8f8ff, 0xf0fff0, 0xfffff0, 0xf0ffff, 0xfffafa, }; // Whites 

	private static final String[] DEFAULT_COLORS_NAME = {
	    "none", "black", "dim gray", "gray", "dark gray", "silver", "light gray", "gainsboro", "white smoke", "white", // Grays
	    "dark red", "brown", "firebrick", "crimson", "red", "tomato", "coral", "indian red", "light coral",
	    "dark salmon", // Reds
	    "salmon", "light salmon", "orange red", "dark orange", "orange", "gold", "dark golden rod", "golden rod",
	    "pale golden rod", "dark khaki", // yellows
	    "khaki", "olive", "yellow", "yellow green", "dark olive green", "olive drab", "lawn green", "chart reuse",
	    "green yellow", "dark green", // green
	    "green", "forest green", "lime", "lime green", "light green", "pale green", "dark sea green",
	    "medium spring green", "spring green", "sea green", // green
	    "medium aqua marine", "medium sea green", "light sea green", "dark slate gray", "teal", "dark cyan", "aqua",
	    "cyan", "light cyan", "dark turquoise", // blue
	    "turquoise", "medium turquoise", "pale turquoise", "aqua marine", "powder blue", "cadet blue", "steel blue",
	    "corn flower blue", "deep sky blue", "dodger blue", // blue
	    "light blue", "sky blue", "light sky blue", "midnight blue", "navy", "dark blue", "medium blue", "blue",
	    "royal blue", "blue violet", // blue
	    "indigo", "dark slate blue", "slate blue", "medium slate blue", "medium purple", "dark magenta", "dark violet",
	    "dark orchid", "medium orchid", "purple", // purples
	    "thistle", "plum", "violet", "fuchsia", "orchid", "medium violet red", "pale violet red", "deep pink", "hot pink",
	    "light pink", "pink", // pinks
	    "antique white", "beige", "bisque", "blanched almond", "wheat", "corn silk", "lemon chiffon",
	    "light golden rod yellow", "light yellow", "saddle brown", // tans
	    "sienna", "chocolate", "peru", "sandy brown", "burly wood", "tan", "rosy brown", "moccasin", "navajo white",
	    "peach puff", // browns
	    "misty rose", "lavender blush", "linen", "old lace", "papaya whip", "sea shell", "mint cream", "slate gray",
	    "light slate gray", "light steel blue", // whites
	    "lavender", "floral white", "alice blue", "ghost white", "honeydew", "ivory", "azure", "snow",	}; // whites

	private static final int[][] DEFAULT_COLORS3 = {
    { 0xffffff, 0xeeeeee, 0xdddddd, 0xcccccc, 0xbbbbbb, 0xaaaaaa, 0xffcc00, 0xff9900, 0xff6600, 0xff3300, 0x999999, 0x888888, 0x666666, 0x444444, 0x222222, 0x000000 },
    { 0x99cc00, 0x000000, 0x000000, 0x000000, 0x000000, 0xcc9900, 0xffcc33, 0xffcc66, 0xff9966, 0xff6633, 0xcc3300, 0x000000, 0x000000, 0x000000, 0x000000, 0xcc0033 },
    { 0xccff00, 0xccff33, 0x333300, 0x666600, 0x999900, 0xcccc00, 0xffff00, 0xcc9933, 0xcc6633, 0x330000, 0x660000, 0x990000, 0xcc0000, 0xff0000, 0xff3366, 0xff0033 },
    { 0x99ff00, 0xccff66, 0x99cc33, 0x666633, 0x999933, 0xcccc33, 0xffff33, 0x996600, 0x993300, 0x663333, 0x993333, 0xcc3333, 0xff3333, 0xcc3366, 0xff6699, 0xff0066 },
    { 0x66ff00, 0x99ff66, 0x66cc33, 0x669900, 0x999966, 0xcccc66, 0xffff66, 0x996633, 0x663300, 0x996666, 0xcc6666, 0xff6666, 0x990033, 0xcc3399, 0xff66cc, 0xff0099 },
    { 0x33ff00, 0x66ff33, 0x339900, 0x66cc00, 0x99ff33, 0xcccc99, 0xffff99, 0xcc9966, 0xcc6600, 0xcc9999, 0xff9999, 0xff3399, 0xcc0066, 0x990066, 0xff33cc, 0xff00cc },
    { 0x00cc00, 0x33cc00, 0x336600, 0x669933, 0x99cc66, 0xccff99, 0xffffcc, 0xffcc99, 0xff9933, 0xffcccc, 0xff99cc, 0xcc6699, 0x993366, 0x660033, 0xcc0099, 0x330033 },
    { 0x33cc33, 0x66cc66, 0x00ff00, 0x33ff33, 0x66ff66, 0x99ff99, 0xccffcc, 0xffffe3, 0xffffff, 0xffe3ff, 0xcc99cc, 0x996699, 0x993399, 0x990099, 0x663366, 0x660066 },
    { 0x006600, 0x336633, 0x009900, 0x339933, 0x669966, 0x99cc99, 0xe3ffff, 0xffffff, 0xffffff, 0xffccff, 0xff99ff, 0xff66ff, 0xff33ff, 0xff00ff, 0xcc66cc, 0xcc33cc },
    { 0x003300, 0x00cc33, 0x006633, 0x339966, 0x66cc99, 0x99ffcc, 0xccffff, 0x3399ff, 0x99ccff, 0xccccff, 0xcc99ff, 0x9966cc, 0x663399, 0x330066, 0x9900cc, 0xcc00cc },
    { 0x00ff33, 0x33ff66, 0x009933, 0x00cc66, 0x33ff99, 0x99ffff, 0x99cccc, 0x0066cc, 0x6699cc, 0x9999ff, 0x9999cc, 0x9933ff, 0x6600cc, 0x660099, 0xcc33ff, 0xcc00ff },
    { 0x00ff66, 0x66ff99, 0x33cc66, 0x009966, 0x66ffff, 0x66cccc, 0x669999, 0x003366, 0x336699, 0x6666ff, 0x6666cc, 0x666699, 0x330099, 0x9933cc, 0xcc66ff, 0x9900ff },
    { 0x00ff99, 0x66ffcc, 0x33cc99, 0x33ffff, 0x33cccc, 0x339999, 0x336666, 0x006699, 0x003399, 0x3333ff, 0x3333cc, 0x333399, 0x333366, 0x6633cc, 0x9966ff, 0x6600ff },
    { 0x00ffcc, 0x33ffcc, 0x00ffff, 0x00cccc, 0x009999, 0x006666, 0x003333, 0x3399cc, 0x3366cc, 0x0000ff, 0x0000cc, 0x000099, 0x000066, 0x000033, 0x6633ff, 0x3300ff },
    { 0x00cc99, 0x000000, 0x000000, 0x000000, 0x000000, 0x0099cc, 0x33ccff, 0x66ccff, 0x6699ff, 0x3366ff, 0x0033cc, 0x000000, 0x000000, 0x000000, 0x000000, 0x3300cc },
    { 0x000000, 0x222222, 0x444444, 0x666666, 0x888888, 0x999999, 0x00ccff, 0x0099ff, 0x0066ff, 0x0033ff, 0xaaaaaa, 0xbbbbbb, 0xcccccc, 0xdddddd, 0xeeeeee, 0xffffff }, };
  
	// Constructs a ColorSwatch with a null selected color
	public ColorSwatch() {
		// Delegates to the one-argument constructor, so the grid from getDefaultColors is used.
		this(null);
	}

	// Constructs a ColorSwatch with the given color initially
	// selected.
	public ColorSwatch(Color c) {
		this(c, getDefaultColors());
	}

	// Constructs a ColorSwatch using the given colors.
	public ColorSwatch(Color selected, Color[][] pickupColors) {
		// The grid array is kept by reference, not copied, so later changes to its cells show on
		// the next repaint.
		this.color = selected;
		this.colors = pickupColors;
		// Opaque is set because paintComponent fills the whole bounds with the background before
		// drawing any cells.
		setOpaque(true);
		setBackground(Color.WHITE);
		setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

		// One listener object serves both mouse and motion events; the empty handlers exist only
		// to satisfy the MouseInputListener interface.
		MouseInputListener mil = new MouseInputListener() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A press outside the grid yields null, which is still passed to every listener,
				// so listeners must accept null.
				Color c = getColor(e.getX(), e.getY());
				for (ColorListener cl : listeners) {
					cl.handleColor(c);
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				// Stores the hovered cell's color, or null, and repaints so the outline follows
				// the pointer. Because the outline matches by color, moving between two equal
				// cells leaves the same cells outlined.
				rolloverColor = getColor(e.getX(), e.getY());
				repaint();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
			}

			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// Clearing the rollover on exit removes the hover outline once the pointer leaves
				// the panel.
				rolloverColor = null;
				repaint();
			}
		};

		// Registered twice: mousePressed and mouseExited arrive through the mouse listener, and
		// mouseMoved arrives through the motion listener.
		addMouseListener(mil);
		addMouseMotionListener(mil);
	}

	public Color[][] getColors() {
		return colors;
	}

	/**
	 * Replaces the grid by reference. Cell size and spacing are derived from it on each layout,
	 * hit test and paint, but this method does not itself trigger a repaint or relayout.
	 */
	public void setColors(Color[][] colors) {
		this.colors = colors;
	}

	@Override
	public Dimension getPreferredSize() {
		// Each side is the pitch times the cell count, plus both margins, minus one trailing gap.
		// For the default 13-row by 9-column grid, size 14 and spacing 1 give 15*9+4-1 = 138 wide
		// by 15*13+4-1 = 198 high.
		int csize = getColorSize();
		int cspacing = getColorSpacing();
		int border = getMargin();
		return new Dimension((csize + cspacing) * colors[0].length + 2 * border - cspacing, (csize + cspacing)
		    * colors.length + 2 * border - cspacing);
	}

	/**
	 * Blank border in pixels between the panel edge and the first cell, shared by sizing, hit
	 * testing and painting.
	 */
	public int getMargin() {
		return 2;
	}

	private Color getColor(int x, int y) {
		int border = getMargin();
		int csize = getColorSize();
		int cspacing = getColorSpacing();
		// Coordinates are shifted by the margin and divided by the pitch (cell size plus spacing),
		// so the gap after a cell maps to that cell. With size 14 and spacing 1, x = 40 gives
		// (40-2)/15 = 2, the third column.
		x -= border;
		y -= border;

		int dx = x / (csize + cspacing);
		int dy = y / (csize + cspacing);

		// Points past the last column or row return null instead of indexing out of bounds.
		if (dx < 0 || dx >= colors[0].length)
			return null;
		if (dy < 0 || dy >= colors.length)
			return null;

		return colors[dy][dx];
	}

	private int getColorSpacing() {
		// Only the smallest, 2-pixel cells are drawn without a 1-pixel gap.
		return getColorSize() > 2 ? 1 : 0;
	}

	private int getColorSize() {
		// Picks the largest cell size whose column and row limits both hold. The default 9-column,
		// 13-row grid fails the first test on rows and gets 14 pixels.
		if (colors[0].length <= 12 && colors.length <= 8)
			return 30;
		if (colors[0].length <= 24 && colors.length <= 16)
			return 14;
		if (colors[0].length <= 48 && colors.length <= 32)
			return 10;
		if (colors[0].length <= 96 && colors.length <= 64)
			return 6;
		return 2;
	}

	@Override
	protected void paintComponent(Graphics g) {
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth();
		int h = getHeight();
		int border = getMargin();
		int csize = getColorSize();
		int cspacing = getColorSpacing();

		// The full bounds are painted first because the component is opaque and must cover every
		// pixel.
		g.setColor(getBackground());
		g.fillRect(0, 0, w, h);

		for (int y = 0; y < colors.length; y++) {
			for (int x = 0; x < colors[0].length; x++) {
				Color c = colors[y][x];

				// A cell with zero alpha would be invisible, so it is drawn instead as white with
				// a red diagonal from top-right to bottom-left; the default grids use this for
				// their first cell.
				if (c.getAlpha() > 0) {
  				g.setColor(c);
  				g.fillRect(x * (csize + cspacing) + border, y * (csize + cspacing) + border, csize, csize);
				} else {
				  // transparent cell: white with a red diagonal
				  g.setColor(Color.WHITE);
          g.fillRect(x * (csize + cspacing) + border, y * (csize + cspacing) + border, csize, csize);
				  g.setColor(Color.RED);
				  g.drawLine(x * (csize + cspacing) + border + csize, 
				      y * (csize + cspacing) + border,
				      x * (csize + cspacing) + border,
				      y * (csize + cspacing) + border + csize);
				}
				
				// The outline starts one spacing before the cell and, since drawRect spans width
				// plus one pixels, lands on the gaps on both sides. Every cell equal to the
				// rollover color is outlined, not only the one under the pointer.
				if (c.equals(rolloverColor)) {
					g.setColor(ROLLOVER_COLOR);
					g.drawRect(x * (csize + cspacing) + border - cspacing, y * (csize + cspacing) + border - cspacing, csize
					    + cspacing, csize + cspacing);
				}
				// The selected color gets the same black outline, drawn after the rollover
				// outline, so every cell equal to it is marked.
				if (color != null && c.equals(color)) {
					g.setColor(Color.BLACK);
					g.drawRect(x * (csize + cspacing) + border - cspacing, y * (csize + cspacing) + border - cspacing, csize
					    + cspacing, csize + cspacing);
				}
			}
		}
	}

	/**
	 * Duplicates are allowed; a listener added twice is called twice per press.
	 */
	public void addColorListener(ColorListener l) {
		listeners.add(l);
	}

	public void removeColorListener(ColorListener l) {
		// Removes only the first entry that is equal to l.
		listeners.remove(l);
	}

	public static Color[][] getDefaultColors2() {
    // Wraps DEFAULT_COLORS column-major into 11 rows, so cell [i][j] takes entry i + 11j; for
    // example, [2][3] takes entry 35. The 139 entries need ceil(139/11) = 13 columns, and the last
    // column's slots for indices 139 to 142 (rows 7 to 10) are filled with white.
    int n1 = 11;
    int n2 = (int) Math.ceil((double) DEFAULT_COLORS.length / n1);
    Color[][] cs = new Color[n1][n2];
    for (int i=0; i<n1; i++) {
      for (int j=0; j<n2; j++) {
        int k = i + j*n1;
        cs[i][j] = k < DEFAULT_COLORS.length ? new Color(DEFAULT_COLORS[k]) : Color.WHITE;
      }
    }
    // Overwrites entry 0 with a fully transparent color, which paintComponent draws as the
    // crossed-out cell.
    cs[0][0] = new Color(0,0,0,0);
	  return cs;
	}
	
	// Transposed and reversed copy of DEFAULT_COLORS2; the first cell is transparent.
	public static Color[][] getDefaultColors() {
	    // The result has one row per source column and one column per source row, so the 9 by 13
	    // table becomes 13 rows of 9.
	    int n1 = DEFAULT_COLORS2[0].length;
	    int n2 = DEFAULT_COLORS2.length;

	    Color[][] cs =  new Color[n1][n2];
	    
	    for (int i=0; i<n1; i++) {
	    for (int j=0; j<n2; j++) {
	      // Both axes run backwards: cs[0][0] comes from the source's last row and last column,
	      // and cs[12][8] from its first row and first column.
	      cs[i][j] = new Color(DEFAULT_COLORS2[n2-1-j][n1-1-i]);
	    }}
	    // That corner cell is then replaced by a transparent color, drawn as the crossed-out cell.
	    cs[0][0] = new Color(0,0,0,0);
	    return cs;
	}
}
