package iu.ducret.MicrobeJ;

import static org.junit.Assert.*;

import ij.ImagePlus;

import java.awt.Frame;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Templates: the columns and sub-windows of one result, saved as a .graph file, come back
 * on the result of another run.
 */
public class TemplatesTest {

    /**
     * The .graph file is stored here and removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Closes the windows of the result sub-panels ("result name : panel name").
     */
    static void closeSubWindows() {
        // Disposed rather than closed, so their closing code does not run.
        for (Frame f : Frame.getFrames())
            if (f instanceof JFrame && f.getTitle().contains(" : ")) f.dispose();
    }

    @After
    public void close() {
        // Runs after each test even when it fails, so no sub-window is left for the next test.
        closeSubWindows();
    }

    @Test
    public void templateOfOneResultAppliesToAnother() throws Exception {
        // Also points MJ.INI_PATH at a new temporary path.
        Property p = TestImages.settings();
        ImagePlus imp1 = TestImages.image("three", TestImages.rods(160, 80, new double[]{20, 20, 60, 20, 8},
                new double[]{20, 55, 50, 55, 8}, new double[]{100, 40, 140, 40, 8}));
        Experiment e1 = new Experiment("one", p);
        e1.run(new ImPlus(imp1));
        // on the first result: two formula columns, a column hidden, a regression window
        Result b1 = e1.getResult(false).getSubResult("Bacteria");
        // Headings are given as "name#formula"; Ratio is length over width.
        b1.getModel().addHeading("Length#SHAPE.length");
        b1.getModel().addHeading("Ratio#SHAPE.length/SHAPE.width");
        b1.getModel().setColumnVisible("SLICE", false);
        b1.addPanel(new ResultFit(b1, ResultsTest.fitSettings(0, "Length", "Ratio", "", "")));
        // saved as the results window's template button does, loaded as the template list does
        File file = new File(folder.getRoot(), "cells.graph");
        e1.getResult(false).getTemplate().store(file.getPath());
        Template template = Template.load(file.getPath());
        // The template takes its name from the file name without the extension.
        assertEquals("cells", template.getName());
        // Closed so that the windows shown later belong to the second result only.
        closeSubWindows();

        // a second run with the template active, shown by the Template button (view 5)
        ImagePlus imp2 = TestImages.image("two", TestImages.rods(160, 80, new double[]{20, 20, 60, 20, 8},
                new double[]{100, 40, 130, 40, 8}));
        p.set("TEMPLATE", true);
        p.set("RESULT_TEMPLATE", template);
        Experiment e2 = new Experiment("two", p);
        e2.run(new ImPlus(imp2));
        Result b2 = e2.show(5).getSubResult("Bacteria");
        List<String> columns = Arrays.asList(b2.getModel().getActiveLabel(false));
        assertTrue(columns.toString(), columns.contains("Length") && columns.contains("Ratio"));
        assertFalse(columns.toString(), columns.contains("SLICE"));
        double[][] v = b2.getDataD(new String[]{"Length", "Ratio", "SHAPE.width"});
        assertEquals(2, v[0].length);
        // Ratio is recomputed on the second run's data: Length/width for each rod.
        for (int i = 0; i < 2; i++) assertEquals(v[0][i] / v[2][i], v[1][i], 1e-6);
        double[] length = v[0].clone();
        Arrays.sort(length);
        // Rods of segments 40 and 30 with width 8 are 48 and 38 long; the 1.5 tolerance allows for
        // pixel edges.
        assertArrayEquals(new double[]{38, 48}, length, 1.5);
        ResultSubPanel[] panels = b2.getResultTemplate().toArray();
        assertEquals(1, panels.length);
        ResultFit fit = (ResultFit) panels[0];
        assertTrue(fit.isShowing());
        assertSame(b2, fit.getResult());
        // The fit is bound to the two rows of the new result.
        assertEquals(2, fit.property[0].length);
        assertTrue(b2.toList().containsAll(Arrays.asList(fit.property[0])));
        imp1.close();
        imp2.close();
    }
}
