/*
 * Paints check boxes without a background of their own and with an 11-pixel icon. installDefaults
 * runs the basic setup and then turns opacity off, so the parent shows through, and getDefaultIcon
 * hands BasicCheckBoxUI the shared icon, which draws the box from the button's enabled and
 * selected state on each paint.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.LookAndFeel;
import javax.swing.plaf.basic.BasicCheckBoxUI;

/**
 * Check box drawn on its parent's background, with a small white box framed in light grey and a
 * dark tick when selected.
 */
public class MicrobeJCheckBoxUI extends BasicCheckBoxUI {

    /**
     * One icon serves every check box; it keeps no state and reads all it draws from the component
     * passed to paintIcon.
     */
    private static final Icon CHECK_ICON = new CheckIcon();

    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        // installProperty sets opaque only while the caller has not set it, so an explicit
        // setOpaque is kept.
        LookAndFeel.installProperty(b, "opaque", Boolean.FALSE);
    }

    @Override
    public Icon getDefaultIcon() {
        return CHECK_ICON;
    }

    /**
     * No focus rectangle.
     */
    @Override
    protected void paintFocus(Graphics g, Rectangle textRect, Dimension size) {
    }

    private static class CheckIcon implements Icon {

        private static final int SIZE = 11;

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            AbstractButton b = (AbstractButton) c;
            g.setColor(Color.WHITE);
            // fillRect with width 10 covers x to x + 9, while drawRect with width 10 covers x to x
            // + 10, so the frame spans the full 11 pixels of getIconWidth.
            g.fillRect(x, y, SIZE - 1, SIZE - 1);
            g.setColor(b.isEnabled() ? new Color(153, 153, 153) : new Color(204, 204, 204));
            g.drawRect(x, y, SIZE - 1, SIZE - 1);
            if (b.getModel().isSelected()) {
                // A disabled box keeps its tick but draws it lighter.
                g.setColor(b.isEnabled() ? Color.DARK_GRAY : Color.GRAY);
                // a tick: short stroke down, long stroke up, two pixels thick
                g.drawLine(x + 2, y + 5, x + 4, y + 7);
                g.drawLine(x + 2, y + 6, x + 4, y + 8);
                g.drawLine(x + 4, y + 7, x + 8, y + 3);
                g.drawLine(x + 4, y + 8, x + 8, y + 4);
            }
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }
}
