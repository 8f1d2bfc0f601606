/*
 * Keeps a named, tree-shaped table of Data rows: each Result owns its rows, the images those rows
 * were measured on, and named sub-results whose rows point to parent rows by id. Rows come in
 * through the add methods, which set back-links, merge images and notify ListListener objects
 * unless the result is silenced. Removal cascades into sub-results by parent id. Table values are
 * read through a ResultModel that getModel creates on first use and registers as a listener, then
 * turned into double, String, grouped or ResultsTable form. Overlays are built per image from
 * active rows, optionally including sub-results, and serialization routes the transient row list
 * through an array.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.gui.Overlay;
import ij.gui.YesNoCancelDialog;
import ij.measure.ResultsTable;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.swing.Icon;

/**
 * Implements PanelTreeList and EditList, so one object both feeds the tree view (getPanelTree,
 * open, save) and serves as an editable item list (getListItem, getEditPanel).
 */
public class Result implements Serializable, PanelTreeList, EditList {

    private String name;
    private String id;
    private Icon icon;
    /**
     * Filled only while serializing: writeObject snapshots the rows here, and readObject rebuilds
     * listData from it and then resets it to an empty array.
     */
    private Data[] listDataTemp; //Used for saving
    /**
     * Transient, so readObject rebuilds it from listDataTemp. Loops over it skip null entries.
     */
    private transient ArrayList<Data> listData; //Current list of data
    private Property properties;
    private ListOfImage listImg;
    /**
     * Text that getDataS puts in place of null cells; empty by default.
     */
    private String nullValue;
    /**
     * Sub-results keyed by name. put renames the result to its key and sets this as its parent;
     * add(name, result) merges into an existing non-null entry instead of replacing it.
     */
    public Map<String, Result> aResult; //HashMap of Result by uniq string
    /**
     * Used to build dotted names, to look up parent rows by id and to reach the top-level frame.
     */
    private Result parentResult; //Parent result
    /**
     * Transient, so it is null after deserialization until addListListener re-creates it; the fire
     * methods check for null.
     */
    private transient ArrayList<ListListener> listListener;
    private Template template;
    private ResultTemplate resultTemplate;
    public transient PanelTreeFrame resultFrame;
    public transient ResultPanel resultPanel;
    /**
     * Created lazily by getModel. Once it exists, getActiveData and getResultTemplate take their
     * data from it.
     */
    private transient ResultModel model;
    /**
     * While true, fireListChanged and fireListUpdated do nothing, for this result and for any
     * sub-results reached through it.
     */
    private transient boolean isSilent;
    /**
     * The index in this list is the statistic code passed to getStatS and Geometry.getStat.
     * getStatS builds code 11 (mean±stdv here) from codes 1 and 2.
     */
    public static final String[] STATISTIC_NAME = new String[]{"*none*", "mean", "stdv", "max", "Q3", "median", "Q1",
        "min", "sum", "count", "percentage", "mean±stdv", "*all*"};
    public static final String[] STATISTIC_FUNCTION = new String[]{"mean", "median", "min", "max", "count"};
    /**
     * Capacity reserved for the row list by the constructor and by clear, so large tables avoid
     * repeated growth.
     */
    public static final int MIN_CAPACITY = 10_000;

    public Result() {this("Result");}

    public Result(String name) {this(name, null);}

    /**
     * Constructor
     */
    public Result(String name, Icon icon) {
        this.name = name;
        // A random UUID, so every instance gets its own id whatever its name.
        this.id = UUID.randomUUID().toString();
        this.listData = new ArrayList<Data>();
        this.listData.ensureCapacity(MIN_CAPACITY);
        this.listImg = new ListOfImage();
        this.nullValue = "";
        this.aResult = new HashMap<String, Result>();
        this.parentResult = null;
        this.properties = new Property();
        this.resultTemplate = new ResultTemplate();
        this.icon = icon;
        this.listListener = new ArrayList<>();
    }

    /**
     * Get size
     */
    public int size() {return listData.size();}

    /**
     * A Data is added as it is and a Property is wrapped in a new Data. Any other type is ignored
     * without notice.
     */
    public void addObject(Object object) {
        if (object instanceof Data) {
            add((Data) object);
        } else if (object instanceof Property) {
            add(new Data((Property) object));
        }
    }

    /**
     * Add data
     */
    public void add(Data data) {
        // A null row is ignored. The back-link is set before storing so the row knows its owner.
        // Each call notifies listeners, which is why add(Result) silences this result while it
        // copies rows.
        if (data != null) {
            data.setParentResult(this);
            listData.add(data);
            addImages(data.getImages());
            fireListChanged();
        }
    }

    /**
     * Add data and sub data
     */
    public void add(Data data, Result result) {
        // After adding data, the rows of result become children of data and result is merged under
        // its own name. If result has no rows of its own, each direct sub-result is handled that
        // way instead.
        add(data);
        if (result.size() > 0) {
            data.addChilds(result.toList());
            add(result.name, result);
        } else if (!result.aResult.isEmpty()) {
            for (Result r : result.getSubResult()) {
                data.addChilds(r.toList());
                add(r.name, r);
            }
        }
    }

    /**
     * Set parent id
     */
    public void setIdParent(Data data) {
        // Sets every non-null row's parent object to data.
        for (Data d : listData)
            if (d != null)
                d.setParent(data);
    }

