package iu.ducret.MicrobeJ;

import java.util.EventObject;

/**
 * The rows selected in a MicrobeJTable, sent once a selection change is complete. The source is
 * the table's model.
 */
public class TableSelectionEvent extends EventObject {

    private final int[] rows;

    public TableSelectionEvent(EditListTableModel model, int[] rows) {
        super(model);
        // The array is kept as given, so a later change by the sender shows through here.
        this.rows = rows;
    }

    public int getCount() {
        // 0 for an empty selection.
        return rows.length;
    }
}
