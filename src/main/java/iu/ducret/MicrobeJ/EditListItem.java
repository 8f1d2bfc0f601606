package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.gui.Overlay;

import java.util.Set;

/**
 * One row of an EditListTableModel (a particle, a track, a result row), with the state the table
 * keeps on it and what the table reads from it.
 */
public interface EditListItem {

    /**
     * The names of the columns this item offers.
     */
    Set<String> keys();

    /**
     * The value of the column whose raw index and heading are given.
     */
    Object getValueAt(int index, Heading heading);

    /**
     * In Data a null value clears what is stored at that index.
     */
    void setValueAt(int index, Object value);

    void set(String key, Object value);

    boolean fitCriterium(String criterium);

    boolean isItemActive();

    /**
     * Returns true when lists built from this item must be updated.
     */
    boolean setItemActive(boolean active);

    boolean isItemVisible();

    void setItemVisible(boolean visible);

    /**
     * The row number among the active items.
     */
    void setIndex(int index);

    /**
     * Empty, not null, for a Data row without parent.
     */
    String getIdParent();

    ImPlus[] getImages();

    boolean contains(ImPlus image);

    boolean contains(ImagePlus image);

    /**
     * Adds the item's rois to overlay and returns it; Data also adds its selected rois when
     * detailed is true.
     */
    Overlay setItemToOverlay(Overlay overlay, boolean detailed);

    /**
     * Slices are 0-based; a negative slice matches any slice.
     */
    boolean isItemSelected(int slice, DoublePolygon selection);

    /**
     * x and y in pixels; in Data the point must lie in one of the item's rois on that slice.
     */
    boolean isItemSelected(int slice, double x, double y);
}