    /**
     * Add result
     */
    public void add(Result result) {
        if (result != null) {
            // Silenced so that copying n rows does not send n notifications. The previous state is
            // restored at the end, followed by a single notification.
            boolean isSilent = setSilent(true);
            // The merged result's name is adopted only while this one is empty or still the
            // default "Result".
            this.name = (this.name.length() == 0 || "Result".equals(this.name)) ? result.name : this.name;
            this.icon = (this.icon != null) ? this.icon : result.icon;
            for (Data data : result.listData)
                if (data != null)
                    add(data);
            addImages(result.listImg);
            // Sub-results go through add(name, result), so a sub-result whose name already exists
            // here merges its rows into the existing one.
            for (Result r : result.getSubResult())
                add(r.name, r);
            setSilent(isSilent);
            fireListChanged();
        }
    }

    /**
     * Add result
     */
    public void add(String name, Result result) {
        if (result != null) {
            // An existing non-null entry absorbs the rows. Otherwise put stores result, which also
            // renames and reparents it.
            if (aResult.containsKey(name) && aResult.get(name) != null) aResult.get(name).add(result);
            else put(name, result);
        }
    }

    /**
     * Put result
     */
    public void put(String name, Result result) {
        if (result != null) {
            // Renaming to the key keeps getName(true) paths in line with the map keys, which
            // setTemplate matches on.
            result.setName(name);
            result.setParent(this);
            aResult.put(name, result);
        }
    }

    /**
     * Clear data, clear gui
     */
    public void clear() {
        // Only the rows are replaced. Images and sub-results stay as they are.
        this.listData = new ArrayList<Data>();
        this.listData.ensureCapacity(MIN_CAPACITY);
        fireListChanged();
    }

    /**
     * Get data by id
     */
    public Data getDataById(String id) {
        // Linear scan that returns the first row with an equal id, or null.
        for (Data data : listData)
            if (data != null && data.id.equals(id)) return data;
        return null;
    }

    /**
     * Return active data
     */
    private ArrayList<Data> getActiveData() {
        // Once a model exists its active set is used; otherwise the rows whose isActive is true
        // are used.
        if (model != null) return model.getActiveData();
        ArrayList<Data> listData = new ArrayList<Data>();
        for (Data data : this.listData)
            if (data != null && data.isActive()) listData.add(data);
        return listData;
    }

    public void setName(String name) {this.name = name;}

    public void setParent(Result parentResult) {this.parentResult = parentResult;}

    public String getId() {return id;}

    public String getName() {return getName(false);}

    public String getName(boolean recursive) {
        // Example: sub-result "Spot" under a parent named "Cell" gives "Cell.Spot" when recursive
        // and "Spot" otherwise.
        return recursive && parentResult != null ? parentResult.getName(true) + "." + name : name;
    }

    public Result getSubResult(String name) {return aResult.get(name);}

    public ArrayList<Result> getSubResult() {return getSubResult(false);}

    /**
     * With recursive, each child is followed by its own descendants (depth-first). Sibling order
     * follows HashMap iteration, not insertion order.
     */
    public ArrayList<Result> getSubResult(boolean recursive) {
        ArrayList<Result> listResult = new ArrayList<Result>();
        for (Result r : aResult.values()) {
            if (r != null) {
                listResult.add(r);
                if (recursive) listResult.addAll(r.getSubResult(recursive));
            }
        }
        return listResult;
    }

    public void addImages(ImPlus[] listImg) {if (listImg != null) this.listImg.addAll(listImg);}

    public void addImages(ListOfImage listImg) {if (listImg != null) this.listImg.addAll(listImg);}

    /**
     * The image is registered here, on every row and, recursively, on every sub-result.
     */
    public void addImage(ImPlus img) {
        listImg.add(img);
        for (Data data : listData)
            if (data != null)
                data.addImage(img);
        for (Result subResult : getSubResult())
            subResult.addImage(img);
    }

    public void setOverlayTo(ImagePlus image) {
        if (image != null) setOverlayTo(new ImPlus(image));
    }

    /**
     * ImPlus.getImPlus converts the argument, and a null conversion is ignored. The image is
     * registered first, then its overlay is replaced by the overlay of all matching active rows,
     * sub-results included.
     */
    public void setOverlayTo(Object o) {
        ImPlus img = ImPlus.getImPlus(o);
        if (img != null) {
            addImage(img);
            img.setOverlay(getOverlay(img, true));
        }
    }

    /**
     * The overlay is cleared only if the image was registered. The underlying ImagePlus is
     * returned for any non-null img.
     */
    public ImagePlus removeOverlayFrom(ImPlus img) {
        if (img != null && listImg.contains(img)) {
            listImg.remove(img);
            img.getImagePlus().setOverlay(new Overlay());
        }
        return img != null ? img.getImagePlus() : null;
    }

    public void updateImageDirectory() {
        // load sets LOADING_PATH and store sets SAVING_PATH. When they differ, the image paths are
        // moved from the saving directory to the loading one.
        if (!properties.getS("LOADING_PATH").equals(properties.getS("SAVING_PATH")))
            listImg.updateDirectory(properties.getS("SAVING_PATH"), properties.getS("LOADING_PATH"));
    }

    public void setIcon(Icon icon) {this.icon = icon;}

    public void reloadImg() {
        ListOfImage images = getAllImages();
        // With more than 10 images the user must confirm; answering no or cancel returns without
        // opening anything.
        if (images.size() > 10 && !new YesNoCancelDialog(IJ.getInstance(), "Open Images", "Are you sure you want to open " + images.size() + " images?").yesPressed())
            return;
        images.show();
        refreshOverlay();
    }

    /**
     * Own images plus, recursively, those of every sub-result.
     */
    public ListOfImage getAllImages() {
        ListOfImage images = new ListOfImage();
        images.addAll(listImg);
        for (Result r : getSubResult())
            images.addAll(r.getAllImages());
        return images;
    }

    public boolean contains(Property data) {return listData.contains(data);}

