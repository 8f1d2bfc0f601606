package iu.ducret.MicrobeJ;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.WindowManager;
import ij.measure.ResultsTable;
import ij.text.TextWindow;

import java.util.Arrays;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

import org.junit.After;
import org.junit.Test;

/**
 * Results: the ImageJ ResultsTable of a run, formula columns, and the statistics, histogram
 * bins and fits of the result tabs; then the rules they rest on.
 */
public class ResultsTest {

    @After
    public void closeSubWindows() {
        // Closes the windows that show, addPanel and the fit tabs opened.
        TemplatesTest.closeSubWindows();
    }

    @Test
    public void resultsTableOfARunWithAFormulaColumn() throws Exception {
        Property p = TestImages.settings();
        // and a spot in each, on a second channel, associated with its rod
        TestImages.associatedMaxima(p);
        // rods 48, 38 and 48 pixels long (segment + width), 8 wide
        ImagePlus imp = TestImages.image("rods", TestImages.rods(160, 80, new double[]{20, 20, 60, 20, 8},
                new double[]{20, 55, 50, 55, 8}, new double[]{100, 40, 140, 40, 8}),
                TestImages.spots(TestImages.rods(160, 80), 1.5, 150, new double[]{30, 20}, new double[]{45, 55}, new double[]{120, 41}));
        Experiment e = new Experiment("exp", p);
        e.run(new ImPlus(imp));
        Result bacteria = e.getResult(false).getSubResult("Bacteria");
        // the results window opens its Heatmap(s) and Bacteria tabs for the associated spots
        assertTrue(bacteria.getSubResult("Maxima1").isHeatMapActive());
        // columns added as the Title = Formula field of the table does
        bacteria.getModel().addHeading("Length#SHAPE.length");
        bacteria.getModel().addHeading("Ratio#SHAPE.length/SHAPE.width");
        e.show(7);
        TextWindow w = (TextWindow) WindowManager.getWindow("Bacteria");
        ResultsTable rt = w.getResultsTable();
        assertEquals(3, rt.size());
        double[] length = new double[3];
        for (int i = 0; i < 3; i++) {
            // The ResultsTable rows follow the model's active data in order.
            Data d = bacteria.getModel().getActiveData().get(i);
            assertEquals(d.getS("NAME"), rt.getStringValue("NAME", i));
            length[i] = rt.getValue("Length", i);
            assertEquals(Property.toDouble(d.get("SHAPE.length")), length[i], 1e-6);
            assertEquals(length[i] / Property.toDouble(d.get("SHAPE.width")), rt.getValue("Ratio", i), 1e-6);
        }
        // Sorted so the comparison does not rest on row order; 1.5 allows for pixel edges.
        Arrays.sort(length);
        assertArrayEquals(new double[]{38, 48, 48}, length, 1.5);
        // close(false) closes each window without asking to save.
        for (String title : new String[]{"Bacteria", "Experiment", "Maxima1", "Maxima_1"})
            ((TextWindow) WindowManager.getWindow(title)).close(false);
        imp.close();
    }

    /**
     * Rows X = 1..5, Y = 2X + 1 (3, 5, 7, 9, 11), G = a, a, b, b, b, and a sixth row of group b
     * with neither X nor Y.
     */
    static Result rows() {
        Result r = new Result("Cells");
        for (int x = 1; x <= 5; x++)
            r.add(new Data(row("X", (double) x, "Y", 2.0 * x + 1, "G", x <= 2 ? "a" : "b")));
        // This row has only G: every statistic, bin and fit below must skip it.
        r.add(new Data(row("G", "b")));
        return r;
    }

    static Property row(Object... keyValue) {
        Property p = new Property();
        // Keys and values alternate; an odd-length argument throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValue.length; i += 2) p.set((String) keyValue[i], keyValue[i + 1]);
        return p;
    }

    /**
     * The settings of a ResultFit as the regression tab writes them.
     */
    static Property fitSettings(int fit, String x, String y, String group, String filter) {
        Property prop = new Property();
        prop.set("FIT", fit);
        prop.set("X_AXIS", x);
        prop.set("Y_AXIS", y);
        prop.set("SERIE", "");
        prop.set("GROUP", group);
        prop.set("FILTER", filter);
        // Ranges of ±Double.MAX_VALUE keep every point.
        prop.set("XRANGE_MIN", -Double.MAX_VALUE);
        prop.set("XRANGE_MAX", Double.MAX_VALUE);
        prop.set("YRANGE_MIN", -Double.MAX_VALUE);
        prop.set("YRANGE_MAX", Double.MAX_VALUE);
        prop.set("LEGEND", false);
        prop.set("DISPLAY_DATA", true);
        prop.set("DISPLAY_FIT", true);
        prop.set("COLOR", 0);
        return prop;
    }

