package iu.ducret.MicrobeJ;

import java.awt.event.KeyEvent;

import javax.swing.event.TableModelEvent;

/**
 * Listener of a MicrobeJTable: table changes, row selection, clicks on the overlay of the images
 * of its list, and keys released on those images.
 */
public interface TableListener {

    void tableChanged(TableModelEvent e);

    /**
     * Sent once per completed selection change.
     */
    void selectionChanged(TableSelectionEvent e);

    void overlaySelected(OverlaySelectionEvent e);

    void keyPressed(KeyEvent e);
}
