package iu.ducret.MicrobeJ;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon that paints nothing and takes no room; MJ.setLookAndFeel sets it as the check icon of
 * menus and menu items so they keep no space for one.
 */
public class BlankIcon implements Icon {

    /**
     * Nothing to draw; the icon only stands in so menus keep no room for a check mark.
     */
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
        return 0;
    }

    @Override
    public int getIconHeight() {
        return 0;
    }
}
