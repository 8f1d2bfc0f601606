/*
 * Keeps an object's outline as an ImageJ Roi and derives shape measurements (area, Feret
 * diameters, circularity and more) from it. The cloned raw Roi is fixed at construction; setRoi
 * can install a replacement, recomputes every measurement through setBoundaryProperty and clears
 * the cached bounds, polygon and mask, which the getters rebuild on first use. Contours built from
 * a bare x,y point use a small oval around the point and keep that point as an explicit center,
 * while Roi-based contours take their center from the shape. getShapeProperty exports the
 * measurements into a Property tree, and getCorrectedRoi resamples an outline so that long edges
 * gain intermediate points.
 */
package iu.ducret.MicrobeJ;

import ij.gui.OvalRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * Outline of an object, stored as an ImageJ Roi, together with its shape measurements.
 */
public class Contour implements Serializable {
    /**
     * Replacement Roi; it is null while the current Roi is raw itself, and getRoi then falls back
     * to raw.
     */
    protected Roi roi;
    /**
     * Roi given at construction, final and never reassigned; getRawBounds caches its bounds for
     * good on that basis.
     */
    protected final Roi raw;
    /**
     * Zero-based slice index; the Roi position is stored as slice + 1, so slice 0 becomes position
     * 1.
     */
    protected int slice;
    /**
     * Measurements are stored as floats and widened to double by the getters; their units depend
     * on the branch of setBoundaryProperty that produced them.
     */
    protected float area, minFeret, maxFeret, perimeter, circularity,
            roundness, aspectRatio, solidity, radius, length, width;
    /**
     * Supplies getWidthVariation and is written into the "width" entry by getShapeProperty.
     */
    protected Stat widthStat;
    /**
     * For Roi-based contours this comes from the shape (NaN for ovals); for point contours it is
     * the x,y passed to the constructor.
     */
    protected FloatPoint center;
    protected FloatPoint centroid;
    /**
     * Transient caches, not serialized; bounds is cleared by setRoi and rebuilt by getBounds,
     * while rawBounds is filled once by getRawBounds.
     */
    protected transient Rectangle bounds, rawBounds;
    /**
     * Either supplied through setMask or built by ImProcessor.getMask on the first getMask call.
     */
    protected transient ImageProcessor mask;
    protected transient DoublePolygon polygon;
    /**
     * isRoi decides whether setBoundaryProperty may overwrite center; isPolyLine is refreshed from
     * Axis.isPolyLine on every non-null setRoi.
     */
    protected boolean isRoi, isPolyLine;
    /**
     * Radius of the oval built for point contours; with 2 the oval is a 4 by 4 box centred on the
     * point.
     */
    public static final float DEFAULT_RADIUS = 2;
    /**
     * Per-pixel scale factor; the constructors replace NaN with 1.
     */
    final public float calibration;
    protected Particle parent;
    /**
     * Carried over by the copy constructor together with parent.
     */
    protected int shapeIndex;


    public Contour(DoublePolygon polygon, int slice) {
        // Uses calibration 1 and no mask.
        this(polygon.getRoi(), slice);
    }

    public Contour(Roi roi, int slice) {
        this(roi, slice, 1);
    }

    public Contour(Roi roi, int slice, double calibration) {
        this(roi, slice, calibration, null);
    }

    // init from Roi
    public Contour(Roi roi, int slice, double calibration, ImageProcessor mask) {
        this.slice = slice;
        // A NaN calibration becomes 1; any other value, including 0, is kept as given.
        this.calibration = (float) (!Double.isNaN(calibration) ? calibration : 1);
        raw = (Roi) roi.clone();
        // isRoi is set before setRoi, so setBoundaryProperty takes center from the Roi.
        isRoi = true;
        // Because raw is passed, the roi field ends up null and getRoi returns raw.
        setRoi(raw);
        // Must come after setRoi, which clears mask; swapped, the mask passed in would be lost.
        setMask(mask);
        return;
    }

    // init from xy
    public Contour(double x, double y) {
        this(x, y, 0);
        return;
    }

    // init from xy
    public Contour(double x, double y, int slice) {
        this(x, y, slice, 1);
        return;
    }

