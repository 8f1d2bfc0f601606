/*
 * Menu item with a dotted header: the prefix is stored either empty or ending with a dot, and
 * getHeader joins it to the title, so prefix "Shape" or "Shape." with title "Area" gives
 * "Shape.Area" and an empty prefix gives just "Area".
 */
package iu.ducret.MicrobeJ;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;

public class JHeaderItem extends JMenuItem {
    
    private final String title;
    private final String prefix;
    
    public JHeaderItem(String title, Icon icon, ActionListener listener) {
        this(title,icon,"", listener);
    }
    
    public JHeaderItem(String title, Icon icon, String prefix, ActionListener listener) {
        super(title,icon);
        this.title = title;
        this.prefix = (prefix.length() == 0 || prefix.endsWith(".")) ? prefix : prefix+".";
        
        if (listener != null) this.addActionListener(listener);
        this.setUI(new MicrobeJMenuItemUI());
    }
    
    public String getHeader() {
        return prefix+title;
    }
    
}
