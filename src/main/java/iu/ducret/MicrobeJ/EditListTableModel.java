/*
 * Presents the items of an EditList as a Swing table and draws those items onto the list's images
 * as overlays. The item, heading and image arrays loaded from the list are the raw state. Two
 * views are derived from them: the rows are the items flagged active, and the columns are the
 * headings that are active, not hidden and not deleted. The ListListener callbacks rebuild either
 * everything or only the rows. Every overlay is stored on the image under this model's random id,
 * and the selection overlay is redrawn whenever the data or the row selection changes. close()
 * detaches the model from the images.
 */
package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.gui.Overlay;

import java.awt.Color;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.swing.JPopupMenu;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class EditListTableModel extends AbstractTableModel implements ListListener {

    /**
     * Maps each displayed column position to its Heading; the Heading's own index is the position
     * in rawHeading that values are read from.
     */
    private Heading[] activeHeading; //column identifiers
    /**
     * Holds the active rows in display order, which sort() can change without touching rawData.
     */
    private EditListItem[] activeData;
    private ImPlus[] activeImage;
    
    private ArrayList<? extends EditListItem> rawData;
    /**
     * Grows only by appending, and each heading's index is set to its position. Removing a column
     * only flags it as deleted, so raw indexes held elsewhere stay valid.
     */
    private Heading[] rawHeading;
    private ImPlus[] rawImage;
    private String[] rawImageLabel;
    private String[] rawObjectLabel;
    private String[] rawObjectLabelExtended;
    private ObjectLabel[] rawObject;
    
    private final EditList editList;
    private boolean isOverlayVisible;
    /**
     * Keys this model's overlay on each shared ImPlus, so clearing or redrawing here targets only
     * the shapes this model drew.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * Holds positions in activeData. It is emptied whenever activeData is rebuilt or reordered,
     * because old positions would then point at other items.
     */
    private int[] selectedRows;
    private final ArrayList<DataListener> dataListener;
    private MouseListener overlaySelectionListener;
    private KeyListener keyActionListener;

    public EditListTableModel(EditList editList) {
        this.editList = editList;
        rawData = new ArrayList();
        rawHeading = new Heading[0];
        rawImage = new ImPlus[0];
        activeImage = new ImPlus[0];
        activeHeading = new Heading[0];
        selectedRows = new int[0];
        isOverlayVisible = true;
        dataListener = new ArrayList();
        // Runs last because setRawImage, setRawHeading and setActiveData read the arrays and the
        // overlay flag initialised above.
        setRawData();
    }
    /**
     * Reserved label that findRawHeading turns into a synthetic heading with index -1, whose cell
     * value is the whole item.
     */
    public static final String ITEM_LABEL = "@item";

    /**
     * Images are swapped before setActiveData draws onto them. Headings are rebuilt before
     * setRawLabel walks rawHeading. When headings already exist, only keys not seen before are
     * appended, so the flags of existing columns survive a reload.
     */
    public final void setRawData() {
        if (editList != null) {
            rawData = editList.getListItem();
            setRawImage();
            setRawHeading();
            setActiveData();
            setRawLabel();
        }
    }

    public void addDataListener(DataListener listener) {
        dataListener.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        dataListener.remove(listener);
    }

    @Override
    public void listUpdated() {
        setActiveData(false);
    }

    @Override
    public void listChanged() {
        setRawData();
    }

    @Override
    public void listOverlayChanged() {
        setActiveData();
    }

    public void setOverlaySelectionListener(MouseListener overlaySelectionListener) {
        this.overlaySelectionListener = overlaySelectionListener;
        setOverlayListener();
    }

    public void setKeyActionListener(KeyListener keyActionListener) {
        this.keyActionListener = keyActionListener;
        setKeyListener();
    }

    /**
     * Removes the overlays and listeners from the old images before replacing the array, then
     * attaches the currently stored listeners to the new images.
     */
    private void setRawImage() {
        resetOverlay(rawImage);
        removeOverlayListener(rawImage);
        removeKeyListener(rawImage);
        rawImage = editList != null ? editList.getImages() : new ImPlus[0];
        setOverlayListener(rawImage);
        setKeyListener(rawImage);
    }

    /**
     * Collects the keys of every non-null item into a set, so a key shared by many items becomes
     * one heading. Set order is arbitrary; setActiveHeading sorts the columns afterwards.
     */
    private void setRawHeading() {
        Set<String> set = new HashSet();
        for (EditListItem item : rawData) {
            if (item != null) {
                for (String key : item.keys()) {
                    set.add(key);
                }
            }
        }
        setRawHeading(EditListTableModel.toHeading(set.toArray(new String[0]), false));
    }

    /**
     * Creates hidden headings, so labels that are only looked up (getValues, getUniqueValues,
     * setCategory) become raw columns without appearing in the table.
     */
    public Heading[] setRawHeading(String[] label) {
        return setRawHeading(toHeading(label, true));
    }

    private Heading[] setRawHeading(String[] label, boolean hidden) {
        return setRawHeading(toHeading(label, hidden));
    }

    /**
     * Returns an array aligned with the input when headings already exist. Each entry is replaced
     * by the raw heading whose name or label matches, and the rest are appended. For example, with
     * raw [A(0), B(1)] and input [B, C], the result is [B(1), C(2)]. On the first call, the whole
     * raw array after the append is returned instead. The input array is modified in place.
     */
    public Heading[] setRawHeading(Heading[] heading) {
        if (rawHeading.length > 0) {
            ArrayList<Heading> list = new ArrayList();
            for (int i = 0; i < heading.length; i++) {
                if (heading[i] != null) {
                    Heading h = findRawHeading(heading[i]);
                    if (h != null) {
                        heading[i] = h;
                    } else {
                        list.add(heading[i]);
                    }
                }
            }
            addColumns(list.toArray(new Heading[0]));
            return heading;
        }
        addColumns(heading);
        return Arrays.copyOf(rawHeading, rawHeading.length);
    }

    public void addHeading(String heading) {
        setRawHeading(new String[]{heading}, false);
    }

    /**
     * Leaves out deleted headings but keeps hidden and inactive ones.
     */
    public Heading[] getRawHeading() {
        ArrayList<Heading> list = new ArrayList();
        for (Heading heading : rawHeading) {
            if (!heading.isDeleted()) {
                list.add(heading);
            }
        }
        return list.toArray(new Heading[0]);
    }

    public boolean rawHeadingContains(Heading heading) {
        return rawHeadingContains(heading.getLabel());
    }

    /**
     * Compares against each heading's getHeading value; the Heading overload above passes that
     * heading's label.
     */
    public boolean rawHeadingContains(String heading) {
        for (Heading h : rawHeading) {
            if (heading.equals(h.getHeading())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Classifies each listable column by the first non-null value any item holds for it.
     * ImProcessor values go to the image labels. Property values contribute their expanded keys,
     * plus the column's own label for Value, TextValue and ColorValue. Any other non-null value
     * becomes a menu object. Columns with no value in any item are skipped.
     */
    public void setRawLabel() {
        Set<String> image = new HashSet();
        Set<ObjectLabel> objectLabel = new HashSet();
        Set<String> objectLabelExtended = new HashSet();
        for (Heading heading : rawHeading) {
            if (heading.isListeable()) {
                String label = heading.getLabel();
                // Relies on heading.getIndex() equalling the heading's position in rawHeading,
                // which addColumns and addColumn maintain.
                Object object = getFirstValueAt(heading.getIndex());
                ObjectLabel objectLabelItem = new ObjectLabel(label, object);
                if (object instanceof ImProcessor) {
                    image.add(label);
                } else if (object instanceof Property) {
                    if (object instanceof Value || object instanceof TextValue || object instanceof ColorValue) {
                        objectLabel.add(objectLabelItem);
                        objectLabelExtended.add(label);
                    }
                    objectLabelExtended.addAll(((Property) object).keys(label, true));
                } else if (object != null) {
                    objectLabel.add(objectLabelItem);
                }
            }
        }
        // Each label list is sorted so that getImageLabel, getObjectLabel and the popup menu
        // present names alphabetically; ObjectLabel orders by its label.
        ArrayList list = new ArrayList(image);
        Collections.sort(list);
        rawImageLabel = (String[]) list.toArray(new String[0]);
        ArrayList list1 = new ArrayList(objectLabel);
        Collections.sort(list1);
        rawObjectLabel = toString(list1);
        rawObject = (ObjectLabel[]) list1.toArray(new ObjectLabel[0]);
        ArrayList list2 = new ArrayList(objectLabelExtended);
        Collections.sort(list2);
        rawObjectLabelExtended = (String[]) list2.toArray(new String[0]);
    }

    public void setActiveData() {
        setActiveData(false);
    }

    /**
     * Renumbers the active items consecutively in raw order; for example, raw [a active, b
     * inactive, c active] gives a index 0 and c index 1. It then draws each visible item onto its
     * images. The old active images are cleared first, so shapes of items that became inactive or
     * hidden disappear. The selection is then reset and listeners are notified.
     */
    public void setActiveData(boolean boolignoreFilter) {
        ArrayList<EditListItem> dataList = new ArrayList();
        resetOverlay(activeImage);
        int index = 0;
        Set<ImPlus> images = new HashSet();
        for (EditListItem item : rawData) {
            if (item != null && item.isItemActive()) {
                item.setIndex(index++);
                dataList.add(item);
                if (isOverlayVisible && item.isItemVisible() && item.getImages() != null) {
                    for (ImPlus im : item.getImages()) {
                        images.add(im);
                        item.setItemToOverlay(im.getOverlay(id, true), false);
                    }
                }
            }
        }
        // The flag is true only when a caller reports that an item's active state actually
        // changed.
        if (boolignoreFilter) {
            editList.updateChildList(); // update child list
        }
        activeData = dataList.toArray(new EditListItem[0]);
        activeImage = images.toArray(new ImPlus[0]);
        if (isOverlayVisible) {
            setOverlay(activeImage);
        }
        resetSelectedRows();
        fireDataChanged();
    }

    /**
     * Empties both this model's overlay and the selection overlay on each image. A null array is
     * tolerated, but its elements are not null-checked.
     */
    private void resetOverlay(ImPlus[] rawImage) {
        if (rawImage != null) {
            for (ImPlus image : rawImage) {
                image.getOverlay(id).clear();
                image.setOverlaySelected(new Overlay());
            }
        }
    }

    /**
     * Only calls getOverlay(id) on each image; any effect comes from that ImPlus method.
     */
    private void setOverlay(ImPlus[] rawImage) {
        if (rawImage != null) {
            for (ImPlus image : rawImage) {
                image.getOverlay(id);
            }
        }
    }

    public void toggleOverlay() {
        toggleOverlay(rawImage);
    }

    private void toggleOverlay(ImPlus[] rawImage) {
        if (rawImage != null) {
            for (ImPlus image : rawImage) {
                image.toggleOverlay();
            }
        }
    }

    private void setOverlayListener() {
        setOverlayListener(rawImage);
    }

    private void setOverlayListener(ImPlus[] rawImage) {
        if (rawImage != null) {
            for (ImPlus image : rawImage) {
                image.addMouseListener(overlaySelectionListener);
            }
        }
    }

    private void setKeyListener() {
        setKeyListener(rawImage);
    }

    private void setKeyListener(ImPlus[] rawImage) {
        if (rawImage != null) {
            for (ImPlus image : rawImage) {
                image.addKeyListener(keyActionListener);
            }
        }
    }

    /**
     * Reverses what setRawImage attached to the current images.
     */
    public void close() {
        resetOverlay(rawImage);
        removeOverlayListener(rawImage);
        removeKeyListener(rawImage);
    }

    public void removeOverlayListener() {
        removeOverlayListener(rawImage);
    }

    private void removeOverlayListener(ImPlus[] rawImage) {
        if (rawImage != null) {
            for (ImPlus image : rawImage) {
                image.removeMouseListener(overlaySelectionListener);
            }
        }
    }

    public void removeKeyListener() {
        removeKeyListener(rawImage);
    }

    private void removeKeyListener(ImPlus[] rawImage) {
        if (rawImage != null) {
            for (ImPlus image : rawImage) {
                image.removeKeyListener(keyActionListener);
            }
        }
    }

    /**
     * Rebuilds the selection overlay of each showing active image from the selected rows, using
     * only items that are visible and belong to that image. With no selected rows, an empty
     * overlay replaces the previous one.
     */
    private void setOverlay() {
        for (ImPlus image : activeImage) {
            if (image != null && image.isShowing() && isOverlayVisible) {
                Overlay selectedOverlay = new Overlay();
                if (selectedRows != null) {
                    for (int rowIndex : selectedRows) {
                        EditListItem item = getDataAt(rowIndex);
                        if (item != null && item.isItemVisible() && item.contains(image)) {
                            item.setItemToOverlay(selectedOverlay, false);
                        }
                    }
                }
                image.setOverlaySelected(selectedOverlay);
            }
        }
    }

    /**
     * Turning overlays back on redraws them through setActiveData, which also clears the
     * selection. Turning them off only clears the overlays and leaves the rows as they are.
     */
    public void setOverlayVisible(boolean visible) {
        isOverlayVisible = visible;
        if (visible) {
            setActiveData();
        } else {
            resetOverlay(rawImage);
        }
    }

    public Overlay getOverlay(ImPlus image) {
        return image != null ? image.getOverlay(id, true) : new Overlay();
    }

    /**
     * Filters the raw headings into the displayed columns and fires a structure change, so a
     * JTable rebuilds its columns.
     */
    public void setActiveHeading() {
        Heading[] heading = new Heading[rawHeading.length];
        int j = 0;
        for (int i = 0; i < heading.length; i++) {
            if (rawHeading[i] != null && rawHeading[i].isActive() && !rawHeading[i].isHidden() && !rawHeading[i].isDeleted()) {
                heading[j++] = rawHeading[i];
            }
        }
        activeHeading = sortHeading(Arrays.copyOf(heading, j));
        fireHeadingChanged();
    }

    /**
     * Deactivates only the currently displayed columns, then activates the raw headings matching
     * the given ones. Hidden or deleted headings keep their flags. A null or empty array changes
     * nothing.
     */
    public void setActiveHeading(Heading[] heading) {
        if (heading != null && heading.length > 0) {
            for (Heading h : activeHeading) {
                h.setActive(false);
            }
            for (Heading h : heading) {
                Heading rh = findRawHeading(h);
                if (rh != null) {
                    rh.setActive(true);
                }
            }
            setActiveHeading();
        }
    }

    /**
     * Sorts by Heading's natural order, then moves labels starting with "NAME" to the front while
     * keeping the sorted order inside both groups. If sorting gives [AREA, NAME, X], the result is
     * [NAME, AREA, X].
     */
    private Heading[] sortHeading(Heading[] headingIn) {
        Arrays.sort(headingIn);
        ArrayList<Heading> start = new ArrayList();
        ArrayList<Heading> interm = new ArrayList();
        int k = 0;
        for (Heading heading : headingIn) {
            if (heading.getLabel().startsWith("NAME")) {
                start.add(heading);
            } else {
                interm.add(heading);
            }
        }
        Heading[] headingOut = new Heading[headingIn.length];
        for (Heading heading : start) {
            headingOut[k++] = heading;
        }
        for (Heading heading : interm) {
            headingOut[k++] = heading;
        }
        return headingOut;
    }

    public String[] getActiveLabel() {
        return getActiveLabel(true);
    }

    /**
     * true returns each column's getHeading value; false returns its display label.
     */
    public String[] getActiveLabel(boolean label) {
        ArrayList<String> list = new ArrayList();
        for (Heading h : activeHeading) {
            if (label) {
                list.add(h.getHeading());
            } else {
                list.add(h.getLabel());
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * Replaces the field with a fresh copy and returns that copy, so the caller holds the array
     * the model now uses until the next setActiveHeading.
     */
    public Heading[] getActiveHeading() {
        activeHeading = Arrays.copyOf(activeHeading, activeHeading.length);
        return activeHeading;
    }

    public void addColumns(String[] heading) {
        addColumns(toHeading(heading, false));
    }

    public void addColumns(String[] heading, boolean hidden) {
        addColumns(toHeading(heading, hidden));
    }

    /**
     * Drops null entries, appends the rest with index equal to their new position, and refreshes
     * labels and displayed columns. An input that is empty or all null changes nothing.
     */
    public void addColumns(Heading[] heading) {
        Heading[] headingFilt = removeNull(heading);
        if (headingFilt.length > 0) {
            int end = rawHeading.length;
            rawHeading = Arrays.copyOf(rawHeading, rawHeading.length + headingFilt.length);
            int count = 0;
            for (int i = 0; i < headingFilt.length; i++) {
                if (headingFilt[i] != null) {
                    rawHeading[count + end] = headingFilt[i];
                    rawHeading[count + end].setIndex(i + end);
                    count++;
                }
            }
            rawHeading = Arrays.copyOf(rawHeading, end + count);
            setRawLabel();
            setActiveHeading();
        }
    }

    public Heading[] removeNull(Heading[] heading) {
        ArrayList<Heading> list = new ArrayList();
        for (Heading h : heading) {
            if (h != null) {
                list.add(h);
            }
        }
        return list.toArray(new Heading[0]);
    }

    /**
     * Always appends a new heading, even if the name already exists, and returns its raw index.
     */
    public int addColumn(String heading) {
        rawHeading = Arrays.copyOf(rawHeading, rawHeading.length + 1);
        int index = rawHeading.length - 1;
        rawHeading[index] = new Heading(heading);
        rawHeading[index].setIndex(index);
        setRawLabel();
        setActiveHeading();
        return index;
    }

    public void setColumnVisible(boolean visible) {
        for (Heading h : rawHeading) {
            if (h != null) {
                h.setActive(visible);
            }
        }
        setActiveHeading();
    }

    public void setColumnVisible(String columnName, boolean visible) {
        Heading h = getHeading(columnName);
        if (h != null) {
            h.setActive(visible);
            setActiveHeading();
        }
    }

    /**
     * Selected columns get the given visibility and every other column gets the opposite, so true
     * shows only the selected columns.
     */
    public void setSelectedColumnVisible(boolean visible) {
        for (Heading h : rawHeading) {
            if (h != null) {
                if (h.isSelected()) {
                    h.setActive(visible);
                } else {
                    h.setActive(!visible);
                }
            }
        }
        setActiveHeading();
    }

    public void switchColumnSelected(String heading) {
        switchColumnSelected(findColumn(heading));
    }

    /**
     * Takes a displayed column position, so hidden columns cannot be selected this way; -1 from
     * findColumn yields no heading and no change.
     */
    public void switchColumnSelected(int i) {
        Heading h = getHeading(i);
        if (h != null) {
            h.setSelected(!h.isSelected());
        }
    }

    public void setColumnSelected(int i, boolean selected) {
        Heading h = getHeading(i);
        if (h != null) {
            h.setSelected(selected);
        }
    }

    public void setColumnSelected(String heading, boolean selected) {
        Heading h = getHeading(heading);
        if (h != null) {
            h.setSelected(selected);
        }
    }

    /**
     * Only flags the heading as deleted so later raw indexes stay unchanged. The name is looked up
     * among displayed columns only.
     */
    public void removeColumn(String heading) {
        Heading h = getHeading(heading);
        if (h != null) {
            h.setDeleted(true);
            setActiveHeading();
            setRawLabel();
        }
    }

    public void removeSelectedColumn() {
        for (Heading h : rawHeading) {
            if (h != null && h.isSelected()) {
                h.setDeleted(true);
            }
        }
        setRawLabel();
        setActiveHeading();
    }

    /**
     * A changed formula clears that column's stored value in every raw item through setValueAt, so
     * it no longer holds values of the old formula. A label-only rename keeps the values.
     */
    public void renameColumn(String oldHeading, String newHeading, String formula) {
        int column = findColumn(oldHeading);
        Heading heading = getHeading(column);
        if (heading != null) {
            heading.setLabel(newHeading);
            if (!heading.getFormula().equals(formula)) {
                heading.setFormula(formula);
                setValueAt(column, null);
            }
            setRawLabel();
            fireHeadingChanged();
        }
    }

    @Override
    public int getColumnCount() {
        return activeHeading.length;
    }

    @Override
    public String getColumnName(int i) {
        // Falls back to the position as text for an out-of-range or null column.
        return i >= 0 && i < activeHeading.length && activeHeading[i] != null ? activeHeading[i].getLabel() : Integer.toString(i);
    }

    public Heading getHeading(String heading) {
        return getHeading(findColumn(heading));
    }

    public Heading getHeading(int column) {
        return column >= 0 && column < activeHeading.length ? activeHeading[column] : null;
    }

    /**
     * Matches either a heading's name or its label and returns the first match in raw order,
     * deleted headings included. ITEM_LABEL yields a new synthetic heading on each call.
     */
    public Heading findRawHeading(String label) {
        if (label.equals(ITEM_LABEL)) {
            Heading id = new Heading("OBJECT");
            id.setIndex(-1);
            return id;
        }
        for (Heading heading : rawHeading) {
            if (heading != null && (heading.getHeading().equals(label) || heading.getLabel().equals(label))) {
                return heading;
            }
        }
        return null;
    }

    public Heading findRawHeading(Heading heading) {
        return findRawHeading(heading.getHeading());
    }

    /**
     * Searches displayed columns by label only, so a hidden or inactive column gives -1.
     */
    @Override
    public int findColumn(String columnName) {
        for (int i = 0; i < activeHeading.length; i++) {
            if (activeHeading[i] != null && activeHeading[i].getLabel().equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    public int getRawColumnIndex(String columnName) {
        int index = findColumn(columnName);
        return index >= 0 ? getRawColumnIndex(index) : -1;
    }

    /**
     * Converts a displayed column position into the raw index used to read item values.
     */
    public int getRawColumnIndex(int columnIndex) {
        Heading h = getHeading(columnIndex);
        return h != null ? h.getIndex() : -1;
    }

    @Override
    public int getRowCount() {
        return activeData.length;
    }

    /**
     * When no active row equals data, the result is -1.
     */
    public int getRowIndex(Object data) {
        for (int i = 0; i < activeData.length; i++) {
            if (activeData[i].equals(data)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rows without a match get index -1.
     */
    public int[] getRowsIndex(Object[] data) {
        int[] index = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            index[i] = -1;
            for (int j = 0; j < activeData.length; j++) {
                if (activeData[j].equals(data[i])) {
                    index[i] = j;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * An empty criterium selects nothing; otherwise rows are kept in ascending order when
     * fitCriterium accepts them.
     */
    public int[] getRowsIndex(String criterium) {
        int[] selectIndex = new int[activeData.length];
        int iter = 0;
        if (criterium.length() > 0) {
            for (int j = 0; j < activeData.length; j++) {
                if (activeData[j].fitCriterium(criterium)) {
                    selectIndex[iter++] = j;
                }
            }
        }
        return Arrays.copyOf(selectIndex, iter);
    }

    public int[] getRowsIndex(ImagePlus image, DoublePolygon line, int sliceIndex) {
        return getRowsIndex(image, line, sliceIndex, false);
    }

    /**
     * One point tests a click position and more than one point tests the polygon. Rows are
     * filtered by image only when the model has more than one raw image. With logicalOr, current
     * selections not already hit are appended and the result is sorted. For example, hits [2,5]
     * and selected [1,5] give [2,5,1], sorted to [1,2,5].
     */
    public int[] getRowsIndex(ImagePlus image, DoublePolygon line, int sliceIndex, boolean logicalOr) {
        if (line.npoints >= 1) {
            int length = activeData.length;
            int[] selectIndex = new int[activeData.length];
            int buffer = 0;
            boolean considerImage = rawImage.length > 1;
            double cX = line.xpoints[0];
            double cY = line.ypoints[0];
            boolean deleteAll = line.npoints > 1;
            for (int j = 0; j < length; j++) {
                if (!considerImage || activeData[j].contains(image)) {
                    if (deleteAll ? activeData[j].isItemSelected(sliceIndex, line) : activeData[j].isItemSelected(sliceIndex, cX, cY)) {
                        selectIndex[buffer++] = j;
                    }
                }
            }
            int[] selection = Arrays.copyOf(selectIndex, buffer);
            if (logicalOr && selectedRows.length != 0) {
                int[] result = Arrays.copyOf(selection, buffer + selectedRows.length);
                for (int j = 0; j < selectedRows.length; j++) {
                    // The binary search is valid because the hits were collected in ascending row
                    // order.
                    if (Arrays.binarySearch(selection, selectedRows[j]) < 0) {
                        result[buffer++] = selectedRows[j];
                    }
                }
                selection = Arrays.copyOf(result, buffer);
                Arrays.sort(selection);
            }
            return selection;
        }
        return new int[]{};
    }

    public void resetSelectedRows() {
        selectedRows = new int[]{};
    }

    /**
     * Positions outside activeData are skipped. changed becomes true if any item reports a change,
     * and it tells setActiveData to refresh the child list. An empty array does no refresh at all.
     */
    public void setRowActive(int[] rowIndex, boolean active) {
        if (rowIndex.length > 0) {
            boolean changed = false;
            for (int i : rowIndex) {
                if (i >= 0 && i < activeData.length) {
                    changed |= activeData[i].setItemActive(active);
                }
            }
            setActiveData(changed);
        }
    }

    public void setRowActive(boolean active) {
        boolean changed = false;
        for (EditListItem item : rawData) {
            changed |= item.setItemActive(active);
        }
        setActiveData(changed);
    }

    /**
     * Visibility only affects overlays; hidden items stay as table rows.
     */
    public void setRowVisible(int[] rowIndex, boolean visible) {
        if (rowIndex.length > 0) {
            for (int i : rowIndex) {
                if (i >= 0 && i < activeData.length) {
                    activeData[i].setItemVisible(visible);
                }
            }
            setActiveData(false);
        }
    }

    public void setRowVisible(boolean visible) {
        for (EditListItem item : rawData) {
            item.setItemVisible(visible);
        }
        setActiveData(false);
    }

    public void removeRow(int index) {
        removeRow(new int[]{index});
    }

    /**
     * Out-of-range positions contribute null entries. The selection is cleared before the EditList
     * removes the items, since the positions will no longer be valid.
     */
    public void removeRow(int[] rowIndex) {
        ArrayList<Object> items = new ArrayList();
        for (int i : rowIndex) {
            items.add(getDataAt(i));
        }
        resetSelectedRows();
        if (items.size() > 0) {
            editList.removeObject(items);
        }
    }

    public void addRow(Object items) {
        editList.addObject(items);
    }

    public int[] getSelectedRows() {
        return Arrays.copyOf(selectedRows, selectedRows.length);
    }

    /**
     * Stores the given array itself rather than a copy.
     */
    public void setSelectedRow(int[] selected) {
        selectedRows = selected;
        fireTableSelectionChanged(selected);
    }

    /**
     * Orders items by one column's value through Result.compareObject. The direction is whatever
     * the heading's switchSortingOrder returns, and each sort() call builds a new comparator and
     * calls it once.
     */
    public class ItemComparator implements Comparator<EditListItem> {

        final Heading heading;
        final int index;
        final boolean ascendingOrder;

        public ItemComparator(Heading heading) {
            this.heading = heading;
            this.index = heading.getIndex();
            this.ascendingOrder = this.heading.switchSortingOrder();
        }

        @Override
        public int compare(EditListItem o1, EditListItem o2) {
            // Treats a null item as equal to anything.
            if (o1 != null && o2 != null) {
                Object s1 = o1.getValueAt(index, heading);
                Object s2 = o2.getValueAt(index, heading);
                return ascendingOrder ? Result.compareObject(s1, s2) : Result.compareObject(s2, s1);
            }
            return 0;
        }
    }

    /**
     * Reorders only the displayed rows. The next setActiveData restores raw order, and item
     * indexes assigned there are not renumbered. The selection is cleared because positions now
     * map to other items.
     */
    public void sort(Heading heading) {
        if (activeData.length > 1) {
            Arrays.sort(activeData, new ItemComparator(heading));
            resetSelectedRows();
            fireDataChanged();
        }
    }

    /**
     * Reads parallel title, criterium and color arrays; the criteria become hidden raw columns.
     * Category 0 applies to every item, and category i applies when its column value converts to
     * true. Later matches overwrite earlier ones, so an item matching categories 0 and 2 ends with
     * type value 3, labelled by its title or by "3" when the title is empty. Each call appends
     * another CATEGORY column.
     */
    public void setCategory(Property particleType) {
        if (particleType != null) {
            String[] title = particleType.get("CATEGORY_TITLE", new String[0]);
            String[] criterium = particleType.get("CATEGORY_CRITERIUM", new String[0]);
            Color[] color = particleType.get("CATEGORY_COLOR", new Color[0]);
            if (isNotEmpty(criterium)) {
                Heading[] heading = setRawHeading(criterium);
                for (EditListItem item : rawData) {
                    for (int i = 0; i < title.length; i++) {
                        if (item != null && (i == 0 || heading[i] != null)) {
                            if (i == 0 || Property.toBoolean(item.getValueAt(heading[i].getIndex(), heading[i]))) {
                                item.set("CATEGORY", Particle.getTypeValue(i + 1, title[i].length() > 0 ? title[i] : Integer.toString(i + 1), color[i]));
                            }
                        }
                    }
                }
                addColumn("CATEGORY");
            }
        }
    }

    /**
     * True when at least one entry is non-null and non-empty, so a list of only blank criteria
     * leaves categories untouched.
     */
    private boolean isNotEmpty(String[] array) {
        for (String a : array) {
            if (a != null && a.length() > 0) {
                return true;
            }
        }
        return false;
    }

    public String[] getImageLabel() {
        return Arrays.copyOf(rawImageLabel, rawImageLabel.length);
    }

    public String[] getObjectLabel() {
        return getObjectLabel(false);
    }

    public String[] getObjectLabel(boolean extended) {
        return extended ? Arrays.copyOf(rawObjectLabelExtended, rawObjectLabelExtended.length) : Arrays.copyOf(rawObjectLabel, rawObjectLabel.length);
    }

    public JPopupMenu getObjectMenu() {
        return getObjectMenu("");
    }

    public JPopupMenu getObjectMenu(String title) {
        return getObjectMenu(rawObject, title);
    }
    /**
     * Pairs a column label with the sample value setRawLabel found for it; ordering and equality
     * use the label alone.
     */
    private class ObjectLabel implements Comparable {

        public final String label;
        public final Object object;

        public ObjectLabel(String label, Object object) {
            this.label = label;
            this.object = object;
        }

        @Override
        public int compareTo(Object other) {
            if (other instanceof ObjectLabel) {
                ObjectLabel o = (ObjectLabel) other;
                return label.compareTo(o.toString());
            }
            return -1;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ObjectLabel) {
                return label.equals(obj.toString());
            }
            return false;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private static String[] toString(ArrayList<ObjectLabel> olIn) {
        ArrayList<String> olOut = new ArrayList();
        for (ObjectLabel ol : olIn) {
            olOut.add(ol.label);
        }
        return olOut.toArray(new String[0]);
    }

    private static Object[] toObject(ArrayList<ObjectLabel> olIn) {
        ArrayList<Object> olOut = new ArrayList();
        for (ObjectLabel ol : olIn) {
            olOut.add(ol.object);
        }
        return olOut.toArray(new Object[0]);
    }

    /**
     * Adds an optional title header, then one entry per object. A Property gets a submenu from its
     * own getJMenu, and any other value gets a header item with its type icon.
     */
    private JPopupMenu getObjectMenu(ObjectLabel[] display, String title) {
        JPopupMenu menu = new JPopupMenu();
        if (title != null && title.length() > 0) {
            menu.add(new JHeaderItem(title, null, "", null));
        }
        for (ObjectLabel o : display) {
            if (o.object instanceof Property) {
                menu.add(((Property) o.object).getJMenu(o.label, "", null));
            } else {
                menu.add(new JHeaderItem(o.label, Property.getTypeIcon(o.object), "", null));
            }
        }
        return menu;
    }

    /**
     * Converts the displayed column to a raw index and writes the same value into every raw item,
     * inactive ones included. The change event fires even when the column is not found.
     */
    public void setValueAt(int columnIndex, Object aValue) {
        int index = getRawColumnIndex(columnIndex);
        if (index >= 0) {
            for (EditListItem item : rawData) {
                item.setValueAt(index, aValue);
            }
        }
        fireDataChanged();
    }

    public EditListItem getDataAt(int rowIndex) {
        return rowIndex >= 0 && rowIndex < activeData.length ? activeData[rowIndex] : null;
    }

    public Object[] getObject(int[] index) {
        Object item[] = new Object[index.length];
        for (int i = 0; i < index.length; i++) {
            item[i] = getDataAt(index[i]);
        }
        return item;
    }

    public Object[] getUniqueValues(String label) {
        Object[][] values = getUniqueValues(new String[]{label});
        return values.length > 0 ? values[0] : new Object[0];
    }

    /**
     * Looks up the labels through setRawHeading, which can add hidden raw columns. Missing values
     * are stored as the string "null". The ITEM_LABEL heading (index -1) collects the items
     * themselves. Set order is arbitrary, and an unusable label gives an empty array.
     */
    public Object[][] getUniqueValues(String[] label) {
        Object[][] values = new Object[label.length][];
        Heading[] headings = setRawHeading(label);
        for (int i = 0; i < headings.length; i++) {
            Set<Object> set = new HashSet();
            if (headings[i] != null) {
                if (headings[i].getIndex() >= 0) {
                    for (EditListItem item : activeData) {
                        Object value = item.getValueAt(headings[i].getIndex(), headings[i]);
                        set.add(value != null ? value : "null");
                    }
                } else {
                    for (EditListItem item : activeData) {
                        set.add(item != null ? item : "null");
                    }
                }
            }
            values[i] = set.toArray(new Object[0]);
        }
        return values;
    }

    public Object[] getValues(String label) {
        return getValues(new String[]{label}, null)[0];
    }

    public Object[][] getValues(String[] label) {
        return getValues(label, null);
    }

    /**
     * Returns values indexed as [label][row]. With a parent UID, only rows whose getIdParent
     * equals it are kept, and each column is trimmed to that count. For example, 5 active rows
     * with 2 matching give columns of length 2.
     */
    public Object[][] getValues(String[] label, String parentUID) {
        Object item[][] = new Object[label.length][activeData.length];
        Heading[] headings = setRawHeading(label);
        if (parentUID == null || parentUID.length() == 0) {
            for (int i = 0; i < activeData.length; i++) {
                for (int j = 0; j < headings.length; j++) {
                    item[j][i] = getValueAt(activeData[i], headings[j]);
                }
            }
        } else {
            int k = 0;
            for (int i = 0; i < activeData.length; i++) {
                if (activeData[i].getIdParent().equals(parentUID)) {
                    for (int j = 0; j < headings.length; j++) {
                        item[j][k] = getValueAt(activeData[i], headings[j]);
                    }
                    k++;
                }
            }
            for (int i = 0; i < headings.length; i++) {
                item[i] = Arrays.copyOf(item[i], k);
            }
        }
        return item;
    }

    /**
     * Column names are cut at the first '#', so "LENGTH#2" shows as "LENGTH" while values are
     * still read with the full string. Values are transposed to [row][column] for
     * DefaultTableModel.
     */
    public DefaultTableModel getTableModel(String[] heading) {
        String[] columnNames = new String[heading.length];
        for (int i = 0; i < heading.length; i++) {
            columnNames[i] = heading[i].contains("#") ? heading[i].substring(0, heading[i].indexOf("#")) : heading[i];
        }
        return new DefaultTableModel(inverseDimension(getValues(heading)), columnNames);
    }

    public EditListItem[] getActiveItem() {
        return getActiveItem(true);
    }

    /**
     * false returns the live array that the table reads.
     */
    public EditListItem[] getActiveItem(boolean copy) {
        return copy ? Arrays.copyOf(activeData, activeData.length) : activeData;
    }

    /**
     * Builds a header line and then one line per active row. Every field, including the last, is
     * followed by the separator, so columns A and B with "," give "A,B,". Null values become empty
     * fields.
     */
    public ArrayList<String> getLines(String separator) {
        ArrayList<String> line = new ArrayList(activeData.length);
        String h = "";
        for (Heading heading : activeHeading) {
            h += heading.getLabel() + separator;
        }
        line.add(h);
        for (EditListItem item : activeData) {
            String s = "";
            for (Heading heading : activeHeading) {
                if (getValueAt(item, heading) != null) {
                    s += getValueAt(item, heading).toString() + separator;
                } else {
                    s += "" + separator;
                }
            }
            line.add(s);
        }
        return line;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The column position goes through getHeading, so an out-of-range column yields null.
        return getValueAt(activeData[rowIndex], getHeading(columnIndex));
    }

    private Object getValueAt(EditListItem item, Heading heading) {
        if (heading != null) {
            // A negative index marks the synthetic ITEM_LABEL heading, whose value is the item
            // itself.
            if (heading.getIndex() >= 0) {
                return item.getValueAt(heading.getIndex(), heading);
            } else {
                return item;
            }
        }
        return null;
    }

    /**
     * Takes a raw heading position and returns the first non-null value in raw item order, or null
     * when no item has one.
     */
    private Object getFirstValueAt(int index) {
        for (EditListItem data : rawData) {
            if (data != null) {
                Object object = data.getValueAt(index, rawHeading[index]);
                if (object != null) {
                    return object;
                }
            }
        }
        return null;
    }

    @Override
    public Class getColumnClass(int columnIndex) {

        // Scans active rows on each call and uses the class of the first non-null value; an empty
        // column reports String.
        int rowCount = getRowCount();
        for (int i = 0; i < rowCount; i++) {
            Object value = getValueAt(i, columnIndex);
            if (value != null) {
                return value.getClass();
            }
        }
        return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    /**
     * Sends a data event and then a structure event, so a JTable reloads both cells and columns.
     */
    public void fireHeadingChanged() {
        fireTableDataChanged();
        fireTableStructureChanged();
    }

    /**
     * Refreshes the table first, then redraws the selection overlays, then notifies DataListeners
     * in registration order.
     */
    public void fireDataChanged() {
        fireTableDataChanged();
        setOverlay();
        for (DataListener listener : dataListener) {
            listener.dataChanged();
        }
    }

    public void fireTableSelectionChanged(int[] selected) {
        // Redraws the selection overlays from selectedRows.
        setOverlay();
    }

    public static Heading[] toHeading(String[] label) {
        return toHeading(label, false);
    }

    /**
     * Null or empty labels leave null entries at the same positions, so the output stays aligned
     * with the input for setRawHeading.
     */
    public static Heading[] toHeading(String[] label, boolean hidden) {
        Heading[] heading = new Heading[label.length];
        for (int i = 0; i < label.length; i++) {
            if (label[i] != null && label[i].length() > 0) {
                heading[i] = new Heading(label[i]);
                heading[i].setHidden(hidden);
            }
        }
        return heading;
    }

    /**
     * Transposes the array, using the first row's length for all rows. For example,
     * [[a,b,c],[d,e,f]] becomes [[a,d],[b,e],[c,f]]. An empty array is returned as given.
     */
    public static Object[][] inverseDimension(Object[][] array) {
        if (array.length > 0) {
            Object[][] inverse = new Object[array[0].length][array.length];
            for (int i = 0; i < array[0].length; i++) {
                for (int j = 0; j < array.length; j++) {
                    inverse[i][j] = array[j][i];
                }
            }
            return inverse;
        }
        return array;
    }
}
