/*
 * Submenu that exposes a prefix-plus-title header like JHeaderItem and also reports clicks on its
 * own label. A mouse click sends an ActionEvent with this menu as its source to the one stored
 * listener, which setActionListener replaces. This lets JComboBoxMenu select a whole group header.
 */
package iu.ducret.MicrobeJ;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JMenu;

public class JHeaderMenu extends JMenu implements MouseListener {
    
    private final String title;
    private final String prefix;
    private ActionListener listener;
    
    public JHeaderMenu(String title, Icon icon, ActionListener listener) {
        this(title,icon,"", listener);
        this.setUI(new MicrobeJMenuUI());
    }
    
    public JHeaderMenu(String title, Icon icon, String prefix, ActionListener listener) {
        super(title);
        this.title = title;
        // Same rule as JHeaderItem: "Cell" becomes "Cell.", while "Cell." and "" stay unchanged.
        // The prefix must not be null.
        this.prefix = (prefix.length() == 0 || prefix.endsWith(".")) ? prefix : prefix+".";
        this.listener = listener;
        
        this.addMouseListener(this);
        this.setUI(new MicrobeJMenuUI());
    }
    
    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    public void mouseClicked(MouseEvent e) {
        // The event id is 0 and the command string is empty, so receivers can tell which menu was
        // clicked only through getSource.
        if (listener != null) listener.actionPerformed(new ActionEvent(this,0,""));
    }

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}

    public void mousePressed(MouseEvent e) {}

    public void mouseReleased(MouseEvent e) {}
    
    public String getHeader() {
        return prefix+title;
    }

}
