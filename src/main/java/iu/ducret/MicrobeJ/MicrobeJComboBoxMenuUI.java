package iu.ducret.MicrobeJ;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * MicrobeJComboBoxUI for a JComboBoxMenu: its arrow opens the box's popup menu of headers instead
 * of the list of items.
 */
public class MicrobeJComboBoxMenuUI extends MicrobeJComboBoxUI {

    /**
     * Kept so that unconfigureArrowButton removes the same listener it added.
     */
    private ActionListener arrowListener;

    /**
     * Unlike the base class, the list's mouse listeners are not put on the arrow button; a click
     * on it shows the menu.
     */
    @Override
    public void configureArrowButton() {
        if (arrowButton != null) {
            arrowButton.setEnabled(comboBox.isEnabled());
            arrowButton.setFocusable(false);
            arrowButton.setRequestFocusEnabled(false);
            // The button answers only clicks, through the listener below.
            arrowButton.resetKeyboardActions();
            arrowListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ((JComboBoxMenu) comboBox).setMenuPopupVisible(true);
                }
            };
            arrowButton.addActionListener(arrowListener);
        }
    }

    @Override
    public void unconfigureArrowButton() {
        // Nothing is removed if the button was never configured.
        if (arrowButton != null && arrowListener != null) {
            arrowButton.removeActionListener(arrowListener);
        }
    }
}
