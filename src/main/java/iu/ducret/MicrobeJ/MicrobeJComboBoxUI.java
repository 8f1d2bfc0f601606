/*
 * Restyles combo boxes: installDefaults lets the basic UI install its defaults, then replaces only
 * the values still taken from the look and feel, and createArrowButton supplies a flat downward
 * arrow. Subclasses reuse LINE and both hooks.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * Combo box on white with a light grey frame, a small font and a flat arrow button. Colours,
 * border and font set by the caller are kept.
 */
public class MicrobeJComboBoxUI extends BasicComboBoxUI {

    /**
     * Protected, so subclasses such as MicrobeJComboBoxMenuUI can draw in the same grey.
     */
    protected static final Color LINE = new Color(204, 204, 204);

    @Override
    protected void installDefaults() {
        super.installDefaults();
        // A null or UIResource value came from the look and feel, not the caller, so it may be
        // replaced; wrapping the new one as a UIResource keeps it replaceable when the UI is
        // installed again.
        if (comboBox.getBorder() == null || comboBox.getBorder() instanceof UIResource) {
            comboBox.setBorder(new BorderUIResource.LineBorderUIResource(LINE));
        }
        if (comboBox.getBackground() == null || comboBox.getBackground() instanceof UIResource) {
            comboBox.setBackground(new ColorUIResource(Color.WHITE));
        }
        if (comboBox.getFont() == null || comboBox.getFont() instanceof UIResource) {
            comboBox.setFont(new FontUIResource("Tahoma", Font.PLAIN, 10));
        }
    }

    @Override
    protected JButton createArrowButton() {
        JButton button = new BasicArrowButton(SwingConstants.SOUTH, Color.WHITE, LINE, Color.GRAY, Color.WHITE);
        // A one-pixel line on the left only separates the arrow from the text; the other sides
        // rely on the box's own border.
        button.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, LINE));
        button.setName("ComboBox.arrowButton");
        return button;
    }
}
