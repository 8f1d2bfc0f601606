package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Flat button: white, no frame until the mouse is over it, then a light grey frame; grey while
 * pressed. The small border ignores the button's margin, so an icon fits a 20-pixel button.
 * Colours, border and font set by the caller are kept.
 */
public class MicrobeJButtonUI extends BasicButtonUI {

    private static final Color LINE = new Color(204, 204, 204);
    private static final Color ROLLOVER = new Color(240, 240, 240);

    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        // Only a missing border or one from the look and feel (a UIResource) is replaced, so a
        // border the caller set survives a later updateUI. The 2-pixel empty border leaves the
        // margin out of the size.
        if (b.getBorder() == null || b.getBorder() instanceof UIResource) {
            b.setBorder(new BorderUIResource.EmptyBorderUIResource(2, 2, 2, 2));
        }
        if (b.getBackground() == null || b.getBackground() instanceof UIResource) {
            b.setBackground(new ColorUIResource(Color.WHITE));
        }
        b.setRolloverEnabled(true);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        ButtonModel model = b.getModel();
        if (b.isEnabled() && (model.isRollover() || model.isArmed())) {
            // Held down with the mouse still over the button (armed and pressed) gives the darker
            // fill. Rollover alone gives the lighter one.
            g.setColor(model.isArmed() && model.isPressed() ? LINE : ROLLOVER);
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
            g.setColor(LINE);
            // drawRect covers width + 1 by height + 1 pixels, so one is taken off to keep the
            // frame inside the button.
            g.drawRect(0, 0, c.getWidth() - 1, c.getHeight() - 1);
        }
        // Called last so that the icon and text are drawn over the fill.
        super.paint(g, c);
    }

    /**
     * No focus rectangle.
     */
    @Override
    protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect, Rectangle iconRect) {
    }
}
