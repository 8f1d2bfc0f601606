/*
 * Fits one chosen curve model to two numeric columns of the result data, once per series, and
 * shows the raw points, the sampled fitted curves and a table of fitted parameters together.
 * setDataModel fills two shared XYSeriesCollections and the table rows in one pass, and the chart
 * is built from those collections only once, so later refreshes update it in place. When a group
 * column is set, one duplicate per group value does this work instead, and getPanel lays the
 * duplicates out in a grid. Clicking a point selects the matching particle in the owning Result
 * and its table row, and selecting table rows paints those series red.
 */
package iu.ducret.MicrobeJ;

import ij.measure.CurveFitter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.HorizontalAlignment;

public class ResultFit extends ResultSubPanel implements Serializable, ChartMouseListener, ListSelectionListener {

	public ResultFit(Property parameters) {
		this(null, parameters);
	}

	/**
	 * The fields below are set by initializers that read the inherited parameters after super(...)
	 * runs, so fit is already set when FIT_NAME is indexed here; a FIT value outside 0 to 21
	 * throws.
	 */
	public ResultFit(Result result, Property parameters) {
		super(result, parameters);
		legend = parameters.getB("LEGEND", false);
		displayRawdata = parameters.getB("DISPLAY_DATA", true);
		displayFit = parameters.getB("DISPLAY_FIT", true);
		color = parameters.getI("COLOR", 0);
		setName(FIT_NAME[fit]);
	}

	@Override
	public ResultFit duplicate() {
		// The copy shares this result and parameters, so it re-reads every setting; each group
		// gets one copy.
		return new ResultFit(result, parameters);
	}

	@Override
	public boolean update() {
		if (isShowing()) {
			setDataModel();
			return true;
		}
		return false;
	}

	public final void setDataModel() {
		// A non-empty group column sends the work to one duplicate per unique value, and this
		// instance's own datasets are left untouched.
		if (groups.length() > 0) {
			Object[] uniqueGroups = resultModel.getUniqueValues(groups);
			splitFit = new ResultFit[uniqueGroups.length];
			for (int i = 0; i < uniqueGroups.length; i++) {
				splitFit[i] = duplicate();
				splitFit[i].setDataModel(uniqueGroups[i]);
				TextTitle title = new TextTitle(ResultChart.getLabelAxis(groups) + " : " + uniqueGroups[i]);
				title.setHorizontalAlignment(HorizontalAlignment.CENTER);
				title.setPaint(Color.black);
				splitFit[i].chart.setTitle(title);
			}
		} else {
			setDataModel(null);
		}
	}

