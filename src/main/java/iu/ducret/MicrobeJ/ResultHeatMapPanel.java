/*
 * Builds a two-dimensional histogram of two columns. updateChart reads both columns through the
 * filter and bins each with its own automatic range, using the same bins text for both. It counts
 * the rows in each (x, y) cell, then bins the flattened counts again into levels. Finally it draws
 * one XYBlockRenderer block per cell, coloured by its level, with a fixed legend of the level
 * bounds. updatePanel refills both axis lists and then redraws.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.ui.RectangleAnchor;

/**
 * The heat map of the positions of the result's rows, usually their positions relative to the
 * cell they are associated with: the two position columns are binned by ResultBin, the number of
 * rows in each cell is binned again into levels, painted with ResultBin's paint scale and listed
 * in the legend.
 */
public class ResultHeatMapPanel extends ResultTabPanel {

    private final JComboBox<String> xAxis;
    private final JComboBox<String> yAxis;
    private final JComboBox<String> colors;
    private final JTextField filter;
    private final JTextField bin;
    private final JTextField levels;

    public ResultHeatMapPanel(Result result, boolean active) {
        super(result, active);
        xAxis = getComboBox("X position", 20);
        yAxis = getComboBox("Y position", 20);
        colors = getComboBox("Colours", 8);
        colors.setModel(new DefaultComboBoxModel<String>(ResultChart.COLOR_SCHEME));
        // The default colour scheme is the last entry of COLOR_SCHEME.
        colors.setSelectedIndex(ResultChart.COLOR_SCHEME.length - 1);
        filter = getTextField("Filter", "", 10);
        // The default is 20 bins on each axis, so 20 × 20 cells.
        bin = getTextField("Bins per axis", "20", 3);
        levels = getTextField("Levels of the counts", "auto", 3);
        setTools(new JComponent[]{getLabel("X:"), xAxis, getLabel("Y:"), yAxis, getLabel("Filter:"), filter},
                new JComponent[]{getLabel("Bins:"), bin, getLabel("Levels:"), levels, getLabel("Colours:"), colors,
                    getButton("refresh_small", "Draw the heat map", new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            updateChart();
                        }
                    })});
    }

    @Override
    public void updatePanel() {
        setItems(xAxis, getColumns());
        setItems(yAxis, getColumns());
        updateChart();
    }

    public void updateChart() {
        String x = getSelected(xAxis), y = getSelected(yAxis);
        if (result == null || x.length() == 0 || y.length() == 0) {
            setContent(null);
            return;
        }
        ResultData data = result.getModel().getResultData(new String[]{x, y}, "", "", filter.getText());
        Object[] xs = data.getO(0), ys = data.getO(1);
        // Each axis gets its own automatic range, so binX.binSize and binY.binSize can differ and
        // blocks can be rectangles rather than squares.
        ResultBin binX = new ResultBin(xs, "auto", bin.getText());
        ResultBin binY = new ResultBin(ys, "auto", bin.getText());
        // count[i][j] holds the number of rows that fall in x bin i and y bin j.
        int[][] count = new int[binX.nbBin][binY.nbBin];
        for (int k = 0; k < xs.length; k++) {
            int i = getIndex(binX, xs[k]), j = getIndex(binY, ys[k]);
            // A row is dropped when either coordinate is a missing number or falls outside its
            // axis' bins.
            if (i >= 0 && i < binX.nbBin && j >= 0 && j < binY.nbBin) count[i][j]++;
        }
        // The cells are flattened row by row with k = i * binY.nbBin + j. For example, with 20 y
        // bins, cell (2, 3) goes to 43.
        Object[] counts = new Object[binX.nbBin * binY.nbBin];
        for (int i = 0; i < binX.nbBin; i++)
            for (int j = 0; j < binY.nbBin; j++)
                counts[i * binY.nbBin + j] = count[i][j];
        // Empty cells are included, so zero counts are part of the data that binCount's levels are
        // built from.
        ResultBin binCount = new ResultBin(counts, "auto", levels.getText());
        // one block per cell, at the cell's lower corner, valued by the level of its count
        double[][] xyz = new double[3][counts.length];
        for (int i = 0; i < binX.nbBin; i++)
            for (int j = 0; j < binY.nbBin; j++) {
                int k = i * binY.nbBin + j;
                xyz[0][k] = binX.getValue(i);
                xyz[1][k] = binY.getValue(j);
                xyz[2][k] = binCount.getIndex(count[i][j]);
            }
        DefaultXYZDataset dataset = new DefaultXYZDataset();
        dataset.addSeries("count", xyz);
        // Each block's z is a level index, and the legend reads its paints from the same scale at
        // levels 0 to nbBin - 1, so legend colours match block colours.
        LookupPaintScale scale = binCount.getPaintScale(colors.getSelectedIndex(), true);
        XYBlockRenderer renderer = new XYBlockRenderer();
        renderer.setBlockWidth(binX.binSize);
        renderer.setBlockHeight(binY.binSize);
        // With a bottom-left anchor and a width of binSize, the block for bin i starts at
        // binX.getValue(i) and spans one bin.
        renderer.setBlockAnchor(RectangleAnchor.BOTTOM_LEFT);
        renderer.setPaintScale(scale);
        NumberAxis domain = new NumberAxis(ResultChart.getLabelAxis(x));
        NumberAxis range = new NumberAxis(ResultChart.getLabelAxis(y));
        // The axes are not stretched to include zero, so they follow the range of the positions.
        domain.setAutoRangeIncludesZero(false);
        range.setAutoRangeIncludesZero(false);
        XYPlot plot = new XYPlot(dataset, domain, range, renderer);
        plot.setBackgroundPaint(Color.white);
        // the legend lists the levels: the bounds of the counts, from entry 0 of getLegend
        String[] legend = binCount.getLegend();
        LegendItemCollection items = new LegendItemCollection();
        for (int i = 0; i < binCount.nbBin; i++)
            items.add(new LegendItem(legend[i] + "-" + legend[i + 1], scale.getPaint(i)));
        plot.setFixedLegendItems(items);
        // The final true turns on the legend, which shows the fixed items set above.
        setContent(new ChartPanel(new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, true)));
    }

    /**
     * The bin of a value, -1 for a missing number.
     */
    private static int getIndex(ResultBin resultBin, Object value) {
        // Numeric values that read as NaN get -1, so the caller's range check drops them.
        return resultBin.isNumeric() && Double.isNaN(Property.toDouble(value)) ? -1 : resultBin.getIndex(value);
    }
}
