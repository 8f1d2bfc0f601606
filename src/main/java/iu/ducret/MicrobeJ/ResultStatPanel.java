/*
 * Shows statistics of one chosen column of the result, over all rows or split by a second column
 * chosen as the group. updatePanel fills both combo boxes from the result's columns and then
 * computes once; the refresh button recomputes with the current selections. updateStat asks the
 * result for the column's values keyed by group, turns each group's values into doubles, and swaps
 * the content area for a scrolled table.
 */
package iu.ducret.MicrobeJ;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

/**
 * The statistics of a column of the result, over all rows or for each value of a group column:
 * one row per group, one column per statistic of Geometry.STATISTIC_NAME.
 */
public class ResultStatPanel extends ResultTabPanel {

    private final JComboBox<String> column;
    private final JComboBox<String> group;

    public ResultStatPanel(Result result, boolean active) {
        super(result, active);
        column = getComboBox("Column", 20);
        // In updatePanel this box gets the NONE item first, so grouping is optional.
        group = getComboBox("Group by", 20);
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateStat();
            }
        };
        setTools(new javax.swing.JComponent[]{getLabel("Column:"), column, getLabel("Group:"), group,
            getButton("refresh_small", "Compute the statistics", listener)});
    }

    @Override
    public void updatePanel() {
        setItems(column, getColumns());
        setItems(group, withNone(getColumns()));
        // Recomputes with the selections that setItems kept, so the table follows a refilled
        // result.
        updateStat();
    }

    public void updateStat() {
        String heading = getSelected(column);
        // The heading is empty when the column box has no selection, for example when the result
        // has no columns; the content area is then cleared.
        if (result == null || heading.length() == 0) {
            setContent(null);
            return;
        }
        String groupHeading = getSelected(group);
        Map<String, Object[][]> data = result.getDataO(new String[]{heading}, null, groupHeading);
        String[] headers = new String[Geometry.STATISTIC_NAME.length + 1];
        headers[0] = groupHeading.length() > 0 ? ResultChart.getLabelAxis(groupHeading) : "";
        System.arraycopy(Geometry.STATISTIC_NAME, 0, headers, 1, Geometry.STATISTIC_NAME.length);
        // Rows follow the map's key order, with r as the next free row.
        Object[][] rows = new Object[data.size()][headers.length];
        int r = 0;
        for (String key : data.keySet()) {
            // Only the first array of each group is read, the one for the single heading asked
            // for.
            double[] values = Property.toDouble(data.get(key)[0]);
            rows[r][0] = groupHeading.length() > 0 ? key : "all";
            for (int i = 0; i < Geometry.STATISTIC_NAME.length; i++)
                rows[r][i + 1] = Result.getStatS(i, values);
            r++;
        }
        MicrobeJTable table = new MicrobeJTable(new DefaultTableModel(rows, headers));
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.getVerticalScrollBar().setUI(new MicrobeJScrollBarUI());
        scrollPane.getHorizontalScrollBar().setUI(new MicrobeJScrollBarUI());
        setContent(scrollPane);
    }
}