    // init from xy
    public Contour(double x, double y, int slice, double calibration) {
        this.slice = slice;
        this.calibration = (float) (!Double.isNaN(calibration) ? calibration : 1);
        // The radius has to be set first because the oval below is sized from it.
        setRadius(DEFAULT_RADIUS);
        // For x = 10, y = 20 the oval is (8, 18, 4, 4), so its bounds centre, used as centroid, is
        // (10, 20).
        raw = new OvalRoi(x - radius, y - radius, 2 * radius, 2 * radius);
        // isRoi still holds its default false here, so setBoundaryProperty leaves center alone and
        // setCenter below supplies it.
        setRoi(raw);
        setMask(null);
        setCenter(x, y);
        isRoi = false;
        return;
    }

    public Contour(Contour original) {
        // The mask is duplicated so the copy and the original never share one ImageProcessor;
        // other derived fields are recomputed from the Roi, except a point contour's center.
        this(original.getRoi(), original.getSlice(), original.getCalibration(),
                original.mask != null ? original.mask.duplicate() : null);
        // The copy's raw is a clone of the original's current Roi, not of its raw Roi; values
        // given earlier through the setters and widthStat are not carried over, as only what
        // setBoundaryProperty derives is present.
        parent = original.getParent();
        shapeIndex = original.getShapeIndex();
        // Its oval Roi does not hold that center, so the copy keeps it and stays a point contour.
        isRoi = original.isRoi;
        if (!isRoi) setCenter(original.getX(), original.getY());
    }

    public Contour duplicate() {
        return new Contour(this);
    }

    public Roi getRoi() {
        // Callers get the replacement when one is set, otherwise the construction-time Roi.
        return roi != null ? roi : raw;
    }

    public final void setRoi(Roi roi) {
        if (roi != null) {
            // ImageJ positions are 1-based, hence slice + 1.
            roi.setPosition(slice + 1);
            isPolyLine = Axis.isPolyLine(roi);
            // Measurements are computed from the incoming Roi before it is stored.
            setBoundaryProperty(roi);
            this.roi = !roi.equals(raw) ? roi : null;
            bounds = null;
            polygon = null;
            // A mask supplied earlier is dropped too and is rebuilt from the new Roi on the next
            // getMask.
            mask = null;
        } else {
            // With a null Roi the old measurements and center stay as they were; only the caches
            // and the polyline flag are reset.
            isPolyLine = false;
            this.roi = null;
            bounds = null;
            polygon = null;
            mask = null;
        }
        return;
    }

    public Roi getRawRoi() {
        return raw;
    }

    public void setColor(Color color) {
        // Both Rois are coloured so the colour holds whichever one getRoi returns.
        if (roi != null) roi.setStrokeColor(color);
        if (raw != null) raw.setStrokeColor(color);
        return;
    }

    public Color getColor() {
        Roi roi = getRoi();
        return roi != null ? roi.getStrokeColor() : null;
    }

    public void setSlice(int slice) {
        this.slice = slice;
        // Only the Roi returned by getRoi is moved; when a replacement exists, raw keeps its old
        // position.
        getRoi().setPosition(slice + 1);
        return;
    }

    public int getSlice() {
        return slice;
    }

    public double getX() {
        // NaN when no center is set, as for an oval Roi whose center setBoundaryProperty set to
        // NaN.
        return center != null ? center.x : Double.NaN;
    }

    public double getY() {
        return center != null ? center.y : Double.NaN;
    }

    public final void setCenter(double x, double y) {
        center = new FloatPoint(x, y);
        return;
    }

    public final void setCenter(FloatPoint center) {
        this.center = center;
        return;
    }

    public FloatPoint getCenter() {
        return center;
    }

    public void setCentroid(double x, double y) {
        centroid = new FloatPoint(x, y);
        return;
    }

    public void setCentroid(FloatPoint center) {
        this.centroid = center;
        return;
    }

    public FloatPoint getCentroid() {
        return centroid;
    }

    public void setArea(double area) {
        // Narrowed to float, like every measurement setter here.
        this.area = (float) area;
        return;
    }

    public double getArea() {
        return area;
    }

    public void setWidth(double width) {
        this.width = (float) width;
        return;
    }

    public double getWidth() {
        return width;
    }

    public void setWidthStat(Stat stat) {
        this.widthStat = stat;
        return;
    }

    public Stat getWidthStat() {
        return widthStat;
    }

