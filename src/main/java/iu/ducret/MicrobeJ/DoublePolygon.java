/*
 * Keeps a 2D outline as two parallel float arrays, of which only the first npoints entries count.
 * A kind field says whether the shape is an open line, a closed ring or a loose point set, and
 * that decides whether the segment from the last vertex back to the first counts in lengths,
 * containment, crossings and resampling. Shapes come in from ImageJ ROIs, FloatPolygons, AWT
 * Polygons, point lists or raw arrays, are edited in place (append, trim, resample, smooth,
 * simplify, dilate, split, join) and go out again as ROIs, polygons or new instances. A transient
 * ROI built by getRoi also serves as a freshness flag: the point-editing methods and the name,
 * slice, colour and stroke setters set it to null, and the cached bounds and length are reused
 * only while it is non-null. Static helpers supply the segment intersection, circumcircle and
 * Bézier arithmetic that the instance methods share, and load/store save and restore an instance
 * through Java serialization with a class allow-list.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.gui.PointRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.measure.CurveFitter;
import ij.measure.SplineFitter;
import ij.process.FloatPolygon;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serializable so that store and load can write the points, kind and display settings; the two
 * transient caches are left out and come back null, which makes the first getRoi or getBounds
 * after loading rebuild them.
 */
public class DoublePolygon implements Serializable {

    
    /**
     * Number of valid vertices; the coordinate arrays can be longer (the empty constructors start
     * with capacity 10), so every loop must stop at npoints, and code that edits these public
     * fields directly must keep npoints no larger than either array length.
     */
    public int npoints;
    public float[] xpoints;
    public float[] ypoints;
    /**
     * Per-point widths kept alongside the outline; only setWidths, getWidths and duplicate touch
     * it, so point edits such as resampling or trimming do not keep it in step with the vertices.
     */
    private double[] widths;
    
    /**
     * Cached result of getLength(); it is reused only while roi is non-null, and getRoi resets it
     * to NaN so the next call measures the current points.
     */
    private double length;
    /**
     * Internal kind, always one of POLYLINE, POLYGON or POINT after setType; it chooses open
     * versus closed handling everywhere in this class.
     */
    private int type;
    /**
     * ImageJ ROI type kept for rebuilding a PolygonRoi in getRoi; it can differ from type, for
     * example a freehand line keeps its own code here while type becomes POLYLINE.
     */
    private int typeRoi;
    private boolean splineFit;
    private String name;
    private int slice;
    private Color strokeColor;
    private double strokeWidth;
    
    /**
     * Cached ROI from getRoi. A null value means the cache is stale, which forces getRoi,
     * getBounds and getLength to recompute, so every mutating method must clear it.
     */
    private transient Roi roi;
    /**
     * Bounding box cache written by getBounds and cleared by addPoint and getRoi.
     */
    private transient Rectangle bounds;
    
    public static final double EPSILON = 1e-4;
    /**
     * The kinds reuse ImageJ's ROI type codes, so a kind value can be passed straight to ImageJ
     * where a ROI type is expected.
     */
    public static final int POLYLINE = Roi.POLYLINE;
    public static final int POLYGON = Roi.POLYGON;
    public static final int POINT = Roi.POINT;

    

    /**
     * Modes for resize: the names refer to where points are added when growing; see resize for
     * which end is trimmed when shrinking.
     */
    public static final int RESIZE_FROM_START = 1;
    public static final int RESIZE_FROM_END = 2;
    public static final int RESIZE_FROM_CENTER = 3;
    
    /**
     * Empty closed polygon with room for 10 points before the arrays must grow.
     */
    public DoublePolygon() {
        this(POLYGON);
    }
    
    public DoublePolygon(int type) {
        this(new float[10], new float[10], 0, type);
    }
    
    /**
     * An npoints of -1 tells the main constructor to take the shorter of the two array lengths.
     */
    public DoublePolygon(float[] xpoints, float[] ypoints) {
        this(xpoints, ypoints, -1, POLYLINE);
    }
    
    public DoublePolygon(int[] xpoints, int[] ypoints, int type) {
        this(toFloatArray(xpoints), toFloatArray(ypoints), -1, type);
    }
    
    public DoublePolygon(double[] xpoints, double[] ypoints) {
        this(xpoints, ypoints, POLYLINE);
    }
    
    public DoublePolygon(double[] xpoints, double[] ypoints, int type) {
        this(toFloatArray(xpoints), toFloatArray(ypoints), -1, type);
    }
    
    public DoublePolygon(float[] xpoints, float[] ypoints, int type) {
        this(xpoints, ypoints, -1, type);
    }
    
    /**
     * setType runs before set so that the kind is fixed before any points exist. set copies the
     * first npoints values; for example, x arrays of length 5 and y arrays of length 3 with
     * npoints -1 give 3 points, while an explicit count above an array length pads with zeros
     * through Arrays.copyOf.
     */
    public DoublePolygon(float[] xpoints, float[] ypoints, int npoints, int type) {
        setType(type);
        set(xpoints, ypoints, npoints >= 0 ? npoints : Math.min(xpoints.length, ypoints.length));
    }
    
    public DoublePolygon(Polygon polygon) {
        this(polygon, POLYGON);
    }
    
    /**
     * A null polygon leaves an empty shape of the requested kind rather than throwing.
     */
    public DoublePolygon(Polygon polygon, int type) {
        this(type);
        if (polygon != null) {
            set(polygon.xpoints, polygon.ypoints, polygon.npoints);
        }
    }
    
    public DoublePolygon(FloatPolygon floatPolygon) {
        this(floatPolygon, POLYGON);
    }
    
    public DoublePolygon(FloatPolygon floatPolygon, int type) {
        this(type);
        if (floatPolygon != null) {
            set(floatPolygon.xpoints, floatPolygon.ypoints, floatPolygon.npoints);
        }
    }
    
    public DoublePolygon(Roi roi) {
        this(roi, roi != null ? roi.getType() : POLYGON);
    }
    
    /**
     * Points come from the static getFloatPolygon, so ovals and spline-fitted ROIs arrive already
     * sampled. The slice is stored zero-based (position minus one) and getRoi adds the one back;
     * strokeWidth stays 0 when the ROI has no stroke object.
     */
    public DoublePolygon(Roi roi, int type) {
        this(getFloatPolygon(roi), type);
        if (roi != null) {
            name = roi.getName();
            slice = roi.getPosition() - 1;
            strokeColor = roi.getStrokeColor();
            strokeWidth = roi.getStroke() != null ? roi.getStrokeWidth() : 0;
            splineFit = DoublePolygon.isSplineFit(roi);
        }
    }
    
    public boolean isSplineFit() {
        return splineFit;
    }
    
    /**
     * True only for a PolygonRoi that reports spline fitting; any other ROI class, including null,
     * gives false.
     */
    public static boolean isSplineFit(Roi roi) {
        return roi instanceof PolygonRoi && ((PolygonRoi) roi).isSplineFit();
    }
    
    /**
     * Turns any ROI into vertices: null gives an empty FloatPolygon; an oval becomes a circle
     * sampled at 0.5 spacing; a spline-fitted polygon is replaced by its interpolated outline at
     * 0.5 spacing; anything else uses the ROI's own float polygon.
     */
    public static FloatPolygon getFloatPolygon(Roi roi) {
        if (roi == null) {
            return new FloatPolygon();
        }
        if (roi.getType() == Roi.OVAL) {
            Rectangle2D.Double bounds = roi.getFloatBounds();
            // The radius is half the bounds width, with the centre at the middle of the bounds;
            // the height is not used.
            return DoublePolygon.getOvalPolygon(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2, bounds.width / 2, 0.5);
        }
        if (DoublePolygon.isSplineFit(roi)) {
            return roi.getInterpolatedPolygon(0.5, true);
        }
        return roi.getFloatPolygon();
    }
    
    
    public DoublePolygon(ArrayList<Point2D.Double> list) {
        this(list, POLYGON);
    }
    
    /**
     * Points pass through addPoint, so for line and polygon kinds a point within 1e-4 of the
     * previous one is dropped.
     */
    public DoublePolygon(ArrayList<Point2D.Double> list, int type) {
        this(type);
        for (Point2D.Double p : list) {
            addPoint(p.x, p.y);
        }
    }
    
    
    /**
     * Copies the source's first npoints coordinates; the source object is not shared afterwards.
     */
    public final void set(DoublePolygon polygon) {
        set(polygon.xpoints, polygon.ypoints, polygon.npoints);
    }
    
    public final void set(FloatPolygon floatPolygon) {
        set(floatPolygon.xpoints, floatPolygon.ypoints, floatPolygon.npoints);
    }
    
    /**
     * Arrays.copyOf both trims the arrays to exactly npoints and detaches them from the caller's
     * arrays. Clearing roi makes the bounds and length caches recompute on their next use.
     */
    public final void set(float[] xpoints, float[] ypoints, int npoints) {
        this.npoints = npoints;
        this.xpoints = Arrays.copyOf(xpoints, npoints);
        this.ypoints = Arrays.copyOf(ypoints, npoints);
        roi = null;
    }
    
    /**
     * Same as the float variant but narrows each value to float; the caller's arrays must hold at
     * least npoints entries or the loop throws.
     */
    public final void set(double[] xpoints, double[] ypoints, int npoints) {
        this.xpoints = new float[npoints];
        this.ypoints = new float[npoints];
        for (int i = 0; i < npoints; i++) {
            this.xpoints[i] = (float)xpoints[i];
            this.ypoints[i] = (float)ypoints[i];
        }
        this.npoints = npoints;
        roi = null;
    }
    
    /**
     * Integer coordinates widen exactly to float for values in the usual pixel range.
     */
    public final void set(int[] xpoints, int[] ypoints, int npoints) {
        this.xpoints = new float[npoints];
        this.ypoints = new float[npoints];
        for (int i = 0; i < npoints; i++) {
            this.xpoints[i] = xpoints[i];
            this.ypoints[i] = ypoints[i];
        }
        this.npoints = npoints;
        roi = null;
    }
    
    /**
     * Joins another shape onto this one at the closest pair of tips. getTipDist orders its four
     * distances as start-start, start-end, end-start, end-end, and the chosen index picks which
     * shapes to reverse so that the near tips meet. For example, this runs (0,0)-(10,0) and the
     * other runs (11,0)-(20,0): the distances are 11, 20, 1, 10, case 2 wins, and the other is
     * appended as is. A point set simply appends.
     */
    public void concatenate(DoublePolygon polygon) {
        // Works on a copy, so reversing never changes the caller's polygon.
        polygon = polygon.duplicate();
        if (type == POLYLINE || type == POLYGON) {
            double[] p = getTipDist(this, polygon);
            switch (Geometry.minIndex(p)) {
                case 0:
                    // Start-start: reversing this puts its start at the tail, and the other is
                    // then appended from its own start.
                    reverse();
                    addPoint(polygon);
                    break;
                case 1:
                    reverse();
                    polygon.reverse();
                    addPoint(polygon);
                    break;
                case 2:
                    addPoint(polygon);
                    break;
                case 3:
                    polygon.reverse();
                    addPoint(polygon);
                    break;
            }
        } else if (type == POINT) {
            addPoint(polygon);
        }
    }
    
    /**
     * Maps an ImageJ ROI type to the internal kind. Codes 5 to 7 (straight, segmented and freehand
     * lines) become POLYLINE. Rectangle (0) and traced (4) become POLYGON and keep their code.
     * Oval (1) and polygon or freehand areas (2, 3) become POLYGON with the ROI code forced to
     * Roi.POLYGON. Roi.POINT stays a point set, and any other code becomes POLYGON with its
     * original code kept in typeRoi.
     */
    public final void setType(int typeRoi) {
        this.typeRoi = typeRoi;
        switch (typeRoi) {
            case 6:
            case 5:
            case 7:
            this.type = DoublePolygon.POLYLINE;
            break;
            case 0:
            case 4:
            this.type = DoublePolygon.POLYGON;
            break;
            case 1:
            this.type = DoublePolygon.POLYGON;
            this.typeRoi = Roi.POLYGON;
            break;
            case 2:
            case 3:
            this.type = DoublePolygon.POLYGON;
            this.typeRoi = Roi.POLYGON;
            break;
            case Roi.POINT:
            this.type = DoublePolygon.POINT;
            break;
            default:
            this.type = DoublePolygon.POLYGON;
        }
    }
    
    /**
     * Even-odd ray casting: each edge that straddles the horizontal line through y and meets it to
     * the right of x flips the result. The j index wraps, so a POLYLINE is tested as if closed,
     * while a point set always gives false. For example, with the unit square and (0.5,0.5), only
     * the right edge crosses to the right, so the result is true.
     */
    public boolean contains(double x, double y) {
        boolean result = false;
        if (type == POLYLINE || type == POLYGON) {
            for (int i = 0, j = npoints - 1; i < npoints; j = i++) {
                if ((ypoints[i] > y) != (ypoints[j] > y)) {
                    // Computes the x where edge i-j meets the horizontal line at y; the straddle
                    // test above guarantees the two y values differ, so this never divides by
                    // zero.
                    if (x < (xpoints[j] - xpoints[i]) * (y - ypoints[i]) / (ypoints[j] - ypoints[i]) + xpoints[i]) {
                        result = !result;
                    }
                }
            }
        }
        return result;
    }
    
    public boolean overlaps(Roi roi) {
        return overlaps(new DoublePolygon(roi));
    }
    
    /**
     * A bounding-box test rejects far shapes first, forcing fresh bounds for this shape. For a
     * closed polygon it then reports overlap when any vertex of the other lies inside this one, so
     * only vertices are checked. For a line of two or more points it asks whether the other
     * shape's edges cross this line's segments. A point set never overlaps.
     */
    public boolean overlaps(DoublePolygon polygon) {
        if (overlaps(polygon.getBounds(), this.getBounds(true))) {
            if (this.type == POLYGON) {
                for (int i = 0; i < polygon.npoints; i++) {
                    if (this.contains(polygon.xpoints[i], polygon.ypoints[i])) {
                        return true;
                    }
                }
            } else if (this.type == POLYLINE && npoints > 1) {
                return polygon.cross(this);
            }
        }
        return false;
    }
    
    public static boolean overlaps(Rectangle rect1, Rectangle rect2) {
        return overlaps(rect1, rect2, 0);
    }
    
    /**
     * Touching boxes count as overlapping because the comparisons use <=. Subtracting extend1 on
     * both sides cancels, so a gap of up to 2*extend1 still counts: with extend1 = 1, a box at x 0
     * width 10 and a box at x 12 give 11 <= 11, which is true.
     */
    public static boolean overlaps(Rectangle rect1, Rectangle rect2, int extend1) {
        return rect1.x - extend1 <= (rect2.x - extend1) + (rect2.width + 2 * extend1)
        && rect2.x - extend1 <= (rect1.x - extend1) + (rect1.width + 2 * extend1)
        && rect1.y - extend1 <= (rect2.y - extend1) + (rect2.height + 2 * extend1)
        && rect2.y - extend1 <= (rect1.y - extend1) + (rect1.height + 2 * extend1);
    }
    
