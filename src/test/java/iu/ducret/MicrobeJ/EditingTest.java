package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.Line;
import ij.gui.Roi;

import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Editing: the edit tools of the bacteria list (cut, join, cancel segmentation) and the
 * table rules they rest on, driven as the edit panel is: clicks on the image, tool buttons, rows
 * counted in the panel's table.
 */
public class EditingTest {

    // positions of the bacteria panel's tool buttons
    private static final int CUT = 1, JOIN = 2, CANCEL = 3;

    private ImagePlus imp;
    private EditListOfParticlePanel panel;

    @Before
    public void setUp() {
        // The panel reads ImageJ's current tool, which needs ImageJ's toolbar.
        if (IJ.getInstance() == null) {
            // A hidden ImageJ instance gives the toolbar without showing a window.
            new ImageJ(ImageJ.NO_SHOW);
        }
    }

    @After
    public void tearDown() {
        // Either may still be null if setUp or detect failed.
        if (panel != null) {
            panel.close();
        }
        if (imp != null) {
            imp.close();
        }
    }

    /**
     * Detects three rods, {x1, y1, x2, y2, width}, 48, 28 and 68 pixels long, and opens the
     * bacteria list's edit panel; returns the list.
     */
    private ListOfParticle detect() throws Exception {
        // Lengths are the segment plus the width: 40 + 8 = 48, 60 + 8 = 68, 20 + 8 = 28.
        imp = TestImages.image("rods", TestImages.rods(160, 80, new double[]{20, 20, 60, 20, 8},
                new double[]{90, 40, 150, 40, 8}, new double[]{20, 55, 40, 55, 8}));
        Experiment experiment = new Experiment("edit", TestImages.settings());
        experiment.run(new ImPlus(imp));
        ListOfParticle list = experiment.listParticle.get(0, false);
        panel = (EditListOfParticlePanel) list.getEditPanel(true);
        assertTrue(panel instanceof EditListOfBacteriaPanel);
        // One row per detected rod.
        assertEquals(3, panel.table.getRowCount());
        return list;
    }