    public double getWidthVariation() {
        // NaN until a Stat is attached through setWidthStat.
        return widthStat != null ? widthStat.variation : Double.NaN;
    }

    public void setLength(double length) {
        this.length = (float) length;
        return;
    }

    public double getLength() {
        return length;
    }

    public void setCircularity(double circularity) {
        this.circularity = (float) circularity;
        return;
    }

    public double getCircularity() {
        return circularity;
    }

    public void setRoundness(double roundness) {
        this.roundness = (float) roundness;
        return;
    }

    public double getRoundness() {
        return roundness;
    }

    public void setPerimeter(double perimeter) {
        this.perimeter = (float) perimeter;
        return;
    }

    public double getPerimeter() {
        return perimeter;
    }

    public void setMinFeret(double minFeret) {
        this.minFeret = (float) minFeret;
        return;
    }

    public void setMaxFeret(double maxFeret) {
        this.maxFeret = (float) maxFeret;
        return;
    }

    public double getMaxFeret() {
        return maxFeret;
    }

    public double getMinFeret() {
        return minFeret;
    }

    public void setSolidity(double solidity) {
        this.solidity = (float) solidity;
        return;
    }

    public double getSolidity() {
        return solidity;
    }

    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = (float) aspectRatio;
        return;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    public final void setRadius(double radius) {
        this.radius = (float) radius;
        return;
    }

    public float getRadius() {
        return radius;
    }

    public float getArea(float calibration) {
        // Scales the stored area by the square of the given factor, e.g. area 10 with calibration
        // 0.5 gives 2.5.
        return (float) (area * Math.pow(calibration, 2));
    }

    public double getRatioArea(Contour contour) {
        // Difference divided by the smaller of the two areas: areas 10 and 8 give |8 - 10| / 8 =
        // 0.25; two zero areas give 0 / 0, which is NaN.
        return area > contour.area ? Math.abs((contour.area - area) / contour.area) : Math.abs((area - contour.area) / area);
    }

    public float getCalibration() {
        return calibration;
    }

    public Rectangle getBounds() {
        // Cached until the next setRoi clears it.
        bounds = bounds != null ? bounds : getRoi().getBounds();
        return bounds;
    }

    public Rectangle getRawBounds() {
        rawBounds = rawBounds != null ? rawBounds : raw.getBounds();
        return rawBounds;
    }

    public final void setMask(ImageProcessor mask) {
        this.mask = mask;
        return;
    }

    public ImageProcessor getMask() {
        // Built lazily from getRoi and cached until setRoi or setMask replaces it.
        mask = mask != null ? mask : ImProcessor.getMask(getRoi());
        return mask;
    }

    public void setParent(Particle parentParticle) {
        this.parent = parentParticle;
        return;
    }

    public Particle getParent() {
        return parent;
    }

    public boolean isPolyLine() {
        return isPolyLine;
    }

    public boolean isRoi() {
        return isRoi;
    }

    public int getShapeIndex() {
        return shapeIndex;
    }

    public void setShapeIndex(int index) {
        shapeIndex = index;
        return;
    }

    public boolean isSubPixelResolution() {
        return getRoi().subPixelResolution();
    }

    public DoublePolygon getPolygon() {
        // Cached like bounds and cleared by setRoi.
        polygon = polygon != null ? polygon : new DoublePolygon(getRoi());
        return polygon;
    }

    public Roi getCorrectedRoi(int stepSize) {
        return getCorrectedRoi(getRoi(), stepSize);
    }

