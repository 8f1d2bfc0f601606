/*
 * Swing icon that paints a filled colour square inside a border, by default 10 by 10 pixels with a
 * black border.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class ColorIcon implements Icon {

	private static final int HEIGHT = 10;
	private static final int WIDTH = 10;

	private final Color color;
	private final Color border;
	private final int width;
	private final int height;

	public ColorIcon(Color color) {
		this(color, WIDTH, HEIGHT);
	}

	public ColorIcon(Color color, int width, int height) {
		this(color, Color.BLACK, width, height);
	}

	public ColorIcon(Color color, Color border, int width, int height) {
		// A null colour is painted as white.
		this.color = color != null ? color : Color.WHITE;
		this.border = border;
		this.width = width;
		this.height = height;
	}

	public int getIconHeight() {
		return height;
	}

	public int getIconWidth() {
		return width;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(color);
		// Width and height minus one keep both the fill and the border outline inside the icon's
		// declared size.
		g.fillRect(x, y, width - 1, height - 1);
		// A fully transparent colour gets a red diagonal so the icon stays visible.
		if (color.getAlpha() == 0) {
			g.setColor(Color.red);
			g.drawLine(x + width - 1, y, x, y + height - 1);
		}
		g.setColor(border);
		g.drawRect(x, y, width - 1, height - 1);
	}
}
