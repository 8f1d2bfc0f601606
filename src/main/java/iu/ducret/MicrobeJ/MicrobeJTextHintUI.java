/*
 * Paints a text field as MicrobeJTextUI does, then draws the hint over it while the text is empty;
 * the hint string is fixed when the UI is built.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.text.JTextComponent;

/**
 * MicrobeJTextUI that writes a grey hint (e.g. "Criteria", "Formula") in the field while it is
 * empty.
 */
public class MicrobeJTextHintUI extends MicrobeJTextUI {

    private final String hint;

    public MicrobeJTextHintUI(String hint) {
        this.hint = hint;
    }

    @Override
    protected void paintSafely(Graphics g) {
        super.paintSafely(g);
        JTextComponent c = getComponent();
        // Checked on each paint, so the hint goes with the first character typed and comes back
        // when the field is cleared.
        if (c.getText().length() == 0) {
            Insets insets = c.getInsets();
            FontMetrics fm = g.getFontMetrics(c.getFont());
            // Centres the line of text in the height inside the insets and adds the ascent to
            // reach the baseline; height 20, insets 1 and 1, font height 12 and ascent 10 give y =
            // 1 + 3 + 10 = 14.
            int y = insets.top + (c.getHeight() - insets.top - insets.bottom - fm.getHeight()) / 2 + fm.getAscent();
            g.setFont(c.getFont());
            g.setColor(new Color(153, 153, 153));
            g.drawString(hint, insets.left, y);
        }
    }
}
