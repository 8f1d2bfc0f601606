package iu.ducret.MicrobeJ;

import java.awt.Color;

/**
 * A settings panel hosted by a list, a window or another settings panel. It shows the keys of a
 * Property and writes them back; implementers are JPanels.
 */
public interface ParameterPanel {

    /**
     * Shows the given settings in the controls; null shows the defaults.
     */
    public void setParameters(Property parameters);

    /**
     * Returns a new Property holding the keys of this panel.
     */
    public Property getParameters();

    /**
     * Writes the keys of this panel into the given Property (a new one when null) and returns it.
     */
    public Property getParameters(Property parameters);

    /**
     * Enables the controls again from the current state.
     */
    public void refreshControls();

    /**
     * Swing does not pass this on to child components, so implementers set the state of their own
     * controls here.
     */
    public void setEnabled(boolean enabled);

    /**
     * The image the settings apply to (channels, slices, units).
     */
    public void setImage(ImPlus image);

    /**
     * Whether the tracking settings are shown as active.
     */
    public void setTrackingState(boolean state);

    /**
     * The main colour chosen in a sub-panel.
     */
    public void updateColor(Color color);

    /**
     * Passes the call on to the sub-panels that hold something to close when this panel is
     * discarded.
     */
    public void close();
}