    /**
     * True when any vertex lies in the closed axis-aligned box from (x1,y1) to (x2,y2); edges
     * passing through the box without a vertex inside are not detected.
     */
    public boolean overlaps(double x1, double y1, double x2, double y2) {
        for (int i = 0; i < npoints; i++) {
            if (xpoints[i] >= x1 && xpoints[i] <= x2 && ypoints[i] >= y1 && ypoints[i] <= y2) {
                return true;
            }
        }
        return false;
    }
    
    public double[] getOverlapArea(DoublePolygon polygon) {
        return this.getOverlapArea(polygon, 1.0);
    }
    
    public double[] getOverlapArea(DoublePolygon polygon, double step) {
        return getOverlapArea(this, polygon, step);
    }
    
    /**
     * Samples a grid over the union of both bounding boxes and returns {inside both, inside p0,
     * inside p1}. Each hit adds step rather than step squared, so with step 1 the values are
     * counts of integer grid points. All three stay NaN when either shape is null or their boxes
     * do not overlap, and become zero-based sums otherwise.
     */
    public static double[] getOverlapArea(DoublePolygon p0, DoublePolygon p1, double step) {
        double[] overlap = new double[3];
        Arrays.fill(overlap, Double.NaN);
        if (p0 != null && p1 != null) {
            Rectangle bounds0 = p0.getBounds();
            Rectangle bounds1 = p1.getBounds();
            if (overlaps(bounds0, bounds1)) {
                // Switching from NaN to 0 here is what separates "no shared box" from "boxes touch
                // but no grid point is shared".
                Arrays.fill(overlap, 0);
                double x1 = Math.floor(Math.min(bounds0.x, bounds1.x));
                double y1 = Math.floor(Math.min(bounds0.y, bounds1.y));
                double x2 = Math.ceil(Math.max(bounds0.x + bounds0.width, bounds1.x + bounds1.width));
                double y2 = Math.ceil(Math.max(bounds0.y + bounds0.height, bounds1.y + bounds1.height));
                for (double x = x1; x <= x2; x += step) {
                    for (double y = y1; y <= y2; y += step) {
                        boolean a = p0.contains(x, y);
                        boolean b = p1.contains(x, y);
                        overlap[0] += a && b ? step : 0;
                        overlap[1] += a ? step : 0;
                        overlap[2] += b ? step : 0;
                    }
                }
            }
        }
        return overlap;
    }
    
    public Rectangle getBounds() {
        return getBounds(false);
    }
    
    /**
     * Returns the cached box only when it exists, a ROI is cached (meaning no edit since getRoi)
     * and force is false; otherwise it recomputes and stores the result.
     */
    public Rectangle getBounds(boolean force) {
        bounds = bounds != null && roi != null && !force ? bounds : calculateBounds(this.xpoints, this.ypoints, this.npoints);
        return bounds;
    }
    
    public Rectangle2D.Double getFloatBounds() {
        Rectangle bounds = getBounds();
        return new Rectangle2D.Double(bounds.x, bounds.y, bounds.width, bounds.height);
    }
    
    /**
     * Returns fresh arrays of exactly npoints entries, so changes to the result do not reach this
     * polygon.
     */
    public FloatPolygon getFloatPolygon() {
        float[] xpoints = new float[npoints];
        float[] ypoints = new float[npoints];
        for (int i = 0; i < npoints; i++) {
            xpoints[i] = this.xpoints[i];
            ypoints[i] = this.ypoints[i];
        }
        return new FloatPolygon(xpoints, ypoints);
    }
    
    /**
     * Rounds each vertex to whole pixels and skips a vertex when it rounds to the same pixel as
     * the previous raw index; addPoint also drops near-duplicates, so runs collapse to one point.
     * The result keeps this kind but still stores floats holding whole numbers.
     */
    public DoublePolygon getIntPolygon() {
        int[] xpoints = new int[npoints];
        int[] ypoints = new int[npoints];
        DoublePolygon polygon = new DoublePolygon(type);
        for (int i = 0; i < npoints; i++) {
            xpoints[i] = Math.round(this.xpoints[i]);
            ypoints[i] = Math.round(this.ypoints[i]);
            if (i == 0) {
                polygon.addPoint(xpoints[i], ypoints[i]);
            } else {
                if (xpoints[i] != xpoints[i - 1] || ypoints[i] != ypoints[i - 1])
                    polygon.addPoint(xpoints[i], ypoints[i]);
            }
        }
        return polygon;
    }
    
    /**
     * The float values are already whole numbers after getIntPolygon, so the int casts are exact.
     */
    public Polygon getPolygon() {
        DoublePolygon polygon = getIntPolygon();
        int[] xpoints = new int[polygon.npoints];
        int[] ypoints = new int[polygon.npoints];
        for (int i = 0; i < polygon.npoints; i++) {
            xpoints[i] = (int) polygon.xpoints[i];
            ypoints[i] = (int) polygon.ypoints[i];
        }
        return new Polygon(xpoints, ypoints, polygon.npoints);
    }
    
    public double[][] points() {
        return points(false);
    }
    
    /**
     * With format true the result is one {x, y} row per vertex; otherwise it is two rows holding
     * all x values and then all y values. For example, points (1,2) and (3,4) give {{1,2},{3,4}}
     * or {{1,3},{2,4}}.
     */
    public double[][] points(boolean format) {
        double[][] d;
        if (format) {
            d = new double[npoints][2];
            for (int i = 0; i < npoints; i++) {
                d[i][0] = xpoints[i];
                d[i][1] = ypoints[i];
            }
        } else {
            d = new double[2][];
            d[0] = toDoubleArray(Arrays.copyOf(xpoints, npoints));
            d[1] = toDoubleArray(Arrays.copyOf(ypoints, npoints));
        }
        return d;
    }
    
    public ArrayList<Point2D.Double> getPoints() {
        ArrayList<Point2D.Double> points = new ArrayList<>();
        for (int i = 0; i < npoints; i++) {
            points.add(new Point2D.Double(xpoints[i], ypoints[i]));
        }
        return points;
    }
    