    public static Roi getCorrectedRoi(Roi roi, int stepSize) {
        // Ovals are returned unchanged; other shapes are resampled so that each edge longer than
        // stepSize is split into stepSize-long pieces.
        if (roi.getType() != Roi.OVAL) {
            if (!roi.subPixelResolution()) {
                Polygon polygon = roi.getPolygon(), newPolygon = new Polygon();
                // Closes the outline explicitly when its last point lies more than one pixel from
                // its first.
                if (Geometry.getDist(polygon.xpoints[0], polygon.ypoints[0], polygon.xpoints[polygon.npoints - 1], polygon.ypoints[polygon.npoints - 1]) > 1)
                    polygon.addPoint(polygon.xpoints[0], polygon.ypoints[0]);
                for (int i = 0; i < polygon.npoints; i++) {
                    int j = i < polygon.npoints - 1 ? i + 1 : 0;
                    double distance = Geometry.getDist(polygon.xpoints[i], polygon.ypoints[i], polygon.xpoints[j], polygon.ypoints[j]);
                    // An edge of length 10 with stepSize 3 gives nStep 3.33, so s = 0, 1, 2, 3
                    // adds points at 0, 0.3, 0.6 and 0.9 of the edge; the end vertex is added when
                    // its own edge is processed.
                    if (distance > stepSize) {
                        for (double s = 0, nStep = distance / stepSize; s < nStep; s++)
                            newPolygon.addPoint((int) Math.round(polygon.xpoints[i] * (1 - s / nStep) + polygon.xpoints[j] * (s / nStep)), (int) Math.round(polygon.ypoints[i] * (1 - s / nStep) + polygon.ypoints[j] * (s / nStep)));
                    } else {
                        newPolygon.addPoint(polygon.xpoints[i], polygon.ypoints[i]);
                    }
                }
                // The rounded integer points become a new polygon that keeps the input's stroke
                // colour, name and position.
                Roi newRoi = new PolygonRoi(newPolygon, PolygonRoi.POLYGON);
                newRoi.setStrokeColor(roi.getStrokeColor());
                newRoi.setName(roi.getName());
                newRoi.setPosition(roi.getPosition());
                roi = newRoi;
            } else {
                // Sub-pixel outlines follow the same resampling in doubles, without rounding or an
                // added closing point, and keep the input Roi's type.
                DoublePolygon polygon1 = new DoublePolygon(roi.getType()), polygon2 = new DoublePolygon(roi);
                for (int i = 0; i < polygon2.npoints; i++) {
                    int j = i < polygon2.npoints - 1 ? i + 1 : 0;
                    double distance = Geometry.getDist(polygon2.xpoints[i], polygon2.ypoints[i], polygon2.xpoints[j], polygon2.ypoints[j]);
                    if (distance > stepSize) {
                        for (double s = 0, nStep = distance / stepSize; s < nStep; s++)
                            polygon1.addPoint(polygon2.xpoints[i] * (1 - s / nStep) + polygon2.xpoints[j] * (s / nStep), polygon2.ypoints[i] * (1 - s / nStep) + polygon2.ypoints[j] * (s / nStep));
                    } else {
                        polygon1.addPoint(polygon2.xpoints[i], polygon2.ypoints[i]);
                    }
                }
                roi = polygon1.getRoi(roi.getName(), roi.getPosition(), roi.getStrokeColor());
            }
        }
        return roi;
    }

