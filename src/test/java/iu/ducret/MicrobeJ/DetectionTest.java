package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;

/**
 * Detection: bacteria, clusters and septa, maxima and their association, run as the main
 * window runs them (the image set in the settings as the Images tab does, then Experiment.run),
 * with the detection filters they rest on. Rods are {x1, y1, x2, y2, width}: a rod of odd width w
 * covers w pixels across and is w + the segment's length long; outlines lie on pixel corners, so a
 * drawn pixel (x, y) is at (x + 0.5, y + 0.5) in the measurements (1 pixel per unit by default).
 */
public class DetectionTest {

    private final ArrayList<ImagePlus> images = new ArrayList<ImagePlus>();

    @After
    public void tearDown() {
        for (ImagePlus imp : images) {
            imp.changes = false;
            imp.close();
        }
    }

    /**
     * Runs the experiment on the channels with the given settings, the image chosen as the Images
     * tab does; returns it.
     */
    private Experiment run(Property settings, FloatProcessor... channels) {
        ImagePlus imp = TestImages.image("detection", channels);
        images.add(imp);
        settings.setImage(new ImPlus(imp));
        Experiment experiment = new Experiment(settings);
        experiment.run();
        return experiment;
    }

    private static Particle[] bacteria(Experiment experiment) {
        return experiment.listParticle.get(0, false).toArray();
    }

    /**
     * The particle whose centre is nearest (x, y) in image pixels.
     */
    private static Particle nearest(Particle[] particles, double x, double y) {
        Particle best = null;
        for (Particle p : particles) {
            if (best == null || Geometry.getDist(p.getX(), p.getY(), x + 0.5, y + 0.5) < Geometry.getDist(best.getX(), best.getY(), x + 0.5, y + 0.5)) {
                best = p;
            }
        }
        return best;
    }

    private static double length(Particle p) {
        return p.getProperty().getD("SHAPE.length");
    }

    @Test
    public void bacteria() throws Exception {
        Property settings = TestImages.settings();
        assertTrue(settings.getB("DETECTION_BACTERIA"));
        double[][] rods = {{20, 20, 50, 20, 7}, {95, 10, 95, 40, 7}, {30, 50, 80, 62, 7}};
        Experiment experiment = run(settings, TestImages.rods(120, 80, rods));
        assertEquals(1.0, experiment.getImage().getLengthCalibration(), 0);
        Particle[] found = bacteria(experiment);
        assertEquals(3, found.length);
        for (double[] r : rods) {
            Particle b = nearest(found, (r[0] + r[2]) / 2, (r[1] + r[3]) / 2);
            assertTrue(b instanceof Bacteria && b.isRelevant());
            double l = Geometry.getDist(r[0], r[1], r[2], r[3]);
            assertEquals(l + r[4], length(b), 1);
            assertEquals(r[4], b.getProperty().getD("SHAPE.width"), 0.5);
            assertEquals((r[0] + r[2]) / 2 + 0.5, b.getProperty().getD("SHAPE.x"), 0.5);
            assertEquals((r[1] + r[3]) / 2 + 0.5, b.getProperty().getD("SHAPE.y"), 0.5);
            // the tips: the segment's ends moved out by half the width, in either order
            double ux = (r[2] - r[0]) / l * r[4] / 2, uy = (r[3] - r[1]) / l * r[4] / 2;
            Pole[] poles = b.getAllPoles();
            assertEquals(2, poles.length);
            double x1 = r[0] + 0.5 - ux, y1 = r[1] + 0.5 - uy, x2 = r[2] + 0.5 + ux, y2 = r[3] + 0.5 + uy;
            Pole p1 = Geometry.getDist(poles[0].xTip, poles[0].yTip, x1, y1) < Geometry.getDist(poles[1].xTip, poles[1].yTip, x1, y1) ? poles[0] : poles[1];
            Pole p2 = p1 == poles[0] ? poles[1] : poles[0];
            assertEquals(0, Geometry.getDist(p1.xTip, p1.yTip, x1, y1), 1);
            assertEquals(0, Geometry.getDist(p2.xTip, p2.yTip, x2, y2), 1);
        }
    }

    @Test
    public void clusterIsSplit() throws Exception {
        // two rods 33.6 long meeting end to end through a one-pixel neck
        FloatProcessor image = TestImages.rods(100, 60, new double[]{20, 30, 46.6, 30, 7}, new double[]{53.4, 30, 80, 30, 7});
        Property settings = TestImages.settings();
        assertEquals(1, bacteria(run(settings, image)).length);

        // a length limit that the cluster exceeds marks it for segmentation
        Property bacteria = settings.getP("particle_0");
        bacteria.set("SEGMENTATION", true);
        Object open = bacteria.get("MAX_LENGTH");
        bacteria.set("MAX_LENGTH", "50");
        Particle[] cells = bacteria(run(settings, image));
        assertEquals(2, cells.length);
        // so does an area limit, rather than dropping the cluster with the mask
        bacteria.set("MAX_LENGTH", open);
        bacteria.set("MAX_AREA", "350");
        assertEquals(2, bacteria(run(settings, image)).length);
        for (double x : new double[]{33.3, 66.7}) {
            Particle cell = nearest(cells, x, 30);
            assertEquals(x + 0.5, cell.getX(), 1);
            assertEquals(33.6, length(cell), 1.5);
            assertTrue(cell.isRelevant());
        }
    }