    /**
     * The box starts at the floor of the minimum; the size is the span from that floor to the
     * maximum, rounded by adding 0.5 before truncation. For example, x from 1.3 to 4.6 gives x = 1
     * and width (int)(4.6 - 1 + 0.5) = 4. No points gives an empty rectangle at the origin.
     */
    private static Rectangle calculateBounds(float[] xpoints, float[] ypoints, int npoints) {
        if (npoints > 0) {
            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            for (int i = 0; i < npoints; i++) {
                double x = xpoints[i];
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                double y = ypoints[i];
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
            int xmin = (int) Math.floor(minX);
            int ymin = (int) Math.floor(minY);
            int width = (int) (maxX - xmin + 0.5);
            int height = (int) (maxY - ymin + 0.5);
            return new Rectangle(xmin, ymin, width, height);
        } else {
            return new Rectangle();
        }
    }
    
    public final void addPoint(double x, double y) {
        addPoint(x, y, false);
    }
    
    /**
     * Appends by default, or prepends when first is true. For line and polygon kinds the new point
     * is compared with the neighbour it will sit next to and skipped when the distance is not
     * greater than 1e-4; the negated test also skips when that distance is NaN. Point sets keep
     * duplicates.
     */
    public void addPoint(double x, double y, boolean first) {
        // The neighbour is vertex 0 when prepending and the last vertex when appending; with no
        // points the index is 0, but the duplicate test below is then skipped.
        int p = first || npoints == 0 ? 0 : npoints - 1;
        // skip points that duplicate the neighbouring point (except for point sets)
        if (type != POINT && npoints > 0 && !(Geometry.getDist(xpoints[p], ypoints[p], x, y) > 0.0001)) {
            return;
        }
        // The arrays grow by exactly one slot, either when full or on every prepend, because
        // prepending must shift every vertex one place right.
        if (npoints == xpoints.length || first) {
            float[] xpoints2 = new float[npoints + 1];
            System.arraycopy(xpoints, 0, xpoints2, first ? 1 : 0, npoints);
            xpoints = xpoints2;
            float[] ypoints2 = new float[npoints + 1];
            System.arraycopy(ypoints, 0, ypoints2, first ? 1 : 0, npoints);
            ypoints = ypoints2;
        }
        xpoints[first ? 0 : npoints] = (float) x;
        ypoints[first ? 0 : npoints] = (float) y;
        npoints++;
        // Clears both caches so that the next bounds or ROI request sees the new point.
        bounds = null;
        roi = null;
    }
    
    public void addPoint(int x, int y) {
        addPoint((double) x, (double) y);
    }
    
    public void addPoint(FloatPoint p) {
        addPoint(p.x, p.y);
    }
    
    /**
     * Appends every vertex of p in order; the duplicate rule applies to each one, so a shared tip
     * collapses to a single vertex.
     */
    public void addPoint(DoublePolygon p) {
        for (int i = 0; i < p.npoints; i++) {
            addPoint(p.xpoints[i], p.ypoints[i]);
        }
    }
    
    public void addPoint(DoublePolygon p, int i) {
        addPoint(p, i, false);
    }
    
    /**
     * Indices outside p, or a null p, are silently ignored instead of throwing.
     */
    public void addPoint(DoublePolygon p, int i, boolean first) {
        if (p != null && i >= 0 && i < p.npoints) {
            addPoint(p.xpoints[i], p.ypoints[i], first);
        }
    }
    
    /**
     * Extends the outline from its current last vertex along a cubic curve with the given control
     * points and end point. The curve is flattened into line segments with a flatness of 0.05. A
     * flattened point is added only when both its x and its y differ from the current last vertex.
     * At least one point must already exist.
     */
    public void addBezierPoint(double x1, double y1, double x2, double y2, double x3, double y3) {
        Path2D path = new Path2D.Double();
        path.moveTo(xpoints[npoints - 1], ypoints[npoints - 1]);
        path.curveTo(x1, y1, x2, y2, x3, y3);
        PathIterator iterator = path.getPathIterator(new AffineTransform(), 0.05);
        float[] coords = new float[6];
        while (!iterator.isDone()) {
            iterator.currentSegment(coords);
            if (coords[0] != xpoints[npoints - 1] && coords[1] != ypoints[npoints - 1]) {
                addPoint(coords[0], coords[1]);
            }
            iterator.next();
        }
    }
    
    /**
     * Builds a smooth curve between the middle two points p2 and p3, using p1 and p4 only to set
     * the tangent directions. The first guesses for the control points are p1 reflected through p2
     * and p4 reflected through p3.
     */
    public static DoublePolygon getBezierCurve(double xp1, double yp1, double xp2, double yp2, double xp3, double yp3, double xp4, double yp4) {
        DoublePolygon polygon = new DoublePolygon(POLYLINE);
        double xo1 = 2 * xp2 - xp1;
        double yo1 = 2 * yp2 - yp1;
        double xo2 = 2 * xp3 - xp4;
        double yo2 = 2 * yp3 - yp4;
        // The intersection flag is 1 only when the crossing of the two tangent lines falls inside
        // the bounding box of the p3 tangent segment; then each control point is moved to halfway
        // between its end point and that crossing.
        double[] r = getIntersection(xp2, yp2, xo1, yo1, xp3, yp3, xo2, yo2);
        if (r[2] == 1) {
            xo1 = (r[0] + xp2) / 2;
            yo1 = (r[1] + yp2) / 2;
            xo2 = (r[0] + xp3) / 2;
            yo2 = (r[1] + yp3) / 2;
        }
        Path2D path = new Path2D.Double();
        path.moveTo(xp2, yp2);
        path.curveTo(xo1, yo1, xo2, yo2, xp3, yp3);
        PathIterator iterator = path.getPathIterator(new AffineTransform(), 0.05);
        float[] coords = new float[6];
        while (!iterator.isDone()) {
            iterator.currentSegment(coords);
            polygon.addPoint(coords[0], coords[1]);
            iterator.next();
        }
        return polygon;
    }
    
    /**
     * Indices outside the range are ignored, but roi is cleared in every case; bounds are not
     * reset directly, and getBounds recomputes them because roi is null.
     */
    public void setPoint(int i, double x, double y) {
        if (i >= 0 && i < npoints) {
            xpoints[i] = (float) x;
            ypoints[i] = (float) y;
        }
        roi = null;
    }
    
    public DoublePolygon duplicate() {
        return duplicate(type);
    }
    
    /**
     * Copies points through the main constructor, which copies the arrays, and copies the display
     * metadata and a copy of widths. The splineFit flag and the cached ROI are not carried over.
     * Passing another kind converts the copy, for example to POLYLINE in skrink.
     */
    public DoublePolygon duplicate(int type) {
        DoublePolygon polygon = new DoublePolygon(xpoints, ypoints, npoints, type);
        polygon.name = name;
        polygon.slice = slice;
        polygon.strokeColor = strokeColor;
        polygon.strokeWidth = strokeWidth;
        if (widths != null)
            polygon.setWidths(Arrays.copyOf(widths, widths.length));
        return polygon;
    }
    
    /**
     * Gives sqrt(4*pi*area / perimeter^2), which is 1 for a circle; a unit square gives sqrt(4*pi
     * / 16), about 0.886.
     */
    public double getCircularity() {
        return Math.sqrt(4 * Math.PI * this.getArea() / Math.pow(this.getPerimeter(), 2));
    }
    
    /**
     * The perimeter always includes the closing segment, whatever the kind.
     */
    public double getPerimeter() {
        return this.getLength(false);
    }
    
    /**
     * Reuses the cached value only while a ROI is cached; otherwise it measures an open length for
     * POLYLINE and a closed length for the other kinds. A point set measures 0.
     */
    public double getLength() {
        length = !Double.isNaN(length) && roi != null ? length : getLength(type == POLYLINE, npoints);
        return length;
    }
    
    public double getLength(boolean open) {
        return getLength(open, npoints);
    }
    
    /**
     * Sums the first npoints-1 segments. The closing segment is added only when open is false and
     * the whole shape is measured. For the square (0,0),(1,0),(1,1),(0,1) this gives 3 when open
     * and 4 when closed, while getLength(false, 2) gives 1.
     */
    public double getLength(boolean open, int npoints) {
        double length = 0.0;
        if ((type == POLYLINE || type == POLYGON) && npoints > 0) {
            for (int i = 0; i < npoints - 1; i++) {
                double dx = xpoints[i + 1] - xpoints[i];
                double dy = ypoints[i + 1] - ypoints[i];
                length += Math.sqrt(dx * dx + dy * dy);
            }
            if (!open && npoints == this.npoints) {
                double dx = xpoints[0] - xpoints[npoints - 1];
                double dy = ypoints[0] - ypoints[npoints - 1];
                length += Math.sqrt(dx * dx + dy * dy);
            }
        }
        return length;
    }
    
    /**
     * Curvature of the circle through the first, middle and last vertices; shapes of three points
     * or fewer, and point sets, give 0.
     */
    public double getGlobalCurvature() {
        if ((type == POLYLINE || type == POLYGON) && npoints > 2) {
            return getCurvature(xpoints[0], ypoints[0], xpoints[this.getMedIndex()], ypoints[this.getMedIndex()], xpoints[npoints - 1],
            ypoints[npoints - 1]);
        } else {
            return 0.0;
        }
    }
    
    public double getMeanCurvature(int extend) {
        return Geometry.mean(this.getCurvature(extend));
    }
    
    public double[] getCurvature() {
        return getCurvature(1);
    }
    
    /**
     * Curvature at each vertex from the circle through the vertices extend steps before and after
     * it. The first and last extend entries stay NaN, and values below 0.001 become 0. For
     * example, with 5 points and extend 2 only index 2 is computed. With npoints <= 2*extend only
     * entry 0 is set, to 0, and the rest stay NaN.
     */
    public double[] getCurvature(int extend) {
        double[] curvatures = new double[npoints];
        Arrays.fill(curvatures, Double.NaN);
        if (type == POLYLINE || type == POLYGON) {
            if (npoints > extend * 2) {
                for (int i = extend; i < npoints - extend; i++) {
                    curvatures[i] = getCurvature(xpoints[i - extend], ypoints[i - extend], xpoints[i], ypoints[i], xpoints[i + extend], ypoints[i + extend]);
                    curvatures[i] = curvatures[i] < 0.001 ? 0 : curvatures[i];
                }
            } else {
                curvatures[0] = 0.0;
            }
        }
        return curvatures;
    }
    
    /**
     * Finds the circumcentre by solving the two perpendicular-bisector equations by Cramer's rule;
     * collinear points make d zero and leave NaN. For (0,0),(1,1),(2,0): c1 = 2, c2 = 4, d = -4,
     * so the centre is ((0*2 - 1*4)/-4, (1*4 - 2*2)/-4) = (1,0).
     */
    public static double[] getCurvatureCenter(double x1, double y1, double x2, double y2, double x3, double y3) {
        double[] center = { Double.NaN, Double.NaN };
        double dx1 = x2 - x1;
        double dy1 = y2 - y1;
        double dx2 = x3 - x1;
        double dy2 = y3 - y1;
        double c1 = dx1 * (x1 + x2) + dy1 * (y1 + y2);
        double c2 = dx2 * (x1 + x3) + dy2 * (y1 + y3);
        double d = 2 * (dx1 * (y3 - y2) - dy1 * (x3 - x2));
        if (d != 0) {
            center[0] = (dy2 * c1 - dy1 * c2) / d;
            center[1] = (dx1 * c2 - dx2 * c1) / d;
        }
        return center;
    }
    
    /**
     * Radius is measured from the middle point to the circumcentre; collinear points return 0
     * rather than an infinite radius.
     */
    public static double getCurvatureRadius(double x1, double y1, double x2, double y2, double x3, double y3) {
        double[] center = getCurvatureCenter(x1, y1, x2, y2, x3, y3);
        if (!Double.isNaN(center[0])) {
            return Geometry.getDist(x2, y2, center[0], center[1]);
        }
        return 0.0;
    }
    
    /**
     * Curvature is 1/radius, so the example (0,0),(1,1),(2,0) gives 1; collinear points give 0.
     */
    public static double getCurvature(double x1, double y1, double x2, double y2, double x3, double y3) {
        double[] center = getCurvatureCenter(x1, y1, x2, y2, x3, y3);
        if (!Double.isNaN(center[0])) {
            return 1 / Geometry.getDist(x2, y2, center[0], center[1]);
        }
        return 0.0;
    }
    
    /**
     * Path length over the straight distance between the first and last vertex, for example 15/10
     * = 1.5. It is NaN when the ends coincide, as in a closed loop that repeats its start, and 0
     * for point sets.
     */
    public double getSinuosity() {
        if (type != POLYLINE && type != POLYGON) return 0.0;
        double distance = npoints > 1 ? Geometry.getDist(xpoints[0], ypoints[0], xpoints[npoints - 1], ypoints[npoints - 1]) : 0.0;
        double length = this.getLength(true);
        return length > 0 && distance > 0 ? length / distance : Double.NaN;
    }
    
    /**
     * Swaps the coordinates pairwise in place and returns this so calls can be chained; an odd
     * middle vertex stays where it is.
     */
    public DoublePolygon reverse() {
        for (int i = 0; i < npoints / 2; i++) {
            float x = xpoints[i];
            xpoints[i] = xpoints[npoints - i - 1];
            xpoints[npoints - i - 1] = x;
            float y = ypoints[i];
            ypoints[i] = ypoints[npoints - i - 1];
            ypoints[npoints - i - 1] = y;
        }
        roi = null;
        return this;
    }
    
    /**
     * Takes a window of 2*extend points that starts extend positions before index and stops one
     * short of index + extend. Polygons wrap around: index 0 with extend 2 on 10 points gives 8,
     * 9, 0, 1. Other kinds clip the window at the array ends, and an index out of range gives an
     * empty result.
     */
    public DoublePolygon subDelta(int index, int extend) {
        DoublePolygon polygon = new DoublePolygon(type);
        if (index >= 0 && index < npoints) {
            if (type == POLYGON) {
                for (int i = 0; i < 2 * extend; i++) {
                    int j = index + i - extend;
                    j = j < 0 ? npoints + j : j;
                    j = j >= npoints ? j - npoints : j;
                    polygon.addPoint(xpoints[j], ypoints[j]);
                }
            } else {
                for (int i = Math.max(0, index - extend); i < Math.min(npoints, index + extend); i++) {
                    polygon.addPoint(xpoints[i], ypoints[i]);
                }
            }
        }
        return polygon;
    }
    
    /**
     * Returns an open piece between two vertex indices, both included. On a polygon it walks
     * forward and wraps, so start 4 and end 1 on 6 points give 4, 5, 0, 1; an index outside
     * 0..npoints returns a full copy instead. On other kinds the order of the two indices does not
     * matter and the range is clipped to the array.
     */
    public DoublePolygon sub(int start, int end) {
        if (type == POLYGON) {
            if (start < 0 || start > npoints || end < 0 || end > npoints) {
                return this.duplicate();
            }
            float[] subXPoints = new float[npoints];
            float[] subYPoints = new float[npoints];
            int i = 0;
            int p0 = start < npoints && start >= 0 ? start : 0;
            int p1 = end < npoints && end >= 0 ? end : 0;
            // Loops until p0 reaches p1; equal indices skip the loop and yield a single vertex.
            while (p0 < p1 || p0 > p1) {
                subXPoints[i] = xpoints[p0];
                subYPoints[i] = ypoints[p0];
                p0++;
                p0 = p0 >= npoints ? p0 - npoints : p0;
                i++;
            }
            subXPoints[i] = xpoints[p0];
            subYPoints[i] = ypoints[p0];
            i++;
            return new DoublePolygon(Arrays.copyOf(subXPoints, i), Arrays.copyOf(subYPoints, i), POLYLINE);
        } else {
            // Here the index is not range-checked, so start must be a valid vertex.
            if (start == end) {
                DoublePolygon polygon = new DoublePolygon(POLYLINE);
                polygon.addPoint(xpoints[start], ypoints[start]);
                return polygon;
            }
            int min = Math.min(start, end);
            int max = Math.max(start, end) + 1;
            min = min < 0 ? 0 : min;
            max = max > npoints ? npoints : max;
            return new DoublePolygon(Arrays.copyOfRange(xpoints, min, max), Arrays.copyOfRange(ypoints, min, max), POLYLINE);
        }
    }
    
    /**
     * Cuts an open line between two arbitrary points: each is projected to find its segment index,
     * the vertices from one past the lower index up to one before the higher are kept, the piece
     * is reversed when a comes after b, and then a is prepended and b appended. Closed shapes and
     * point sets return a full copy.
     */
    public DoublePolygon sub(double xa, double ya, double xb, double yb) {
        if (type == POLYLINE) {
            double[] pa = this.getProjectionOrthogonal(xa, ya);
            double[] pb = this.getProjectionOrthogonal(xb, yb);
            DoublePolygon subPolygon = this.sub((int)(Math.min(pa[4], pb[4]) + 1), (int)(Math.max(pa[4], pb[4]) - 1));
            if (pa[4] > pb[4])
                subPolygon.reverse();
            subPolygon.addPoint(xa, ya, true);
            subPolygon.addPoint(xb, yb);
            return subPolygon;
        } else {
            return this.duplicate();
        }
    }
    
    /**
     * Splits only when the point projects onto a segment itself (flag 1) and lies less than 0.1
     * from it. A polygon is opened into one line that starts and ends at the projected point. A
     * line becomes two pieces that share the projected point. Otherwise the array holds this same
     * instance, not a copy.
     */
    public DoublePolygon[] split(double x, double y) {
        double[] p = this.getProjectionOrthogonal(x, y);
        if (p[5] == 1 && p[3] < 0.1) {
            if (type == POLYGON) {
                int segmentIndex = (int)p[4] + 1;
                DoublePolygon polygon = new DoublePolygon(POLYLINE);
                polygon.addPoint(p[0], p[1]);
                for (int i = segmentIndex; i < npoints; i++) {
                    polygon.addPoint(xpoints[i], ypoints[i]);
                }
                for (int i = 0; i < segmentIndex; i++) {
                    polygon.addPoint(xpoints[i], ypoints[i]);
                }
                polygon.addPoint(p[0], p[1]);
                return new DoublePolygon[] {polygon};
            } else if (type == POLYLINE) {
                DoublePolygon[] polygons = new DoublePolygon[2];
                polygons[0] = this.sub(0, (int) p[4]);
                polygons[0].addPoint(p[0], p[1]);
                polygons[1] = this.sub((int) p[4] + 1, npoints - 1);
                polygons[1].addPoint(p[0], p[1], true);
                return polygons;
            }
        }
        return new DoublePolygon[] {this};
    }
    
    public DoublePolygon[] split(int npoints) {
        return split(new int[] {npoints});
    }
    
    /**
     * Splits at vertex indices. For a polygon the caller's array is sorted in place and the ring
     * is rotated so that the first index becomes 0, with the wrap vertex repeated at the end. For
     * example, 6 points split at {1,4} give the pieces 1,2,3,4 and 4,5,0,1. An open shape uses the
     * indices in the order given; each cut shares the vertex just before it, so 6 points split at
     * {3} give 0,1,2 and 2,3,4,5.
     */
    public DoublePolygon[] split(int[] npoints) {
        ArrayList<DoublePolygon> list = new ArrayList<>();
        int splitStart = 0;
        if (npoints.length > 0 && this.npoints > 0) {
            if (type == POLYGON) {
                Arrays.sort(npoints);
                float[] xpoints = new float[this.npoints + 1];
                float[] ypoints = new float[this.npoints + 1];
                for (int i = 0; i <= this.npoints; i++) {
                    // Rotates the ring so the lowest split index comes first; the extra slot at
                    // the end holds that first vertex again, which closes the last piece.
                    int j = (i + npoints[0]) < this.npoints ? i + npoints[0] : (i + npoints[0]) - this.npoints;
                    xpoints[i] = this.xpoints[j];
                    ypoints[i] = this.ypoints[j];
                }
                for (int i = 0; i < npoints.length; i++) {
                    int old = splitStart;
                    splitStart = i < npoints.length - 1 ? npoints[i + 1] - npoints[0] : this.npoints;
                    // Equal consecutive split indices would produce an empty piece, so they are
                    // skipped.
                    if (old != splitStart) {
                        list.add(new DoublePolygon(Arrays.copyOfRange(xpoints, old, splitStart + 1),
                        Arrays.copyOfRange(ypoints, old, splitStart + 1),
                        POLYLINE));
                    }
                }
            } else {
                npoints = Arrays.copyOf(npoints, npoints.length + 1);
                npoints[npoints.length - 1] = this.npoints;
                for (int i = 0; i < npoints.length; i++) {
                    int old = splitStart;
                    splitStart = npoints[i];
                    if (old != splitStart) {
                        list.add(new DoublePolygon(Arrays.copyOfRange(this.xpoints, old, splitStart),
                        Arrays.copyOfRange(this.ypoints, old, splitStart),
                        POLYLINE));
                        // Stepping back one makes the next piece start on the last vertex of the
                        // previous piece.
                        splitStart -= 1;
                    }
                }
            }
            return list.toArray(new DoublePolygon[0]);
        }
        return new DoublePolygon[] {this};
    }
    
    /**
     * Fits a straight line (ImageJ fit code 0) separately to x and y against abscissae extend to
     * extend+4 for up to five vertices at the chosen end. It then evaluates the fits at 0, which
     * places the new point about extend index-steps beyond that end. For example, front points at
     * x = 0, 1, 2, ... fitted against 2, 3, 4, ... give x = -2 for extend 2. The point is
     * prepended when front is true and appended otherwise.
     */
    public void addProjectedPoint(boolean front, int extend) {
        int min = 5;
        min = min < npoints ? min : npoints;
        double[] i = new double[min];
        double[] x = new double[min];
        double[] y = new double[min];
        for (int j = 0; j < x.length; j++) {
            i[j] = extend + j;
            x[j] = front ? xpoints[j] : xpoints[npoints - 1 - j];
            y[j] = front ? ypoints[j] : ypoints[npoints - 1 - j];
        }
        CurveFitter cX = new CurveFitter(i, x);
        CurveFitter cY = new CurveFitter(i, y);
        cX.doFit(0);
        cY.doFit(0);
        this.addPoint(cX.f(cX.getParams(), 0), cY.f(cY.getParams(), 0), front);
    }
    
    
    /* RESIZE METHODS -------------------------------------------------------------------- */
    public void resize(int length) {
        resize(1, length);
    }
    
    /**
     * A positive length adds one extrapolated point at the start (default), at the end, or at both
     * ends for centre mode. A negative length trims |length| points: end mode drops them from the
     * start, the default drops them from the end, and centre mode drops them from both. For
     * example, 10 points trimmed by -3 from the centre keep indices 3 to 6. Trimming everything
     * resets to an empty shape with capacity 10.
     */
    public void resize(int mode, int length) {
        if (length > 0) {
            switch (mode) {
                case RESIZE_FROM_END:
                addProjectedPoint(false, length);
                break;
                case RESIZE_FROM_CENTER:
                addProjectedPoint(false, length);
                addProjectedPoint(true, length);
                break;
                default:
                addProjectedPoint(true, length);
            }
        } else if (length < 0) {
            int start;
            int end;
            int i = Math.abs(length);
            switch (mode) {
                case RESIZE_FROM_END:
                start = i;
                end = npoints;
                break;
                case RESIZE_FROM_CENTER:
                start = i;
                end = npoints - i;
                break;
                default:
                start = 0;
                end = npoints - i;
            }
            if (end - start > 0) {
                xpoints = Arrays.copyOfRange(xpoints, start, end);
                ypoints = Arrays.copyOfRange(ypoints, start, end);
                npoints = xpoints.length;
            } else {
                xpoints = new float[10];
                ypoints = new float[10];
                npoints = 0;
            }
        }
        roi = null;
    }
    
    /**
     * Removes width units of arc length from each end of the open line and returns a new polyline.
     * For example, (0,0),(5,0),(10,0) with width 2 yields (2,0),(5,0),(8,0). When 2*width reaches
     * the length, an unchanged polyline copy is returned.
     */
    public DoublePolygon skrink(double width) {
        double len = this.getLength(true);
        if (width * 2 < len) {
            DoublePolygon polygon = new DoublePolygon(POLYLINE);
            double current = 0;
            double p1 = 0;
            double p2 = width;
            double p3 = len - width;
            for (int i = 0; i < npoints - 1; i++) {
                double dist = Geometry.getDist(xpoints[i], ypoints[i], xpoints[i + 1], ypoints[i + 1]);
                // Vertices whose running length lies inside the kept interval are copied; the cut
                // point at p3 is interpolated on the segment it falls in.
                if (current >= p2 && current <= p3) {
                    polygon.addPoint(xpoints[i], ypoints[i]);
                    if (p3 > current && p3 < current + dist) {
                        double a = (p3 - current) / dist;
                        polygon.addPoint(xpoints[i] * (1 - a) + xpoints[i + 1] * a, ypoints[i] * (1 - a) + ypoints[i + 1] * a);
                    }
                } else if (p2 > current && p2 < current + dist) {
                    double a = (p2 - current) / dist;
                    polygon.addPoint(xpoints[i] * (1 - a) + xpoints[i + 1] * a, ypoints[i] * (1 - a) + ypoints[i + 1] * a);
                }
                current += dist;
            }
            return polygon;
        } else {
            return duplicate(POLYLINE);
        }
    }
    
    
    /**
     * Replaces this shape's points with the simplified result; the kind stays as it was, and point
     * sets are left unchanged.
     */
    public void simplify(int method, double parameterValue) {
        if (type == POLYLINE || type == POLYGON) {
            DoublePolygon p = simplify(this, method, parameterValue);
            this.set(p);
            roi = null;
        }
    }
    
    /**
     * Builds a reduced copy according to method. 1 keeps a vertex when the next one strays more
     * than parameterValue from the line through the last kept vertex and its successor. 2 uses
     * Geometry.DouglasPeucker and always returns a POLYLINE. 3 aims at about parameterValue
     * points, but first resamples the input polygon itself at 0.5 spacing. 4 keeps every
     * parameterValue-th vertex and leaves out the last one. Any other value keeps a vertex once it
     * is more than parameterValue from the last kept one. Methods 1, 3 and the default always keep
     * both end vertices.
     */
    public static DoublePolygon simplify(DoublePolygon polygon, int method, double parameterValue) {
        DoublePolygon p = new DoublePolygon(polygon.type);
        if (polygon.npoints > 0) {
            double t;
            switch (method) {
                case 1:
                t = parameterValue;
                int i = 0;
                p.addPoint(polygon.xpoints[0], polygon.ypoints[0]);
                for (int j = 1; j < polygon.npoints - 1; j++) {
                    double d = pointToLineDistance(polygon.xpoints[i], polygon.ypoints[i], polygon.xpoints[i + 1], polygon.ypoints[i + 1],
                    polygon.xpoints[j + 1], polygon.ypoints[j + 1]);
                    if (d > t) {
                        i = j;
                        p.addPoint(polygon.xpoints[j], polygon.ypoints[j]);
                    }
                }
                p.addPoint(polygon.xpoints[polygon.npoints - 1], polygon.ypoints[polygon.npoints - 1]);
                break;
                case 2:
                t = parameterValue;
                double[][] resIJ = Geometry.DouglasPeucker(DoublePolygon.toDoubleArray(Arrays.copyOf(polygon.xpoints, polygon.npoints)), DoublePolygon.toDoubleArray(Arrays.copyOf(polygon.ypoints, polygon.npoints)), t);
                p = new DoublePolygon(resIJ[0], resIJ[1], POLYLINE);
                break;
                case 3:
                double npoints = parameterValue;
                // This call modifies the argument, not a copy, so callers of the static form see
                // their polygon resampled.
                polygon.interpolate(0.5);
                // Target spacing is the resampled length divided by the number of gaps; for a
                // length of 20 and 5 points it is 5.
                t = polygon.getLength() / (npoints - 1);
                int i1 = 0;
                p.addPoint(polygon.xpoints[0], polygon.ypoints[0]);
                for (int j1 = 1; j1 < polygon.npoints - 1; j1++) {
                    if (Geometry.getDist(polygon.xpoints[i1], polygon.ypoints[i1], polygon.xpoints[j1], polygon.ypoints[j1]) > t) {
                        i1 = j1;
                        p.addPoint(polygon.xpoints[j1], polygon.ypoints[j1]);
                    }
                }
                p.addPoint(polygon.xpoints[polygon.npoints - 1], polygon.ypoints[polygon.npoints - 1]);
                break;
                case 4:
                int j1 = 0;
                for (int i2 = 0; i2 < polygon.npoints - 1; i2++) {
                    if (j1 == 0) {
                        p.addPoint(polygon.xpoints[i2], polygon.ypoints[i2]);
                    }
                    j1++;
                    j1 = j1 >= parameterValue ? 0 : j1;
                }
                break;
                default:
                t = parameterValue;
                int i3 = 0;
                p.addPoint(polygon.xpoints[0], polygon.ypoints[0]);
                for (int j = 1; j < polygon.npoints - 1; j++) {
                    double d = Geometry.getDist(polygon.xpoints[i3], polygon.ypoints[i3], polygon.xpoints[j], polygon.ypoints[j]);
                    if (d > t) {
                        i3 = j;
                        p.addPoint(polygon.xpoints[j], polygon.ypoints[j]);
                    }
                }
                p.addPoint(polygon.xpoints[polygon.npoints - 1], polygon.ypoints[polygon.npoints - 1]);
                break;
            }
        }
        return p;
    }
    
    /**
     * Distance from (x2,y2) to the infinite line through the first two points: the cross product
     * divided by the base length. For the base (0,0)-(1,0) and the point (3,2) it gives |3*0 -
     * 2*1| / 1 = 2. Coincident base points divide by zero.
     */
    public static double pointToLineDistance(double x0, double y0, double x1, double y1, double x2, double y2) {
        return Math.abs((x2 - x0) * (y1 - y0) - (y2 - y0) * (x1 - x0))
        / Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
    }
    
    /**
     * Resamples to exactly length points spaced evenly by arc length, with spacing
     * total/(length-1). For example, (0,0),(10,0) resized to 3 gives (0,0),(5,0),(10,0). A polygon
     * walks its closing edge too, so its last sample lands back on the first vertex. Shapes with
     * fewer than two points, and point sets, are left unchanged.
     */
    public void setSize(int length) {
        if ((type == POLYLINE || type == POLYGON) && npoints >= 2) {
            // Uses the cached-aware getLength, so the total is open for lines and closed for
            // polygons, matching endP below.
            double lengthTot = this.getLength();
            double lengthMax = lengthTot / (length - 1.0);
            float[] newX = new float[length];
            float[] newY = new float[length];
            double currentLength = 0;
            double cuurentLengthCum = 0;
            int startP = 0;
            boolean closed = type == POLYGON;
            int endP = closed ? npoints : npoints - 1;
            for (int i = 0; i < length; i++) {
                // startP and the running total cuurentLengthCum carry over between samples, so
                // each sample resumes on the segment where the previous one was found instead of
                // rescanning from the start.
                for (int p = startP; p < endP; p++) {
                    int pp = p + 1 < npoints ? p + 1 : p + 1 - npoints;
                    double dist = Geometry.getDist(xpoints[p], ypoints[p], xpoints[pp], ypoints[pp]);
                    // The second test catches a sample whose running total, after rounding,
                    // matches or passes the full length, so the last sample is always placed.
                    if (currentLength >= cuurentLengthCum && currentLength <= cuurentLengthCum + dist || currentLength >= lengthTot) {
                        if (currentLength > lengthTot) {
                            newX[i] = xpoints[closed ? 0 : npoints - 1];
                            newY[i] = ypoints[closed ? 0 : npoints - 1];
                        } else {
                            double a = (currentLength - cuurentLengthCum) / dist;
                            newX[i] = (float) (xpoints[p] * (1 - a) + xpoints[pp] * a);
                            newY[i] = (float) (ypoints[p] * (1 - a) + ypoints[pp] * a);
                        }
                        startP = p;
                        break;
                    }
                    cuurentLengthCum += dist;
                }
                currentLength += lengthMax;
            }
            npoints = length;
            xpoints = Arrays.copyOf(newX, length);
            ypoints = Arrays.copyOf(newY, length);
            roi = null;
        }
    }
    
    /**
     * Resamples to ceil(length/spaceLimit) points when the shape is longer than 1.5*spaceLimit.
     * For example, a length of 10 with a spacing of 0.5 gives 20 points about 0.526 apart. Shorter
     * shapes are left unchanged.
     */
    public void interpolate(double spaceLimit) {
        if ((type == POLYLINE || type == POLYGON) && npoints >= 2) {
            double length = this.getLength();
            if (length > spaceLimit * 1.5) {
                this.setSize((int) Math.ceil(length / spaceLimit));
            }
        }
    }
    
    public void smooth(int extend) {
        this.smooth(extend, 0, npoints);
    }
    
    public void smooth(int extend, boolean keepExtremities) {
        if (keepExtremities && npoints > 1) {
            this.smooth(extend, 1, npoints - 1);
        } else {
            this.smooth(extend, 0, npoints);
        }
    }
    
    /**
     * Moving average over 2*extend+1 neighbours for vertices in [start, end); other vertices are
     * copied unchanged. Polygons wrap around. Lines clip the window at the ends and shrink it to
     * one neighbour each side for vertices 0, 1 and the last one: for x = 0, 1, 5, vertex 1
     * becomes (0+1+5)/3 = 2. The shape needs more than 2*extend points. Averaged points that
     * coincide with the previous one are dropped by addPoint.
     */
    public void smooth(int extend, int start, int end) {
        if (extend > 0 && (type == POLYLINE || type == POLYGON) && npoints > extend * 2) {
            DoublePolygon polygon = new DoublePolygon();
            for (int i = 0; i < npoints; i++) {
                if (i >= start && i < end) {
                    int localExtend = type == POLYGON ? extend : (i > 1 && i < npoints - 1 ? extend : 1);
                    double averageX = 0.0;
                    double averageY = 0.0;
                    int n = 0;
                    for (int x = -localExtend; x <= localExtend; x++) {
                        if (type == POLYGON) {
                            int j = i + x;
                            j = j >= npoints ? j - npoints : j;
                            j = j < 0 ? npoints + j : j;
                            averageX += xpoints[j];
                            averageY += ypoints[j];
                            n++;
                        } else if (i + x >= 0 && i + x < npoints) {
                            averageX += xpoints[i + x];
                            averageY += ypoints[i + x];
                            n++;
                        }
                    }
                    polygon.addPoint(averageX / n, averageY / n);
                } else {
                    polygon.addPoint(xpoints[i], ypoints[i]);
                }
            }
            // set copies only the coordinates, so this shape keeps its own kind even though the
            // temporary holder is a POLYGON.
            this.set(polygon);
        }
    }
    
    /**
     * The result is a new object, so taking its arrays directly shares nothing with this shape;
     * clearing roi makes bounds and length recompute.
     */
    public void smoothSubDivision(double strength) {
        DoublePolygon polygon = smoothSubDivision(this, strength);
        xpoints = polygon.xpoints;
        ypoints = polygon.ypoints;
        npoints = polygon.npoints;
        this.roi = null;
    }
    
    /**
     * One corner-cutting pass that doubles the vertex count. For each vertex it emits the midpoint
     * A of the next edge, then a point D that moves the following vertex toward C, the average of
     * the two adjacent edge midpoints. Strength 0 keeps the vertex and 1 moves it all the way to
     * C. Indices always wrap, so an open line also gets points built from its last-to-first edge.
     */
    public static DoublePolygon smoothSubDivision(DoublePolygon polygon, double strength) {
        DoublePolygon p = new DoublePolygon(polygon.type);
        for (int i = 0; i < polygon.npoints; i++) {
            int j0 = i;
            int j1 = i + 1 < polygon.npoints ? i + 1 : i + 1 - polygon.npoints;
            int j2 = i + 2 < polygon.npoints ? i + 2 : i + 2 - polygon.npoints;
            double xA = (polygon.xpoints[j0] + polygon.xpoints[j1]) / 2f;
            double yA = (polygon.ypoints[j0] + polygon.ypoints[j1]) / 2f;
            double xB = (polygon.xpoints[j1] + polygon.xpoints[j2]) / 2f;
            double yB = (polygon.ypoints[j1] + polygon.ypoints[j2]) / 2f;
            double xC = (xA + xB) / 2f;
            double yC = (yA + yB) / 2f;
            double xD = polygon.xpoints[j1] * (1 - strength) + xC * strength;
            double yD = polygon.ypoints[j1] * (1 - strength) + yC * strength;
            p.addPoint(xA, yA);
            p.addPoint(xD, yD);
        }
        return p;
    }
    
    public DoublePolygon getBezierCurve(int npoints) {
        return getBezierCurve(npoints, this);
    }
    
    /**
     * Samples the Bézier curve defined by all vertices at npoints+1 evenly spaced parameter values
     * from 0 to 1 and drops any sample that comes out NaN.
     */
    public static DoublePolygon getBezierCurve(int npoints, DoublePolygon p) {
        DoublePolygon polygon = new DoublePolygon(POLYLINE);
        for (int i = 0; i <= npoints; i++) {
            double n = (double) i / npoints;
            double[] np = getBezierPoint(n, p);
            if (!Double.isNaN(np[0]) && !Double.isNaN(np[1])) {
                polygon.addPoint(np[0], np[1]);
            }
        }
        return polygon;
    }
    
    /**
     * Evaluates the Bernstein form: the sum over i of C(n,i) * t^i * (1-t)^(n-i) * P_i, with n one
     * less than the point count. Two points give a straight line, so t = 0.5 returns their
     * midpoint.
     */
    public static double[] getBezierPoint(double n, DoublePolygon p) {
        double[] np = new double[] { 0.0, 0.0 };
        int currentPoint = p.npoints - 1;
        float factCurrentPoint = Geometry.fact(currentPoint);
        for (int i = 0; i <= currentPoint; i++) {
            double fc = factCurrentPoint / (Geometry.fact(i) * Geometry.fact(currentPoint - i));
            double v = fc * Math.pow(n, i) * Math.pow(1 - n, currentPoint - i);
            np[0] += p.xpoints[i] * v;
            np[1] += p.ypoints[i] * v;
        }
        return np;
    }
    
    /**
     * Projects (x,y) onto the line and returns {projected x, projected y, position as a fraction
     * of the open length, perpendicular distance, segment index, on-segment flag}. Segment
     * parameters within 0.01 outside [0,1] still count as on the segment. Overshooting before the
     * first or after the last segment is accepted with flag 0. If no segment accepts the point,
     * the nearest outside corner vertex is used with flag 1. For example, (0,0)-(10,0) and the
     * point (4,3) give {4, 0, 0.4, 3, 0, 1}. Shapes of fewer than two points, and point sets,
     * return all zeros.
     */
    public double[] getProjectionOrthogonal(double x, double y) {
        double[] p = new double[6];
        double eps = 0.01;
        if ((type == POLYLINE || type == POLYGON) && npoints > 1) {
            double dmin = Double.MAX_VALUE;
            double distSegments = 0.0;
            double fraction = Double.MAX_VALUE;
            int onNonSegment = -1;
            double min = -eps;
            double max = 1.0 + eps;
            for (int i = 0; i < npoints - 1; i++) {
                double length = Geometry.getDist(xpoints[i], ypoints[i], xpoints[i + 1], ypoints[i + 1]);
                // a is the dot product of (point - start) with the segment direction, and b the
                // matching cross product, both divided below by the squared segment length, so a
                // is the position along the segment in segment lengths.
                double a = ((ypoints[i] - y) * (ypoints[i] - ypoints[i + 1]) - (xpoints[i] - x) * (xpoints[i + 1] - xpoints[i]));
                a /= length * length;
                double b = ((ypoints[i] - y) * (xpoints[i + 1] - xpoints[i]) - (xpoints[i] - x) * (ypoints[i + 1] - ypoints[i]));
                b /= length * length;
                double xp = xpoints[i] + a * (xpoints[i + 1] - xpoints[i]);
                double yp = ypoints[i] + a * (ypoints[i + 1] - ypoints[i]);
                double distProj = Math.abs(b * length);
                fraction = Math.min(Math.abs(a), fraction);
                if (a >= min && a <= max || a < min && i == 0 || a > max && i == npoints - 2) {
                    if (distProj < dmin) {
                        dmin = distProj;
                        p[0] = xp;
                        p[1] = yp;
                        p[2] = 0;
                        p[3] = distProj;
                        if (a >= min && a <= max || (a > max && i == npoints - 2)) {
                            p[2] = distSegments + Geometry.getDist(xpoints[i], ypoints[i], xp, yp);
                        } else if (a < min && i == 0) {
                            // Before the first vertex the position is negative, the distance back
                            // from the start.
                            p[2] = -Geometry.getDist(xpoints[i], ypoints[i], xp, yp);
                        }
                        p[4] = i;
                        p[5] = a < min && i == 0 || a > max && i == npoints - 2 ? 0 : 1;
                    }
                } else {
                    double ff = a < 0 ? Math.abs(a) : a - 1;
                    if (ff < fraction) {
                        fraction = ff;
                        onNonSegment = a < 0 ? i : i + 1;
                    }
                }
                distSegments += length;
            }
            if (dmin < Double.MAX_VALUE) {
                p[2] /= distSegments;
            } else if (onNonSegment >= 0) {
                p[0] = xpoints[onNonSegment];
                p[1] = ypoints[onNonSegment];
                p[2] = this.getLength(true, onNonSegment) / distSegments;
                p[3] = Geometry.getDist(x, y, p[0], p[1]);
                p[4] = onNonSegment;
                p[5] = 1;
            }
        }
        return p;
    }
    
    /**
     * Shifts every vertex in place; the float storage narrows each sum.
     */
    public void translate(double x, double y) {
        for (int i = 0; i < npoints; i++) {
            xpoints[i] += x;
            ypoints[i] += y;
        }
        roi = null;
    }
    
    /**
     * Scales about the origin, not about the shape's centre.
     */
    public void scale(double a) {
        for (int i = 0; i < npoints; i++) {
            xpoints[i] *= a;
            ypoints[i] *= a;
        }
        roi = null;
    }
    
    /**
     * Treats a fit as a line when R squared exceeds 0.9 or the sum of squared residuals is below
     * 1.
     */
    private boolean isALine(CurveFitter cf) {
        return cf.getRSquared() > 0.9 || cf.getSumResidualsSqr() < 1;
    }
    
    /**
     * Fits y against x with a straight line (fit code 0), so the test measures how well y follows
     * x.
     */
    public boolean isALine() {
        CurveFitter cF = new CurveFitter(toDoubleArray(Arrays.copyOf(xpoints, npoints)),
        toDoubleArray(Arrays.copyOf(ypoints, npoints)));
        cF.doFit(0);
        return isALine(cF);
    }
    
    /**
     * Returns the nbPolygon vertices closest to (x,y), nearest first, as a POLYLINE. Each pass
     * takes the smallest remaining distance and marks it NaN so that it is not picked again. When
     * the shape has no more than nbPolygon points, a copy in the original order and kind is
     * returned instead.
     */
    public DoublePolygon keepNearestTo(double x, double y, int nbPolygon) {
        if (npoints > nbPolygon) {
            double[] distances = new double[npoints];
            for (int i = 0; i < npoints; i++) {
                distances[i] = Geometry.getDist(x, y, xpoints[i], ypoints[i]);
            }
            DoublePolygon polygon = new DoublePolygon(POLYLINE);
            for (int n = 0; n < Math.min(npoints, nbPolygon); n++) {
                double min = Double.MAX_VALUE;
                int m = -1;
                for (int i = 0; i < npoints; i++) {
                    if (!Double.isNaN(distances[i]) && distances[i] < min) {
                        min = distances[i];
                        m = i;
                    }
                }
                if (m < 0) {
                    return polygon;
                } else {
                    distances[m] = Double.NaN;
                    polygon.addPoint(xpoints[m], ypoints[m]);
                }
            }
            return polygon;
        } else {
            return this.duplicate();
        }
    }
    
    /**
     * When the points fit a straight line y = c + a*x, both end vertices are projected onto it
     * with the foot-of-perpendicular formula for a*x - y + c = 0. The points are then replaced by
     * floor(L/delta)+1 evenly spaced samples between those projections. For example, L = 10 and
     * delta = 3 give 4 points about 3.33 apart. If L is not greater than delta, the shape becomes
     * empty; if the points do not fit a line, nothing changes.
     */
    public void getLinearInterpolation(double delta) {
        if (npoints > 2) {
            CurveFitter cF = new CurveFitter(toDoubleArray(Arrays.copyOf(xpoints, npoints)),
            toDoubleArray(Arrays.copyOf(ypoints, npoints)));
            cF.doFit(0);
            if (isALine(cF)) {
                DoublePolygon polygonIn = new DoublePolygon(POLYLINE);
                DoublePolygon polygonOut = new DoublePolygon(POLYLINE);
                // For ImageJ's straight-line fit, parameter 0 is the intercept and parameter 1 the
                // slope.
                double a = cF.getParams()[1];
                double b = -1;
                double c = cF.getParams()[0];
                polygonIn.addPoint((b * b * xpoints[0] - a * b * ypoints[0] - a * c) / (a * a + b * b),
                (-a * b * xpoints[0] + a * a * ypoints[0] - b * c) / (a * a + b * b));
                polygonIn.addPoint((b * b * xpoints[npoints - 1] - a * b * ypoints[npoints - 1] - a * c) / (a * a + b * b),
                (-a * b * xpoints[npoints - 1] + a * a * ypoints[npoints - 1] - b * c) / (a * a + b * b));
                if (polygonIn.getLength(true) > delta) {
                    double d = Math.floor(polygonIn.getLength(true) / delta);
                    for (double i = 0; i <= d; i++) {
                        polygonOut.addPoint(polygonIn.xpoints[0] * (1 - i / d) + polygonIn.xpoints[polygonIn.npoints - 1] * (i / d),
                        polygonIn.ypoints[0] * (1 - i / d) + polygonIn.ypoints[polygonIn.npoints - 1] * (i / d));
                    }
                }
                set(polygonOut);
            }
        }
        roi = null;
    }
    
    /**
     * Any index outside the range is replaced by the last vertex before the three points are
     * passed to Geometry.getAngle.
     */
    public double getAngle(int iA, int iO, int iB) {
        iA = iA >= 0 && iA <= npoints - 1 ? iA : npoints - 1;
        iO = iO >= 0 && iO <= npoints - 1 ? iO : npoints - 1;
        iB = iB >= 0 && iB <= npoints - 1 ? iB : npoints - 1;
        return Geometry.getAngle(xpoints[iA], ypoints[iA], xpoints[iO], ypoints[iO], xpoints[iB], ypoints[iB]);
    }
    
    public void log() {
        IJ.log(toString());
        for (int i = 0; i < npoints; i++) {
            IJ.log(i + "\t " + xpoints[i] + "\t " + ypoints[i]);
        }
    }
    
    /**
     * Prints Java statements that would rebuild this shape point by point.
     */
    public void log(String name) {
        IJ.log("DoublePolygon " + name + " = new DoublePolygon(" + type + ");");
        for (int i = 0; i < npoints; i++) {
            IJ.log(name + ".addPoint(" + xpoints[i] + "," + ypoints[i] + ");");
        }
    }
    
    public static void log(String name, double[] d) {
        IJ.log("double[] " + name + " = new double[" + d.length + "];");
        for (int i = 0; i < d.length; i++) {
            IJ.log(name + "[" + i + "]=" + d[i] + ";");
        }
    }
    
    public static void log(double[] d1) {
        for (int i = 0; i < d1.length; i++) {
            IJ.log(i + "\t " + d1[i]);
        }
    }
    
    public static void log(int[] d1) {
        if (d1 != null) {
            for (int i = 0; i < d1.length; i++) {
                IJ.log(i + "\t " + d1[i]);
            }
        }
    }
    
    public static void log(String[] d1) {
        if (d1 != null) {
            for (int i = 0; i < d1.length; i++) {
                IJ.log(i + "\t " + d1[i]);
            }
        }
    }
    
    public static void log(Object[] d1) {
        if (d1 != null) {
            for (int i = 0; i < d1.length; i++) {
                IJ.log(i + "\t " + d1[i]);
            }
        }
    }
    
    /**
     * Each row is printed as its index followed by tab-separated cells; null rows inside a
     * non-null array are not handled.
     */
    public static void log(Object[][] d) {
        if (d != null) {
            for (int i = 0; i < d.length; i++) {
                String s = "" + i;
                for (int j = 0; j < d[i].length; j++) {
                    s += "\t " + d[i][j];
                }
                IJ.log(s);
            }
        }
    }
    
    public static void log(FloatPolygon f) {
        IJ.log(">" + f);
        for (int i = 0; i < f.npoints; i++) {
            IJ.log(i + "\t " + f.xpoints[i] + "\t " + f.ypoints[i]);
        }
    }
    
    public static void log(Polygon f) {
        IJ.log(">" + f);
        for (int i = 0; i < f.npoints; i++) {
            IJ.log(i + "\t " + f.xpoints[i] + "\t " + f.ypoints[i]);
        }
    }
    
    /**
     * Uses the static getFloatPolygon, so ovals and spline ROIs are printed as their sampled
     * outlines.
     */
    public static void log(Roi f) {
        IJ.log(">" + f);
        FloatPolygon polygon = DoublePolygon.getFloatPolygon(f);
        for (int i = 0; i < polygon.npoints; i++) {
            IJ.log(i + "\t " + polygon.xpoints[i] + "\t " + polygon.ypoints[i]);
        }
    }
    
    
    /**
     * Builds the ROI only when none is cached, with defaults of an empty name, green colour and no
     * spline fit, and the slice converted back to ImageJ's one-based position.
     */
    public Roi getRoi() {
        roi = roi == null ? getRoi(name != null ? name : "", slice + 1, strokeColor != null ? strokeColor : Color.green, strokeWidth) : roi;
        return roi;
    }
    
    public Roi getRoi(String name, int slice, Color color) {
        return getRoi(name, slice, color, 0);
    }
    
    public Roi getRoi(String name, int slice, Color color, double width) {
        return getRoi(name, slice, color, width, false);
    }
    
    /**
     * Creates a PolygonRoi of the stored ImageJ type for line and polygon kinds with at least two
     * points, a PointRoi for point sets or a single point, and a 0x0 fully transparent ROI when
     * there are no points. The stroke width is applied only when it is not negative.
     */
    public Roi getRoi(String name, int slice, Color color, double width, boolean splineFit) {
        Roi roi;
        if (npoints > 0) {
            if ((type == POLYLINE || type == POLYGON) && npoints > 1) {
                roi = new PolygonRoi(getFloatPolygon(), typeRoi);
                if (width >= 0) {
                    roi.setStrokeWidth(width);
                }
                roi.setStrokeColor(color);
            } else {
                roi = new PointRoi(getFloatPolygon());
                roi.setStrokeColor(color);
            }
        } else {
            roi = new Roi(0, 0, 0, 0);
            roi.setStrokeColor(new Color(0, 0, 0, 0));
        }
        roi.setPosition(slice);
        roi.setName(name);
        // Spline fitting changes only the returned ROI; this shape's vertices stay as they are.
        if (splineFit && roi instanceof PolygonRoi) ((PolygonRoi)roi).fitSpline();
        // Storing the ROI here makes it the value that getRoi() returns later and restarts the
        // bounds and length caches from the current points, whatever arguments it was built with.
        bounds = null;
        length = Double.NaN;
        this.roi = roi;
        return roi;
    }
    
    
    public DoublePolygon getConvexHull() {
        return getConvexHull(this);
    }
    
    public DoublePolygon getConvexHull(double spaceLimit) {
        return getConvexHull(this, spaceLimit);
    }
    
    public static DoublePolygon getConvexHull(DoublePolygon polygon) {
        return getConvexHull(polygon, Double.NaN);
    }
    
    /**
     * Passes the vertices as a point list to FastConvexHull and wraps the returned list as a
     * closed polygon; a non-NaN spaceLimit then resamples the hull through interpolate.
     */
    public static DoublePolygon getConvexHull(DoublePolygon polygon, double spaceLimit) {
        FastConvexHull convex = new FastConvexHull();
        DoublePolygon p = new DoublePolygon(convex.execute(polygon.getPoints()));
        if (!Double.isNaN(spaceLimit)) {
            p.interpolate(spaceLimit);
        }
        return p;
    }
    
    /**
     * Collects every non-null shape into one point set; concatenate on a point set only appends,
     * without reordering or removing duplicates, and the combined points are then hulled.
     */
    public static DoublePolygon getConvexHull(DoublePolygon[] polygon, double spaceLimit) {
        DoublePolygon p = new DoublePolygon(POINT);
        for (DoublePolygon polygon1 : polygon) {
            if (polygon1 != null) {
                p.concatenate(polygon1);
            }
        }
        return getConvexHull(p, spaceLimit);
    }
    
    /**
     * Each setter clears roi so that the next getRoi rebuilds with the new value.
     */
    public void setSlice(int slice) {
        this.slice = slice;
        roi = null;
    }
    
    public void setColor(Color color) {
        strokeColor = color;
        roi = null;
    }
    
    public Color getColor() {
        return this.strokeColor;
    }
    
    public void setStrokeWidth(double strokeWidth) {
        this.strokeWidth = strokeWidth;
        roi = null;
    }
    
    public void setName(String name) {
        this.name = name;
        roi = null;
    }
    
    /**
     * Tests each edge of this shape, including the closing edge unless it is a POLYLINE, against
     * the given segment. A hit means that the crossing of the two lines falls inside the bounding
     * box of the given segment; whether it also lies within this shape's edge is not checked.
     */
    public boolean cross(double x1, double y1, double x2, double y2) {
        int n = type == POLYLINE ? (npoints - 1) : npoints;
        for (int i = 0; i < n; i++) {
            int j = i + 1 >= npoints ? (i + 1 - npoints) : i + 1;
            double[] cross = getIntersection(xpoints[i], ypoints[i], xpoints[j], ypoints[j], x1, y1, x2, y2);
            if (!Double.isNaN(cross[2])) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Runs the single-segment test with each of this shape's edges as the segment, so the
     * bounding-box check applies to this shape's edge and p's edges are taken as full lines.
     */
    public boolean cross(DoublePolygon p) {
        int n = type == POLYLINE ? (npoints - 1) : npoints;
        for (int i = 0; i < n; i++) {
            int j = i + 1 >= npoints ? (i + 1 - npoints) : i + 1;
            if (p.cross(xpoints[i], ypoints[i], xpoints[j], ypoints[j])) {
                return true;
            }
        }
        return false;
    }
    
    public DoublePolygon getIntersection(DoublePolygon p) {
        return getIntersection(p, 0, 0);
    }
    
    /**
     * Collects, for each edge, the crossing with p that lies within the edge and nearest the
     * edge's end vertex, so each edge contributes at most one point. The extension arguments only
     * loosen the limits in the static method when extendStart is negative or extendEnd is at least
     * 1.
     */
    public DoublePolygon getIntersection(DoublePolygon p, double extendStart, double extendEnd) {
        int np = type == POLYGON ? npoints : npoints - 1;
        DoublePolygon intersection = new DoublePolygon(POLYLINE);
        for (int i = 0; i < np; i++) {
            int i1 = i < npoints ? i : i - npoints;
            int i2 = i + 1 < npoints ? i + 1 : i + 1 - npoints;
            intersection.addPoint(getIntersection(i1, i2, p, 0, 0).keepNearestTo(xpoints[i2], ypoints[i2], 1));
        }
        if (extendStart > 0 && npoints > 1) {
            intersection.addPoint(getIntersection(0, 1, p, extendStart, 0).keepNearestTo(xpoints[0], ypoints[0], 1));
        }
        if (extendEnd > 0 && npoints > 1) {
            intersection.addPoint(getIntersection(npoints - 2, npoints - 1, p, 0, extendEnd).keepNearestTo(xpoints[npoints - 1], ypoints[npoints - 1], 1));
        }
        return intersection;
    }
    
    /**
     * Walks the edges and, at the first one that meets p, returns the vertices from 0 to that
     * edge's start plus the crossing point. If no edge meets p, the first segment is extended
     * backward and the last part forward without limit, and whichever crossing lies nearer its own
     * end vertex is attached at that end, prepended or appended. Without any crossing, an
     * unchanged copy is returned.
     */
    public DoublePolygon getConnectedPolygon(DoublePolygon p) {
        int np = type == POLYGON ? npoints : npoints - 1;
        DoublePolygon intersection = duplicate();
        for (int i = 0; i < np; i++) {
            int i1 = i < npoints ? i : i - npoints;
            int i2 = i + 1 < npoints ? i + 1 : i + 1 - npoints;
            DoublePolygon intSeg = getIntersection(i1, i2, p, 0, 0).keepNearestTo(xpoints[i2], ypoints[i2], 1);
            if (intSeg.npoints > 0) {
                DoublePolygon subP = this.sub(0, i1);
                subP.addPoint(intSeg, 0);
                return subP;
            }
        }
        if (npoints > 1) {
            DoublePolygon intersectionA = getIntersection(0, 1, p, -1, 0).keepNearestTo(xpoints[0], ypoints[0], 1);
            DoublePolygon intersectionB = getIntersection(npoints > 2 ? npoints - 3 : npoints - 2, npoints - 1, p, 0, 1)
            .keepNearestTo(xpoints[npoints - 1], ypoints[npoints - 1], 1);
            if (intersectionA.npoints > 0 && intersectionB.npoints > 0) {
                if (Geometry.getDist(xpoints[0], ypoints[0], intersectionA.xpoints[0], intersectionA.ypoints[0]) >
                Geometry.getDist(xpoints[npoints - 1], ypoints[npoints - 1], intersectionB.xpoints[0], intersectionB.ypoints[0])) {
                    intersection.addPoint(intersectionB, 0);
                } else {
                    intersection.addPoint(intersectionA, 0, true);
                }
            } else if (intersectionA.npoints > 0 && intersectionB.npoints == 0) {
                intersection.addPoint(intersectionA, 0, true);
            } else if (intersectionA.npoints == 0 && intersectionB.npoints > 0) {
                intersection.addPoint(intersectionB, 0);
            }
        }
        return intersection;
    }
    
    public DoublePolygon getLineIntersection(DoublePolygon p) {
        return getLineIntersection(p, -1, 1);
    }
    
    /**
     * Uses the chord from the first to the last vertex; the default arguments -1 and 1 let that
     * line run past both ends without limit.
     */
    public DoublePolygon getLineIntersection(DoublePolygon p, double extendStart, double extendEnd) {
        return getIntersection(0, npoints - 1, p, extendStart, extendEnd);
    }
    
    /**
     * Uses the segment between two given vertices; point sets return an empty result.
     */
    public DoublePolygon getIntersection(int i1, int i2, DoublePolygon p, double extendStart, double extendEnd) {
        double x1;
        double y1;
        double x2;
        double y2;
        if (type == POLYLINE || type == POLYGON) {
            x1 = xpoints[i1];
            y1 = ypoints[i1];
            x2 = xpoints[i2];
            y2 = ypoints[i2];
        } else {
            return new DoublePolygon(POLYLINE);
        }
        return getIntersection(x1, y1, x2, y2, p, extendStart, extendEnd);
    }
    
    /**
     * Intersects the line through (x1,y1)-(x2,y2) with each edge of p, including p's closing edge
     * when p is a POLYGON. A crossing is kept when it lies within the edge's bounding box and its
     * parameter q along the first line is within the limits: q is the dot product along the line
     * divided by the squared length, so 0 is (x1,y1) and 1 is (x2,y2). A negative extendStart
     * removes the lower limit and an extendEnd of at least 1 removes the upper one.
     */
    public static DoublePolygon getIntersection(double x1, double y1, double x2, double y2, DoublePolygon p, double extendStart, double extendEnd) {
        DoublePolygon intersection = new DoublePolygon(POLYLINE);
        if (p.npoints > 0) {
            int n = p.type == POLYGON ? p.npoints + 1 : p.npoints;
            double dist12 = Geometry.getDist(x1, y1, x2, y2);
            double lowerLimit = extendStart < 0 ? -Double.MAX_VALUE : 0.0;
            double upperLimit = extendEnd >= 1 ? Double.MAX_VALUE : 1.0;
            for (int i = 1; i < n; i++) {
                int i2 = i < p.npoints ? i : i - p.npoints;
                int i1 = i - 1 < p.npoints ? i - 1 : i - 1 - p.npoints;
                double[] cross = getIntersection(x1, y1, x2, y2, p.xpoints[i2], p.ypoints[i2], p.xpoints[i1], p.ypoints[i1]);
                if (!Double.isNaN(cross[2])) {
                    double q = ((y1 - cross[1]) * (y1 - y2) - (x1 - cross[0]) * (x2 - x1)) / (dist12 * dist12);
                    if (q >= lowerLimit && q <= upperLimit) {
                        intersection.addPoint(cross[0], cross[1]);
                    }
                }
            }
        }
        return intersection;
    }
    
    /**
     * Intersects two infinite lines: ua is the position along the first line, and the flag is 1
     * only when the point lies inside the bounding box of the second segment. For (0,0)-(2,2)
     * against (0,2)-(2,0): the denominator is -8, ua is 0.5, and the point is (1,1) with flag 1.
     * Parallel lines leave the point at (0,0) with a NaN flag.
     */
    public static double[] getIntersection(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        double[] intersection = new double[3];
        intersection[2] = Double.NaN;
        double denominator = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
        if (denominator != 0) {
            double ua = ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3)) / denominator;
            intersection[0] = x1 + ua * (x2 - x1);
            intersection[1] = y1 + ua * (y2 - y1);
            intersection[2] = intersection[0] >= Math.min(x3, x4) && intersection[0] <= Math.max(x3, x4) &&
            intersection[1] >= Math.min(y3, y4) && intersection[1] <= Math.max(y3, y4) ? 1 : Double.NaN;
        }
        return intersection;
    }
    
    public DoublePolygon getPerpendicularAxis(int npoint, int extend) {
        return getPerpendicularAxis(npoint, extend, 2, true);
    }
    
    public DoublePolygon getPerpendicularAxis(int npoint, int extend, boolean addMidPoint) {
        return getPerpendicularAxis(npoint, extend, 2, addMidPoint);
    }
    
    public DoublePolygon getPerpendicularAxis(int npoint, int extend, double length) {
        return getPerpendicularAxis(npoint, extend, length, true);
    }
    
    /**
     * Builds a segment of the given total length across vertex npoint, centred on it, plus the
     * vertex itself when addMidPoint is set. A negative npoint means the last vertex. The
     * direction is the vector from the vertex to a neighbour extend steps away, turned by half the
     * angle b: b is pi at either end, a quarter turn, and the signed angle at interior vertices,
     * which gives the bisector. For example, at vertex (0,0) with neighbour (1,0) and length 2 the
     * axis is (0,-1),(0,0),(0,1). A single point gives a vertical axis from y-2 to y+2.
     */
    public DoublePolygon getPerpendicularAxis(int npoint, int extend, double length, boolean addMidPoint) {
        DoublePolygon axis = new DoublePolygon(POLYLINE);
        npoint = npoint < 0 ? npoints - 1 : npoint;
        if ((type == POLYLINE || type == POLYGON) && npoints > 0 && npoint >= 0 && npoint < npoints) {
            double axisX;
            double axisY;
            double b = Math.PI;
            if (npoints > 1) {
                double axisXA;
                double axisXB;
                double axisYA;
                double axisYB;
                if (npoint == 0) {
                    int e = extend < npoints ? extend : npoints - 1;
                    axisXA = xpoints[npoint + e];
                    axisYA = ypoints[npoint + e];
                    axisXB = xpoints[npoint];
                    axisYB = ypoints[npoint];
                } else if (npoint == npoints - 1) {
                    int e = extend < npoints ? extend : npoints - 1;
                    axisXA = xpoints[npoint - e];
                    axisYA = ypoints[npoint - e];
                    axisXB = xpoints[npoint];
                    axisYB = ypoints[npoint];
                } else {
                    int fi = npoint - extend >= 0 ? extend : npoint;
                    int bi = npoint + extend < npoints ? extend : npoints - 1 - npoint;
                    axisXA = xpoints[npoint - fi];
                    axisYA = ypoints[npoint - fi];
                    axisXB = xpoints[npoint];
                    axisYB = ypoints[npoint];
                    b = Geometry.getSignedAngle(axisXA, axisYA, axisXB, axisYB, xpoints[npoint + bi], ypoints[npoint + bi]);
                }
                // Scaling by length over twice the neighbour distance makes each half of the axis
                // length/2 long.
                double d = length / (2 * Geometry.getDist(axisXA, axisYA, axisXB, axisYB));
                axisX = axisXB + (axisXA - axisXB) * Math.cos(b / 2) * d + (axisYA - axisYB) * Math.sin(b / 2) * d;
                axisY = axisYB - (axisXA - axisXB) * Math.sin(b / 2) * d + (axisYA - axisYB) * Math.cos(b / 2) * d;
            } else {
                axisX = xpoints[0];
                axisY = ypoints[0] - 2;
            }
            axis.addPoint(axisX, axisY);
            if (addMidPoint) axis.addPoint(xpoints[npoint], ypoints[npoint]);
            axis.addPoint(xpoints[npoint] * 2 - axisX, ypoints[npoint] * 2 - axisY);
        }
        return axis;
    }
    
    /**
     * Offsets vertex i by rotating the vector toward each neighbour by half of a, using -a for the
     * next neighbour so both rotate toward the same side, each scaled to l/2. The two results are
     * averaged. Polygons wrap to find the neighbours; with only one neighbour its result is
     * returned alone, and with none the result is null.
     */
    public double[] getProjectedPoint(int i, double a, double l) {
        double xa = Double.NaN;
        double ya = Double.NaN;
        double xo = Double.NaN;
        double yo = Double.NaN;
        double xb = Double.NaN;
        double yb = Double.NaN;
        if (i > 0) {
            xa = xpoints[i - 1];
            ya = ypoints[i - 1];
        } else if (type == POLYGON) {
            xa = xpoints[npoints - 1];
            ya = ypoints[npoints - 1];
        }
        if (i >= 0 && i < npoints) {
            xo = xpoints[i];
            yo = ypoints[i];
        }
        if (i < npoints - 1) {
            xb = xpoints[i + 1];
            yb = ypoints[i + 1];
        } else if (type == POLYGON) {
            xb = xpoints[0];
            yb = ypoints[0];
        }
        double[] ba = !Double.isNaN(xa) ? getProjectionPoint(xa, ya, xo, yo, a, l) : null;
        double[] bb = !Double.isNaN(xb) ? getProjectionPoint(xb, yb, xo, yo, -a, l) : null;
        if (ba != null && bb != null) {
            return new double[] { (ba[0] + bb[0]) / 2, (ba[1] + bb[1]) / 2 };
        }
        if (ba != null) {
            return ba;
        } else if (bb != null) {
            return bb;
        }
        return null;
    }
    
    /**
     * Rotates the vector from O to A by a/2 (x' = x*cos + y*sin, y' = -x*sin + y*cos) and scales
     * it to length l/2. For example, A = (1,0), O = (0,0), a = pi and l = 2 give (0,-1).
     */
    public static double[] getProjectionPoint(double xa, double ya, double xo, double yo, double a, double l) {
        double[] p = new double[2];
        double d = Geometry.getDist(xa, ya, xo, yo);
        d = l / (2 * d);
        p[0] = xo + (xa - xo) * Math.cos(a / 2) * d + (ya - yo) * Math.sin(a / 2) * d;
        p[1] = yo - (xa - xo) * Math.sin(a / 2) * d + (ya - yo) * Math.cos(a / 2) * d;
        return p;
    }
    
    /**
     * Shoelace formula over all vertices with the wrap from last to first, so a POLYLINE is
     * measured as if closed. The absolute value makes orientation irrelevant: a square of side 2
     * gives 4. Point sets give NaN.
     */
    public double getArea() {
        if ((type == POLYLINE || type == POLYGON) && npoints > 0) {
            double area = 0;
            for (int i = 0; i < npoints; i++) {
                // For the last vertex, npoints - (i + 1) is 0, which wraps k back to the first
                // vertex.
                int k = i + 1 > npoints - 1 ? npoints - (i + 1) : i + 1;
                area += xpoints[i] * ypoints[k] - ypoints[i] * xpoints[k];
            }
            return Math.abs(area / 2);
        } else {
            return Double.NaN;
        }
    }
    
    /**
     * Same shoelace formula for an AWT Polygon; the products of the int coordinates are computed
     * as ints before they are added to the double sum.
     */
    public static float getArea(Polygon polygon) {
        double area = 0;
        for (int i = 0; i < polygon.npoints; i++) {
            int k = i + 1 > polygon.npoints - 1 ? polygon.npoints - (i + 1) : i + 1;
            area += polygon.xpoints[i] * polygon.ypoints[k] - polygon.ypoints[i] * polygon.xpoints[k];
        }
        return (float) Math.abs(area / 2);
    }
    
    
    /**
     * Largest distance from (x,y) to any vertex; an empty shape gives 0.
     */
    public double getMaxDist(double x, double y) {
        double dMax = 0.0;
        for (int i = 0; i < npoints; i++) {
            dMax = Math.max(Geometry.getDist(x, y, xpoints[i], ypoints[i]), dMax);
        }
        return dMax;
    }
    
    /**
     * Smallest distance to any vertex; an empty shape gives Double.MAX_VALUE.
     */
    public double getMinDist(double x, double y) {
        double dMin = Double.MAX_VALUE;
        for (int i = 0; i < npoints; i++) {
            dMin = Math.min(Geometry.getDist(x, y, xpoints[i], ypoints[i]), dMin);
        }
        return dMin;
    }
    
    public FloatPoint getMeanPosition() {
        return new FloatPoint(Geometry.mean(toDoubleArray(Arrays.copyOf(xpoints, npoints))), Geometry.mean(toDoubleArray(Arrays.copyOf(ypoints, npoints))));
    }
    
    public FloatPoint getCentroid() {
        return getCentroid(this);
    }
    
    /**
     * Uses the area centroid, but falls back to the plain vertex mean when that centroid lands
     * outside the shape's bounding box.
     */
    public static FloatPoint getCentroid(DoublePolygon polygon) {
        FloatPoint p = getCentroid(Arrays.copyOf(polygon.xpoints, polygon.npoints), Arrays.copyOf(polygon.ypoints, polygon.npoints));
        if (polygon.getFloatBounds().contains(p.x, p.y)) {
            return p;
        } else {
            return polygon.getMeanPosition();
        }
    }
    
    public static FloatPoint getCentroid(Polygon polygon) {
        return getCentroid(toFloatArray(Arrays.copyOf(polygon.xpoints, polygon.npoints)), toFloatArray(Arrays.copyOf(polygon.ypoints, polygon.npoints)));
    }
    
    /**
     * Standard polygon centroid: a accumulates twice the signed area, so dividing the weighted
     * sums by 3a equals dividing by 6 times the area. For the square (0,0),(2,0),(2,2),(0,2), a =
     * 8 and both sums are 24, so the centroid is (1,1). Zero area falls back to the first vertex.
     */
    public static FloatPoint getCentroid(float[] x, float[] y) {
        double centroidX = 0;
        double centroidY = 0;
        double a = 0;
        int np = x.length;
        for (int i = 0; i < np; i++) {
            int k = i + 1 > np - 1 ? np - (i + 1) : i + 1;
            a += x[i] * y[k] - y[i] * x[k];
            centroidX += (x[i] + x[k]) * (x[i] * y[k] - x[k] * y[i]);
            centroidY += (y[i] + y[k]) * (x[i] * y[k] - x[k] * y[i]);
        }
        return new FloatPoint(a != 0 ? centroidX / (3 * a) : x[0], a != 0 ? centroidY / (3 * a) : y[0]);
    }
    
    /**
     * Moves each vertex along its local offset direction by about |d|/2, since getProjectedPoint
     * scales to half its length argument. The side is decided by probing half a unit from vertex
     * 0: if the probe falls inside, the angle is flipped so that positive d pushes outward, and
     * negative d flips it again to push inward. d = 0 leaves the shape unchanged.
     */
    public void dilate(double d) {
        if (d != 0) {
            double a = Math.PI / 2;
            double[] b = getProjectedPoint(0, a, 0.5);
            a = contains(b[0], b[1]) ? -a : a;
            a = d < 0 ? -a : a;
            float[] nx = new float[npoints];
            float[] ny = new float[npoints];
            d = Math.abs(d);
            for (int i = 0; i < npoints; i++) {
                b = getProjectedPoint(i, a, d);
                nx[i] = (float) b[0];
                ny[i] = (float) b[1];
            }
            this.set(nx, ny, npoints);
        }
    }
    
    /**
     * Pushes each vertex radially away from (xc,yc) by rIncrement. The algebra reduces to centre +
     * (vertex - centre) * (r + rIncrement) / r: (3,4) around the origin with an increment of 5
     * becomes (6,8). A vertex exactly at the centre has r = 0 and gets a non-finite result.
     */
    public void dilateIncrement(double xc, double yc, double rIncrement) {
        for (int i = 0; i < npoints; i++) {
            double r = Geometry.getDist(xpoints[i], ypoints[i], xc, yc);
            double scale = (r + rIncrement) / r;
            double posIncrement = 1 / scale;
            double scaleIncrement = 1 - posIncrement;
            xpoints[i] = (float) ((xpoints[i] - xc * scaleIncrement) / posIncrement);
            ypoints[i] = (float) ((ypoints[i] - yc * scaleIncrement) / posIncrement);
        }
        roi = null;
    }
    
    /**
     * Returns the two vertices farthest apart (the maximum Feret diameter) by checking every pair;
     * ties keep the first pair found, and an empty result means every vertex coincides or there
     * are fewer than two.
     */
    public DoublePolygon getFeretPolygon() {
        DoublePolygon polygon = new DoublePolygon(POLYLINE);
        if (npoints > 1) {
            double distMax = 0;
            int feretPoint1 = -1;
            int feretPoint2 = -1;
            for (int i = 0; i < npoints - 1; i++) {
                for (int j = i + 1; j < npoints; j++) {
                    double d = Geometry.getDist(xpoints[i], ypoints[i], xpoints[j], ypoints[j]);
                    if (d > distMax) {
                        distMax = d;
                        feretPoint1 = i;
                        feretPoint2 = j;
                    }
                }
            }
            if (feretPoint1 >= 0) {
                polygon.addPoint(xpoints[feretPoint1], ypoints[feretPoint1]);
                polygon.addPoint(xpoints[feretPoint2], ypoints[feretPoint2]);
            }
        }
        return polygon;
    }
    
    /**
     * Treats odd-index vertices as quadratic control points and even-index vertices as anchors,
     * then flattens the curve within the given error. With an even point count the last vertex has
     * no partner and is left out. At least one point is required.
     */
    public void quadInterpolation(double error) {
        Path2D path = new Path2D.Double();
        path.moveTo(xpoints[0], ypoints[0]);
        for (int i = 2; i < npoints; i += 2) {
            path.quadTo(xpoints[i - 1], ypoints[i - 1], xpoints[i], ypoints[i]);
        }
        DoublePolygon p = new DoublePolygon(this.type);
        PathIterator iterator = path.getPathIterator(new AffineTransform(), error);
        double[] coords = new double[6];
        while (!iterator.isDone()) {
            iterator.currentSegment(coords);
            p.addPoint(coords[0], coords[1]);
            iterator.next();
        }
        this.set(p);
        roi = null;
    }
    
    public void fitSpline(double distanceLimit) {
        this.set(fitSpline(this, distanceLimit));
    }
    
    /**
     * Fits separate splines to x and y against the vertex index, closed unless the kind is
     * POLYLINE. Each segment is sampled ceil(length/distanceLimit) times from its start vertex, so
     * a segment 2.5 long with limit 1 gives samples at i, i+1/3 and i+2/3. The final vertex and,
     * for closed kinds, the closing edge are not sampled.
     */
    public static DoublePolygon fitSpline(DoublePolygon src, double distanceLimit) {
        DoublePolygon p = new DoublePolygon(src.type);
        boolean isClosed = src.type != POLYLINE;
        int npoints = src.npoints;
        float[] y = new float[npoints];
        for (int i = 0; i < npoints; i++) {
            y[i] = i;
        }
        SplineFitter sX = new SplineFitter(y, src.xpoints, npoints, isClosed);
        SplineFitter sY = new SplineFitter(y, src.ypoints, npoints, isClosed);
        for (int i = 0; i < npoints - 1; i++) {
            double d = Geometry.getDist(src.xpoints[i], src.ypoints[i], src.xpoints[i + 1], src.ypoints[i + 1]);
            d /= distanceLimit;
            int n = (int) Math.ceil(d);
            double s = 1 / Math.ceil(d);
            double seg = i;
            for (int j = 0; j < n; j++) {
                p.addPoint(sX.evalSpline(seg), sY.evalSpline(seg));
                seg += s;
            }
        }
        return p;
    }
    
    /**
     * Gives the point at a fraction of the length; for fewer than two vertices both coordinates
     * are NaN.
     */
    public FloatPoint getExtrapolatedPoint(double position) {
        DoublePolygon p = getExtrapolatedPosition(position, false);
        if (p.npoints > 0) {
            return new FloatPoint(p.xpoints[0], p.ypoints[0]);
        } else {
            return new FloatPoint(Double.NaN, Double.NaN);
        }
    }
    
    /**
     * Finds the point at a fraction of the length, together with its previous and next neighbours.
     * Fractions at or below 0, or at or above 1, return the nearest end, with a mirrored point
     * standing in for the missing neighbour. With toEnd false only the middle point is kept. For
     * example, (0,0),(10,0) at 0.3 gives (3,0). A position within 0.001 of a vertex uses that
     * vertex and its real neighbours, mirrored at the ends.
     */
    public DoublePolygon getExtrapolatedPosition(double position, boolean toEnd) {
        DoublePolygon polygon = new DoublePolygon(POLYLINE);
        if (npoints > 1) {
            if (position <= 0) {
                polygon.addPoint(xpoints[0] * 2 - xpoints[1], ypoints[0] * 2 - ypoints[1]);
                polygon.addPoint(xpoints[0], ypoints[0]);
                polygon.addPoint(xpoints[1], ypoints[1]);
                return toEnd ? polygon : polygon.sub(1, 1);
            } else if (position >= 1) {
                polygon.addPoint(xpoints[npoints - 2], ypoints[npoints - 2]);
                polygon.addPoint(xpoints[npoints - 1], ypoints[npoints - 1]);
                polygon.addPoint(xpoints[npoints - 1] * 2 - xpoints[npoints - 2], ypoints[npoints - 1] * 2 - ypoints[npoints - 2]);
                return toEnd ? polygon : polygon.sub(1, 1);
            }
            // Converts the fraction to an absolute arc length before the segments are walked.
            position = position * this.getLength();
            double current = 0;
            for (int i = 0; i < npoints - 1; i++) {
                int j = i + 1;
                int k = i + 2;
                int l = i - 1;
                double distance = Geometry.getDist(xpoints[i], ypoints[i], xpoints[j], ypoints[j]);
                if (position >= current && position <= current + distance) {
                    if (position - current <= 0.001) {
                        polygon.addPoint(i > 0 ? xpoints[l] : xpoints[i] * 2 - xpoints[j], i > 0 ? ypoints[l] : ypoints[i] * 2 - ypoints[i + 1]);
                        polygon.addPoint(xpoints[i], ypoints[i]);
                        polygon.addPoint(xpoints[j], ypoints[j]);
                    } else if ((current + distance) - position <= 0.001) {
                        polygon.addPoint(xpoints[i], ypoints[i]);
                        polygon.addPoint(xpoints[j], ypoints[j]);
                        polygon.addPoint(i < npoints - 2 ? xpoints[k] : xpoints[j] * 2 - xpoints[i], i < npoints - 2 ? ypoints[k] : ypoints[j] * 2 - ypoints[i]);
                    } else {
                        double a = (position - current) / distance;
                        polygon.addPoint(xpoints[i], ypoints[i]);
                        polygon.addPoint((1 - a) * xpoints[i] + a * xpoints[j], (1 - a) * ypoints[i] + a * ypoints[j]);
                        polygon.addPoint(xpoints[j], ypoints[j]);
                    }
                    return toEnd ? polygon : polygon.sub(1, 1);
                }
                current += distance;
            }
            
        }
        return polygon;
    }
    
    public int getNearestIndex(double position) {
        return getNearestIndex(position, true);
    }
    
    /**
     * Returns the first vertex whose cumulative distance from the chosen end exceeds position. For
     * (0,0),(1,0),(3,0) and 1.5 this is index 2 from the start and index 1 from the end. When the
     * position is never exceeded it falls back to 0 or to npoints, one past the last index.
     */
    public int getNearestIndex(double position, boolean fromStart) {
        if (npoints > 1) {
            double currentLength = 0;
            for (int i = 1; i < npoints; i++) {
                int p = fromStart ? i - 1 : npoints - i;
                int k = fromStart ? i : npoints - 1 - i;
                currentLength += Geometry.getDist(xpoints[p], ypoints[p], xpoints[k], ypoints[k]);
                if (currentLength > position) {
                    return k;
                }
            }
        }
        return fromStart ? 0 : npoints;
    }
    
    /**
     * Nearest vertex to (x,y), keeping the first on ties; shapes with fewer than two points always
     * give 0.
     */
    public int getNearestIndex(double x, double y) {
        int index = 0;
        if (npoints > 1) {
            double dMin = Double.MAX_VALUE;
            for (int i = 0; i < npoints; i++) {
                double d = Geometry.getDist(x, y, xpoints[i], ypoints[i]);
                if (d < dMin) {
                    dMin = d;
                    index = i;
                }
            }
        }
        return index;
    }
    
    /**
     * Keeps this shape's vertices that lie strictly closer than distanceLimit to some vertex of p;
     * p's edges are not considered.
     */
    public DoublePolygon getPointsNearestTo(DoublePolygon p, double distanceLimit) {
        DoublePolygon polygon = new DoublePolygon(type);
        for (int i = 0; i < npoints; i++) {
            if (p.getMinDist(xpoints[i], ypoints[i]) < distanceLimit) {
                polygon.addPoint(xpoints[i], ypoints[i]);
            }
        }
        return polygon;
    }
    
    /**
     * Keeps the vertices that fall inside p by the even-odd test; a point-set p contains nothing,
     * so the result is empty.
     */
    public DoublePolygon keepPointsInside(DoublePolygon p) {
        DoublePolygon polygon = new DoublePolygon(type);
        for (int i = 0; i < npoints; i++) {
            if (p.contains(xpoints[i], ypoints[i])) {
                polygon.addPoint(xpoints[i], ypoints[i]);
            }
        }
        return polygon;
    }
    
    /**
     * Middle index (npoints - 1)/2 using integer division: 5 points give 2 and 4 points give 1;
     * two or fewer points give 0.
     */
    public int getMedIndex() {
        return npoints > 2 ? (npoints - 1) / 2 : 0;
    }
    
    
    /**
     * Reads a serialized shape; any read or class error yields an empty polygon, so a failed load
     * looks the same as an empty shape. The transient caches come back null and are rebuilt on
     * demand.
     */
    public static DoublePolygon load(String path) {
        try {
            FileInputStream fileIn = new FileInputStream(path);
            ObjectInputStream in = new ObjectInputStream(fileIn) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Rejecting a class before it is resolved stops the stream from creating
                    // objects of any type not on the allow-list.
                    if (!isPolygonClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in polygon file");
                    }
                    return super.resolveClass(desc);
                }
            };
            DoublePolygon polygon = (DoublePolygon) in.readObject();
            in.close();
            fileIn.close();
            return polygon;
        } catch (IOException | ClassNotFoundException i) {
            return new DoublePolygon();
        }
    }
    
    /**
     * Allows this class, Color and the java.awt.color types a serialized Color can reference,
     * String, and arrays of byte, int, float or double; the two-character names are the JVM
     * descriptors "[B", "[I", "[F" and "[D".
     */
    private static boolean isPolygonClass(String name) {
        return name.equals(DoublePolygon.class.getName())
        || name.equals(Color.class.getName())
        || name.startsWith("java.awt.color.")
        || name.equals(String.class.getName())
        || (name.length() == 2 && name.charAt(0) == '[' && "BIFD".indexOf(name.charAt(1)) >= 0);
    }
    
    /**
     * Deletes any existing file first, so a shorter write leaves no old bytes behind, then
     * serializes this object through the file's descriptor. Write errors are ignored and no status
     * is returned.
     */
    public void store(String path) {
        double t = System.currentTimeMillis();
        new File(path).delete();
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(path, "rw");
            FileOutputStream fileOut = new FileOutputStream(raf.getFD());
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(this);
            if (out != null)  {
                out.close();
            }
        } catch (IOException i) {
        }
    }
    
    public static float[] toFloatArray(int[] d) {
        float[] dd = new float[d.length];
        for (int i = 0; i < d.length; i++) dd[i] = d[i];
        return dd;
    }
    
    public static float[] toFloatArray(double[] d) {
        float[] dd = new float[d.length];
        for (int i = 0; i < d.length; i++)
            dd[i] = (float) d[i];
        return dd;
    }
    
    public static double[] toDoubleArray(float[] f) {
        double[] ff = new double[f.length];
        for (int i = 0; i < f.length; i++)
            ff[i] = f[i];
        return ff;
    }
    
    /**
     * Packs two double arrays into one 2-by-n float array sized by the first array; null for
     * either input gives null.
     */
    public static float[][] toFloatArray(double[] d1, double[] d2) {
        if (d1 != null && d2 != null) {
            int n = d1.length;
            float[][] ff = new float[2][n];
            for (int i = 0; i < n; i++) {
                ff[0][i] = (float) d1[i];
                ff[1][i] = (float) d2[i];
            }
            return ff;
        }
        return null;
    }
    
    /**
     * Sizes each row by the first row's length and copies each row's values in turn; null input
     * gives null.
     */
    public static double[][] toDoubleArray(float[][] i) {
        if (i == null) {
            return null;
        }
        int m = i.length > 0 ? i[0].length : 0;
        double[][] dd = new double[i.length][m];
        for (int j = 0; j < i.length; j++) {
            for (int k = 0; k < i[j].length; k++) dd[j][k] = i[j][k];
        }
        return dd;
    }
    
    /**
     * Compares two ROIs by exact equality of their sampled vertex sequences, so the same shape
     * starting at another vertex or wound the other way counts as different.
     */
    public static boolean equals(Roi roi1, Roi roi2) {
        FloatPolygon polygon1 = getFloatPolygon(roi1);
        FloatPolygon polygon2 = getFloatPolygon(roi2);
        if (polygon1.npoints == polygon2.npoints) {
            for (int i = 0; i < polygon1.npoints; i++) {
                if (polygon1.xpoints[i] != polygon2.xpoints[i] || polygon1.ypoints[i] != polygon2.ypoints[i])
                    return false;
            }
        } else {
            return false;
        }
        return true;
    }
    
    
    public static double getTipMinDist(DoublePolygon A, DoublePolygon B) {
        double[] dtip = getTipDist(A, B);
        return Geometry.min(dtip);
    }
    
    /**
     * Returns the distances between the tips in the order start-start, start-end, end-start,
     * end-end. When either shape is null or has fewer than two points, all four are 0, so such
     * shapes look as if they were touching.
     */
    public static double[] getTipDist(DoublePolygon A, DoublePolygon B) {
        if (A != null && B != null) {
            if (A.npoints > 1 && B.npoints > 1) {
                double[] xA = new double[2];
                double[] yA = new double[2];
                double[] xB = new double[2];
                double[] yB = new double[2];
                xA[0] = A.xpoints[0];
                xA[1] = A.xpoints[A.npoints - 1];
                xB[0] = B.xpoints[0];
                xB[1] = B.xpoints[B.npoints - 1];
                yA[0] = A.ypoints[0];
                yA[1] = A.ypoints[A.npoints - 1];
                yB[0] = B.ypoints[0];
                yB[1] = B.ypoints[B.npoints - 1];
                double[] dtip = new double[4];
                int p = 0;
                for (int i = 0; i < xA.length; i++) {
                    for (int j = 0; j < xB.length; j++) {
                        dtip[p++] = Geometry.getDist(xA[i], yA[i], xB[j], yB[j]);
                    }
                }
                return dtip;
            } else {
                return new double[4];
            }
        } else {
            return new double[4];
        }
    }
    
    /**
     * Greedily merges a list into one shape: each round joins the pair whose tips are closest,
     * appending the second into the first and removing the second from the list. Both the list and
     * the kept polygons are changed. Removal compares objects by identity, since this class does
     * not override equals(Object). An empty list gives null.
     */
    public static DoublePolygon concatenate(ArrayList<DoublePolygon> pList) {
        while (pList.size() > 1) {
            DoublePolygon[] p = pList.toArray(new DoublePolygon[0]);
            int idxA = -1;
            int idxB = -1;
            double minDist = Double.MAX_VALUE;
            for (int i = 0; i < p.length; i++) {
                for (int j = i + 1; j < p.length; j++) {
                    double tipDist = DoublePolygon.getTipMinDist(p[i], p[j]);
                    if (tipDist < minDist) {
                        minDist = tipDist;
                        idxA = i;
                        idxB = j;
                    }
                }
            }
            if (idxA >= 0 && idxB >= 0) {
                p[idxA].concatenate(p[idxB]);
                pList.remove(p[idxB]);
            } else {
                break;
            }
        }
        return pList.size() == 1 ? pList.get(0) : null;
    }
    
    public DoublePolygon[] segment(DoublePolygon crossMask) {
        return segment(this, crossMask);
    }
    
    /**
     * When the two shapes cross, each crossing point is snapped to the nearest mask vertex and the
     * mask is split at those vertices; otherwise the mask is returned alone.
     */
    public static DoublePolygon[] segment(DoublePolygon mask, DoublePolygon crossMask) {
        if (mask.cross(crossMask)) {
            DoublePolygon intersection = mask.getIntersection(crossMask);
            int[] segIdx = new int[intersection.npoints];
            for (int i = 0; i < intersection.npoints; i++) {
                segIdx[i] = mask.getNearestIndex(intersection.xpoints[i], intersection.ypoints[i]);
            }
            return mask.split(segIdx);
        } else {
            return new DoublePolygon[] {mask};
        }
    }
    
    
    // PROJECTION ----------------------------------------------------------
    
    public DoublePolygon getSheath(double width) {
        return getSheath(this, width);
    }
    
    /**
     * Builds a closed outline at half the width on each side of a centre line. A perpendicular
     * axis of total length width is taken at every vertex and flipped where needed so that its
     * first point lies on the same side. Both ends get a fan of 10 points at radius width/2. The
     * near-side points go forward, and the far-side points are simplified, reversed and appended
     * before the outline is closed by repeating its first point.
     */
    public static DoublePolygon getSheath(DoublePolygon centerLine, double width) {
        DoublePolygon polygon = new DoublePolygon();
        if (centerLine != null) {
            DoublePolygon sheathOut = new DoublePolygon();
            int nAngle = 10; // number of angle for end projection
            for (int i = 0; i < centerLine.npoints; i++) {
                DoublePolygon perpendicularAxis = centerLine.getPerpendicularAxis(i, 2, width);
                // Axes come back with fewer than three points only for shapes that cannot produce
                // them, such as point sets; those vertices are skipped.
                if (perpendicularAxis.npoints > 2) {
                    if (i > 0) {
                        // The sign of this cross product tells which side of the incoming segment
                        // the axis's first point lies on; reversing the axis when it is not
                        // negative keeps all first points on one side.
                        double product = (centerLine.xpoints[i] - centerLine.xpoints[i - 1]) * (perpendicularAxis.ypoints[0] - centerLine.ypoints[i - 1])
                        - (centerLine.ypoints[i] - centerLine.ypoints[i - 1]) * (perpendicularAxis.xpoints[0] - centerLine.xpoints[i - 1]);
                        if (product >= 0) {
                            perpendicularAxis.reverse();
                        }
                    }
                    if (i == 0) {
                        for (int j = 0; j < nAngle; j++) {
                            double[] p = getProjectionPoint(perpendicularAxis.xpoints[2], perpendicularAxis.ypoints[2], perpendicularAxis.xpoints[1],
                            perpendicularAxis.ypoints[1], -(2 * Math.PI / nAngle * j), width);
                            sheathOut.addPoint(p[0], p[1]);
                        }
                    } else if (i == centerLine.npoints - 1) {
                        for (int j = 0; j < nAngle; j++) {
                            double[] p = getProjectionPoint(perpendicularAxis.xpoints[0], perpendicularAxis.ypoints[0], perpendicularAxis.xpoints[1],
                            perpendicularAxis.ypoints[1], -(2 * Math.PI / nAngle * j), width);
                            sheathOut.addPoint(p[0], p[1]);
                        }
                    } else {
                        sheathOut.addPoint(perpendicularAxis.xpoints[0], perpendicularAxis.ypoints[0]);
                    }
                    polygon.addPoint(perpendicularAxis.xpoints[2], perpendicularAxis.ypoints[2]);
                }
            }
            // Method 0 falls to the distance-threshold default, dropping points closer than 1 to
            // the last kept one.
            sheathOut.simplify(0, 1);
            polygon.simplify(0, 1);
            polygon.reverse();
            sheathOut.addPoint(polygon);
            if (sheathOut.npoints > 0)
                sheathOut.addPoint(sheathOut.xpoints[0], sheathOut.ypoints[0]);
            return sheathOut;
        }
        return polygon;
    }
    
    public DoublePolygon getEllipse(int npoints) {
        return getEllipse(this, npoints);
    }
    
    /**
     * Passes the vertices as one row per point, together with the centroid, to FitEllipse. The
     * values at indices 0 to 4 of the converted result go to testEllipse, and each row it returns
     * becomes a vertex of a closed polygon.
     */
    public static DoublePolygon getEllipse(DoublePolygon polygon, int npoints) {
        FloatPoint c = polygon.getCentroid();
        double[] b = FitEllipse.varToDimensions(FitEllipse.direct(polygon.points(true), c.x, c.y));
        double[][] ell = FitEllipse.testEllipse(b[2], b[3], b[4], b[0], b[1], 0.0, npoints);
        DoublePolygon ellPolygon = new DoublePolygon(DoublePolygon.POLYGON);
        for (int i = 0; i < ell.length; i++) {
            ellPolygon.addPoint(ell[i][0], ell[i][1]);
        }
        return ellPolygon;
    }
    
    /**
     * Median spacing between consecutive vertices; an empty shape gives NaN.
     */
    public double getResolution() {
        if (npoints > 0) {
            double[] xi = new double[npoints - 1];
            for (int i = 0; i < npoints - 1; i++) {
                xi[i] = Geometry.getDist(xpoints[i], ypoints[i], xpoints[i + 1], ypoints[i + 1]);
            }
            return Geometry.median(xi);
        }
        return Double.NaN;
    }
    
    /**
     * The angular step pi*resolution/(3r) makes each arc step about 1.05 times resolution, so the
     * circle gets ceil(6r/resolution) points starting at angle -pi. For example, r = 10 and
     * resolution 0.5 give 120 points.
     */
    public static FloatPolygon getOvalPolygon(double x, double y, double r, double resolution) {
        double theta = Math.PI * resolution / r / 3;
        FloatPolygon fp = new FloatPolygon();
        for (int i = 0; i < 2 * Math.PI / theta; i++) {
            fp.addPoint(x + r * Math.cos(-Math.PI + i * theta), y + r * Math.sin(-Math.PI + i * theta));
        }
        return fp;
    }
    
    /**
     * Stores the caller's array itself, so later changes to it show through; duplicate is where a
     * copy is made.
     */
    public void setWidths(double[] widths) {
        this.widths = widths;
    }
    
    public double[] getWidths() {
        return widths;
    }
}
