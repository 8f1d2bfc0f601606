package iu.ducret.MicrobeJ;

/**
 * Told when the rows of an EditListTableModel have been rebuilt or reordered.
 */
public interface DataListener {

    /**
     * Called after the rows change, so views read the model again.
     */
    void dataChanged();
}
