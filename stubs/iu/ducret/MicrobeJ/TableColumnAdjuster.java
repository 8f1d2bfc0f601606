package iu.ducret.MicrobeJ;

import java.awt.Component;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A small working replacement for outside code (a Swing table utility that sizes columns to their
 * content), written from its caller in this project (MicrobeJTable): only the members it calls.
 */
public class TableColumnAdjuster {

    private final JTable table;
    private final int spacing;

    /**
     * spacing is the room in pixels added to the widest content of each column.
     */
    public TableColumnAdjuster(JTable table, int spacing) {
        this.table = table;
        this.spacing = spacing;
    }

    /**
     * Sets each column's preferred width to its widest cell or header plus the spacing.
     */
    public void adjustColumns() {
        for (int column = 0; column < table.getColumnModel().getColumnCount(); column++) {
            TableColumn tableColumn = table.getColumnModel().getColumn(column);
            int width = 0;
            TableCellRenderer header = tableColumn.getHeaderRenderer();
            if (header == null && table.getTableHeader() != null) {
                header = table.getTableHeader().getDefaultRenderer();
            }
            if (header != null) {
                Component c = header.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, -1, column);
                width = c.getPreferredSize().width;
            }
            for (int row = 0; row < table.getRowCount(); row++) {
                Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
                width = Math.max(width, c.getPreferredSize().width + table.getIntercellSpacing().width);
            }
            tableColumn.setPreferredWidth(width + spacing);
        }
    }
}