    /**
     * Each direct child drops its rows whose parent id equals data's id. Those removals cascade
     * further down through remove.
     */
    public void removeChilds(Property data) {
        for (Result r : getSubResult())
            r.removePropertyParent(data);
    }

    /**
     * Batch removal. All sub-results are silenced recursively while rows go, and isChanged records
     * which ones lost rows. Afterwards each sub-result's previous silence state is restored, only
     * changed sub-results fire recursively, and this result fires once. Objects that are not
     * Property are skipped.
     */
    public void removeObject(ArrayList<Object> listObj) {
        Result[] subResult = getSubResult(false).toArray(new Result[0]);
        boolean[] isSilent = new boolean[subResult.length];
        boolean[] isChanged = new boolean[subResult.length];
        Arrays.fill(isChanged, false);
        for (int i = 0; i < subResult.length; i++) isSilent[i] = subResult[i].setSilent(true, true);
        for (Object o : listObj) {
            if (o instanceof Property) {
                for (int i = 0; i < subResult.length; i++) {
                    // The call comes before the || so it runs even when isChanged[i] is already
                    // true.
                    isChanged[i] = subResult[i].removePropertyParent((Property) o) || isChanged[i];
                }
                listData.remove((Property) o);
            }
        }
        for (int i = 0; i < subResult.length; i++) {
            subResult[i].setSilent(isSilent[i], true);
            if (isChanged[i]) subResult[i].fireListChanged(true);
        }
        fireListChanged();
    }

    /**
     * Returns false without touching children when the row is not in this list.
     */
    public boolean remove(Property data) {
        if (listData.remove(data)) {
            removeChilds(data);
            fireListChanged();
            return true;
        }
        return false;
    }

    public boolean removePropertyParent(Property data) {
        boolean isRemoved = false;
        for (Data d : this.toArray()) {
            if (d != null && d.getIdParent().equals(data.id))
                isRemoved = remove(d) || isRemoved;
        }
        if (isRemoved) {fireListChanged();}
        return isRemoved;
    }

    public void refreshOverlay() {
        // Only images currently showing get their overlay rebuilt.
        ImPlus[] images = listImg.toArray();
        for (ImPlus imPlus : images) {
            if (imPlus != null && imPlus.isShowing()) imPlus.setOverlay(getOverlay(imPlus, true));
        }
    }

    public Overlay setToOverlay(Overlay overlay) {
        return setToOverlay(overlay, null);
    }

    public Overlay setToOverlay(Overlay overlay, ImPlus img) {
        return setToOverlay(overlay, img, false);
    }

    public Overlay setToOverlay(Overlay overlay, ImPlus img, boolean recursive) {
        // The computed overlay is merged into the given one, which is returned.
        ListOfRoi.copyOverlay(overlay, getOverlay(img, recursive));
        return overlay;
    }

    public Overlay getOverlay(ImPlus img, boolean recursive) {
        Overlay overlay = new Overlay();
        // A row is kept only if it is in the active set, is itself active, and either img is null
        // (all images) or the row contains img.
        for (Data data : getActiveData()) {
            if (data != null && data.isActive() && (img == null || data.contains(img)))
                ListOfRoi.copyOverlay(overlay, data.getOverlay());
        }
        // Each sub-result adds its matching rows into the same overlay, recursively.
        if (recursive) for (Result r : getSubResult())
            r.setToOverlay(overlay, img, recursive);
        return overlay;
    }

    public Overlay getImOverlay(ImPlus img, boolean recursive) {
        return getOverlay(img, recursive);
    }

    /**
     * Moves firstHeading to the first position of the heading array, if it is present.
     */
    private String[] getColNameFirst(String[] heading, String firstHeading) {
        // Example: heading {"A","B","C"} with "C" gives {"C","A","B"}. An empty or absent name
        // leaves the array as it was.
        if (firstHeading.length() > 0) {
            int indexArray = -1;
            for (int i = 0; i < heading.length; i++)
                if (heading[i].equals(firstHeading)) {
                    indexArray = i;
                    break;
                }
            if (indexArray >= 0) {
                String[] newHeading = new String[heading.length];
                newHeading[0] = firstHeading;
                for (int i = 0, k = 1; i < heading.length; i++) {
                    if (i != indexArray) {
                        newHeading[k] = heading[i];
                        k++;
                    }
                }
                heading = newHeading;
            }
        }
        return heading;
    }


    /**
     * The visible columns and active rows of the table, numbers as numbers and other values as
     * text; filter keeps the rows whose parent has that id.
     */
    public ResultsTable getResultTable(String filter) {
        ResultsTable rt = new ResultsTable();
        // heading holds the keys used to fetch values and label the table column names; the loop
        // reads both in parallel by index j.
        String[] heading = getModel().getActiveLabel(true);
        String[] label = getModel().getActiveLabel(false);
        // The array is column-major, data[column][row], so the row count is data[0].length.
        Object[][] data = getDataO(heading, filter);
        for (int i = 0; i < (data.length > 0 ? data[0].length : 0); i++) {
            rt.incrementCounter();
            for (int j = 0; j < heading.length; j++) {
                double d = Property.toDouble(data[j][i]);
                // Numeric values and nulls are stored as numbers (a null becomes NaN); any other
                // value that converts to NaN is stored as its text.
                if (!Double.isNaN(d) || data[j][i] == null) rt.addValue(label[j], d);
                else rt.addValue(label[j], Property.toString(data[j][i]));
            }
        }
        return rt;
    }