    @Test
    public void septumSplitsCell() throws Exception {
        // a rod 77 long, with a dim band across at x = 50..51
        FloatProcessor image = TestImages.rods(100, 60, new double[]{15, 30, 85, 30, 7});
        for (int y = 0; y < 60; y++) {
            for (int x = 50; x < 52; x++) {
                if (image.getf(x, y) == TestImages.CELL) {
                    image.setf(x, y, 130);
                }
            }
        }
        Property settings = TestImages.settings();
        Property bacteria = settings.getP("particle_0");
        bacteria.set("SEPTUM", true);
        bacteria.set("SEPTUM_SIGNAL", true);
        Particle[] cells = bacteria(run(settings, image));
        assertEquals(1, cells.length);
        Bacteria cell = (Bacteria) cells[0];
        assertEquals(Bacteria.NORMAL_SEPTUM, cell.septumType);
        Particle[] septa = cell.aSubFeature.toArray(Particle.FEATURE_SEPTUM);
        assertEquals(1, septa.length);
        assertEquals(51, septa[0].getX(), 1);
        assertTrue(cell.isRelevant());

        // a septum above the signal's maximum splits the cell there
        bacteria.set("SEPTUM_SIGNAL_MAX", "1.2");
        bacteria.set("SEGMENTATION_SEPTUM", true);
        cells = bacteria(run(settings, image));
        assertEquals(2, cells.length);
        assertEquals(31, nearest(cells, 30, 30).getX(), 1.5);
        assertEquals(70.5, nearest(cells, 70, 30).getX(), 1.5);
    }

    @Test
    public void maximaAreAssociated() throws Exception {
        double[][] rods = {{20, 20, 50, 20, 7}, {30, 55, 90, 55, 7}};
        FloatProcessor cells = TestImages.rods(120, 80, rods);
        // one spot in the first rod, three in the second (pole, middle, side of the middle), one
        // outside
        double[][] inside = {{27.3, 20.7}, {29, 55}, {60, 55}, {78, 55}};
        double[] outside = {105, 30};
        FloatProcessor foci = TestImages.spots(TestImages.rods(120, 80), 1.5, 150, inside[0], inside[1], inside[2], inside[3], outside);

        Property settings = TestImages.settings();
        assertEquals(1, settings.getI("MAXIMA_NB"));
        Property maxima = TestImages.associatedMaxima(settings);
        Experiment experiment = run(settings, cells, foci);

        Particle[] bacteria = bacteria(experiment);
        assertEquals(2, bacteria.length);
        ListOfParticle spots = experiment.listParticle.get(1, false);
        assertNotNull(spots);
        Particle[] found = spots.toArray();
        assertEquals(5, found.length);
        for (int i = 0; i < inside.length; i++) {
            Particle spot = nearest(found, inside[i][0], inside[i][1]);
            assertEquals(inside[i][0] + 0.5, spot.getX(), 1);
            assertEquals(inside[i][1] + 0.5, spot.getY(), 1);
            Association a = spot.getAssociation();
            assertNotNull(a);
            assertTrue(a.inside);
            double[] rod = rods[i == 0 ? 0 : 1];
            assertSame(nearest(bacteria, (rod[0] + rod[2]) / 2, (rod[1] + rod[3]) / 2), a.parentParticle);
        }
        assertEquals(0, nearest(found, outside[0], outside[1]).getAssociationCount());

        // where the spots lie in their cell: one at a pole, one at midcell, one on a side
        Property second = nearest(bacteria, 60, 55).getProperties(null);
        assertEquals(3, second.getI("ASSOCIATIONS.count"));
        assertEquals(1, second.getI("ASSOCIATIONS.polar"));
        assertEquals(1, second.getI("ASSOCIATIONS.midcell"));
        assertEquals(1, second.getI("ASSOCIATIONS.lateral"));
        assertEquals(0, second.getI("ASSOCIATIONS.outside"));

        // with the Gaussian fit, the spot drawn between pixels is found where it was drawn
        maxima.set("GAUSSIAN_FIT", true);
        Particle spot = nearest(run(settings, cells, foci).listParticle.get(1, false).toArray(), inside[0][0], inside[0][1]);
        assertEquals(inside[0][0] + 0.5, spot.getX(), 0.15);
        assertEquals(inside[0][1] + 0.5, spot.getY(), 0.15);

        // a binary channel is its own mask: in Point mode its region is a spot at its centre
        ImageStack stack = new ImageStack(120, 80);
        stack.addSlice(cells.convertToByteProcessor(false));
        ImageProcessor binary = TestImages.rods(120, 80, new double[]{60, 55, 60, 55, 3}).convertToByteProcessor(false);
        binary.threshold(100);
        stack.addSlice(binary);
        ImagePlus imp = new ImagePlus("binary", stack);
        imp.setDimensions(2, 1, 1);
        imp.show();
        images.add(imp);
        maxima.set("MODE_DETECTION", 0);
        settings.setImage(new ImPlus(imp));
        experiment = new Experiment(settings);
        experiment.run();
        spot = experiment.listParticle.get(1, false).toArray()[0];
        assertEquals(60.5, spot.getX(), 0.5);
        assertEquals(55.5, spot.getY(), 0.5);
        assertSame(nearest(bacteria(experiment), 60, 55), spot.getAssociation().parentParticle);
    }

