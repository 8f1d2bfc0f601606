package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ij.ImagePlus;
import ij.WindowManager;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The mask calculator: its rows (threshold, process, operation) tested on a small two-channel image
 * as the calculator's ">" button tests them, and used by the detection in place of the threshold.
 */
public class MaskCalculatorTest {

    // channel 1: rods A and B and a 3x3 speck; channel 2: rod B dark on a bright background
    static final double[] A = {10, 10, 40, 10, 9}, B = {10, 28, 40, 28, 9}, SPECK = {51, 4, 51, 4, 3};

    private ImagePlus imp;

    /**
     * 1: channel 1 thresholded (dark background); 2: mask 1 opened with radius 2, which removes
     * the speck; 3: channel 2 thresholded (bright background); 4: mask 2 minus mask 3, rod A alone.
     */
    static ImMaskAction[] rows() {
        return new ImMaskAction[]{new ImMaskActionThreshold(0, 0, 0, 0), new ImMaskActionProcess(0, 3, 2),
            new ImMaskActionThreshold(1, 1, 0, 0), new ImMaskActionOperation(1, 3, 2)};
    }

    @Before
    public void draw() {
        FloatProcessor c1 = TestImages.rods(60, 40, A, B);
        // The 3x3 speck covers x 50..52, y 3..5, which is SPECK: a zero-length segment at (51, 4),
        // 3 wide.
        for (int y = 3; y < 6; y++) {
            for (int x = 50; x < 53; x++) {
                c1.setf(x, y, TestImages.CELL);
            }
        }
        FloatProcessor c2 = TestImages.rods(60, 40, B);
        // Inverting makes rod B dark on a bright background, which row 3's threshold picks out.
        c2.invert();
        imp = TestImages.image("two channels", c1, c2);
    }

    @After
    public void close() {
        // With changes cleared, ImageJ closes the image without asking to save it.
        imp.changes = false;
        imp.close();
    }

    /**
     * Pixels well inside one of the shapes ({x1, y1, x2, y2, width} as drawn) are 255, pixels well
     * outside all of them are 0; the pixel on the drawn edge may go either way.
     */
    static void assertMask(String title, ImageProcessor mask, double[]... shapes) {
        assertEquals(title, 60, mask.getWidth());
        for (int y = 0; y < mask.getHeight(); y++) {
            for (int x = 0; x < mask.getWidth(); x++) {
                double d = Double.MAX_VALUE;
                for (double[] s : shapes) {
                    // Distance to the drawn edge, negative inside; the closest shape counts.
                    d = Math.min(d, TestImages.distToSegment(x, y, s) - s[4] / 2);
                }
                // Only pixels at least one pixel from the edge are checked. For A, 9 wide, a pixel
                // on its axis gives -4.5 and must be 255; one 5 pixels from the axis gives 0.5 and
                // is not checked.
                if (d <= -1) {
                    assertEquals(title + " at " + x + "," + y, 255, mask.get(x, y));
                } else if (d >= 1) {
                    assertEquals(title + " at " + x + "," + y, 0, mask.get(x, y));
                }
            }
        }
    }

    @Test
    public void eachRowGivesItsMaskAndTheDetectionUsesTheLast() throws Exception {
        MaskCalculatorPanel calculator = new MaskCalculatorPanel(null);
        calculator.setActions(rows());
        calculator.setImage(new ImPlus(imp));
        // expected[row - 1] lists the shapes that must show in "Mask " + row.
        double[][][] expected = {{A, B, SPECK}, {A, B}, {B}, {A}};
        for (int row = 1; row <= 4; row++) {
            calculator.test(row);
            ImagePlus mask = WindowManager.getImage("Mask " + row);
            assertNotNull("Mask " + row, mask);
            assertMask("Mask " + row, mask.getProcessor(), expected[row - 1]);
            mask.changes = false;
            mask.close();
        }

        // the detection with the same rows in the Bacteria settings finds rod A only
        Property p = TestImages.settings();
        // Writes the calculator's rows into the Bacteria block, so the detection uses them.
        calculator.getParameters(p.getP("particle_0"));
        Experiment e = new Experiment("mask", p);
        e.run(new ImPlus(imp));
        ListOfParticle bacteria = e.listParticle.get(0, false);
        assertEquals(1, bacteria.size());
        Rectangle r = bacteria.toList().get(0).getBounds();
        assertEquals(A[1], r.getCenterY(), 1);
        // A runs from x 10 to 40 and is 9 wide: 30 + 9 = 39 pixels, within 2.
        assertEquals(A[2] - A[0] + A[4], r.width, 2);
    }
}
