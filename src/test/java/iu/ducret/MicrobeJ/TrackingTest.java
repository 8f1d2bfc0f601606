package iu.ducret.MicrobeJ;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.ImageStack;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Tracking: Gaussian spots drawn on the frames of a stack are detected as maxima in the
 * particle_1 block with TRACKING on, and Experiment.detection tracks them as the main window runs
 * it (ListOfParticle.setTimeParticle, ListOfTimeParticle.set, ListOfLineage.setLineage).
 */
public class TrackingTest {

    /**
     * The main window's settings with maxima detection on particle_1, tracked with the given
     * largest step per frame (DIST_MAX, pixels since the image has no calibration).
     */
    static Property settings(double distMax) throws Exception {
        Property p = TestImages.settings();
        p.set("DETECTION_BACTERIA", false);
        p.set("DETECTION_SUBPARTICLE", true);
        Property maxima = p.getP("particle_1");
        maxima.set("ACTIVE", true);
        // A maxima threshold of 50, well under the default spot height of 150.
        maxima.set("TOLERANCE", 50);
        maxima.set("TRACKING", true);
        maxima.set("DIST_MAX", distMax);
        return p;
    }

    /**
     * Runs the experiment on a stack whose frame t holds spots frames[t] (each {x, y}), of height
     * amplitudes[t] (150 when none are given), and returns the tracks of the maxima.
     */
    static ListOfTimeParticle track(Property p, double[][][] frames, double... amplitudes) {
        ImageStack stack = new ImageStack(100, 60);
        for (int t = 0; t < frames.length; t++) {
            // When amplitudes are given there must be one for each frame.
            double amplitude = amplitudes.length > 0 ? amplitudes[t] : 150;
            // Spots of sigma 1.5 on the plain background of 20.
            stack.addSlice(TestImages.spots(TestImages.rods(100, 60), 1.5, amplitude, frames[t]).convertToShortProcessor(false));
        }
        ImagePlus imp = new ImagePlus("spots", stack);
        // The slices are set as time frames (one channel, one slice), so tracking runs across
        // them.
        imp.setDimensions(1, 1, frames.length);
        imp.show();
        try {
            Experiment e = new Experiment("tracking", p);
            e.run(new ImPlus(imp));
            ListOfParticle maxima = e.listParticle.get(1, false);
            assertTrue(maxima.isTracked());
            return maxima.timeParticle;
        } finally {
            // Closed even when an assertion fails.
            imp.close();
        }
    }

    /**
     * The track whose first spot is the one drawn at (x, y) (pixel centre x + 0.5, y + 0.5).
     */
    static TimeParticle startingAt(ListOfTimeParticle tracks, double x, double y) {
        for (TimeParticle t : tracks.toArray()) {
            Particle first = t.getFirst();
            // Matches within 1 px of the drawn spot's pixel centre.
            if (Math.abs(first.getX() - x - 0.5) < 1 && Math.abs(first.getY() - y - 0.5) < 1) {
                return t;
            }
        }
        fail("no track starts at " + x + ", " + y);
        // Not reached, since fail throws.
        return null;
    }

