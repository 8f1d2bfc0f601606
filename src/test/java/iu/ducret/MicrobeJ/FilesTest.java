package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Files: an experiment (.exp) and its result (.res) come back equal after save and load.
 */
public class FilesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ImagePlus imp;
    private EditListPanel editor, loadedEditor;
    private Result result;

    @After
    public void tearDown() {
        // Either editor is still null if the test failed before opening it, so each is checked
        // before closing.
        for (EditListPanel panel : new EditListPanel[]{editor, loadedEditor}) {
            if (panel != null) {
                panel.close();
            }
        }
        // The results window exists only after show, so the result or its frame may be absent
        // here.
        if (result != null && result.resultFrame != null) {
            result.resultFrame.dispose();
        }
        if (imp != null) {
            imp.close();
        }
    }

    /**
     * The cells' names, then for each its area, length, width and centre.
     */
    private static Object[] describe(ListOfParticle list) {
        List<Particle> cells = list.toList();
        // Six entries per cell, so two cells give twelve; the arrays are compared position by
        // position, so the cells must come back in the same order.
        Object[] d = new Object[cells.size() * 6];
        int i = 0;
        for (Particle cell : cells) {
            Property p = cell.getProperties(cell.getAssociation());
            d[i++] = cell.getName();
            d[i++] = cell.getArea();
            d[i++] = p.getD("SHAPE.length");
            d[i++] = p.getD("SHAPE.width");
            d[i++] = cell.getX();
            d[i++] = cell.getY();
        }
        return d;
    }

    @Test
    public void experimentAndResultComeBackAfterSaveAndLoad() throws Exception {
        imp = TestImages.image("rods", TestImages.rods(120, 60, new double[]{20, 20, 60, 20, 8},
                new double[]{30, 45, 90, 45, 8}));
        Experiment experiment = new Experiment("files", TestImages.settings());
        experiment.run(new ImPlus(imp));
        ListOfParticle cells = experiment.listParticle.get(0, false);
        assertEquals(2, cells.size());

        // .exp as the main window's Save Experiment writes it and Open reads it, saved while the
        // bacteria list is open in the experiment editor
        editor = cells.getEditPanel(true);
        File exp = new File(folder.getRoot(), "files.exp");
        experiment.store(exp.getPath());
        Experiment loaded = Experiment.load(exp.getPath());
        assertEquals("files", loaded.getName());
        assertEquals(experiment.getParameters().getB("DETECTION_BACTERIA"), loaded.getParameters().getB("DETECTION_BACTERIA"));
        ListOfParticle loadedCells = loaded.listParticle.get(0, false);
        assertTrue(loadedCells instanceof ListOfBacteria);
        assertArrayEquals(describe(cells), describe(loadedCells));
        // the loaded list can be edited again: deleting a row in its editor
        loadedEditor = loadedCells.getEditPanel(true);
        // Row 0 is deleted only from the loaded list's editor; the original list must keep both
        // cells.
        loadedEditor.table.setSelectedRows(new int[]{0});
        loadedEditor.table.deleteSelection();
        assertEquals(1, loadedCells.size());
        assertEquals(1, loadedEditor.table.getRowCount());
        assertEquals(2, cells.size());
        // the loaded experiment gives its result again
        double[] lengths = experiment.getResult().getSubResult("Bacteria").getDataD("SHAPE.length");
        // The loaded result reflects the deletion above, so only the original's second length
        // remains.
        assertArrayEquals(new double[]{lengths[1]}, loaded.getResult().getSubResult("Bacteria").getDataD("SHAPE.length"), 1e-9);

        // .res saved from the results window, with a formula column added in the table of the
        // experiment row
        result = experiment.getResult();
        // Title before '#', formula after; with two bacteria the experiment row gives 2 * 2 = 4.0.
        result.getModel().addHeading("Twice#BACTERIA*2");
        assertEquals(4.0, Property.toDouble(result.getModel().getValueAt(0, result.getModel().findColumn("Twice"))), 0);
        // The result is shown as the results window holds it when saved; tearDown disposes its
        // frame.
        result.show(false);
        File res = new File(folder.getRoot(), "files.res");
        result.store(res.getPath());
        Result loadedResult = Result.load(res.getPath());
        // The top level holds only the experiment row; the cells are in its Bacteria sub-result.
        assertEquals(1, loadedResult.size());
        Result bacteria = result.getSubResult("Bacteria"), loadedBacteria = loadedResult.getSubResult("Bacteria");
        assertEquals(2, loadedBacteria.size());
        String[] columns = loadedBacteria.getModel().getActiveLabel(false);
        assertArrayEquals(bacteria.getModel().getActiveLabel(false), columns);
        assertArrayEquals(bacteria.getDataS(columns), loadedBacteria.getDataS(columns));
        assertArrayEquals(bacteria.getDataD("SHAPE.length"), loadedBacteria.getDataD("SHAPE.length"), 1e-9);
        // the formula column is kept with the result's columns and computes again
        loadedResult.setResultTemplate();
        ResultModel model = loadedResult.getModel();
        assertEquals(4.0, Property.toDouble(model.getValueAt(0, model.findColumn("Twice"))), 0);
    }
}