    /**
     * The parameter cells a, b of the fit table's rows.
     */
    static double[][] fitParameters(DefaultTableModel m) {
        double[][] ab = new double[m.getRowCount()][2];
        for (int r = 0; r < ab.length; r++) {
            ab[r][0] = Property.toDouble(m.getValueAt(r, m.findColumn("a")));
            ab[r][1] = Property.toDouble(m.getValueAt(r, m.findColumn("b")));
        }
        return ab;
    }

    @Test
    public void statisticsHistogramAndLinearFit() throws Exception {
        Result r = rows();
        // the statistics tab: every statistic over all rows, the row without Y left out
        double[] y = Property.toDouble(r.getDataO(new String[]{"Y"}, null, "").get("")[0]);
        String[] stat = new String[Geometry.STATISTIC_NAME.length];
        for (int i = 0; i < stat.length; i++) stat[i] = Result.getStatS(i, y);
        // sum, mean, sample stdev sqrt(10), median, min, max, count, SEM sqrt(2), Q1, Q3, CV, mean±stdev
        assertArrayEquals(new String[]{"35", "7", "3.16", "7", "3", "11", "5", "1.41", "5", "9", "0.45", "7±3.16"}, stat);
        Map<String, Object[][]> byGroup = r.getDataO(new String[]{"Y"}, null, "G");
        // Group a has Y 3, 5 (mean 4); group b has 7, 9, 11 (mean 9), since its sixth row has no
        // Y.
        assertEquals("4", Result.getStatS(1, Property.toDouble(byGroup.get("a")[0])));
        assertEquals("9", Result.getStatS(1, Property.toDouble(byGroup.get("b")[0])));

        // the chart tab: 2 bins over the whole numbers 1..5 are [1, 3.5) and [3.5, 6)
        ResultData data = r.getModel().getResultData(new String[]{"X"}, "", "", "");
        ResultBin bin = new ResultBin(data.getO(0), "auto", "2");
        int[] count = new int[bin.nbBin];
        for (Object v : data.getO(0, data.series()[0]))
            if (!Double.isNaN(Property.toDouble(v))) count[bin.getIndex(v)]++;
        // 1, 2 and 3 fall in the first bin; 4 and 5 fall in the second.
        assertArrayEquals(new int[]{3, 2}, count);
        assertArrayEquals(new String[]{"1", "3.50", "6"}, bin.getLegend());

        // the regression tab: y = a + bx
        ResultFit fit = new ResultFit(r, fitSettings(0, "X", "Y", "", ""));
        r.addPanel(fit);
        assertTrue(fit.isShowing());
        assertEquals(1, fit.dataModel.getRowCount());
        // Y = 2X + 1 gives a = 1, b = 2 and r2 = 1; only the five rows with X and Y are fitted.
        assertArrayEquals(new double[]{1, 2}, fitParameters(fit.dataModel)[0], 1e-9);
        assertEquals(1, Property.toDouble(fit.dataModel.getValueAt(0, fit.dataModel.findColumn("r2"))), 1e-9);
        assertEquals(5, fit.property[0].length);
    }

    @Test
    public void formulaReadsParentRowsAndSubResults() {
        // cells of L 10 and 20 (SHAPE.length 100.5 and 38); the first holds spots of intensity
        // 1, 2, 6 on y = 2 exp(x/2), the second one spot of intensity 5
        Result cells = new Result("Cells");
        Result spots1 = new Result("Spots");
        for (int i = 1; i <= 3; i++)
            spots1.add(new Data(row("I", i == 3 ? 6.0 : i, "X", (double) i, "Y", 2 * Math.exp(0.5 * i))));
        Result spots2 = new Result("Spots");
        spots2.add(new Data(row("I", 5.0)));
        cells.add(new Data(row("L", 10.0, "SHAPE", row("length", 100.5))), spots1);
        cells.add(new Data(row("L", 20.0, "SHAPE", row("length", 38.0))), spots2);
        Result spots = cells.getSubResult("Spots");
        spots.getModel().addHeading("Rel#I/Cells.L");
        // Cells.L reads the parent cell's row: 1/10, 2/10, 6/10, then 5/20 = 0.25.
        assertArrayEquals(new double[]{0.1, 0.2, 0.6, 0.25}, spots.getDataD("Rel#I/Cells.L"), 1e-9);
        String[] columns = {"M#Spots.mean(I)", "N#Spots.count(I)", "D#L-Spots.max(I)*2"};
        for (String c : columns) cells.getModel().addHeading(c);
        double[][] v = cells.getDataD(columns);
        // Mean of 1, 2, 6 is 3, of 5 is 5; counts 3 and 1; D is 10 - 6*2 = -2 and 20 - 5*2 = 10.
        assertArrayEquals(new double[]{3, 5}, v[0], 1e-9);
        assertArrayEquals(new double[]{3, 1}, v[1], 1e-9);
        assertArrayEquals(new double[]{-2, 10}, v[2], 1e-9);
        cells.getModel().addHeading("E#Spots.Exponential(X,Y)");
        // An Exponential formula gives a Property of fit parameters, not a number; Y = 2 exp(X/2)
        // gives a = 2, b = 0.5.
        Property exp = (Property) cells.getDataO(new String[]{"E#Spots.Exponential(X,Y)"})[0][0];
        assertEquals(2, exp.getD("a"), 1e-6);
        assertEquals(0.5, exp.getD("b"), 1e-6);
        // a column reading a key inside a property holds numbers: sorted (ctrl-click on its
        // header) 38 before 100.5
        EditListTableModel model = cells.getModel();
        model.addHeading("Length#SHAPE.length");
        // A numeric sort puts 38 before 100.5; as text "100.5" would come first.
        model.sort(model.getHeading("Length"));
        assertArrayEquals(new Object[]{38.0, 100.5}, cells.getDataO(new String[]{"Length"})[0]);
    }