    @Test
    public void spotsGiveOneTrackEachAndASplitSpotGivesALineage() throws Exception {
        // A moves 3 px a frame over frames 0-6; B stays still over frames 2-6; C sits still over
        // frames 0-2 and splits into two spots 10 px apart that move away from each other.
        double[][][] frames = new double[7][][];
        for (int t = 0; t < 7; t++) {
            double[] a = {10 + 3 * t, 10}, b = {85, 10};
            if (t < 2) {
                frames[t] = new double[][] {a, {50, 42}};
            } else if (t < 3) {
                frames[t] = new double[][] {a, b, {50, 42}};
            } else {
                // The daughters appear 5 px from the mother, over DIST_MAX 4, so they start new
                // tracks and are linked only through the lineage. They are 10 apart, within
                // LINEAGE_DIST_MAX.
                frames[t] = new double[][] {a, b, {45 - 2 * (t - 3), 42}, {55 + 2 * (t - 3), 42}};
            }
        }
        Property p = settings(4);
        p.getP("particle_1").set("LINEAGE", true);
        p.getP("particle_1").set("LINEAGE_DIST_MAX", 10);
        ListOfTimeParticle tracks = track(p, frames);

        // A, B, C and the two daughters.
        assertEquals(5, tracks.size());
        TimeParticle a = startingAt(tracks, 10, 10);
        assertEquals(0, a.sliceStart);
        // Frames 0 to 6 give a lifeSpan of 6; the last x is 10 + 3·6 + 0.5 = 28.5, and the total
        // distance is 6·3 = 18.
        assertEquals(6, a.lifeSpan);
        assertEquals(28.5, a.getLast().getX(), 1);
        assertEquals(18, a.dTot, 1);
        TimeParticle b = startingAt(tracks, 85, 10);
        assertEquals(2, b.sliceStart);
        // Frames 2 to 6.
        assertEquals(4, b.lifeSpan);

        TimeParticle mother = startingAt(tracks, 50, 42);
        assertEquals(2, mother.sliceEnd);
        assertEquals(2, mother.lineageChilds.size());
        for (TimeParticle daughter : new TimeParticle[] {startingAt(tracks, 45, 42), startingAt(tracks, 55, 42)}) {
            assertSame(mother, daughter.lineageParent);
            assertEquals(3, daughter.sliceStart);
            // Frames 3 to 6.
            assertEquals(3, daughter.lifeSpan);
        }
        // The result lists the lineages: A and B alone, and C with its two daughters.
        Result lineages = tracks.getResult();
        // The daughters join C's lineage, so five tracks make three lineages.
        assertEquals(3, lineages.size());
        int families = 0;
        for (Data lineage : lineages.toList()) {
            if (lineage.getI("DIVISION") == 1) {
                assertEquals(3, lineage.getI("COUNT"));
                families++;
            } else {
                assertEquals(1, lineage.getI("COUNT"));
            }
        }
        assertEquals(1, families);
    }

    @Test
    public void stepsOverTheMaximumCutATrackAndAGapClosesOnlyWithTimeCorrection() throws Exception {
        // One spot moving 5 px a frame over frames 0-5, missing from frame 3.
        double[][][] frames = new double[6][][];
        for (int t = 0; t < 6; t++) {
            frames[t] = t == 3 ? new double[0][] : new double[][] {{15 + 5 * t, 15}};
        }
        // A step of 5 px over a maximum of 4: one track a spot.
        ListOfTimeParticle tracks = track(settings(4), frames);
        assertEquals(5, tracks.size());
        for (TimeParticle t : tracks.toArray()) {
            assertEquals(0, t.lifeSpan);
        }
        // Within the maximum, the gap cuts the track in two.
        tracks = track(settings(8), frames);
        assertEquals(2, tracks.size());
        assertEquals(2, startingAt(tracks, 15, 15).sliceEnd);
        assertEquals(4, startingAt(tracks, 35, 15).sliceStart);
        // Gap closing joins them, the missing spot filled in halfway.
        Property p = settings(8);
        p.getP("particle_1").set("TIME_CORRECTION", true);
        tracks = track(p, frames);
        assertEquals(1, tracks.size());
        TimeParticle t = tracks.get(0);
        assertEquals(0, t.sliceStart);
        assertEquals(5, t.sliceEnd);
        assertTrue(t.get(3).isInterpolated());
        // Halfway between 25 and 35, plus the pixel centre: 30.5.
        assertEquals(30.5, t.get(3).getX(), 1);
    }

    @Test
    public void aChangeOfIntensityOutsideTheRangeCutsATrackAndALineage() throws Exception {
        // A spot moving 2 px a frame and a spot splitting at frame 3, when all spots get 5 times
        // dimmer (peaks 620 then 120 over a background of 20).
        double[][][] frames = new double[7][][];
        double[] amplitudes = new double[7];
        for (int t = 0; t < 7; t++) {
            double[] a = {15 + 2 * t, 15};
            frames[t] = t < 3 ? new double[][] {a, {50, 42}} : new double[][] {a, {45 - 2 * (t - 3), 42}, {55 + 2 * (t - 3), 42}};
            // Peaks fall from 620 to 120, a ratio of about 0.19, below INTENSITY_MIN 0.5, so every
            // link across frames 2 to 3 is cut.
            amplitudes[t] = t < 3 ? 600 : 100;
        }
        Property p = settings(4);
        Property maxima = p.getP("particle_1");
        maxima.set("LINEAGE", true);
        maxima.set("LINEAGE_DIST_MAX", 10);
        maxima.set("INTENSITY_MIN", 0.5);
        maxima.set("INTENSITY_MAX", 2);
        ListOfTimeParticle tracks = track(p, frames, amplitudes);
        assertEquals(2, startingAt(tracks, 15, 15).sliceEnd);
        // At frame 3 the spot is at 15 + 2·3 = 21.
        assertEquals(3, startingAt(tracks, 21, 15).sliceStart);
        assertEquals(0, startingAt(tracks, 50, 42).lineageChilds.size());
    }