    /**
     * Nulls become the string "null". Order is first occurrence, and duplicates are found with
     * equals through ArrayList.contains.
     */
    public static Object[] getUniqueObject(Object[] object) {
        ArrayList<Object> listUnique = new ArrayList<Object>();
        if (object != null)
            for (Object obj : object) {
                obj = obj != null ? obj : "null";
                if (!listUnique.contains(obj)) listUnique.add(obj);
            }
        return listUnique.toArray(new Object[0]);
    }

    /**
     * Code 11 produces text of the form "mean±stdv" from statistics 1 and 2. Every other code is
     * formatted from a single Geometry.getStat call.
     */
    public static String getStatS(int statistic, double[] data) {
        switch (statistic) {
            case 11:
                return Property.toString(Geometry.getStat(1, data))
                        + "±" + Property.toString(Geometry.getStat(2, data));
        }
        return Property.toString(Geometry.getStat(statistic, data));
    }

    public double[] getDataD(String heading) {return getDataD(heading, null);}

    public double[] getDataD(String heading, String filter) {
        double[][] data = getDataD(new String[]{heading}, filter);
        return data.length > 0 ? data[0] : new double[0];
    }

    public double[][] getDataD(String[] heading) {return getDataD(heading, null);}

    /**
     * With no values the result still has heading.length empty columns, so callers can index every
     * requested heading.
     */
    public double[][] getDataD(String[] heading, String filter) {
        Object[][] data = getDataO(heading, filter);
        if (data.length > 0) return getDataD(data);
        else return new double[heading.length][0];
    }

    /**
     * The inner length is taken from data[0], so the array is expected to be rectangular.
     */
    public double[][] getDataD(Object[][] data) {
        if (data.length > 0) {
            double[][] dataD = new double[data.length][data[0].length];
            for (int k = 0; k < data.length; k++)
                for (int l = 0; l < data[k].length; l++)
                    dataD[k][l] = Property.toDouble(data[k][l]);
            return dataD;
        } else return new double[0][0];
    }

    public String[][] getDataS(String[] heading) {return getDataS(heading, null);}

    public String[][] getDataS(String[] heading, String filter) {
        Object[][] data = getDataO(heading, filter);
        if (data.length > 0) return getDataS(data);
        else return new String[heading.length][0];
    }


    /**
     * Null cells become nullValue; other cells use toString.
     */
    public String[][] getDataS(Object[][] data) {
        if (data.length > 0) {
            String[][] dataS = new String[data.length][data[0].length];
            for (int k = 0; k < data.length; k++)
                for (int l = 0; l < data[k].length; l++)
                    dataS[k][l] = data[k][l] != null ? data[k][l].toString() : nullValue;
            return dataS;
        } else return new String[0][0];
    }

    public Object[][] getDataO(String[] heading) {return getDataO(heading, null);}

    public Object[][] getDataO(String[] heading, String filter) {
        // filter is handed to the model unchanged; the shorter overloads pass null.
        return getModel().getValues(heading, filter);
    }

    /**
     * The group key is appended as an extra last heading and the rows are split by its value. An
     * empty identifier returns all rows under the single key "".
     */
    public Map<String, Object[][]> getDataO(String[] heading, String filter, String groupIdentifier) {
        if (groupIdentifier.length() > 0) {
            heading = Arrays.copyOf(heading, heading.length + 1);
            int indexG = heading.length - 1;
            heading[indexG] = groupIdentifier;
            return splitObjectArray(getDataO(heading, filter), indexG);
        } else {
            Map<String, Object[][]> map = new HashMap<String, Object[][]>();
            map.put("", getDataO(heading, filter));
            return map;
        }
    }

    /**
     * The first index of data selects the heading and the second the record, and index selects the
     * grouping heading. state marks records already placed. For each unplaced record, all later
     * records with the same key text (null read as "null") are copied into one block. Example:
     * keys [a,b,a] give "a" with records 0 and 2 and "b" with record 1. The returned TreeMap sorts
     * blocks by key, and an index out of range gives an empty map.
     */
    public Map<String, Object[][]> splitObjectArray(Object[][] data, int index) {
        Map<String, Object[][]> map = new HashMap<String, Object[][]>();
        if (data.length > 0 && index >= 0 && index < data.length) {
            int nCol = data[0].length;
            int nRow = data.length;
            boolean[] state = new boolean[nCol];
            Arrays.fill(state, true);
            for (int k = 0; k < nCol; k++) {
                if (state[k]) {
                    String key1 = data[index][k] != null ? data[index][k].toString() : "null";
                    Object[][] dataK = new Object[nRow][nCol];
                    int nColK = 0;
                    for (int l = k; l < nCol; l++) {
                        String key2 = data[index][l] != null ? data[index][l].toString() : "null";
                        if (state[l] && key1.equals(key2)) {
                            for (int i = 0; i < nRow; i++) dataK[i][nColK] = data[i][l];
                            nColK++;
                            state[l] = false;
                        }
                    }
                    if (nColK > 0) {
                        for (int i = 0; i < nRow; i++)
                            dataK[i] = Arrays.copyOf(dataK[i], nColK);
                        map.put(key1, dataK);
                    }
                }
            }
        }
        return new TreeMap<String, Object[][]>(map);
    }

    /**
     * Writes each key, then one tab-separated line per inner array, to the ImageJ log.
     */
    public static void log(Map<String, Object[][]> map) {
        for (String key : map.keySet()) {
            IJ.log(">" + key);
            for (Object[] array : map.get(key)) {
                String string = "";
                for (Object o : array) string += " \t " + o;
                IJ.log(">>" + string);
            }
        }
    }

