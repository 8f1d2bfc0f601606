/*
 * Restyles text fields, and through MicrobeJTextHintUI hint fields: after the basic defaults, each
 * of border, background, selection colour and font is replaced only while it is null or a
 * UIResource, that is, a look-and-feel value, so anything the caller set stays.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.text.JTextComponent;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTextFieldUI;

/**
 * Text field on white with a light grey frame, a small font and a grey selection. Colours, border
 * and font set by the caller are kept.
 */
public class MicrobeJTextUI extends BasicTextFieldUI {

    @Override
    protected void installDefaults() {
        super.installDefaults();
        JTextComponent c = getComponent();
        if (c.getBorder() == null || c.getBorder() instanceof UIResource) {
            // A grey line frame with 3 pixels of padding left and right keeps the text off the
            // frame; wrapped as a UIResource so a later UI change may replace it.
            c.setBorder(new BorderUIResource.CompoundBorderUIResource(
                    BorderFactory.createLineBorder(new Color(204, 204, 204)),
                    BorderFactory.createEmptyBorder(0, 3, 0, 3)));
        }
        if (c.getBackground() == null || c.getBackground() instanceof UIResource) {
            c.setBackground(new ColorUIResource(Color.WHITE));
        }
        if (c.getSelectionColor() == null || c.getSelectionColor() instanceof UIResource) {
            // Uses the frame's grey for the selected text's background.
            c.setSelectionColor(new ColorUIResource(new Color(204, 204, 204)));
        }
        if (c.getFont() == null || c.getFont() instanceof UIResource) {
            c.setFont(new FontUIResource("Tahoma", Font.PLAIN, 10));
        }
    }
}