    /**
     * The detection settings the bacteria rest on: edge exclusion, the shape filter's length
     * limits, a bright background, and the image's calibration.
     */
    @Test
    public void detectionFilters() throws Exception {
        // a rod 37 long, one 58 long, and one cut by the right border
        double[][] rods = {{20, 20, 50, 20, 7}, {30, 55, 80, 60, 7}, {100, 40, 130, 40, 7}};
        Property settings = TestImages.settings();
        Property bacteria = settings.getP("particle_0");
        assertEquals(3, bacteria(run(settings, TestImages.rods(120, 80, rods))).length);

        bacteria.set("EXCLUDE_ON_EDGE", true);
        Particle[] found = bacteria(run(settings, TestImages.rods(120, 80, rods)));
        assertEquals(2, found.length);
        for (Particle b : found) {
            assertTrue(b.getX() < 90);
        }

        bacteria.set("MAX_LENGTH", "45");
        found = bacteria(run(settings, TestImages.rods(120, 80, rods)));
        assertTrue(nearest(found, 35, 20).isRelevant());
        assertFalse(nearest(found, 55, 57).isRelevant());
        bacteria.set("MAX_LENGTH", "max");
        // the same limit as a criterion of bracketed comparisons
        bacteria.set("CRITERIA", "(SHAPE.length < 45) and (SHAPE.width > 4)");
        found = bacteria(run(settings, TestImages.rods(120, 80, rods)));
        assertTrue(nearest(found, 35, 20).isRelevant());
        assertFalse(nearest(found, 55, 57).isRelevant());
        bacteria.set("CRITERIA", "");

        // dark rods on a bright background (the cut rod still excluded)
        FloatProcessor dark = TestImages.rods(120, 80, rods);
        dark.multiply(-1);
        dark.add(TestImages.CELL + TestImages.BACKGROUND);
        bacteria.set("BACKGROUND", ImProcessor.LIGHT_BACKGROUND);
        found = bacteria(run(settings, dark));
        assertEquals(2, found.length);
        assertEquals(37, length(nearest(found, 35, 20)), 1);
        bacteria.set("BACKGROUND", ImProcessor.DARK_BACKGROUND);

        // 0.1 micron a pixel: lengths in microns; the maximal width, 1.5 microns, sets how short
        // a skeleton branch is pruned, so the corners of the wide rod (9 pixels across) give no
        // branch and it keeps a single axis
        double[][] calibrated = {{20, 20, 50, 20, 7}, {15, 55, 85, 55, 10}};
        ImagePlus imp = TestImages.image("calibrated", TestImages.rods(120, 80, calibrated));
        images.add(imp);
        imp.getCalibration().pixelWidth = imp.getCalibration().pixelHeight = 0.1;
        imp.getCalibration().setUnit("micron");
        settings.setImage(new ImPlus(imp));
        bacteria.set("MAX_WIDTH", "1.5");
        Experiment experiment = new Experiment(settings);
        experiment.run();
        found = bacteria(experiment);
        assertEquals(2, found.length);
        Particle b = nearest(found, 35, 20);
        assertEquals(3.7, length(b), 0.1);
        assertEquals(0.7, b.getProperty().getD("SHAPE.width"), 0.05);
        assertEquals(3.55, b.getProperty().getD("SHAPE.x"), 0.1);
        b = nearest(found, 50, 55);
        assertTrue(b.isRelevant());
        assertEquals(1, b.getAxis().length);
        assertEquals(7.9, length(b), 0.1);
        assertEquals(0.9, b.getProperty().getD("SHAPE.width"), 0.05);
    }
}
