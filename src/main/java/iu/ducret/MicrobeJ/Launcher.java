package iu.ducret.MicrobeJ;

import ij.plugin.PlugIn;

/**
 * The ImageJ command that opens one of the three windows; plugins.config names it once per window
 * with the argument "MicrobeJ", "BatchJ" or "TrackJ". ImageJ makes a new Launcher at every call,
 * while MJ keeps the single instance of each window.
 */
public class Launcher implements PlugIn {

    @Override
    public void run(String arg) {
        if ("BatchJ".equals(arg)) {
            MJ.getBatchJInstance().setVisible(true);
        } else if ("TrackJ".equals(arg)) {
            MJ.getTrackJInstance().setVisible(true);
        } else {
            MJ.getMicrobeJInstance().setVisible(true);
        }
    }
}