    /**
     * Completion candidates: this result's headings, the parent's alphanumeric headings prefixed
     * with the parent name, and for each direct sub-result its name followed by each statistic
     * function and each fit name with an opening bracket, such as "Spot.mean(".
     */
    public ArrayList<String> getAutoTextList() {
        //add current heading
        ArrayList<String> listItem = new ArrayList<String>(getHeadingSet());
        //add parent heading
        if (parentResult != null) {
            for (String str : parentResult.getHeadingSet())
                if (Property.isAlphaNumeric(str)) listItem.add(parentResult.name + "." + str);
        }
        //add sub result
        //add all first result for each sub-result category
        for (Result r : getSubResult()) {
            for (String calc : STATISTIC_FUNCTION)
                listItem.add(r.name + "." + calc + "(");
            for (String fit : Fit.FIT_NAME)
                listItem.add(r.name + "." + fit + "(");
        }
        return listItem;
    }


    public Set<String> getHeadingSet() {return getHeadingSet(false);}

    public Set<String> getHeadingSet(boolean recursive) {
        Set<String> set = new HashSet<String>();
        // Union of the keys of all non-null rows. HashSet keeps no order.
        for (Data data : listData)
            if (data != null)
                for (String tag : data.keys())
                    set.add(tag);
        return set;
    }

    public String getHeading() {return getHeading(false);}

    /**
     * Sorted and joined, each followed by ";". Example: {"b","a"} gives "a;b;".
     */
    public String getHeading(boolean recursive) {
        Set<String> set = getHeadingSet(recursive);
        ArrayList<String> list = new ArrayList<String>(set);
        Collections.sort(list);
        String heading = "";
        for (String h : list) heading += h + ";";
        return heading;
    }

    public String[] getObjectHeading() {return getObjectHeading("");}

    public String[] getObjectHeading(String firstHeading) {return getObjectHeading(firstHeading, false);}

    public String[] getObjectHeading(String firstHeading, boolean withImage) {
        // firstHeading is prepended even if it is already present; getColNameFirst moves it
        // instead.
        String[] heading = getModel().getObjectLabel(withImage);
        if (firstHeading.length() > 0) return addElementAtFirst(heading, firstHeading);
        else return heading;
    }

    public String[] getImageHeading() {return getImageHeading("");}

    public String[] getImageHeading(String firstHeading) {
        String[] heading = getModel().getImageLabel();
        if (firstHeading.length() > 0) return addElementAtFirst(heading, firstHeading);
        else return heading;
    }

    private String[] addElementAtFirst(String[] array, String element) {
        String[] newArray = new String[array.length + 1];
        newArray[0] = element;
        for (int i = 0; i < array.length; i++) {newArray[i + 1] = array[i];}
        return newArray;
    }

    /**
     * Get parent data
     */
    public Data getParentData(Data data, String DataName) {
        // Walks up one result per call. A missing parent link is looked up by parent id in the
        // parent result and cached on data. The name compare ignores case. Example: a row in
        // "Spot" under "Cell" under "Image" with DataName "image" climbs two levels. Returns null
        // at the top or when a parent id is not found.
        if (parentResult != null) {
            Data parentData = data.getParent();
            if (parentData == null) {
                parentData = parentResult.getDataById(data.getIdParent());
                data.setParent(parentData);
            }
            if (parentData != null) {
                if (parentResult.name.toLowerCase().equals(DataName.toLowerCase())) return parentData;
                else return parentResult.getParentData(parentData, DataName);
            }
        }
        return null;
    }

    /**
     * Drops null and zero-length entries and keeps the order of the rest.
     */
    public String[] removeEmptyString(String[] array) {
        ArrayList<String> list = new ArrayList<String>();
        for (String str : array)
            if (str != null && str.length() > 0) list.add(str);
        return list.toArray(new String[0]);
    }

    /**
     * Remove Nan rows from 2D array
     */
    public static double[][] removeEmptyRows(double[] x, double[] y) {
        // Keeps only pairs where both values are numbers; indexes past the end of y are dropped.
        // Example: x={1,NaN,3}, y={4,5,NaN} gives {{1},{4}}.
        double[][] z = new double[2][x.length];
        int count = 0;
        for (int i = 0; i < x.length; i++) {
            if (i < y.length && !(Double.isNaN(x[i]) || Double.isNaN(y[i]))) {
                z[0][count] = x[i];
                z[1][count] = y[i];
                count++;
            }
        }
        z[0] = Arrays.copyOf(z[0], count);
        z[1] = Arrays.copyOf(z[1], count);
        return z;
    }

    public static boolean containsAlphaNumericValues(String[] data) {
        for (String str : data) {
            if (Double.isNaN(Property.toDouble(str))) {return true;}
        }
        return false;
    }

    public static boolean containsNumericValues(double[] data) {
        for (double d : data) {
            if (!Double.isNaN(d)) {return true;}
        }
        return false;
    }

    public static double[] toDouble(String[] data) {
        double[] d = new double[data.length];
        for (int i = 0; i < data.length; i++) d[i] = toDouble(data[i]);
        return d;
    }

    /**
     * Only strings made of digits, dots and minus signs are parsed, so "1e3" or "+2" give NaN, and
     * "1-2" passes the pattern but fails parsing and gives NaN. "true" and "false" in any case
     * give 1 and 0, and an empty string gives NaN.
     */
    public static double toDouble(String s) {
        if (s.length() > 0) {
            if (s.matches("([0-9.-])+")) {
                try {return Double.parseDouble(s);} catch (NumberFormatException e) {return Double.NaN;}
            }
            if (s.toLowerCase().matches("true")) return 1;
            if (s.toLowerCase().matches("false")) return 0;
        }
        return Double.NaN;
    }

    public static String[] toString(double[] data) {
        String[] s = new String[data.length];
        for (int i = 0; i < data.length; i++) s[i] = Double.toString(data[i]);
        return s;
    }


