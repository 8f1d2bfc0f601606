/*
 * Groups the result's active rows by their parent Data and shows one table line per parent: the
 * parent's NAME, how many rows belong to it and the chosen column's values joined with "; ".
 * updatePanel refills the column choices from the result's columns, with a none entry added by
 * withNone, and then rebuilds the table. The refresh button rebuilds the table alone, using the
 * current selection. Each rebuild replaces the panel content with a new scrolling table.
 */
package iu.ducret.MicrobeJ;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

/**
 * The cells with their associated objects: one line per parent row of the result's rows, with
 * the parent's name, the number of its objects and their values in a chosen column.
 */
public class ResultBacteriaPanel extends ResultTabPanel {

    private final JComboBox<String> column;

    public ResultBacteriaPanel(Result result, boolean active) {
        super(result, active);
        column = getComboBox("Column of the associated objects", 20);
        setTools(new JComponent[]{getLabel("Column:"), column,
            getButton("refresh_small", "List the cells", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    updateTable();
                }
            })});
    }

    @Override
    public void updatePanel() {
        setItems(column, withNone(getColumns()));
        updateTable();
    }

    public void updateTable() {
        if (result == null) return;
        String heading = getSelected(column);
        ResultModel model = result.getModel();
        ArrayList<Data> rows = model.getActiveData();
        // values[i] is read with the same index i as rows.get(i), so the first array returned by
        // getValues is treated as one value per active row, in the order of getActiveData.
        Object[] values = model.getValues(new String[]{heading})[0];
        // the objects of each cell, cells in the order of their first object
        Map<Data, ArrayList<Object>> cells = new LinkedHashMap<Data, ArrayList<Object>>();
        // Rows with a null parent share the null key and come out as NONE. For example, parents A,
        // B, A give A with a count of 2 and then B with a count of 1.
        for (int i = 0; i < rows.size(); i++) {
            Data parent = rows.get(i).getParent();
            if (!cells.containsKey(parent)) cells.put(parent, new ArrayList<Object>());
            cells.get(parent).add(values[i]);
        }
        Object[][] lines = new Object[cells.size()][];
        int l = 0;
        for (Map.Entry<Data, ArrayList<Object>> cell : cells.entrySet()) {
            // A parent always has at least one value, so list is never left empty here. Later
            // values get a "; " separator in front of them.
            String list = "";
            for (Object value : cell.getValue())
                list += (list.length() > 0 ? "; " : "") + Property.toString(value);
            lines[l++] = new Object[]{cell.getKey() != null ? cell.getKey().getS("NAME") : NONE, cell.getValue().size(), list};
        }
        MicrobeJTable table = new MicrobeJTable(new DefaultTableModel(lines,
                new String[]{"cell", "count", ResultChart.getLabelAxis(heading)}));
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.getVerticalScrollBar().setUI(new MicrobeJScrollBarUI());
        scrollPane.getHorizontalScrollBar().setUI(new MicrobeJScrollBarUI());
        setContent(scrollPane);
    }
}
