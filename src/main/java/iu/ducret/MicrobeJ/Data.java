package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.CurveFitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One row of a Result: a Property with its links to its parent row and to the result holding it,
 * the overlays drawn for it on its images, and the values of its formula columns. Besides the
 * row's own keys, a formula reads a parent row's keys as "Parent.KEY" and the rows of a sub-result
 * attached to this one as "Sub.mean(KEY)" or "Sub.Linear(X,Y)", where Parent and Sub are result
 * names.
 */
public class Data extends Property implements EditListItem {

    /**
     * Drawn over the row's overlay only when setItemToOverlay is asked for it with withSelected.
     */
    public ListOfRoi overlaySelected;
    private ListOfRoi overlay;
    /**
     * Not transient, unlike parent, so it survives saving and lets getParent find the parent
     * again.
     */
    private String idParent;
    private boolean visible;
    private transient int index;
    private transient Data parent;
    // Set again by the result after loading
    private transient Result parentResult;
    // Formula values by column index, cleared through setValueAt
    private transient Map<Integer, Object> values;
    /**
     * Name.function(arguments) without nested brackets: Sub.mean(LENGTH) gives Sub, mean and
     * LENGTH.
     */
    private static final Pattern SUB_REFERENCE = Pattern.compile("([A-Za-z_]\\w*)\\.([A-Za-z_]\\w*)\\(([^()]*)\\)");
    /**
     * Name.key, where the key may hold more dots: Parent.SHAPE.length gives Parent and
     * SHAPE.length.
     */
    private static final Pattern REFERENCE = Pattern.compile("([A-Za-z_]\\w*)\\.([A-Za-z_][\\w.]*)");

    public Data() {
        this(null);
    }

    public Data(Property property) {
        super(property);
        // Empty until setParent, so getParent does not search.
        idParent = "";
        visible = true;
    }

    public void setParentResult(Result result) {
        this.parentResult = result;
    }

    public void addChilds(ArrayList<Data> childs) {
        // Null entries in the list are skipped.
        for (Data child : childs)
            if (child != null)
                child.setParent(this);
    }

    /**
     * A null parent keeps the parent id, so the parent can still be found by it.
     */
    public void setParent(Data parent) {
        this.parent = parent;
        if (parent != null) idParent = parent.id;
    }

    /**
     * After loading, the parent is looked up by its id among the results of the same tree.
     */
    public Data getParent() {
        // A parent that is not found leaves parent null, so the search runs again on the next
        // call.
        if (parent == null && idParent.length() > 0 && parentResult != null) {
            Result top = parentResult.getTopParentResult();
            ArrayList<Result> results = top.getSubResult(true);
            // Put first so the top result is searched before its sub-results.
            results.add(0, top);
            for (Result r : results) {
                parent = r.getDataById(idParent);
                if (parent != null) break;
            }
        }
        return parent;
    }

    @Override
    public String getIdParent() {
        return idParent;
    }

    public Overlay getOverlay() {
        // A new empty overlay on each call; rois added to it are not kept.
        return overlay != null ? overlay : new Overlay();
    }

    public void setOverlay(Overlay overlay) {
        // Stored as a ListOfRoi built from the overlay; null clears it.
        this.overlay = overlay != null ? new ListOfRoi(overlay) : null;
    }

    public void setOverlaySelected(Overlay overlay) {
        this.overlaySelected = overlay != null ? new ListOfRoi(overlay) : null;
    }

    /**
     * A row is shown while it and its parent rows are active.
     */
    @Override
    public boolean isItemActive() {
        Data p = getParent();
        // Walks up the parent chain; a row without parent only depends on its own state.
        return active && (p == null || p.isItemActive());
    }

    /**
     * Returns true when the state changed, so the rows of the sub-results are updated.
     */
    @Override
    public boolean setItemActive(boolean active) {
        boolean changed = this.active != active;
        this.active = active;
        return changed;
    }

    @Override
    public boolean isItemVisible() {
        return visible;
    }

    @Override
    public void setItemVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Adds the row's overlay, and its selection overlay when withSelected is true.
     */
    @Override
    public Overlay setItemToOverlay(Overlay overlay, boolean withSelected) {
        ListOfRoi.copyOverlay(overlay, getOverlay());
        if (withSelected && overlaySelected != null) ListOfRoi.copyOverlay(overlay, overlaySelected);
        return overlay;
    }

    @Override
    public boolean isItemSelected(int frame, DoublePolygon polygon) {
        for (Roi roi : getOverlay())
            if (roi != null && isOnFrame(roi, frame) && polygon.overlaps(new DoublePolygon(roi)))
                return true;
        return false;
    }

    @Override
    public boolean isItemSelected(int frame, double x, double y) {
        for (Roi roi : getOverlay())
            if (roi != null && isOnFrame(roi, frame) && roi.containsPoint(x, y))
                return true;
        return false;
    }

    /**
     * frame is 0-based; a roi at position 0 is on every frame.
     */
    private static boolean isOnFrame(Roi roi, int frame) {
        // Roi positions are 1-based, so frame 2 matches position 3; a negative frame matches every
        // roi.
        return frame < 0 || roi.getPosition() == 0 || roi.getPosition() == frame + 1;
    }