    public double getPercentage(String baseHeading) {
        return getPercentage(baseHeading, null);
    }

    /**
     * groupHeading is passed on as the row filter. The result is the share of non-NaN values that
     * are nonzero: {0,2,NaN,5} gives 2/3·100 ≈ 66.7. With no non-NaN values, 0/0 gives NaN.
     */
    public double getPercentage(String baseHeading, String groupHeading) {
        double[][] data = getDataD(new String[]{baseHeading}, groupHeading);
        double nPositive = 0;
        double nReal = 0;
        for (int i = 0; i < data[0].length; i++) {
            if (!Double.isNaN(data[0][i])) {
                if (data[0][i] != 0) nPositive++;
                nReal++;
            }
        }
        return (nPositive / nReal) * 100;
    }

    /**
     * Load results
     */
    public static Result load(String path) {
        // ".res" is appended only when the path contains no dot at all, directories included.
        path += !path.contains(".") ? ".res" : "";
        Object object = Serializer.readObject(path);
        // Any other object read, null included, yields a new empty Result.
        if (object instanceof Result) {
            Result result = (Result) object;
            // The directory part is everything before the last separator. updateImageDirectory
            // then compares it with the stored SAVING_PATH.
            result.properties.set("LOADING_PATH", path.substring(0, path.lastIndexOf(File.separator)));
            result.updateImageDirectory();
            return result;
        } else return new Result();
    }

    /**
     * Store results
     */
    public void store(String path) {
        double startTime = System.currentTimeMillis();
        path += !path.contains(".") ? ".res" : "";
        properties.set("SAVING_PATH", path.substring(0, path.lastIndexOf(File.separator)));

        // Refreshed from the model so the stored template holds the current headings.
        this.resultTemplate = getResultTemplate(); //Before storing results, updates template

        // The estimate is handed to Serializer together with the object and path.
        long weight = getWeight();
        Serializer.writeObject(this, path, weight);
        // Elapsed seconds are rounded, and the time is shown only when above one second.
        double time = Math.round((System.currentTimeMillis() - startTime) / 1000.0);
        if (time > 1) IJ.showStatus(">Results saved :" + time + " s");
        else IJ.showStatus(">Results saved");
    }

    /**
     * Estimates the serialized size. Per row, it takes the byte size of a two-row list minus a
     * one-row list, plus 10%. Example: 900 and 500 bytes give 440 per row, so 1000 rows give
     * 440000. Only results with more than 2 rows contribute, sub-results are added recursively,
     * and an IOException leaves this level's part at 0.
     */
    public long getWeight() {
        long sizeE = 0;
        int length = size();
        if (length > 2) {
            try {
                ArrayList<Data> list1 = new ArrayList<Data>();
                ArrayList<Data> list2 = new ArrayList<Data>();
                list1.add(listData.get(0));
                list2.add(listData.get(0));
                list2.add(listData.get(1));
                long size1 = sizeof(list2);
                long size2 = sizeof(list1);
                sizeE = (int) (length * ((size1 - size2) + ((size1 - size2) * 0.1)));
            } catch (IOException ex) {}
        }
        for (Result r : getSubResult(false))
            sizeE += r.getWeight();
        return sizeE;
    }

    /**
     * Counts the bytes of standard Java serialization, stream header included.
     */
    public static int sizeof(Object obj) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(obj);
        objectOutputStream.flush();
        objectOutputStream.close();

