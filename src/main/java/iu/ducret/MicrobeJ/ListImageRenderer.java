/*
 * Renders each list entry as an opaque label showing a fixed icon from the "image.gif" resource
 * beside this class, with the value's toString as text. A selected entry is painted with the
 * list's selection background, others with its normal background.
 */
package iu.ducret.MicrobeJ;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class ListImageRenderer extends JLabel implements ListCellRenderer {
    public ListImageRenderer() { }
    
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        setIcon(new ImageIcon(getClass().getResource("image.gif")));
        String s = value.toString();

        setText(s);
        setOpaque(true);
        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        return this;
    }
}