    /**
     * A column without formula reads its heading; a formula is evaluated once and kept until
     * setValueAt clears it.
     */
    @Override
    public Object getValueAt(int index, Heading heading) {
        String formula = heading.getFormula();
        // A plain column: the heading itself names the key read.
        if (formula.length() == 0) return getValue(heading.getHeading());
        if (values == null) values = new HashMap<Integer, Object>();
        // A null result is cached too, since containsKey is what is tested.
        if (!values.containsKey(index)) values.put(index, getValue(formula));
        return values.get(index);
    }

    @Override
    public void setValueAt(int index, Object value) {
        if (values == null) values = new HashMap<Integer, Object>();
        // A null value drops the entry, so the formula is evaluated again on the next read.
        if (value != null) values.put(index, value);
        else values.remove(index);
    }

    /**
     * A key of the row or of a property in it (SHAPE.length), as its value and not as text, a
     * single reference to a parent or sub-result, or an expression in which the references are
     * replaced by their values before Property evaluates it.
     */
    private Object getValue(String expression) {
        // An exact key of the row is read before the text is taken for a reference.
        if (contains(expression)) return g(expression);
        Matcher m = SUB_REFERENCE.matcher(expression);
        // A whole expression that is one sub-result call returns its object, a Value for a fit.
        if (m.matches()) return getSubValue(m.group(1), m.group(2), m.group(3));
        m = REFERENCE.matcher(expression);
        // When the part before the dot is a key of this row, the dotted name is read from this
        // row; otherwise it names a parent result.
        if (m.matches()) return contains(m.group(1)) ? get(expression) : getParentValue(m.group(1), m.group(2));
        // A mixed expression: references become numbers in the text, then the whole is evaluated.
        return get(resolve(expression));
    }

    private String resolve(String expression) {
        // Without a result no reference can be resolved, so the text is left as it is.
        if (parentResult == null) return expression;
        StringBuffer sb = new StringBuffer();
        // Sub-result calls go first; otherwise REFERENCE would take Sub.mean for a parent key.
        Matcher m = SUB_REFERENCE.matcher(expression);
        while (m.find()) {
            Object value = getSubValue(m.group(1), m.group(2), m.group(3));
            // An unresolved reference stays as written; quoteReplacement keeps any $ or \ in the
            // value literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? toText(value) : m.group()));
        }
        m.appendTail(sb);
        expression = sb.toString();
        sb = new StringBuffer();
        m = REFERENCE.matcher(expression);
        while (m.find()) {
            // a dotted key of the row itself, or a key of a parent row
            Object value = contains(m.group(1)) ? get(m.group()) : getParentValue(m.group(1), m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? toText(value) : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private Object getParentValue(String resultName, String key) {
        Data p = parentResult != null ? parentResult.getParentData(this, resultName) : null;
        // The parent's own getValue, so its key may again be a formula or a reference further up.
        return p != null ? p.getValue(key) : null;
    }

    /**
     * A statistic of a column over the rows of the sub-result whose parent is this row, or a fit
     * of two of its columns: a Value holding r2 with the parameters as a, b, ... and r2.
     */
    private Object getSubValue(String resultName, String function, String arguments) {
        Result sub = parentResult != null ? parentResult.getSubResult(resultName) : null;
        if (sub != null) {
            // Arguments are split on commas and trimmed: "X, Y" gives X and Y.
            String[] arg = arguments.split(",");
            for (int i = 0; i < arg.length; i++) arg[i] = arg[i].trim();
            // The name must be listed in Result.STATISTIC_FUNCTION and matches STATISTIC_NAME in
            // any case: mean gives statistic 1.
            if (arg.length == 1 && Arrays.asList(Result.STATISTIC_FUNCTION).contains(function))
                for (int stat = 0; stat < Geometry.STATISTIC_NAME.length; stat++)
                    if (Geometry.STATISTIC_NAME[stat].equalsIgnoreCase(function))
                        return Geometry.getStat(stat, sub.getDataD(arg[0], id));
            // Fit names are matched with their exact case, unlike statistic names.
            int fit = Arrays.asList(Fit.FIT_NAME).indexOf(function);
            if (arg.length == 2 && fit >= 0) {
                double[][] xy = Result.removeEmptyRows(sub.getDataD(arg[0], id), sub.getDataD(arg[1], id));
                CurveFitter cf = new CurveFitter(xy[0], xy[1]);
                // FIT_INDEX is read with the index from Fit.FIT_NAME, so both arrays must keep the
                // same order.
                cf.doFit(ResultFit.FIT_INDEX[fit]);
                double[] parameters = cf.getParams();
                Value value = new Value(cf.getRSquared());
                for (int i = 0; i < cf.getNumParams(); i++)
                    value.set(Character.toString((char) ('a' + i)), parameters[i]);
                value.set("r2", cf.getRSquared());
                return value;
            }
        }
        // Null for an unknown result, function or argument count; resolve then leaves the
        // reference text unchanged.
        return null;
    }

    /**
     * Numbers are written out in full, without exponent, so the evaluators read them back.
     */
    private static String toText(Object value) {
        double d = toDouble(value);
        // A number that is not finite is written NaN; other values fall back to their text.
        if (Double.isNaN(d) || Double.isInfinite(d))
            return value instanceof Number || value instanceof Value ? "NaN" : toString(value);
        // No exponent: 1.0E-7 is written 0.00000010.
        return BigDecimal.valueOf(d).toPlainString();
    }
}