        int size = byteArrayOutputStream.size();
        return size;
    }

    /**
     * Display result
     */
    public void open() {
        String[] outputType = new String[]{"ImageJ ResultTable", "MicrobeJ ResulTable"};
        GenericDialog dialog = new GenericDialog("MicrobeJ Results");
        dialog.addChoice("Output type:", outputType, outputType[1]);
        dialog.addCheckbox("Display SubResults", false);
        dialog.addMessage("    ");
        dialog.showDialog();
        // Java evaluates the arguments left to right, so the checkbox is read first, then the
        // choice. Choice 0 selects the ImageJ table.
        if (!dialog.wasCanceled()) show(dialog.getNextBoolean(), dialog.getNextChoiceIndex() == 0);
    }

    public void show() {show(true, false);}

    public void show(boolean type) {
        show(true, type);
    }

    /**
     * With type true, each result becomes an ImageJ ResultsTable titled with its name, and
     * sub-results with rows are shown recursively (show(type) passes showSub true). Otherwise one
     * tree frame is opened for the whole hierarchy and stored in resultFrame.
     */
    public void show(boolean showSub, boolean type) {
        //USER recursive display of all categories (subresult)
        if (listData.size() <= 0 && aResult.size() <= 0) {
            IJ.error("Result", "Result is empty : please check your parameters (ie thresholding mode)");
        } else {
            if (type) {
                ResultsTable rt = getResultTable("");
                rt.show(name);
                if (showSub) {
                    for (Result result : getSubResult()) {
                        if (result.size() > 0) result.show(type);
                    }
                }
            } else {
                resultFrame = new ResultTreeFrame("Result", this);
                resultFrame.setVisible(true);
            }
        }
    }

    public boolean isShowing() {
        if (resultFrame != null) return resultFrame.isShowing();
        return false;
    }

    public boolean isTemplateShowing() {
        return getTemplate().isShowing();
    }

    public void updateFrame() {
        if (resultFrame != null && resultFrame.isShowing()) resultFrame.setParameters();
    }

    public void log() {
        for (Data data : listData) data.log();
    }

    public Result getTopParentResult() {
        // Follows parent links up to the result with no parent.
        return parentResult != null ? parentResult.getTopParentResult() : this;
    }

    public PanelTree getResultPanel() {
        // Each call builds a new panel and replaces the stored one.
        resultPanel = new ResultPanel(this);
        return resultPanel;
    }

    public ResultTemplate getResultTemplate() {
        // Headings are copied from the model when it exists, panels that are not showing are
        // dropped, and the full dotted name is set so setTemplate can match it later.
        if (model != null) {
            resultTemplate.setRawHeading(model.getRawHeading());
            resultTemplate.setActiveHeading(model.getActiveHeading());
        }
        resultTemplate.removeNotShowing();
        resultTemplate.setName(getName(true));
        return resultTemplate;
    }

    public Template getTemplate() {
        // Collects the template of this result and of all descendants.
        Template template = new Template();
        template.add(getResultTemplate());
        for (Result r : getSubResult())
            template.addAll(r.getTemplate());
        return template;
    }

    public void addPanel(ResultSubPanel panel) {
        resultTemplate.addAndShow(panel);
        updateListTemplate();
    }

    public void removePanel(ResultSubPanel panel) {
        resultTemplate.remove(panel);
        updateListTemplate();
    }

    public void updateListTemplate() {
        // Only the top-level frame is refreshed, and only when it is a ResultTreeFrame.
        Result result = getTopParentResult();
        if (result.resultFrame != null && result.resultFrame instanceof ResultTreeFrame)
            ((ResultTreeFrame) result.resultFrame).updateTemplate();
    }

    /**
     * Every template entry whose name equals this result's full dotted name is applied, then
     * children repeat the match. A null template is stored and nothing else happens.
     */
    public void setTemplate(Template template) {
        this.template = template;
        if (template != null) {
            String name = getName(true);
            for (ResultTemplate resultTemplate : template.toArray()) {
                if (resultTemplate != null && resultTemplate.getName().equals(name))
                    setResultTemplate(resultTemplate);
            }
            for (Result r : getSubResult())
                r.setTemplate(template);
            updateListTemplate();
        }
    }

    /**
     * Re-applies each result's own template down the tree, then refreshes the frame list.
     */
    public void setResultTemplate() {
        setResultTemplate(resultTemplate);
        for (Result r : getSubResult())
            r.setResultTemplate();
        updateListTemplate();
    }

    public void setResultTemplate(ResultTemplate resultTemplate) {
        if (resultTemplate != null) {
            // getModel creates the model when needed, so the template's headings are copied into
            // it before the template is merged, bound to this result and shown.
            if (getModel() != null) {
                model.setRawHeading(resultTemplate.getRawHeading());
                model.setActiveHeading(resultTemplate.getActiveHeading());
            }
            this.resultTemplate.add(resultTemplate);
            this.resultTemplate.setResult(this);
            this.resultTemplate.show();
            if (resultPanel != null) {
            }

        }
    }


    /**
     * Copies each row with its own length, so ragged arrays keep their shape; null gives null.
     */
    public static String[][] copyOf(String[][] original) {
        if (original != null) {
            String[][] copy = new String[original.length][original.length > 0 ? original[0].length : 0];
            for (int i = 0; i < original.length; i++)
                copy[i] = Arrays.copyOf(original[i], original[i].length);
            return copy;
        }
        return null;
    }

    /**
     * Returns list of data
     */
    public ArrayList<Data> toList() {return listData;}

    /**
     * Returns array of data
     */
    public Data[] toArray() {return listData.toArray(new Data[0]);}

    /**
     * Sorts in place by numeric value only when every entry converts to a number; otherwise the
     * array is returned unchanged.
     */
    public static String[] sortArray(String[] array) {
        if (containsAlphaNumericValues(array)) return array;
        Arrays.sort(array, new Comparator<String>() {
            public int compare(String a, String b) {
                return new Double(Property.toDouble(a)).compareTo(new Double(Property.toDouble(b)));
            }
        });
        return array;
    }

    public boolean isHeatMapActive() {
        // True when the model's object labels include "ASSOCIATION".
        return Arrays.asList(getObjectHeading()).contains("ASSOCIATION");
    }

    public boolean isImageProfilActive() {
        return getImageHeading().length > 0;
    }

    /**
     * The transient data list is serialized through listDataTemp
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // Snapshot of the rows so that default serialization writes them despite listData being
        // transient.
        listDataTemp = toArray();
        stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // The back-links are set again after the rows are restored, and the temporary array is
        // emptied. listListener and model stay null until they are used.
        listData = new ArrayList<Data>(Arrays.asList(listDataTemp));
        for (Data data : listData) if (data != null) data.setParentResult(this);
        resultTemplate.setResult(this);
        listDataTemp = new Data[0];
    }

    @Override
    public PanelTreeList open(String path) {
        // A new empty Result first takes this result's name, icon and rows, then the loaded ones,
        // so the current object itself is left unchanged.
        Result result = new Result();
        result.add(this);
        result.add(load(path));
        return result;
    }

    @Override
    public void save(String path) {
        store(path);
    }

    @Override
    public PanelTreeNode getPanelTree() {
        // Sub-results without rows are left out, together with their whole subtree.
        PanelTreeNode node = new PanelTreeNode(name, getResultPanel(), icon);
        for (Result r : getSubResult())
            if (r != null && r.size() > 0)
                node.add(r.getPanelTree());
        return node;
    }

    @Override
    public EditListPanel getEditPanel(boolean active) {return new EditListPanelResult(this, active);}

    @Override
    public Icon getIcon() {return icon;}

    @Override
    public void fireListOverlayChanged() {
        if (listListener != null)
            for (ListListener listener : listListener)
                listener.listOverlayChanged();
    }

    @Override
    public ImPlus[] getImages() {
        return listImg != null ? listImg.toArray() : new ImPlus[0];
    }

    @Override
    public Result getResult() {return this;}

    @Override
    public ParameterPanel getParametersPanel(MicrobeJFrame frame) {return null;}

    @Override
    public void updateParametersPanel() {}

    @Override
    public void reset() {}

    public void addSelectedParticle(Object[] selectedParticle) {
        if (resultPanel != null) resultPanel.addSelectedParticle(selectedParticle);
    }

    public void setSelectedParticle(Object[] selectedParticle) {
        if (resultPanel != null) resultPanel.setSelectedParticle(selectedParticle);
    }

    public void addListListener(ListListener listener) {
        // The list is re-created if it is missing, as after deserialization.
        this.listListener = (listListener != null) ? listListener : new ArrayList<ListListener>();
        listListener.add(listener);
    }

    public void removeListListener(ListListener listener) {
        this.listListener = (listListener != null) ? listListener : new ArrayList<ListListener>();
        listListener.remove(listener);
    }

    public void fireListUpdated() {
        fireListUpdated(false);
    }

    public void fireListUpdated(boolean recursive) {
        // Listeners of this result are called only when it is not silenced. With recursive, direct
        // sub-results repeat the call and each checks its own silence flag.
        if (!isSilent) {
            if (listListener != null)
                for (ListListener listener : listListener)
                    listener.listUpdated();
            if (recursive) {
                for (Result result : getSubResult(false))
                    if (result != null)
                        result.fireListUpdated(recursive);
            }
        }
    }

    public void fireListChanged() {
        fireListChanged(false);
    }

    public void fireListChanged(boolean recursive) {
        if (!isSilent) {
            if (listListener != null)
                for (ListListener listener : listListener)
                    listener.listChanged();
            if (recursive) {
                for (Result result : getSubResult(false))
                    if (result != null)
                        result.fireListChanged(recursive);
            }
        }
    }

    /**
     * Returns the live row list, so edits through it bypass add and remove and their
     * notifications.
     */
    public ArrayList<? extends EditListItem> getListItem() {return listData;}

    public void updateChildList() {
        for (Result r : getSubResult())
            if (r != null)
                r.fireListUpdated(true);
    }


    @Override
    public ResultModel getModel() {
        // The new model is registered as a listener so later list changes reach it.
        if (model == null) {
            model = new ResultModel(this);
            addListListener(model);
        }
        return model;
    }

    /**
     * Values are compared only when both have the same supported type; Color compares by its text
     * form. Two non-null values of different types give 0, a null sorts before any non-null value,
     * and two nulls give 0.
     */
    public static int compareObject(Object o1, Object o2) {
        if (o1 != null && o2 != null) {
            //Numeric values
            if (o1 instanceof Double && o2 instanceof Double) return ((Double) o1).compareTo((Double) o2);
            if (o1 instanceof Float && o2 instanceof Float) return ((Float) o1).compareTo((Float) o2);
            if (o1 instanceof Integer && o2 instanceof Integer) return ((Integer) o1).compareTo((Integer) o2);
            //String values
            if (o1 instanceof String && o2 instanceof String) return ((String) o1).compareTo((String) o2);
            //Image values
            if (o1 instanceof ImProcessor && o2 instanceof ImProcessor)
                return new Double(((ImProcessor) o1).width).compareTo(new Double(((ImProcessor) o2).width));
            //Boolean values
            if (o1 instanceof Boolean && o2 instanceof Boolean) return ((Boolean) o1).compareTo((Boolean) o2);
            //Custom values
            if (o1 instanceof ColoredLabel && o2 instanceof ColoredLabel)
                return ((ColoredLabel) o1).compareTo((ColoredLabel) o2);
            if (o1 instanceof Value && o2 instanceof Value) return ((Value) o1).compareTo((Value) o2);
            if (o1 instanceof TextValue && o2 instanceof TextValue) return ((TextValue) o1).compareTo((TextValue) o2);
            if (o1 instanceof ColorValue && o2 instanceof ColorValue)
                return ((ColorValue) o1).compareTo((ColorValue) o2);
            if (o1 instanceof Color && o2 instanceof Color) return (o1.toString()).compareTo(o2.toString());
        } else if (o1 == null && o2 != null) return -1;
        else if (o1 != null && o2 == null) return 1;
        return 0;
    }

    /**
     * Orders Object[] rows by the element at index. Descending order is done by swapping the
     * operands, and an index of 0 or one beyond a row's length compares as null.
     */
    class DataComparator implements Comparator<Object> {
        private final int index;
        private final boolean ascendingOrder;

        public DataComparator(int index, boolean ascendingOrder) {
            this.index = index;
            this.ascendingOrder = ascendingOrder;
        }

        public int compare(Object a, Object b) {
            if (a != null && b != null) {
                Object[] oa = (Object[]) a;
                Object[] ob = (Object[]) b;
                Object o1 = (index > 0 && index < oa.length) ? (ascendingOrder ? oa[index] : ob[index]) : null;
                Object o2 = (index > 0 && index < ob.length) ? (ascendingOrder ? ob[index] : oa[index]) : null;
                return compareObject(o1, o2);
            }
            return 0;
        }
    }

    public boolean setSilent(boolean silent) {return setSilent(silent, false);}

    /**
     * Returns the previous state so callers can restore it. With recursive, all descendants get
     * the same value.
     */
    public boolean setSilent(boolean silent, boolean recursive) {
        boolean lastStatement = this.isSilent;
        this.isSilent = silent;
        if (recursive) {
            for (Result r : getSubResult(false))
                if (r != null)
                    r.setSilent(silent, recursive);
        }
        return lastStatement;
    }

    public boolean isSilent() {return isSilent;}

}
