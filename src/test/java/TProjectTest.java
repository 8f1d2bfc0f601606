/*
 * Builds a three-slice byte stack, runs the T_Project plugin on it with its dialog answered by
 * macro options, and checks the stack ImageJ shows under the source title plus "_p". Each slice is
 * a ramp x*10+y raised by 50 per slice, except slice 2, which is 60 darker in column x=10, so
 * running and whole-stack projections differ there. close() clears the options and closes every
 * window without saving, so no test sees another's images.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.process.ByteProcessor;

import org.junit.After;
import org.junit.Test;

/** The time projection, run by ImageJ (setup then run) with its dialog answered by macro options. */
public class TProjectTest {

    @After
    public void close() {
        Macro.setOptions(null);
        // The ID list is null when no image window is open, hence the empty array.
        for (int id : WindowManager.getIDList() == null ? new int[0] : WindowManager.getIDList()) {
            ImagePlus imp = WindowManager.getImage(id);
            imp.changes = false;
            imp.close();
        }
    }

    private static ImagePlus project(String title, String options) {
        ImageStack stack = new ImageStack(20, 10);
        for (int s = 0; s < 3; s++) {
            ByteProcessor ip = new ByteProcessor(20, 10);
            for (int x = 0; x < 20; x++)
                for (int y = 0; y < 10; y++)
                    ip.set(x, y, x * 10 + y + new int[]{0, 50, 100}[s] - (s == 1 && x == 10 ? 60 : 0));
            stack.addSlice(ip);
        }
        ImagePlus imp = new ImagePlus(title, stack);
        imp.show();
        // ImageJ reads macro options only on a thread whose name starts with "Run$_".
        Thread.currentThread().setName("Run$_test");
        Macro.setOptions(options);
        IJ.runPlugIn(imp, "T_Project", "");
        ImagePlus out = WindowManager.getImage(title + "_p");
        assertNotNull(out);
        assertEquals(3, out.getStackSize());
        // The projection must leave the source stack unmodified.
        assertEquals(false, imp.changes);
        return out;
    }

    @Test
    public void progressiveMaxHoldsTheMaximumUpToEachSlice() {
        ImageStack out = project("ramp", "type=[Max Intensity] mode=Progressive").getStack();
        // slice 2 at x=10 is darker than slice 1 there, so its running maximum stays that of slice 1
        assertEquals(105, out.getProcessor(1).get(10, 5));
        assertEquals(105, out.getProcessor(2).get(10, 5));
        assertEquals(205, out.getProcessor(3).get(10, 5));
        // At (12, 8) slice 2 holds 128+50=178, above slice 1's 128.
        assertEquals(178, out.getProcessor(2).get(12, 8));
    }

    @Test
    public void simpleModeGivesEverySliceTheWholeProjection() {
        ImageStack out = project("ramp2", "type=[Min Intensity] mode=Simple").getStack();
        for (int s = 1; s <= 3; s++) {
            assertEquals(0, out.getProcessor(s).get(0, 0));
            // 95 is slice 2's darkened value at (10, 5), the lowest of 105, 95 and 205.
            assertEquals(95, out.getProcessor(s).get(10, 5));
        }
    }
}