    @Test
    public void displacementTypeAndMsdTellAMovingSpotFromAStillOne() throws Exception {
        double[][][] frames = new double[10][][];
        for (int t = 0; t < 10; t++) {
            // Without calibration the moving spot's speed is 3 px per frame, and the other spot's
            // speed is 0.
            frames[t] = new double[][] {{15 + 3 * t, 15}, {80, 45}};
        }
        Property p = settings(8);
        Property maxima = p.getP("particle_1");
        maxima.set("TYPE_DISPLACEMENT", true);
        maxima.set("TYPE_DISPLACEMENT_MSD", true);
        maxima.set("MOVING_MIN", 1);
        ListOfTimeParticle tracks = track(p, frames);
        TimeParticle moving = startingAt(tracks, 15, 15), still = startingAt(tracks, 80, 45);
        assertEquals(TimeParticle.DISPLACEMENT_TYPE_MOVING, moving.displacementType);
        assertEquals(3, moving.msd.velocity, 0.2);
        assertEquals(TimeParticle.DISPLACEMENT_TYPE_NOT_MOVING, still.displacementType);
        assertEquals(0, still.msd.velocity, 0.2);
    }

    /**
     * The flip tool of the track editor, on the frame where the first of two tracks ends: the
     * first takes the tail of the second, which keeps its head.
     */
    @Test
    public void aFlipGivesTheTailOfOneTrackToAnother() throws Exception {
        // A still over frames 0-3, B still over frames 1-6
        double[][][] frames = new double[7][][];
        for (int t = 0; t < 7; t++) {
            double[] a = {20, 15}, b = {70, 45};
            // A is present in frames 0 to 3 and B in frames 1 to 6, so they overlap in frames 1 to
            // 3.
            frames[t] = t == 0 ? new double[][] {a} : t <= 3 ? new double[][] {a, b} : new double[][] {b};
        }
        ListOfTimeParticle tracks = track(settings(4), frames);
        // the editor's current frame, 0-based, as EditListOfTimeParticlePanel passes it
        TimeParticle[] flipped = tracks.flip(startingAt(tracks, 20, 15), startingAt(tracks, 70, 45), 4);
        assertEquals(2, flipped.length);
        assertEquals(2, tracks.size());
        TimeParticle a = startingAt(tracks, 20, 15), b = startingAt(tracks, 70, 45);
        assertEquals(6, a.sliceEnd);
        assertEquals(70.5, a.getLast().getX(), 1);
        assertEquals(1, b.sliceStart);
        assertEquals(3, b.sliceEnd);
    }

    /**
     * TrackJ's Open of a track table (.txt, X and Y in the image's units) on a calibrated stack,
     * in a new window: the points land on the pixels and the steps are in the image's units.
     */
    @Test
    public void aTrackTableIsMeasuredInTheUnitsOfTheImage() throws Exception {
        ImageStack stack = new ImageStack(100, 60);
        for (int t = 0; t < 3; t++) {
            stack.addSlice(TestImages.rods(100, 60).convertToShortProcessor(false));
        }
        ImagePlus imp = new ImagePlus("calibrated", stack);
        imp.setDimensions(1, 1, 3);
        // 0.1 units per pixel, so X 1.0 lands on pixel 10 and steps of 0.3 units are 3 pixels.
        imp.getCalibration().pixelWidth = imp.getCalibration().pixelHeight = 0.1;
        imp.show();
        File table = File.createTempFile("tracks", ".txt");
        // Tab-separated, with SLICE counted from 1.
        Files.write(table.toPath(), "T_NAME\tSLICE\tX\tY\nA\t1\t1.0\t1.0\nA\t2\t1.3\t1.0\nA\t3\t1.6\t1.0\n".getBytes("UTF-8"));
        final TrackJ[] window = new TrackJ[1];
        // The window is built on the event thread.
        SwingUtilities.invokeAndWait(() -> window[0] = new TrackJ());
        try {
            window[0].load(table.getPath());
            TimeParticle a = window[0].particles.timeParticle.toArray()[0];
            assertEquals(10, a.getFirst().getX(), 1e-6);
            assertEquals(0.3, a.getTimePoint(1).dist, 1e-6);
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                window[0].close();
                window[0].dispose();
            });
            MJ.initTrackJ(null);
            imp.close();
            table.delete();
        }
    }
}
