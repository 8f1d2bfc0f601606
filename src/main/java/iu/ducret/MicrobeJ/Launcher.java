package iu.ducret.MicrobeJ;

import ij.plugin.PlugIn;

import java.awt.EventQueue;

/**
 * The ImageJ command that opens one of the three windows; plugins.config names it once per window
 * with the argument "MicrobeJ", "BatchJ" or "TrackJ". ImageJ makes a new Launcher at every call,
 * while MJ keeps the single instance of each window.
 */
public class Launcher implements PlugIn {

    @Override
    public void run(final String arg) {
        // ImageJ runs commands on a thread of its own; the windows are built on the event thread,
        // as BatchJ.main does, since building them elsewhere races with the event thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The constant is written first so that a null argument is read as false rather
                // than throwing.
                if ("BatchJ".equals(arg)) {
                    MJ.getBatchJInstance().setVisible(true);
                } else if ("TrackJ".equals(arg)) {
                    MJ.getTrackJInstance().setVisible(true);
                } else {
                    // Any other argument, including null or an empty one, opens the main window.
                    MJ.getMicrobeJInstance().setVisible(true);
                }
            }
        });
    }
}
