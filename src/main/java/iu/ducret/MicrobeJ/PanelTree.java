package iu.ducret.MicrobeJ;

import ij.gui.Overlay;

import javax.swing.JPanel;

/**
 * Base of every panel shown in a tree frame. The frame makes the shown panel active (it alone then
 * answers clicks and keys on the images), shows or hides the panels' drawings, and asks each
 * panel for what it draws on an image. The defaults keep the active flag and do nothing else.
 */
public abstract class PanelTree extends JPanel {

    /**
     * True by default. A frame's setParameters sets every panel of its tree inactive and then
     * activates only the panel shown.
     */
    private boolean active = true;

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Shows or hides what the panel draws on the images.
     */
    public void setOverlayVisible(boolean visible) {
    }

    /**
     * Refreshes the content, when the panel is shown.
     */
    public void updatePanel() {
    }

    /**
     * Refreshes the display only, when the panel's size changes.
     */
    public void updatePanelDisplay() {
    }

    /**
     * Adds what this panel draws on the image to the overlay.
     */
    public void setToOverlay(Overlay overlay, ImPlus image) {
    }

    /**
     * The frame calls this when it rebuilds its tree and when it closes.
     */
    public void close() {
    }
}
