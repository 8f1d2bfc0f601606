/*
 * Holds a column table of result values taken from a ResultModel and returns slices of it by
 * series, by group and by an optional boolean filter column. Four columns are appended to the
 * requested headings (filter, series, group and "@item"). setModel loads the table, splits it by
 * the series value's string into a sorted map, and collects the distinct series and group values.
 * The getO methods then pick the whole table or one series' sub-table, narrow it by group through
 * getSubData, and drop entries whose filter value is false; getD and getP convert or reuse that
 * selection.
 */
package iu.ducret.MicrobeJ;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ResultData {

    private ResultModel model;
    private String idParent;
    /**
     * Column-major: rawData[c][r] is the value of heading c for item r, so rawData[iSerie] lists
     * the series of every item.
     */
    private Object[][] rawData;
    /**
     * Distinct values sorted with compareObject, with null turned into the string "null"; getO
     * reads their lengths to decide whether a series or group argument narrows anything.
     */
    private Object[] series, groups;
    /**
     * Per-series sub-tables keyed by the series value's string, in the same column layout as
     * rawData.
     */
    private Map<String, Object[][]> data;
    
    /**
     * The four appended columns are always the last four of headings, so caller indexes 0 to
     * rawHeadings.length-1 keep pointing at the requested headings.
     */
    private final int iSerie, iGroup, iID, iFilter;
    /**
     * When false, the filter column is never read and every item is returned.
     */
    private boolean filterActive;
    private final String[] headings, rawHeadings;
    public static final String ALL = "all";

    public ResultData(ResultModel model, String serieHeading, String groupHeading, String filterHeading) {
        this(model, new String[] {serieHeading}, serieHeading, groupHeading, filterHeading);
        // give as parameters the serie/group headings
    }
    
    public ResultData(ResultModel model, String[] rawHeadings, String serieHeading, String groupHeading) {
        this(model, rawHeadings, serieHeading, groupHeading, null, null, null);
        // give as parameters the serie/group headings
    }

    public ResultData(ResultModel model, String[] rawHeadings, String serieHeading, String groupHeading, String filterHeading) {
        this(model, rawHeadings, serieHeading, groupHeading, filterHeading, null, null);
        // give as parameters the serie/group headings
    }

    public ResultData(ResultModel model, String[] rawHeadings, String serieHeading, String groupHeading, String filterHeading, String idParent, Property property) {
        // add series/group/id headings to the provided properties
        this.rawHeadings = rawHeadings;
        // The copy gets four null slots at the end, which are filled just below.
        headings = Arrays.copyOf(rawHeadings, rawHeadings.length + 4);
        // warning: order
        iFilter = headings.length - 4;
        iSerie = headings.length - 3;
        iGroup = headings.length - 2;
        iID = headings.length - 1;
        // An empty heading here leaves filterActive false.
        headings[iFilter] = (filterHeading != null) ? filterHeading : "";
        headings[iSerie] = serieHeading;
        headings[iGroup] = groupHeading;
        headings[iID] = "@item";
        this.filterActive = (filterHeading != null && filterHeading.length() > 0);
        // Loads data at once; a null model gives empty tables.
        setModel(model, idParent);
    }

    public final void setResult(Result result, String idParent) {
        // Reloads from the result's model, replacing every array derived from the previous one.
        setModel(result.getModel(), idParent);
    }

    public final void setModel(ResultModel model, String idParent) {
        // create internal arrays
        this.idParent = idParent;
        this.model = model;
        if (model != null) {
            // The result is indexed by heading position, so one array is needed per entry of
            // headings, in the same order.
            rawData = model.getValues(headings, this.idParent);
            data = splitObjectArray(rawData, iSerie);
            series = getUniqueObject(rawData[iSerie]);
            groups = getUniqueObject(rawData[iGroup]);
        } else {
            // An empty column per heading keeps every later index valid and makes splitObjectArray
            // return an empty map.
            rawData = new Object[headings.length][0];
            data = splitObjectArray(rawData, iSerie);
            series = new Object[0];
            groups = new Object[0];
        }
    }

    public String getSeriesHeading() {
        return headings[iSerie];
    }

    public String getSeriesHeading(Object serie) {
        // With series {A, B}, getSeriesHeading("A") returns "A"; with a single series it returns
        // the heading name instead.
        return (series.length > 1) ? serie.toString() : headings[iSerie];
    }

    public int seriesCount() {
        return series().length;
    }

    public Object[] series() {
        return series(null);
    }
    
    public Object[] series(String[] names) {
        // Non-null names replace the stored list, while seriesCount and groupsCount always pass
        // null and count the stored values.
        return (names != null) ? names : series;
    }

    public String[] getSeriesLabels() {
        return Property.toString(series);
    }

    public int groupsCount() {
        return groups().length;
    }

    public Object[] groups() {
        return groups(null);
    }

    public Object[] groups(String[] names) {
        return (names != null) ? names : groups;
    }

    public String getGroupsHeading() {
        return headings[iGroup];
    }

    public String[] getGroupsLabels() {
        return Property.toString(groups);
    }

    public Object[] getO(int i) {
        return getO(i, ALL, ALL);
    }

    public Object[] getO(int i, Object serie) {
        return getO(i, serie, ALL);
    }

    /**
     * Picks column i: first the table for one series, then the entries of one group, then those
     * whose filter value is true. For example, with series {A, B} and groups {g1, g2}, getO(0,
     * "A", "g1") takes data.get("A") and keeps column 0 where its group column equals "g1".
     */
    public Object[] getO(int i, Object serie, Object group) {
        // serie: 'all' or string series
        // group: 'all' or string group
        if (i >= 0 && i < headings.length) {
            // A null series with several series present, or "all" for both arguments, falls
            // through to the whole column.
            if ((series.length == 1 || serie != null) && !(all(serie) && all(group))) {
                // A series missing from data yields an empty table, so an unknown series returns
                // an empty array and not an error.
                Object[][] serieData =
                    (series.length == 1 || all(serie)) ? rawData : (data.containsKey(toString(serie))) ? data.get(toString(serie)) : new Object[headings.length][0];
                // With only one group, the group argument is not used and the whole series column
                // is returned.
                if (groups.length > 1 && !all(group)) {
                    return getSubData(group, serieData[iGroup], serieData[i], (filterActive) ? Property.toBoolean(serieData[iFilter]) : null);
                } else {
                    return (filterActive) ? getActiveData(serieData[i], Property.toBoolean(serieData[iFilter])) : serieData[i];
                }
            } else {
                return (filterActive) ? getActiveData(rawData[i], Property.toBoolean(rawData[iFilter])) : rawData[i];
            }
        } else {
            // An index outside headings returns an empty array.
            return new Object[0];
        }
    }

    public int getCount(int i, Object serie, Object group) {
        // Counts entries after series, group and filter selection.
        return getO(i, serie, group).length;
    }

    public Object[] getP() { // return 'id'
        return getO(iID, ALL, ALL);
    }

    public Object[] getP(Object serie) { // return 'id'
        return getO(iID, serie, ALL);
    }

    public Object[] getP(Object serie, Object group) { // return 'id'
        return getO(iID, serie, group);
    }

    public Object[][] getO(Object serie) {    
        // Only the requested headings are returned, not the four appended columns.
        Object[][] result = new Object[rawHeadings.length][0];
        for (int i = 0; i < rawHeadings.length; i++) {
            result[i] = getO(i, serie);
        }
        return result;
    }

    public Object[][] getSortedO(Object serie, int column) {
        // Transposes to one row per item, sorts the rows by the value in the given column, and
        // transposes back, so every column keeps its items aligned.
        return getSortedArrayCol(getO(serie), column);
    }

    public double[] getD(int i) {
        return Property.toDouble(getO(i));
    }

    public double[] getD(int i, Object serie) {
        return Property.toDouble(getO(i, serie));
    }

    public double[] getD(int i, Object serie, Object group) {
        return Property.toDouble(getO(i, serie, group));
    }

    public double[][] getD(Object serie) {
        return Property.toDouble(getO(serie));
    }
    
    public static String toString(Object value) {
        return toObject(value).toString();
    }

    public static Object toObject(Object value) {
        // Mapping null to "null" lets null keys live in maps and be compared by equals.
        return (value != null) ? value : "null"; // null values are transformed as strings
    }

    /**
     * Groups the items (the second index) by the string of their value in the given column.
     * Example: if that column holds A, B, A, key "A" gets items 0 and 2 and key "B" gets item 1,
     * with first-seen order kept within each key. An empty table or an out-of-range column gives
     * an empty map.
     */
    public static Map<String, Object[][]> splitObjectArray(Object[][] table, int column) {
        Map map = new HashMap<String, Object[][]>();
        if (table.length > 0 && column >= 0 && column < table.length) {
            // Takes the item count from the first column, so every column is expected to have that
            // length.
            int length = table[0].length;
            int length2 = table.length;
            boolean unused[] = new boolean[length];
            Arrays.fill(unused, true);
            for (int i = 0; i < length; i++) {
                if (unused[i]) {
                    String s = toString(table[column][i]);
                    // Sized for all items, then trimmed to the matching count below.
                    Object buffer[][] = new Object[length2][length];
                    int currentIndex = 0;
                    for (int j = i; j < length; j++) {
                        String s2 = toString(table[column][j]);
                        if (unused[j] && s.equals(s2)) {
                            for (int k = 0; k < length2; k++) {
                                buffer[k][currentIndex] = table[k][j];
                            }

                            currentIndex++;
                            unused[j] = false;
                        }
                    }

                    if (currentIndex > 0) {
                        for (int l = 0; l < length2; l++) {
                            buffer[l] = Arrays.copyOf(buffer[l], currentIndex);
                        }

                        map.put(s, buffer);
                    }
                }
            }
        }
        // The TreeMap copy returns the keys in string order.
        return new TreeMap(map);
    }

    public static Object[] getUniqueObject(Object[] array) {
        // This method will return unique objects from an array.
        //  Use this method to list series or groups in an experiment.
        return getUniqueObject(array, true);
    }

    public static Object[] getUniqueObject(Object[] array, boolean indexing) {
        // This method will return unique objects from an array.
        //  Use this method to list series or groups in an experiment.
        return getUniqueObject(array, true, indexing, true);
    }

    /**
     * Distinctness uses equals after null becomes "null", so the Integer 1 and the String "1" are
     * both kept. The two shorter overloads always pass invert and sort as true.
     */
    public static Object[] getUniqueObject(Object[] array, boolean invert, boolean indexing, boolean sort) {
        // This method will return unique objects from an array.
        //  Use this method to list series or groups in an experiment.
        ArrayList list = new ArrayList();
        if (array != null) {
            Object aobj[] = array;
            int i = aobj.length;
            for (int j = 0; j < i; j++) {
                Object aobj1 = aobj[j];
                Object object1 = toObject(aobj1);
                // The string "null", from a null element or from a literal, is kept only when
                // invert is true.
                if (!list.contains(object1) && (invert || !invert && !"null".equals(object1.toString()))) {
                    list.add(object1);
                }
            }
        }

        return (sort) ? sortArray(list.toArray(new Object[0])) : list.toArray(new Object[0]);
    }

    public static Object[] getContinuousObject(int iStart, int step) {
        // Produces iStart through step inclusive, e.g. (2, 5) gives 2, 3, 4, 5; step equal to
        // iStart-1 gives an empty array, and a smaller step makes a negative size, which throws.
        Integer[] output = new Integer[step - iStart + 1];
        for (int i = 0; i < output.length; i++) {
            output[i] = new Integer(iStart + i);
        }
        return output;
    }

    public static Object[] sortArray(Object[] array) {
        // Sorts the given array in place and returns that same array.
        Arrays.sort(array, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareObject(o1, o2);
            }

        });
        return array;
    }

    public static Object[][] getSortedArrayRow(Object[][] array, final int sortingIndex) {
        // This method will return a sorted data array based on objects at sorting index.
        //  Use this method to list sort data based on an index. Numeric or alpha values (e.g. "1" < "10" or "a" < "b")
            Arrays.sort(array, new Comparator<Object[]>() {
                public int compare(Object[] row1, Object[] row2) {
                    return (row1 != null && row1.length > 0 && row2 != null && row2.length > 0) ? compareObject(row1[sortingIndex], row2[sortingIndex]) : 0;
                }

            }); 
        return array;
    }

    public static Object[][] getSortedArrayCol(Object[][] array, int sortingIndex) {
        return reverseDimension(getSortedArrayRow(reverseDimension(array), sortingIndex));
    }

    public static Object[][] reverseDimension(Object[][] array) {
        if (array.length > 0) {
            // Sized from the first row, so it transposes a rectangular array; an empty array is
            // returned unchanged.
            Object newarray[][] = new Object[array[0].length][array.length];
            for (int i = 0; i < array.length; i++) {
                for (int j = 0; j < array[i].length; j++) {
                    newarray[j][i] = array[i][j];
                }

            }
            return newarray;
        } else {
            return array;
        }
    }

    /**
     * Compares numerically when both strings are numeric, so "9" sorts before "10", and by string
     * otherwise, so "a10" sorts before "a9". It returns -1 whenever either side is null.
     */
    public static int compareObject(Object object1, Object object2) {
        if (object1 != null && object2 != null) {
            if (Property.isNumeric(object1.toString()) && Property.isNumeric(object2.toString())) {
                return new Double(Property.toDouble(object1)).compareTo(new Double(Property.toDouble(object2)));
            } else {
                return object1.toString().compareTo(object2.toString());
            }
        } else {
            return -1;
        }
    }

    public static boolean containsAlphaNumericValues(Object[] array) {
        // This method will return true if an array contains at least one non-numeric value.
        Object astring[] = array;
        int j = astring.length;
        for (int i = 0; i < j; i++) {
            Object s = astring[i];

            // A null element throws here because toString is called on it.
            if (!Property.isNumeric(s.toString())) {
                return true;
            }
        }

        return false;
    }

    public static Object[] getActiveData(Object[] array, boolean[] active) {
        if(array != null) {
            Object[] output = new Object[array.length];
            int curI = 0;
            for(int i = 0; i < output.length; i++) {
                // active, if given, must be at least as long as array; the kept entries are packed
                // to the front and the array is trimmed to their count.
                if(active == null || active[i]) output[curI++] = array[i];
            }
            return Arrays.copyOf(output, curI);
        } else {
            return new Object[0];
        }
    }

    public static Object[] getSubData(Object object, Object[] array) {
        return getSubData(object, array, null);
    }

    public static Object[] getSubData(Object object, Object[] objects, Object[] buffer) {
        return getSubData(object, objects, buffer, null);
    }

    /**
     * A null object matches null entries and literal "null" strings, since both become "null";
     * buffer and active must be at least as long as objects.
     */
    public static Object[] getSubData(Object object, Object[] objects, Object[] buffer, boolean[] active) {
        // This method will return a subset of data based on a selected group:
        // * objects: an array containing object used for selection 
        // * object: searched object to select from the objects array
        // * buffer: a potential subset of buffer to return (e.g. buffer: 1,2,3,4,5; objects: A, B, A, A, B; object: A; will return: 1, 3, 4)
        if (objects != null) {
            Object output[] = new Object[objects.length];
            int curI = 0;
            for (int i = 0; i < output.length; i++) {
                if (toObject(objects[i]).equals(toObject(object)) && (active == null || active[i])) {
                    output[curI++] = (buffer != null) ? buffer[i] : objects[i];
                }
            }

            return Arrays.copyOf(output, curI);
        } else {
            return new Object[0];
        }
    }

    public boolean all(Object search) {
        // Only the exact String "all" selects everything; null and other types do not.
        return search instanceof String && ALL.equals((String) search);
    }

    public static int getBin(String binString, int defaultBin) {
        // Falls back to defaultBin for null or non-numeric text.
        return (binString != null && Property.isNumeric(binString)) ? Integer.parseInt(binString) : defaultBin;
    }
    
    public static double[] getRange(String range) {
        // Range extraction min/max, e.g. '0-100', 'min-100', '0-max', '-100'; return NaN for min/max if needed
        double [] minMax = new double[2];
        boolean minus = false;
        Arrays.fill(minMax, Double.NaN);
        // "auto" leaves both bounds as NaN.
        if(!range.equals("auto")) {
            // A leading minus is stripped and applied to the minimum only, so "-100" gives min
            // -100 and max NaN, and "-5-10" gives -5 and 10. An empty string throws here.
            if(range.substring(0, 1).equals("-")) {
                range = range.substring(1);
                minus = true;
            }
            // "min" as the first part, or an empty remainder, gives NaN for the minimum; negating
            // NaN leaves it NaN.
            minMax[0] = (range.length()>0) ? (range.split("-")[0].equals("min")) ? Double.NaN : Double.parseDouble(range.split("-")[0]) : Double.NaN;
            minMax[0] = (minus)? -minMax[0] : minMax[0];
            // Without a dash the maximum stays NaN; "max" also gives NaN, e.g. "0-max" gives 0 and
            // NaN.
            minMax[1] = (range.contains("-")) ? (range.split("-")[1].equals("max")) ? Double.NaN : Double.parseDouble(range.split("-")[1]) : Double.NaN;
        }
        return minMax;
    }
}
