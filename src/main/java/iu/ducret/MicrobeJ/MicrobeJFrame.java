package iu.ducret.MicrobeJ;

/**
 * A window, or a panel acting for one, that the settings panels report to: MicrobeJ, BatchJ,
 * TrackJ and MicrobeJPanel. MJ sends it statuses and the busy state; child panels ask it to
 * refresh its controls or the whole frame.
 */
public interface MicrobeJFrame {

    /**
     * refreshControls updates the controls only. updateFrame redraws the whole frame.
     */
    void refreshControls();

    void updateFrame();

    void setLoadingState(boolean loading);

    void addStatus(Status status);

    void setParameters(Property parameters);
}
