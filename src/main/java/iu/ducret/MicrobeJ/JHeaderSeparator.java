package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPopupMenu;

/**
 * Separator between groups of JHeaderItem and JHeaderMenu entries in a popup menu: a one-pixel
 * grey line on the white menu background, whatever the look and feel.
 */
public class JHeaderSeparator extends JPopupMenu.Separator {

    private static final Color LINE = new Color(204, 204, 204);

    @Override
    public Dimension getPreferredSize() {
        // Only the height counts: 5 pixels puts the line at y = 5 / 2 = 2.
        return new Dimension(0, 5);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The whole strip is filled by hand, since super.paintComponent is not called.
        g.setColor(Color.white);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(LINE);
        g.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2);
    }
}
