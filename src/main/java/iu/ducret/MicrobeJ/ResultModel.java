package iu.ducret.MicrobeJ;

import java.util.ArrayList;

/**
 * The table model of a Result: its rows are the result's Data and its columns their keys, plus the
 * formula columns added in the table.
 */
public class ResultModel extends EditListTableModel {

    public ResultModel(Result result) {
        super(result);
    }

    /**
     * The rows shown in the table, in their current order.
     */
    public ArrayList<Data> getActiveData() {
        ArrayList<Data> list = new ArrayList<Data>();
        // Items that are not Data are skipped, so an index into this list may differ from the
        // index of the same item in the model.
        for (EditListItem item : getActiveItem(false))
            if (item instanceof Data) list.add((Data) item);
        return list;
    }

    /**
     * The values of the given columns, split by the serie and group columns and filtered by the
     * filter column, for the charts.
     */
    public ResultData getResultData(String[] columns, String serie, String group, String filter) {
        // A new ResultData on each call, built from the model as it is at that moment.
        return new ResultData(this, columns, serie, group, filter);
    }
}
