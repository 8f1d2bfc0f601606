package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.File;

/**
 * Synthetic microscope images for the tests, drawn pixel by pixel: bright rods (cells) and
 * Gaussian spots (foci) on a dark background; and the settings as the main window's panels write
 * them.
 */
final class TestImages {

    /**
     * The cells are 180 above the background.
     */
    static final float BACKGROUND = 20, CELL = 200;

    private TestImages() {
    }

    /**
     * Rods given as {x1, y1, x2, y2, width}: every pixel nearer than width/2 to the segment is a
     * cell pixel, so the rod is width + the segment's length long.
     */
    static FloatProcessor rods(int width, int height, double[]... rods) {
        FloatProcessor ip = new FloatProcessor(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // With no rods given, the image is a plain background, which the tracking tests
                // draw spots on.
                float v = BACKGROUND;
                for (double[] r : rods) {
                    // Strict comparison; where rods overlap they give the same value, so drawing
                    // order does not matter. Example: segment 40, width 8 gives a rod about 48
                    // long.
                    if (distToSegment(x, y, r) < r[4] / 2) {
                        v = CELL;
                    }
                }
                ip.setf(x, y, v);
            }
        }
        return ip;
    }

    /**
     * Adds spots given as {x, y}, each a Gaussian of the given sigma and amplitude.
     */
    static FloatProcessor spots(FloatProcessor ip, double sigma, double amplitude, double[]... spots) {
        for (int y = 0; y < ip.getHeight(); y++) {
            for (int x = 0; x < ip.getWidth(); x++) {
                double v = ip.getf(x, y);
                for (double[] s : spots) {
                    double d2 = (x - s[0]) * (x - s[0]) + (y - s[1]) * (y - s[1]);
                    // Spots add to what is already there, so a peak is the pixel below plus the
                    // amplitude; amplitude 600 on background 20 peaks at 620.
                    v += amplitude * Math.exp(-d2 / (2 * sigma * sigma));
                }
                ip.setf(x, y, (float) v);
            }
        }
        return ip;
    }

    static double distToSegment(double x, double y, double[] r) {
        double dx = r[2] - r[0], dy = r[3] - r[1];
        double l2 = dx * dx + dy * dy;
        // The projection is clamped to the segment, so beyond its ends the distance is to the
        // nearest end; a zero-length segment gives a disc.
        double t = l2 > 0 ? Math.max(0, Math.min(1, ((x - r[0]) * dx + (y - r[1]) * dy) / l2)) : 0;
        double px = r[0] + t * dx - x, py = r[1] + t * dy - y;
        return Math.sqrt(px * px + py * py);
    }

    /**
     * A 16-bit image of the given channels (one slice each), shown so that ImageJ knows it.
     */
    static ImagePlus image(String title, ImageProcessor... channels) {
        ImageStack stack = new ImageStack(channels[0].getWidth(), channels[0].getHeight());
        for (ImageProcessor ip : channels) {
            // Converted without scaling, so pixel values are kept as drawn.
            stack.addSlice(ip.convertToShortProcessor(false));
        }
        ImagePlus imp = new ImagePlus(title, stack);
        // Several slices are set as channels; a single one stays a plain image.
        if (channels.length > 1) {
            imp.setDimensions(channels.length, 1, 1);
        }
        // Shown so the main window's image list and WindowManager know it by title.
        imp.show();
        return imp;
    }

    /**
     * The settings as the main window's panels write them, starting from no settings file (the
     * panels' own defaults); the window's settings file goes to a temporary folder.
     */
    static Property settings() throws Exception {
        // A unique temporary path with no file behind it, so the panels start from their defaults.
        File ini = File.createTempFile("MicrobeJ", ".ini");
        ini.delete();
        MJ.INI_PATH = ini.getPath();
        MicrobeJPanel panel = new MicrobeJPanel(null);
        Property p = panel.getParameters();
        panel.close();
        return p;
    }

    /**
     * Turns on the maxima of the second channel, associated with the bacteria, as the Maxima tab
     * does; returns their settings block.
     */
    static Property associatedMaxima(Property settings) {
        settings.set("DETECTION_SUBPARTICLE", true);
        Property maxima = settings.getP("particle_1");
        maxima.set("ACTIVE", true);
        maxima.set("CHANNEL_INDEX", 1);
        maxima.set("MODE_DETECTION", 1);
        maxima.set("TOLERANCE", "50");
        maxima.set("ASSOCIATION", true);
        return maxima;
    }
}