    /**
     * A mouse click on the image at (x, y), pressed and released on its canvas. ImageJ takes two
     * presses within 300 ms for a double click, so each click waits that long first.
     */
    private void click(double x, double y) throws InterruptedException {
        // 350 ms is past ImageJ's 300 ms double-click window.
        Thread.sleep(350);
        ImageCanvas canvas = imp.getCanvas();
        // Image coordinates become screen coordinates through the canvas, so the canvas's zoom is
        // taken into account.
        int sx = canvas.screenXD(x), sy = canvas.screenYD(y);
        long when = System.currentTimeMillis();
        // A left-button press and release at the same place and time, each a single click.
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, when, 0, sx, sy, 1, false, MouseEvent.BUTTON1));
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, when, 0, sx, sy, 1, false, MouseEvent.BUTTON1));
    }

    private static Particle at(ListOfParticle list, double x, double y) {
        for (Particle p : list.toList()) {
            // Returns the first particle containing the point, or null if none does.
            if (p.contains(x, y)) {
                return p;
            }
        }
        return null;
    }

    private static double length(Particle p) {
        return p.getProperties(p.getAssociation()).getD("SHAPE.length");
    }

    private Particle[] rows() {
        EditListTableModel model = panel.table.getEditModel();
        Particle[] rows = new Particle[model.getRowCount()];
        for (int i = 0; i < rows.length; i++) {
            // Rows in table order, so sorting and hiding show in the result.
            rows[i] = (Particle) model.getDataAt(i);
        }
        return rows;
    }

    /**
     * Clicks the tool button at the given position (0-based), as the user does; a disabled button
     * does nothing.
     */
    private void tool(int position) {
        panel.getTool(position).doClick();
    }

    private Particle[] selected() {
        return panel.getSelectedParticles();
    }

    @Test
    public void cutCancelAndJoinChangeTheRows() throws Exception {
        ListOfParticle list = detect();
        Particle rod = at(list, 40, 20);
        // The area before the cut, against which the halves and the join are measured.
        double area = rod.getArea();
        assertEquals(40, rod.getX(), 1);

        // A click inside the rod selects it and picks the line across it there; the cut tool cuts
        // it.
        click(40, 20);
        assertArrayEquals(new Particle[]{rod}, selected());
        tool(CUT);
        assertEquals(4, panel.table.getRowCount());
        Particle[] halves = selected();
        assertEquals(2, halves.length);
        // Halves are named after the cut rod, with "a" and "b" added.
        assertEquals(rod.getName() + "a", halves[0].getName());
        assertEquals(rod.getName() + "b", halves[1].getName());
        for (Particle half : halves) {
            assertSame(rod, half.getParent());
            // Each half is within 10% of half the area and within 2 pixels of half the length.
            assertEquals(area / 2, half.getArea(), area * 0.1);
            assertEquals(length(rod) / 2, length(half), 2);
        }
        // the rod spans x 16 to 64 and the cut is at x = 40: one half on each side
        assertEquals(28, Math.min(halves[0].getX(), halves[1].getX()), 2);
        // (16 + 40) / 2 = 28 and (40 + 64) / 2 = 52.
        assertEquals(52, Math.max(halves[0].getX(), halves[1].getX()), 2);
        // The cut rod leaves the rows but stays the halves' parent.
        assertTrue(!Arrays.asList(rows()).contains(rod));

        // Cancel segmentation: the rod comes back in place of its two halves.
        tool(CANCEL);
        assertEquals(3, panel.table.getRowCount());
        assertTrue(Arrays.asList(rows()).contains(rod));
        assertTrue(!Arrays.asList(rows()).contains(halves[0]) && !Arrays.asList(rows()).contains(halves[1]));
        // The restored rod is left selected.
        assertArrayEquals(new Particle[]{rod}, selected());

        // Cut again, then join the two halves (left selected by the cut) into one cell.
        click(40, 20);
        tool(CUT);
        assertEquals(4, panel.table.getRowCount());
        assertEquals(2, selected().length);
        tool(JOIN);
        assertEquals(3, panel.table.getRowCount());
        Particle[] joined = selected();
        assertEquals(1, joined.length);
        assertEquals(area, joined[0].getArea(), area * 0.1);
        assertEquals(length(rod), length(joined[0]), 2);
        assertEquals(40, joined[0].getX(), 1);
        // The join leaves the list with three cells, as before the cut.
        assertEquals(3, list.size());
    }

    @Test
    public void tableRules() throws Exception {
        ListOfParticle list = detect();
        Particle rod48 = at(list, 40, 20), rod68 = at(list, 120, 40), rod28 = at(list, 30, 55);
        MicrobeJTable table = panel.table;
        EditListTableModel model = table.getEditModel();

        // Selection by criterion: the two rods longer than 40.
        table.setSelectedRows("SHAPE.length>40");
        // Compared as sets, since the selection order is not fixed.
        assertEquals(new HashSet<Particle>(Arrays.asList(rod48, rod68)), new HashSet<Particle>(Arrays.asList(selected())));

        // Hide keeps them in the list but out of the rows; the reset brings them back.
        table.hideSelection();
        assertArrayEquals(new Particle[]{rod28}, rows());
        // Hiding removes rows only, not cells.
        assertEquals(3, list.size());
        table.resetSelection();
        assertEquals(3, table.getRowCount());

        // Sorting by a column: ascending first, descending the second time.
        Heading x = model.getHeading("X");
        model.sort(x);
        // By X: rod28 at 30, rod48 at 40, rod68 at 120.
        assertArrayEquals(new Particle[]{rod28, rod48, rod68}, rows());
        model.sort(x);
        assertArrayEquals(new Particle[]{rod68, rod48, rod28}, rows());

        // Delete removes the row's cell from the list.
        table.setSelectedRows(new int[]{0});
        table.deleteSelection();
        assertEquals(2, list.size());
        assertTrue(!list.toList().contains(rod68));
        assertEquals(2, table.getRowCount());

        // An object not in the table has no row: selecting it selects nothing.
        assertEquals(-1, model.getRowIndex(rod68));
        table.selectRows(new Object[]{rod68});
        assertEquals(0, table.getSelectedRowCount());

        // A cut line that misses the cell leaves it as it was.
        Roi beside = new Line(30, 40, 50, 40);
        String name = rod48.getName();
        Particle[] result = list.segment(new Particle[]{rod48}, new Roi[]{beside}, false);
        // No cut gives an empty result, and the cell keeps its place and name.
        assertEquals(0, result.length);
        assertTrue(list.toList().contains(rod48));
        assertEquals(name, rod48.getName());
        assertEquals(2, table.getRowCount());
    }
}
