/*
 * Editable combo box whose choices come from a popup menu of header items, not from a drop-down
 * list. setMenuPopup stores the popup and walks its menu tree to register the box as action
 * listener on every JHeaderItem and JHeaderMenu. A click on one of those reaches actionPerformed,
 * which copies that element's prefixed header into the box and hides the popup.
 * setMenuPopupVisible shows the popup directly below the box at the box's width.
 */
package iu.ducret.MicrobeJ;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;

public class JComboBoxMenu extends JComboBox implements MouseListener,ActionListener {

    private JPopupMenu menuPopup;
    
    public JComboBoxMenu() {
        super();
        // Editable, so a chosen header can show as text even though it is never one of the box's
        // own list items.
        this.setEditable(true);
        this.setFont(new Font("Tahoma", 0, 10));
        
        this.setUI(new MicrobeJComboBoxMenuUI());
        this.addMouseListener(this);
        // Starts with empty text instead of a null selection.
        this.setSelectedItem("");
    }

    public void setMenuPopup(JPopupMenu menuPopup) {
        this.menuPopup = menuPopup;
        setListener(menuPopup,this);
    }
    
    public JPopupMenu getMenuPopup() {
        return menuPopup;
    }
    
    public void toggleMenuPopup() {
        
        if (menuPopup != null) {
            
        }
    }
    
    public void setMenuPopupVisible(boolean b) {
        if (menuPopup != null && b) {
            
            menuPopup.show(this,0,this.getHeight());
            // The size is read after show, so the popup's laid-out height is kept while its width
            // is set to the box's width.
            Dimension d = menuPopup.getSize();
            menuPopup.setPopupSize(this.getWidth(),d.height);          
            
        }
        
    }
    
    public void actionPerformed(ActionEvent e) {
        Object itemUnderMouse = e.getSource();
        String header = "";

        if (itemUnderMouse instanceof JHeaderItem) {
            header = ((JHeaderItem) itemUnderMouse).getHeader();
        } else if (itemUnderMouse instanceof JHeaderMenu) {
            header = ((JHeaderMenu) itemUnderMouse).getHeader();
        }
        
        // An empty header means the source was neither header type, or had an empty prefix and
        // title, so the selection and popup are left as they are.
        if (header.length() > 0) {
            setSelectedItem(header);
            menuPopup.setVisible(false);
        }
    }

    public void mouseClicked(MouseEvent e) {
        int b = e.getButton();
        
        if (menuPopup != null && b == MouseEvent.BUTTON1 && e.getX() >= this.getWidth() - 20) {
        }
    }

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}

    public void mousePressed(MouseEvent e) {}

    public void mouseReleased(MouseEvent e) {}
    
    /**
     * Recursive: a JHeaderMenu's single listener is replaced and each JPopupMenu among its
     * sub-elements is walked the same way, while a JHeaderItem gets the listener added. Other
     * element types are skipped.
     */
    public void setListener(JPopupMenu menuPopup, ActionListener listener) {
        
        if (menuPopup != null) {
            MenuElement[] elementList = menuPopup.getSubElements();
            
            for (MenuElement element : elementList) {
                
                if (element instanceof JHeaderMenu) {
                    ((JHeaderMenu)element).setActionListener(listener);
                    MenuElement[] childList = ((JHeaderMenu)element).getSubElements();
                    
                    for (MenuElement child : childList) {
                        
                        if (child instanceof JPopupMenu) {
                            setListener((JPopupMenu) child,listener);
                        }
                    }
                } else if (element instanceof JHeaderItem) {
                    ((JHeaderItem)element).addActionListener(listener);
                }
            }
        }
    }

}
