/*
 * A sub-panel that lists the values of the HEADING columns for the rows kept by FILTER. Field
 * initializers read these parameters after the superclass constructor has run. In mode 2, show
 * fills the table and writes it through MicrobeJTable.copyTableToFile instead of opening a window;
 * any other mode uses the superclass show. setDataModel rebuilds the rows from the result model on
 * every call, and update refreshes only while the panel is showing.
 */
package iu.ducret.MicrobeJ;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.Serializable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

/**
 * The values of some columns of a result, rows kept by an optional filter column. Mode 1 shows them
 * in a window of their own; mode 2 writes them to a file chosen by the user.
 */
public class ResultRaw extends ResultSubPanel implements Serializable {

    public ResultRaw(Result result, Property parameters) {
        super(result, parameters);
        // mode is already set here because the field initializers run before the rest of the
        // constructor body.
        setName(mode == 2 ? "Save to File" : "Raw Data");
    }

    @Override
    public ResultRaw duplicate() {
        // The copy reads the same HEADING, FILTER and MODE from the shared parameters.
        return new ResultRaw(result, parameters);
    }

    @Override
    public boolean update() {
        // The returned flag tells whether a refresh took place.
        if (isShowing()) {
            setDataModel();
            return true;
        }
        return false;
    }

    @Override
    public void show() {
        if (mode == 2) {
            if (result != null) {
                // resultModel is set before setDataModel, which reads it.
                resultModel = result.getModel();
                setDataModel();
                new MicrobeJTable(dataModel).copyTableToFile();
            }
        } else {
            super.show();
        }
    }

    public final void setDataModel() {
        // No series or group split is used, so every column comes back as a single flat array.
        ResultData data = resultModel.getResultData(heading, "", "", filter);
        Object[][] columns = new Object[heading.length][];
        String[] labels = new String[heading.length];
        for (int i = 0; i < heading.length; i++) {
            columns[i] = data.getO(i);
            labels[i] = ResultChart.getLabelAxis(heading[i]);
        }
        // The result is used as the table's rows, with one label per heading.
        Object[][] rows = EditListTableModel.inverseDimension(columns);
        // Reusing the existing model with setDataVector lets a table already built on it show the
        // new rows; the first call creates the model instead.
        if (dataModel != null)
            dataModel.setDataVector(rows, labels);
        else
            dataModel = new DefaultTableModel(rows, labels);
    }

    @Override
    public JPanel getPanel() {
        // The default preferred size is 525 × 315.
        return getPanel(525, 315);
    }

    @Override
    public JPanel getPanel(int width, int height) {
        // The data is rebuilt each time a panel is made, so a new panel reflects the current rows
        // and filter.
        setDataModel();
        JPanel panel = new JPanel(new BorderLayout());
        JScrollPane scrollPanel = new JScrollPane(new MicrobeJTable(dataModel));
        scrollPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        scrollPanel.getVerticalScrollBar().setUI(new MicrobeJScrollBarUI());
        scrollPanel.getHorizontalScrollBar().setUI(new MicrobeJScrollBarUI());
        panel.add(scrollPanel);
        panel.setPreferredSize(new Dimension(width, height));
        return panel;
    }

    @Override
    public String getType() {
        return "result_data_table";
    }

    /**
     * This field is transient, so it is not serialized; after deserialization it is null until
     * setDataModel creates it again.
     */
    private transient DefaultTableModel dataModel;

    /**
     * Read by the initializers, after the superclass constructor has set the parameters.
     */
    public String[] heading = parameters.get("HEADING", new String[0]);
    public String filter = parameters.getS("FILTER", "");
    public int mode = parameters.getI("MODE", 1);
}