	public final void setDataModel(Object group) {
		ResultData data = resultModel.getResultData(new String[] { xAxis, yAxis }, series, groups, filter);
		// Sized for every series, then trimmed at the end, because series with no x values add no
		// row.
		String[][] records = new String[data.seriesCount()][];
		int n = 0;
		// The collections are emptied rather than replaced, because the chart built once below
		// keeps pointing at these same objects.
		if (dataset1 != null)
			dataset1.removeAllSeries();
		else
			dataset1 = new XYSeriesCollection();
		if (dataset2 != null)
			dataset2.removeAllSeries();
		else
			dataset2 = new XYSeriesCollection();
		// Row n of property, series n of both datasets and table row n all describe the same
		// series, so a chart series index can be used directly as a property index and a table
		// row.
		property = new Object[data.seriesCount()][];
		for (Object serie : data.series()) {
			ArrayList<Object> particles = new ArrayList<Object>();
			double[] x = data.getD(0, serie, group);
			double[] y = data.getD(1, serie, group);
			Object[] p = data.getP(serie, group);
			if (x.length > 0) {
				// autoSort is false, so items keep insertion order and item i matches
				// particles.get(i).
				XYSeries series1 = new XYSeries(data.getSeriesHeading(serie), false);
				for (int i = 0; i < x.length; i++) {
					// A pair with NaN in either coordinate is neither plotted nor given a particle
					// entry.
					if (Double.isNaN(x[i]) || Double.isNaN(y[i]))
						continue;
					series1.add(x[i], y[i]);
					particles.add(p[i]);
					// points outside the ranges are plotted but left out of the fit
					if (!(x[i] >= xRange.min && x[i] <= xRange.max && y[i] >= yRange.min && y[i] <= yRange.max))
						x[i] = y[i] = Double.NaN;
				}
				dataset1.addSeries(series1);
				property[n] = particles.toArray(new Object[0]);
				double[][] xy = Result.removeEmptyRows(x, y);
				CurveFitter cf = new CurveFitter(xy[0], xy[1]);
				// FIT_INDEX turns the position in FIT_NAME into the CurveFitter fit code.
				cf.doFit(FIT_INDEX[fit]);
				double[] parameters = cf.getParams();
				XYSeries series2 = new XYSeries(data.getSeriesHeading(serie), false);
				double min = Geometry.min(xy[0]);
				double max = Geometry.max(xy[0]);
				// The curve is sampled at count + 1 evenly spaced x values over the fitted x range
				// only, e.g. min 0 and max 10 give incr 0.5 and 21 points 0, 0.5, ..., 10.
				int count = 20;
				double incr = (max - min) / count;
				for (int i = 0; i <= count; i++) {
					double val = min + i * incr;
					series2.add(val, cf.f(parameters, val));
				}
				dataset2.addSeries(series2);
				int nParams = cf.getNumParams();
				// Row layout is series name, formula, one cell per parameter, then r2 and
				// goodness, so a linear fit with 2 parameters gives 6 cells.
				records[n] = new String[nParams + 4];
				Arrays.fill(records[n], "");
				// With a single series the row is labelled "all" instead of the series value.
				records[n][0] = data.seriesCount() > 1 ? Property.toString(serie) : "all";
				records[n][1] = cf.getFormula();
				for (int i = 0; i < nParams; i++)
					records[n][i + 2] = Property.toString(parameters[i]);
				records[n][nParams + 2] = Property.toString(cf.getRSquared());
				records[n][nParams + 3] = Property.toString(cf.getFitGoodness());
				n++;
			}
		}
		records = Arrays.copyOf(records, n);
		String[] headers;
		if (records.length > 0) {
			// Every row uses the same fit and therefore the same width, so the last row sets the
			// header count; the parameter columns are named a, b, c and so on, e.g. 6 cells give
			// equation, a, b.
			headers = new String[records[records.length - 1].length];
			headers[0] = data.seriesCount() > 1 ? series : "serie";
			headers[1] = "equation";
			for (char c = 'a', i = 2; i <= headers.length - 3; i++)
				headers[i] = "" + c++;
			headers[headers.length - 2] = "r2";
			headers[headers.length - 1] = "goodness";
		} else
			headers = new String[] {};
		// Reusing the model lets a table already bound to it refresh without being rebuilt.
		if (dataModel != null)
			dataModel.setDataVector(records, headers);
		else
			dataModel = new DefaultTableModel(records, headers);
		if (chart == null)
			chart = getChart(dataset1, dataset2);
	}

	@Override
	public JPanel getPanel() {
		return getPanel(525, 315);
	}

	@Override
	public JPanel getPanel(int width, int height) {
		// Each panel request recomputes the data, so a panel reflects the current filter and
		// parameters.
		setDataModel();
		if (splitFit != null) {
			int c = splitFit.length;
			// The grid has floor(sqrt(c)) rows and ceil(c / rows) columns, e.g. 5 groups give 2
			// rows by 3 columns and a size of 3 widths by 2 heights.
			double x = Math.floor(Math.sqrt(c));
			double y = Math.ceil(c / x);
			JPanel panel = new JPanel(new GridLayout((int) x, (int) y));
			for (int i = 0; i < c; i++)
				panel.add(splitFit[i].getFitPanel(splitFit[i].dataModel, splitFit[i].chart, width, height));
			if (width >= 0)
				panel.setSize((int) (y * width), (int) (x * height));
			return panel;
		} else
			return getFitPanel(dataModel, chart, width, height);
	}

