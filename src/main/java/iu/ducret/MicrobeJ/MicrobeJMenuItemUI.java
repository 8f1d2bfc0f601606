/*
 * Restyles menu items after the basic defaults are installed, replacing a colour or font only
 * while it still comes from the look and feel, so the caller's own values stay.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;

import javax.swing.LookAndFeel;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicMenuItemUI;

/**
 * Menu item on white with a small font, grey when armed, and no room kept for a check mark.
 */
public class MicrobeJMenuItemUI extends BasicMenuItemUI {

    @Override
    protected void installDefaults() {
        super.installDefaults();
        if (menuItem.getBackground() == null || menuItem.getBackground() instanceof UIResource) {
            menuItem.setBackground(new ColorUIResource(Color.WHITE));
        }
        if (menuItem.getFont() == null || menuItem.getFont() instanceof UIResource) {
            menuItem.setFont(new FontUIResource("Tahoma", Font.PLAIN, 10));
        }
        // Opaque unless the caller set otherwise, so the white background is actually filled
        // behind the text.
        LookAndFeel.installProperty(menuItem, "opaque", Boolean.TRUE);
        // BasicMenuItemUI reads these fields when it paints an armed item, so grey with white text
        // shows whatever the look and feel installed.
        selectionBackground = Color.GRAY;
        selectionForeground = Color.WHITE;
        checkIcon = new BlankIcon();
    }
}
