/*
 * Collects regression settings from combo boxes, text fields and check boxes. addFit packs them
 * into a Property under fixed keys, builds a ResultFit from the result and that Property, and
 * hands it to result.addPanel. updatePanel refills the axis lists from the result's columns and
 * offers the series and group lists with a none entry. The fit and colour lists are fixed at
 * construction from ResultFit.FIT_NAME and ResultChart.COLOR_SCHEME.
 */
package iu.ducret.MicrobeJ;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Regressions of one column of the result on another: the controls give the settings of a
 * ResultFit, which the button adds to the result and shows in its own window.
 */
public class ResultFitPanel extends ResultTabPanel {

    private final JComboBox<String> fit;
    private final JComboBox<String> xAxis;
    private final JComboBox<String> yAxis;
    private final JComboBox<String> serie;
    private final JComboBox<String> group;
    private final JComboBox<String> colors;
    private final JTextField filter;
    private final JTextField xMin, xMax, yMin, yMax;
    private final JCheckBox legend, displayData, displayFit;

    public ResultFitPanel(Result result, boolean active) {
        super(result, active);
        fit = getComboBox("Fit", 14);
        // FIT is stored as the selected index, so the order of ResultFit.FIT_NAME decides what
        // each stored number means.
        fit.setModel(new DefaultComboBoxModel<String>(ResultFit.FIT_NAME));
        xAxis = getComboBox("X axis", 16);
        yAxis = getComboBox("Y axis", 16);
        serie = getComboBox("Series", 12);
        group = getComboBox("One chart per group", 12);
        colors = getComboBox("Colours", 8);
        // COLOR is stored as an index into COLOR_SCHEME, the same numbering that
        // ResultChart.getColors takes as its scheme argument: 0 for the default palette, 1 to 3
        // for the gradients.
        colors.setModel(new DefaultComboBoxModel<String>(ResultChart.COLOR_SCHEME));
        filter = getTextField("Filter", "", 10);
        xMin = getTextField("X min", "", 4);
        xMax = getTextField("X max", "", 4);
        yMin = getTextField("Y min", "", 4);
        yMax = getTextField("Y max", "", 4);
        legend = getCheckBox("Legend", false);
        displayData = getCheckBox("Data", true);
        displayFit = getCheckBox("Fit", true);
        setTools(new JComponent[]{getLabel("Fit:"), fit, getLabel("X:"), xAxis, getLabel("Y:"), yAxis},
                new JComponent[]{getLabel("Series:"), serie, getLabel("Group:"), group, getLabel("Filter:"), filter},
                new JComponent[]{getLabel("X range:"), xMin, xMax, getLabel("Y range:"), yMin, yMax},
                new JComponent[]{legend, displayData, displayFit, getLabel("Colours:"), colors,
                    getButton("sub_panel_mini", "Add the regression", new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            addFit();
                        }
                    })});
    }

    @Override
    public void updatePanel() {
        String[] columns = getColumns();
        setItems(xAxis, columns);
        setItems(yAxis, columns);
        setItems(serie, withNone(columns));
        setItems(group, withNone(columns));
    }

    public void addFit() {
        // Nothing is added when there is no result or when either axis has no selection. Series
        // and group may be left at their none entry.
        if (result != null && getSelected(xAxis).length() > 0 && getSelected(yAxis).length() > 0) {
            Property prop = new Property();
            prop.set("FIT", fit.getSelectedIndex());
            prop.set("X_AXIS", getSelected(xAxis));
            prop.set("Y_AXIS", getSelected(yAxis));
            prop.set("SERIE", getSelected(serie));
            prop.set("GROUP", getSelected(group));
            // The filter text is stored exactly as typed and is not checked here.
            prop.set("FILTER", filter.getText());
            // an empty bound leaves the axis open on that side
            prop.set("XRANGE_MIN", getBound(xMin, -Double.MAX_VALUE));
            prop.set("XRANGE_MAX", getBound(xMax, Double.MAX_VALUE));
            prop.set("YRANGE_MIN", getBound(yMin, -Double.MAX_VALUE));
            prop.set("YRANGE_MAX", getBound(yMax, Double.MAX_VALUE));
            prop.set("LEGEND", legend.isSelected());
            prop.set("DISPLAY_DATA", displayData.isSelected());
            prop.set("DISPLAY_FIT", displayFit.isSelected());
            prop.set("COLOR", colors.getSelectedIndex());
            // Each press builds a new ResultFit from a fresh Property, so regressions that were
            // already added keep their own settings.
            result.addPanel(new ResultFit(result, prop));
        }
    }

    private static Double getBound(JTextField field, double ifEmpty) {
        double d = Property.toDouble(field.getText());
        return Double.isNaN(d) ? ifEmpty : d;
    }
}