	public JPanel getFitPanel(DefaultTableModel dataModel, JFreeChart chart, int width, int height) {
		JPanel panel = new JPanel(new BorderLayout());
		ChartPanel chartPanel = new ChartPanel(chart);
		// The chart takes 75% of the height and the parameter table gets the rest.
		int h = (int) Math.round(height * 0.75);
		chartPanel.setPreferredSize(new Dimension(width, h));
		chartPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4),
				BorderFactory.createEtchedBorder()));
		chartPanel.addChartMouseListener(this);
		panel.add(chartPanel);

		JPanel controlPanel = new JPanel(new BorderLayout());
		controlPanel.setPreferredSize(new Dimension(height, height - h));
		controlPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
		// The table field is replaced each time a panel is built, so clicks and row highlighting
		// act on the most recently built table.
		table = new MicrobeJTable(dataModel);
		table.getSelectionModel().addListSelectionListener(this);
		JScrollPane scrollPanel = new JScrollPane(table);
		controlPanel.add(scrollPanel);
		panel.add(controlPanel, BorderLayout.SOUTH);
		return panel;
	}

	@Override
	public String getType() {
		return "result_fit";
	}

	public void chartMouseClicked(ChartMouseEvent cme) {
		MouseEvent e = cme.getTrigger();
		// Ctrl-click adds the point's particle to the selection, Shift-click selects every
		// particle of that series, and a plain click selects only that particle. In each case the
		// series row is then selected, which repaints it through valueChanged.
		if (e.getClickCount() == 1) {
			e.consume();
			ChartEntity entity = cme.getEntity();
			Result result = getResult();
			if (entity instanceof XYItemEntity) {
				XYItemEntity item = (XYItemEntity) entity;
				int serie = item.getSeriesIndex();
				int point = item.getItem();
				// Guards against indexes from a chart whose datasets no longer match property, and
				// against points with no particle.
				if (property != null && serie < property.length && point < property[serie].length && result != null
						&& property[serie][point] != null) {
					if (e.isControlDown())
						result.addSelectedParticle(new Object[] { property[serie][point] });
					else if (e.isShiftDown()) {
						table.clearSelection();
						result.setSelectedParticle(property[serie]);
					} else {
						table.clearSelection();
						result.setSelectedParticle(new Object[] { property[serie][point] });
					}
					table.addRowSelectionInterval(serie, serie);
				}
			} else {
				// Clicking anything other than a data point clears the particle selection.
				if (result != null)
					result.setSelectedParticle(new Object[] {});
			}
		}
	}

	public void chartMouseMoved(ChartMouseEvent cme) {
	}

	public void valueChanged(ListSelectionEvent e) {
		// Intermediate events while a selection is being dragged are ignored, so the repaint
		// happens once.
		if (!e.getValueIsAdjusting())
			selectSeries(table.getSelectedRows());
	}

	public void selectSeries(int[] rows) {
		XYPlot plot = chart.getXYPlot();
		XYItemRenderer renderer1 = plot.getRenderer(0);
		XYItemRenderer renderer2 = plot.getRenderer(1);
		// All series are first reset to their base colours, so rows that have been deselected lose
		// their red.
		for (int i = 0; i < colors.length; i++) {
			renderer1.setSeriesPaint(i, colors[i]);
			renderer2.setSeriesPaint(i, colors[i]);
		}
		for (int row : rows) {
			renderer1.setSeriesPaint(row, Color.RED);
			renderer2.setSeriesPaint(row, Color.RED);
		}
	}

	public JFreeChart getChart(XYSeriesCollection series, XYSeriesCollection series2) {
		// Dataset 0 holds the raw points and dataset 1 the fitted curves; both are mapped to the
		// same range axis so points and curves share one scale.
		JFreeChart chart = ChartFactory.createScatterPlot("", ResultChart.getLabelAxis(xAxis),
				ResultChart.getLabelAxis(yAxis), series, PlotOrientation.VERTICAL, legend, true, false);
		XYPlot plot = (XYPlot) chart.getPlot();
		plot.setDataset(1, series2);
		plot.mapDatasetToRangeAxis(1, 0);
		XYLineAndShapeRenderer renderer1 = new XYLineAndShapeRenderer();
		XYLineAndShapeRenderer renderer2 = new XYLineAndShapeRenderer();
		// The colour list is sized to the number of series present when the chart is created.
		colors = ResultChart.getColors(color, series.getSeriesCount());
		for (int i = 0; i < colors.length; i++) {
			renderer1.setSeriesPaint(i, colors[i]);
			renderer1.setSeriesShapesFilled(i, true);
			renderer1.setSeriesLinesVisible(i, false);
			// Raw points are shown only as filled shapes and fits only as lines, each switched by
			// its display flag.
			renderer1.setSeriesShapesVisible(i, displayRawdata);
			renderer2.setSeriesPaint(i, colors[i]);
			renderer2.setSeriesShapesFilled(i, false);
			renderer2.setSeriesLinesVisible(i, displayFit);
			renderer2.setSeriesShapesVisible(i, false);
		}
		plot.setRenderer(0, renderer1);
		plot.setRenderer(1, renderer2);
		plot.setForegroundAlpha(0.6f);
		plot.setBackgroundPaint(Color.white);

		// The first chart stores its axes, and a later chart built by the same object reuses them.
		if (domainAxis != null)
			plot.setDomainAxis(0, (ValueAxis) domainAxis);
		else
			domainAxis = plot.getDomainAxis(0);
		if (rangeAxis != null)
			plot.setRangeAxis(0, (ValueAxis) rangeAxis);
		else
			rangeAxis = plot.getRangeAxis(0);
		return chart;
	}

	/**
	 * Stays null unless setDataModel has run with a group column.
	 */
	public transient ResultFit[] splitFit;
	/**
	 * Indexed as [series][item] in plotted order, giving the particle behind each chart point.
	 */
	public transient Object[][] property;
	public transient DefaultTableModel dataModel;
	private transient JTable table;
	public transient JFreeChart chart;
	private Color[] colors;
	private transient XYSeriesCollection dataset1;
	private transient XYSeriesCollection dataset2;
	public org.jfree.chart.axis.Axis rangeAxis;
	public org.jfree.chart.axis.Axis domainAxis;

	/**
	 * These initializers read the inherited parameters, which super(...) must already have set.
	 */
	public int fit = parameters.getI("FIT", 0);
	public String xAxis = parameters.getS("X_AXIS", "");
	public String yAxis = parameters.getS("Y_AXIS", "");
	public String series = parameters.getS("SERIE", "");
	public String groups = parameters.getS("GROUP", "");
	public String filter = parameters.getS("FILTER", "");
	public Range xRange = parameters.getRange("XRANGE_MIN", "XRANGE_MAX", 0, Double.MAX_VALUE);
	public Range yRange = parameters.getRange("YRANGE_MIN", "YRANGE_MAX", 0, Double.MAX_VALUE);
	public int color;
	public boolean rDisplay;
	public boolean legend;
	public boolean displayRawdata;
	public boolean displayFit;

	/**
	 * Index by fit; the order matches FIT_INDEX entry for entry, and both arrays have 22 entries.
	 */
	public final static String[] FIT_NAME = new String[] {
	"Linear", "Polynomial 2", "Polynomial 3", "Polynomial 4", "Polynomial 5", "Polynomial 6",
			"Polynomial 7", "Polynomial 8", "Exponential", "Exp Recovery", "Exp Regression",
			"Exp with Offset", "Gamma Variate", "Gaussian", "Gaussian noOffset",
			"log", "log2", "Power", "Power Regression", "Robbard", "Robbard2", "Inv Robbard" };

	/** CurveFitter fit codes */
	public final static int[] FIT_INDEX = new int[] { 0, 1, 2, 3, 17, 18, 19, 20, 4, 13, 15, 11, 8, 12, 21, 6, 9,
			5, 16, 7, 10, 14 };
}
