package iu.ducret.MicrobeJ;

/**
 * Runs the detection of one channel of an image on one slice with the current settings, and shows
 * the result on the image: the objects found with their labels, and the rejected ones when the
 * settings ask for them (SHOW_REJECTED).
 */
public class ParameterTester implements Runnable {

    private final int channel;
    private final ImPlus image;
    private final Property parameters;
    private final boolean bacteria;

    /**
     * @param channel the channel to detect in, unless the settings name one (CHANNEL_INDEX)
     * @param image the image
     * @param parameters the detection settings; SLICE fixes the slice, else the current one is used
     * @param bacteria whether bacteria are detected, else the particles of MODE_DETECTION
     */
    public ParameterTester(int channel, ImPlus image, Property parameters, boolean bacteria) {
        this.channel = channel;
        this.image = image;
        this.parameters = parameters;
        this.bacteria = bacteria;
    }

    @Override
    public void run() {
        MJ.resetEscape();
        MJ.loadingState(true);
        try {
            // Works on a copy, so adding SLICE and CHANNEL_INDEX leaves the caller's settings
            // unchanged.
            Property p = parameters.duplicate();
            // SLICE is stored one less than the image's current slice, and the status adds the 1
            // back: current slice 3 gives SLICE 2, shown as "slice 3".
            if (!p.contains("SLICE"))
                p.set("SLICE", image.getCurrentSlice() - 1);
            if (!p.contains("CHANNEL_INDEX"))
                p.set("CHANNEL_INDEX", channel);
            ListOfParticle list;
            if (bacteria) {
                list = new ListOfBacteria(p);
                list.set(image, p);
            } else
                list = ListOfParticle.getParticles(image, p);
            list.setOverlayTo(image);
            MJ.showStatus(list.getTitle() + " (slice " + (p.getI("SLICE") + 1) + "): " + list.totalRelevant() + " accepted / " + list.size());
        } finally {
            // In finally, so the loading state ends even when the detection throws.
            MJ.loadingState(false);
        }
    }
}