    @Test
    public void nonLinearFitsAndFitsByGroupWithFilter() {
        // group a: E = 2 exp(x/2), P = 3 x^1.5, K = 2x + 1; group b: K = 3x; one outlier K = 100
        // in each group, left out by the filter
        Result r = new Result("Cells");
        for (int x = 1; x <= 6; x++) {
            r.add(new Data(row("X", (double) x, "E", 2 * Math.exp(0.5 * x), "P", 3 * Math.pow(x, 1.5), "G", "a", "K", 2.0 * x + 1)));
            r.add(new Data(row("X", (double) x, "G", "b", "K", 3.0 * x)));
        }
        // One outlier at x = 7 in each group; the K<50 filter below must drop it.
        r.add(new Data(row("X", 7.0, "G", "a", "K", 100.0)));
        r.add(new Data(row("X", 7.0, "G", "b", "K", 100.0)));
        // fit 8 "Exponential" and fit 17 "Power" of ResultFit.FIT_NAME
        ResultFit exponential = new ResultFit(r, fitSettings(8, "X", "E", "", "G=a"));
        r.addPanel(exponential);
        // The G=a filter leaves only group a's rows, which carry E and P; the 1e-2 tolerance
        // covers the non-linear fit.
        assertArrayEquals(new double[]{2, 0.5}, fitParameters(exponential.dataModel)[0], 1e-2);
        ResultFit power = new ResultFit(r, fitSettings(17, "X", "P", "", "G=a"));
        r.addPanel(power);
        assertArrayEquals(new double[]{3, 1.5}, fitParameters(power.dataModel)[0], 1e-2);

        // The fit is split by G and filtered by K<50, so each group keeps its six rows x = 1..6.
        ResultFit byGroup = new ResultFit(r, fitSettings(0, "X", "K", "G", "K<50"));
        r.addPanel(byGroup);
        assertEquals(2, byGroup.splitFit.length);
        for (ResultFit f : byGroup.splitFit) {
            boolean a = f.chart.getTitle().getText().endsWith("a");
            assertEquals(6, f.property[0].length);
            // Group a, K = 2x + 1, gives a = 1, b = 2; group b, K = 3x, gives a = 0, b = 3.
            assertArrayEquals(a ? new double[]{1, 2} : new double[]{0, 3}, fitParameters(f.dataModel)[0], 1e-9);
        }
    }

    @Test
    public void histogramBinsOfDecimalValues() {
        // 5 bins from 0 to 10 are 2 wide: one value in each
        Object[] v = {0.5, 2.1, 4.1, 6.1, 9.5};
        ResultBin bin = new ResultBin(v, "auto", "5");
        int[] count = new int[bin.nbBin];
        for (Object o : v) count[bin.getIndex(o)]++;
        assertArrayEquals(new int[]{1, 1, 1, 1, 1}, count);
        assertArrayEquals(new String[]{"0", "2", "4", "6", "8", "10"}, bin.getLegend());
        // a range of 2 to 8 in 3 bins: values outside go to the end bins
        bin = new ResultBin(v, "2-8", "3");
        count = new int[bin.nbBin];
        for (Object o : v) count[bin.getIndex(o)]++;
        // Bins [2,4), [4,6), [6,8]: 0.5 (below) and 2.1 go first, 4.1 second, 6.1 and 9.5 (above)
        // last.
        assertArrayEquals(new int[]{2, 1, 2}, count);
        // a number written with an exponent, as a spot at midcell has its x, is a number
        assertTrue(new ResultBin(new Object[]{0.4f, 4.1E-5f}, "auto", "20").isNumeric());
        // a negative minimum
        bin = new ResultBin(new Object[]{-3.5, -1.0, 0.5}, "-4-2", "3");
        assertArrayEquals(new String[]{"-4", "-2", "0", "2"}, bin.getLegend());
    }
}
