/*
 * Draws a bar-chart histogram of one column. updateChart asks the result model for that column's
 * values, split by the series column and limited by the filter. It builds one ResultBin over all
 * the values, using the range and bins text, and counts each series' values into those bins. The
 * counts are then plotted with JFreeChart as one coloured series of bars per series value.
 * updatePanel refills the column lists and then redraws; the button only redraws.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * The histogram of a column of the result: its values binned by ResultBin (a range and a number of
 * bins for numbers, one bin per value otherwise), one series of bars per value of the serie column,
 * rows kept by the filter column.
 */
public class ResultGraphPanel extends ResultTabPanel {

    private final JComboBox<String> column;
    private final JComboBox<String> serie;
    private final JComboBox<String> colors;
    private final JTextField filter;
    private final JTextField range;
    private final JTextField bin;

    public ResultGraphPanel(Result result, boolean active) {
        super(result, active);
        column = getComboBox("Column", 20);
        serie = getComboBox("Series", 14);
        colors = getComboBox("Colours", 8);
        // The selected index is passed to ResultChart.getColors as its scheme.
        colors.setModel(new javax.swing.DefaultComboBoxModel<String>(ResultChart.COLOR_SCHEME));
        filter = getTextField("Filter", "", 10);
        range = getTextField("Range: auto, min-max", "auto", 6);
        bin = getTextField("Bins", "auto", 4);
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateChart();
            }
        };
        setTools(new JComponent[]{getLabel("Column:"), column, getLabel("Series:"), serie, getLabel("Filter:"), filter},
                new JComponent[]{getLabel("Range:"), range, getLabel("Bins:"), bin, getLabel("Colours:"), colors,
                    getButton("refresh_small", "Draw the histogram", listener)});
    }

    @Override
    public void updatePanel() {
        setItems(column, getColumns());
        setItems(serie, withNone(getColumns()));
        updateChart();
    }

    public void updateChart() {
        String heading = getSelected(column);
        // With no column chosen, the panel content is cleared instead of drawing an empty chart.
        if (result == null || heading.length() == 0) {
            setContent(null);
            return;
        }
        ResultData data = result.getModel().getResultData(new String[]{heading}, getSelected(serie), "", filter.getText());
        // An empty range falls back to "auto", while the bins text is passed on exactly as typed.
        String rangeText = range.getText().length() > 0 ? range.getText() : "auto";
        // The bins are built from the values of every series together, so all series share the
        // same categories and their bars line up.
        ResultBin resultBin = new ResultBin(data.getO(0), rangeText, bin.getText());
        String[] legend = resultBin.getLegend();
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (Object s : data.series()) {
            int[] count = new int[resultBin.nbBin];
            for (Object value : data.getO(0, s)) {
                int i = resultBin.isNumeric() && Double.isNaN(Property.toDouble(value)) ? -1 : resultBin.getIndex(value);
                if (i >= 0 && i < count.length) count[i]++;
            }
            // numeric bins are labelled by their lower edge; other labels start at entry 1
            for (int i = 0; i < count.length; i++)
                dataset.addValue(count[i], data.getSeriesHeading(s), resultBin.isNumeric() ? legend[i] : legend[i + 1]);
        }
        JFreeChart chart = ChartFactory.createBarChart("", ResultChart.getLabelAxis(heading), "count", dataset,
                PlotOrientation.VERTICAL, data.seriesCount() > 1, true, false);
        CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(Color.white);
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setShadowVisible(false);
        // There is one colour per series, in the order the series were added. Scheme 0 cycles
        // through ten colours, so with 12 series, series 10 and 11 reuse the first two colours.
        Color[] c = ResultChart.getColors(colors.getSelectedIndex(), data.seriesCount());
        for (int i = 0; i < c.length; i++)
            renderer.setSeriesPaint(i, c[i]);
        setContent(new ChartPanel(chart));
    }
}