    public void setBoundaryProperty(Roi roi) {
        if (roi != null) {
            // Works on a clone so the caller's Roi is left untouched.
            roi = (Roi) roi.clone();
            if (roi.getType() == Roi.OVAL) {
                Rectangle rectangle = roi.getBounds();
                if (isRoi) setCenter(Double.NaN, Double.NaN);
                // For ovals the area is PI times the radius field squared, taken from that field
                // and not from the bounds; radius 2 gives about 12.57.
                setArea(Math.PI * Math.pow(getRadius(), 2));
                // Integer division: bounds x = 8 with width 5 gives centroid x = 8 + 2 = 10.
                setCentroid(rectangle.x + rectangle.width / 2, rectangle.y + rectangle.height / 2);
                setCircularity(1.0);
                setAspectRatio(Double.NaN);
                setSolidity(Double.NaN);
                setPerimeter(Double.NaN);
                setMaxFeret(Math.max(rectangle.width, rectangle.height));
                setMinFeret(Math.min(rectangle.width, rectangle.height));
                setRoundness(Double.NaN);
                setLength(rectangle.width);
                setWidth(rectangle.width);
            } else if (!Axis.isPolyLine(roi)) {
                DoublePolygon doublePolygon = new DoublePolygon(roi, Roi.POLYGON);
                FloatPoint floatPoint = doublePolygon.getCentroid();
                if (isRoi) setCenter(floatPoint);
                setCentroid(floatPoint);
                // In ImageJ's getFeretValues, index 0 is the maximum and index 2 the minimum Feret
                // diameter, here scaled by calibration.
                double[] feret = roi.getFeretValues();
                double maxFeret = feret[0] * calibration, minFeret = feret[2] * calibration;
                double perimeter = doublePolygon.getLength(false) * calibration, area = doublePolygon.getArea() * Math.pow(calibration, 2);
                // A 10 by 10 square at calibration 1 has area 100 and perimeter 40, so circularity
                // is 4 * PI * 100 / 1600, about 0.785.
                setCircularity(4 * Math.PI * area / Math.pow(perimeter, 2));
                setAspectRatio(maxFeret / minFeret);
                doublePolygon = new DoublePolygon(roi.getConvexHull(), Roi.POLYGON);
                // Calibration cancels, as both areas are scaled by its square; a convex outline
                // gives 1.
                setSolidity(area / (doublePolygon.getArea() * Math.pow(calibration, 2)));
                setPerimeter(perimeter);
                setMaxFeret(maxFeret);
                setMinFeret(minFeret);
                // For the square, max Feret is the diagonal 14.14, so roundness is 400 / (PI *
                // 200), about 0.637, aspect ratio about 1.41 and width 100 / 14.14, about 7.07.
                setRoundness(4 * area / (Math.PI * Math.pow(maxFeret, 2)));
                setLength(maxFeret);
                setArea(area);
                setWidth(area / maxFeret);
            } else {
                // Polylines have no enclosed area: length is the path length, and max Feret is the
                // straight distance between the first and last points (0 for a single point).
                DoublePolygon doublePolygon = new DoublePolygon(roi, Roi.POLYLINE);
                // The center comes from getExtrapolatedPoint(0.5) on the polyline.
                FloatPoint center = doublePolygon.getExtrapolatedPoint(0.5);
                if (isRoi) setCenter(center);
                setCentroid(center);
                setCircularity(Double.NaN);
                setAspectRatio(Double.NaN);
                setSolidity(Double.NaN);
                setPerimeter(Double.NaN);
                setMaxFeret(doublePolygon.npoints > 1 ? Geometry.getDist(doublePolygon.xpoints[0], doublePolygon.ypoints[0], doublePolygon.xpoints[doublePolygon.npoints - 1], doublePolygon.ypoints[doublePolygon.npoints - 1]) * calibration : 0);
                setMinFeret(Double.NaN);
                setRoundness(Double.NaN);
                setLength(doublePolygon.getLength() * calibration);
                setArea(Double.NaN);
                setWidth(Double.NaN);
            }
        }
        return;
    }

    public Property getShapeProperty() {
        // Root value is 1.0; each entry below is added only when it is not NaN, so point and line
        // contours export fewer fields.
        Property shapeProperty = new Value(1.0);
        shapeProperty.setNotNaN("area", area);
        if (center != null) {
            // Without a centroid, x and y are written uncalibrated; otherwise they are scaled,
            // e.g. center (10, 20) at calibration 0.5 gives x 5 and y 10, each with the scaled
            // centroid as a sub-value.
            if (centroid == null) {
                shapeProperty.set("x", center.x);
                shapeProperty.set("y", center.y);
            } else {
                // An oval Roi contour's NaN center leaves x and y out altogether.
                if (!Double.isNaN(center.x)) {
                    Value x = new Value(center.x * calibration);
                    x.setNotNaN("centroid", centroid.x * calibration);
                    shapeProperty.set("x", x);
                }
                if (!Double.isNaN(center.y)) {
                    Value y = new Value(center.y * calibration);
                    y.setNotNaN("centroid", centroid.y * calibration);
                    shapeProperty.set("y", y);
                }
            }
        }
        if (!Double.isNaN(width)) {
            Value w = new Value(width);
            if (widthStat != null) {
                widthStat.setToProperty(w);
            }
            shapeProperty.set("width", w);
        }
        shapeProperty.setNotNaN("circularity", circularity);
        shapeProperty.setNotNaN("length", length);
        shapeProperty.setNotNaN("perimeter", perimeter);
        shapeProperty.setNotNaN("roundness", roundness);
        shapeProperty.setNotNaN("solidity", solidity);
        shapeProperty.setNotNaN("aspectRatio", aspectRatio);
        if (!Double.isNaN(maxFeret)) {
            // The "feret" entry holds the max Feret, with the min and max diameters as sub-values.
            Value maxFeret = new Value(this.maxFeret);
            maxFeret.setNotNaN("min", this.minFeret);
            maxFeret.set("max", this.maxFeret);
            shapeProperty.set("feret", maxFeret);
        }
        return shapeProperty;
    }
}
