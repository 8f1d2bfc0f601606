/*
 * Builds and measures the centre line of one segmented outline. The constructor picks the outline
 * to work against and refines the raw skeleton into a centre line, extended to the outline at one
 * or both ends when poles apply, and setAxis then stores it and derives length, width, curvature,
 * sinuosity, poles, halves and sides. Other shapes (the two sides, sub-sides, transversal cut,
 * short axis, merged side) sit in a transient array indexed by the MAIN..RAW_BOUNDARY constants
 * and are built lazily by get(index), so they depend on main being set first and on setAxis
 * clearing the array. Static helpers cast perpendiculars from axis points to the outline to
 * measure widths, locate septa from intensity or width profiles and reach pole tips. The remaining
 * methods map image points to axis-relative coordinates, flip orientation and add the parts to an
 * ImageJ overlay.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The class is Serializable, but the polygon cache is transient; get() recreates the array when it
 * is null, refills MAIN from main and rebuilds the other parts from boundary on demand.
 */
public class Axis implements Serializable
{
    /**
     * Supplies calibration, mode, parameters, shape filter and slice; getAxisProperty, getHalves,
     * getSides, setToOverlay and both getSepta methods call it directly, so they need an Axis
     * built with a non-null parent.
     */
    private Boundary parent;
    /**
     * boundary is the outline that every transversal cut and side split is measured against;
     * boundaryRaw is filled only in mode 3, where boundary is replaced by a sheath, and is what
     * RAW_BOUNDARY returns.
     */
    private DoublePolygon boundary, boundaryRaw;
    /**
     * Slot 0 belongs to the start of the main axis and slot 1 to its end; flipPoles swaps the
     * slots when it reverses the axis.
     */
    private Pole[] pole;
    /**
     * Two slots each, filled by getSides and getHalves only when orientation is enabled; either
     * slot can stay null, so every reader checks it first.
     */
    private Boundary[] side, half;
    /**
     * Assigned only in the constructor, to an empty array; setSlice loops over it and relies on it
     * being non-null.
     */
    private Septum[] septum;

    private double resolution;
    /**
     * When true, MERGED_SIDE joins the two side polygons and getSignal measures inside that shape
     * instead of inside the whole outline.
     */
    private boolean multiAxis;
    private FloatPoint center;
    /**
     * Kept as float and widened on read; width and angularity become NaN when their Stat is null,
     * which getAxisProperty uses to leave them out, while the other three stay 0 until
     * setAxisProperty runs.
     */
    private float length, width, curvature, angularity, sinuosity;
    private Stat widthStat, angularityStat;
    /**
     * Copied from the parent in setAxis and stamped onto every polygon that get() returns, and
     * onto poles and septa by setSlice.
     */
    private int slice;

    /* AXIS SKELETON */
    public static final int DELTA_PERPENDICULAR_AXIS = 2;
    public static final int DELTA_PERPENDICULAR_AXIS_2 = 1;
    /**
     * getCorrectedAxis resamples each perpendicular at a step of extra divided by this value; with
     * extra = 2 pixels the step is 2/20 = 0.1.
     */
    public static final int RESOLUTION_AXIS_CORRECTION = 20;

    /* AXIS STATUS */
    private int status;
    /**
     * setStatus maps the point count: more than one point gives POLYLINE, exactly one gives POINT
     * and none gives WRONG; UNDEFINED is the int default, kept when setAxis never runs, as with a
     * null parent.
     */
    public static final int WRONG = 3;
    public static final int POLYLINE = 2;
    public static final int POINT = 1;
    public static final int UNDEFINED = 0;

    /* AXIS POLE */
    public int poleType;

    /**
     * UNI_POLE treats only the axis start (index 0) as a pole end: addPole extends only that end
     * and getExtremities reports only that point; with NO_POLE neither end is extended.
     */
    public static final int BI_POLE = 0;
    public static final int UNI_POLE = 1;
    public static final int NO_POLE = 2;

    /**
     * Same as the four-argument constructor with multiAxis set to true.
     */
    public Axis(Boundary parent, DoublePolygon axis, int poleType)
    {
        this(parent, axis, poleType, true);
    }

    /**
     * Picks the outline before correcting the axis. A line-shaped parent gets a sheath 1.5 times
     * its width in pixels around the axis; a parent with several skeleton branches keeps only the
     * outline points within half its width of this branch; any other parent uses its full polygon.
     * For example, width 1.0 and calibration 0.1 give a sheath width of 15 pixels or a radius of 5
     * pixels. With a null parent no axis is computed, so status stays UNDEFINED and main stays
     * null.
     */
    public Axis(Boundary parent, DoublePolygon axis, int poleType, boolean multiAxis)
    {
        this.parent = parent;
        this.poleType = poleType;
        this.multiAxis = multiAxis;
        // These arrays are set before anything else so that setSlice, getPoles, getHalf and
        // getSide work even when parent is null and no axis is computed.
        this.septum = new Septum[0];
        this.pole = new Pole[0];
        this.half = new Boundary[2];
        this.side = new Boundary[2];

        resolution = 1;
        if ( this.parent != null )
        {
            // resolution starts at 1 and is taken from the shape filter only when a parent exists.
            resolution = this.parent.getShapeFilter().axisResolution;
            if ( this.parent.isPolyLine() )
                boundary = axis.getSheath(parent.getWidth()*1.5/parent.calibration);
            else
            if ( this.parent.getSkeletonCount() > 1 )
                boundary = this.parent.getPolygon().getPointsNearestTo(axis, (this.parent.getWidth()/this.parent.calibration)/2.0);
            else
                boundary = this.parent.getPolygon();

            // multiBoundary is true when the parent holds more than one skeleton branch, and
            // mainBoundary carries multiAxis; both steer how setCorrectedAxis rebuilds the line,
            // which ends in a call to setAxis.
            setCorrectedAxis(getMode(), axis, this.poleType, this.parent.getSkeletonCount()>1, multiAxis);
        }
    }

    /**
     * Resets the lazy cache so every derived shape is rebuilt from the new line, and stores
     * main.duplicate() rather than the argument itself. The measurements, poles, halves and sides
     * are recomputed only for a polyline; for a single point or an empty polygon the earlier
     * values stay in place.
     */
    public final void setAxis(DoublePolygon axis)
    {
        polygon = null;
        main = axis.duplicate();
        setStatus(main);
        if ( status == POLYLINE )
        {
            setAxisProperty(main);
            // Needs a non-null parent; the constructor reaches this only through the branch where
            // parent is set.
            setSlice(parent.getSlice());
            if ( boundary.npoints > 0 )
                if ( getMode() >= 2 )
                {
                    // Mode 10 is passed to Pole as mode 1, and NO_POLE gets an empty array instead
                    // of the two-slot array that getPoles returns.
                    pole = poleType != NO_POLE ? getPoles(boundary, main, poleType, getMode() == 10?1:getMode(), width) : new Pole[0];
                    boolean oriented = getParameters()!=null&&getParameters().orientation;
                    // Without parameters, or with orientation off, halves and sides are two null
                    // slots.
                    half = oriented ? getHalves() : new Boundary[2];
                    side = oriented ? getSides() : new Boundary[2];
                }
        }
    }

    /**
     * The centre is the point at fraction 0.5 along the axis. The width Stat is built from the
     * per-point widths that setCorrectedAxis stored with setWidths, and angularity is the mean of
     * getCurvature(2). A null or empty axis leaves every field untouched.
     */
    public void setAxisProperty(DoublePolygon axis)
    {
        if ( axis != null )
            if ( axis.npoints > 0 )
            {
                setCenter(axis.getExtrapolatedPoint(0.5));
                double widths[] = axis.getWidths();
                // When the polygon carries no widths, setWidthStat(null) sets width to NaN.
                setWidthStat(widths != null ? new Stat(widths) : null);
                setLength(axis.getLength(true));
                setCurvature(axis.getGlobalCurvature());
                setSinuosity(axis.getSinuosity());
                setAngularityStat(new Stat(axis.getCurvature(2)));
            }
    }

    public Property getAxisProperty()
    {
        return getAxisProperty(1);
    }

    /**
     * Returns a Property named "axis" plus the index in calibrated units: positions, width and
     * length are multiplied by calibration, while curvature and angularity are divided by it
     * because they are per unit length. For example, a length of 120 pixels at 0.065 per pixel is
     * stored as 7.8. Width and angularity are skipped when NaN, and their Stats add their own
     * figures, scaled by calibration or its inverse, to the same Value.
     */
    public Property getAxisProperty(int index)
    {
        Property property = new Property("axis"+(index));
        double calibration = parent.getCalibration();
        if ( center != null )
        {
            property.set("x", center.x*calibration);
            property.set("y", center.y*calibration);
        }
        if ( !Double.isNaN(width) )
        {
            Value value = new Value(width*calibration);
            if ( widthStat != null )
                widthStat.setToProperty(value, calibration);
            property.set("width", value);
        }
        if ( !Double.isNaN(angularity) )
        {
            Value value = new Value(angularity/calibration);
            if ( angularityStat != null )
                angularityStat.setToProperty(value, 1/calibration);
            property.set("angularity", value);
        }
        property.setNotNaN("length", length*calibration);
        property.setNotNaN("curvature", curvature/calibration);
        property.setNotNaN("sinuosity", sinuosity);
        return property;
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * Called only from setAxis, before any measurement, so POLYLINE decides whether the rest of
     * setAxis runs.
     */
    private void setStatus(DoublePolygon axis)
    {
        if ( axis.npoints > 1 )
            status = POLYLINE;
        else
        if ( axis.npoints == 1 )
            status = POINT;
        else
            status = WRONG;
    }

    public double getX()
    {
        return center != null ? center.x : Double.NaN;
    }

    public double getY()
    {
        return center != null ? center.y : Double.NaN;
    }

    public final void setCenter(FloatPoint point)
    {
        center = point;
    }


    public final void setCenter(double x, double y)
    {
        center = new FloatPoint(x, y);
    }

    public FloatPoint getCenter()
    {
        return center;
    }

    public DoublePolygon getBoundary()
    {
        return boundary;
    }

    /**
     * Splits the cell across its middle. Indices i and j mark where the transversal cut's two ends
     * meet the merged outline, and k marks where the axis start meets it. When k lies between i
     * and j the stretch i..j is half 0, so half 0 always holds the axis start and pairs with the
     * first half of the axis. Needs MAIN and a transversal cut of at least three points; otherwise
     * it returns two null slots.
     */
    public Boundary[] getHalves()
    {
        if ( active(MAIN) && active(TRANSVERSAL_AXIS, 3) )
        {
            DoublePolygon axis = get(TRANSVERSAL_AXIS);
            DoublePolygon long_axis = get(MAIN);
            DoublePolygon side = get(MERGED_SIDE);

            int i = side.getNearestIndex(axis.xpoints[0], axis.ypoints[0]);
            int j = side.getNearestIndex(axis.xpoints[2], axis.ypoints[2]);
            int k = side.getNearestIndex(long_axis.xpoints[0], long_axis.ypoints[0]);

            DoublePolygon[] h = new DoublePolygon[2];
            // side.sub(i, j) and side.sub(j, i) are the two complementary stretches of the closed
            // outline; the test on k only chooses which one becomes half 0.
            h[0] = k>=i &&k<=j ? side.sub(i, j) : side.sub(j, i);
            h[1] = k>=i &&k<=j ? side.sub(j, i) : side.sub(i, j);

            DoublePolygon[] a = new DoublePolygon[2];
            // The axis is cut at its median index, and each piece becomes a NO_POLE Axis of its
            // half, so no pole extension is applied to it.
            a[0] = long_axis.sub(0,                           long_axis.getMedIndex());
            a[1] = long_axis.sub(long_axis.getMedIndex(), long_axis.npoints);

            Boundary[] half = new Boundary[2];
            double tl = axis.getLength(true);
            for ( int n = 0; n < 2; n++)
            {
                h[n].setType(2);
                half[n] = new Boundary("h", h[n].getRoi(), slice, parent.getCalibration(), parent.getParameters());
                // The perimeter is the closed half's length minus the transversal cut, then
                // calibrated; for example, (80 - 20) pixels × 0.1 = 6.0.
                half[n].setPerimeter((h[n].getLength(true)-tl)*parent.getCalibration());
                half[n].setAxis(new Axis(half[n], a[n], Axis.NO_POLE));
            }
            return half;
        }
        else
            return  new Boundary[2];
    }

    public Boundary getHalf(int index)
    {
        return half != null && index>=0 && index < half.length ? half[index] : null;
    }

    public Boundary getSide(int index)
    {
        return side != null && index>=0 && index < side.length ? side[index] : null;
    }

    /**
     * Builds one Boundary per side by closing each side polygon with the main axis. The perimeter
     * subtracts the axis length so that only the outline part counts; for example, a 90-pixel
     * closed shape with a 40-pixel axis at 0.1 per pixel gives 5.0. Needs MAIN, SIDE_1 and SIDE_2;
     * otherwise it returns two null slots.
     */
    public Boundary[] getSides()
    {
        if ( active(MAIN) && active(SIDE_1) && active(SIDE_2) )
        {
            DoublePolygon axis = get(MAIN);

            DoublePolygon[] s = new DoublePolygon[2];
            s[0] = get(SIDE_1).duplicate();
            s[1] = get(SIDE_2).duplicate();

            Boundary[] side = new Boundary[2];
            double ll = axis.getLength(true);
            for ( int n = 0; n < 2; n++)
            {
                s[n].concatenate(axis);
                s[n].setType(2);
                side[n] = new Boundary("s", s[n].getRoi(), slice, parent.getCalibration(), parent.getParameters());
                side[n].setPerimeter((s[n].getLength(true)-ll) * parent.getCalibration());
            }
            return side;
        }
        else
            return new Boundary[2];
    }

    /**
     * Always returns a two-slot array. Slot 0 is built on the axis as given; slot 1 is built only
     * for BI_POLE, on the reversed duplicate a, so it describes the far end. UNI_POLE leaves slot
     * 1 null, and NO_POLE or an empty outline leave both slots null.
     */
    public static Pole[] getPoles(DoublePolygon boundary, DoublePolygon axis, int poleType, int mode, double width)
    {
        Pole[] pole = new Pole[2];
        if ( boundary.npoints > 0 )
        {
            DoublePolygon a = axis.duplicate();
            if ( poleType == Axis.UNI_POLE || poleType == Axis.BI_POLE )
            {
                pole[0] = new Pole(boundary, a, mode, width);
                if ( poleType == Axis.BI_POLE )
                {
                    a.reverse();
                    pole[1] = new Pole(boundary, a, mode, width);
                }
            }
        }
        return pole;
    }

    /**
     * Finds septa as intensity peaks along the short axis, or along MAIN when no short axis
     * exists. The profile is sampled on a copy of the axis resampled at 0.5, lightly smoothed and
     * divided by its median, so each value is a ratio to the typical intensity. Peaks are found on
     * the normalised ratios with a 0.1 threshold, and a peak is kept when its ratio exceeds
     * septumSignal.min and flagged 1 when it exceeds septumSignal.max. For example, a median of
     * 200 and a peak of 300 give 1.5, which with min 1.2 and max 1.4 is kept and flagged. Septa
     * are named from s1.
     */
    public Septum[] getSepta(ImageProcessor ip, ShapeFilter filter, Parameter parameter)
    {
        ArrayList septum = new ArrayList();
        DoublePolygon axis = active(SHORT_AXIS) ? get(SHORT_AXIS) : get(MAIN);
        if ( axis != null )
            if ( axis.npoints >= 2 )
            {
                // The profile is read from a copy of the image, so the inversion for septumType 1
                // (dark septa become peaks) and the interpolation setting leave the caller's
                // processor unchanged.
                ImageProcessor ip2 = ip.duplicate();
                if ( filter.septumType == 1 )
                    ip2.invert();
                DoublePolygon a = axis.duplicate();
                a.interpolate(0.5);

                ip2.setInterpolationMethod(ImageProcessor.NEAREST_NEIGHBOR);
                double[] p = Profile.getProfil(ip2, a, filter.septumThickness, filter.septumMode);
                if ( p.length > 0 )
                {
                    p = Geometry.meanFilter(p, 2);
                    double med = Geometry.median(p);
                    DoublePolygon.log(p);
                    double[] mean = new double[p.length];
                    for ( int i = 0; i < p.length; i++)
                        mean[i] = p[i]/med;
                    DoublePolygon.log(Geometry.normalize(mean));
                    int[] idx = Geometry.findMaxima(Geometry.normalize(mean), 0.1, true);
                    int n = 1;
                    for ( int i = 0; i < idx.length; i++)
                    {
                        // The same index picks the ratio in mean and the point of a where the
                        // transversal cut for the septum ROI is drawn.
                        double value = mean[idx[i]];
                        if ( value > filter.septumSignal.min )
                        {
                            Roi roi = Axis.getTranservalAxis(idx[i], a, get(SIDE_1), get(SIDE_2)).getRoi();
                            septum.add(new Septum("s"+n, roi, parent.getSlice(), value, value > filter.septumSignal.max ? 1:0, parameter));
                            n++;
                        }
                    }
                }
            }
        return (Septum[])septum.toArray(new Septum[0]);
    }

    /**
     * Finds septa as local changes in cell width. The window is the number of axis points spanning
     * one median width; for example, a median width of 10 pixels on a 100-pixel axis with 201
     * points gives round(20.1) = 20. Subtracting the broad median-filtered widths from the lightly
     * smoothed ones keeps bulges above the local trend, and the inverted form keeps narrowings.
     * Only maxima between the points med/2 from each end are tested.
     */
    public Septum[] getSepta(double min, double max, boolean inverted, Parameter parameter)
    {
        ArrayList septum = new ArrayList();
        if ( active(MAIN, 2) )
        {
            DoublePolygon axis = get(MAIN);
            double[] p = getProfilWidth(boundary, axis);
            if ( p.length > 0 )
            {
                double med = Geometry.median(p);
                int width = (int) Math.round(med/length*axis.npoints);
                double[] mean = Geometry.meanFilter(p, 2);
                double[] m = Geometry.medianFilter(p, width);
                for ( int i = 0; i < p.length; i++)
                    p[i] = inverted ? m[i]-mean[i] : mean[i]-m[i];
                int[] idx = Geometry.getLocalMaxima(p);
                int i0 = axis.getNearestIndex(med/2 ,true);
                int i1 = axis.getNearestIndex(med/2 ,false);
                int n = 0;
                for ( int i = 0; i < idx.length; i++)
                    if ( idx[i] >= i0 && idx[i] <= i1 )
                    {
                        // The depth is expressed relative to half the median width; for example, a
                        // 2-pixel dip with a median of 10 gives 2 × 2 / 10 = 0.4, which is
                        // compared with min and, above max, flagged 1. These septa are numbered
                        // from s0.
                        double value = p[idx[i]]*2/med;
                        if ( value >= min )
                        {
                            Roi roi = Axis.getTranservalAxis(idx[i], axis, get(SIDE_1), get(SIDE_2)).getRoi();
                            septum.add(new Septum("s"+n, roi, parent.getSlice(), value, value > max ? 1:0, parameter));
                            n++;
                        }
                    }
            }
        }
        return (Septum[])septum.toArray(new Septum[0]);
    }

    /**
     * Snaps the current main line to the intensity ridge of ip, searching
     * FILAMENT_CORRECTION_WIDTH pixels (2.0 by default, or when there is no parent) to each side,
     * then stores the result through setAxis, which recomputes every measurement.
     */
    public void setCorrectedAxis(ImageProcessor ip)
    {
        double fw = parent != null ? parent.getParameters().getD("FILAMENT_CORRECTION_WIDTH", 2.0) : 2.0;
        setAxis(getCorrectedAxis(get(MAIN), ip, fw));
    }

    /**
     * Moves each axis point across the line to the intensity maximum on its perpendicular. The
     * profile along each perpendicular is smoothed, and among its local maxima the one nearest the
     * middle of the profile wins. For example, with 41 samples (span 40) and maxima at 15 and 28,
     * |0.5 − 15/40| = 0.125 beats |0.5 − 28/40| = 0.2, so sample 15 is used. A null input, a null
     * image or fewer than two points return the axis unchanged.
     */
    public static DoublePolygon getCorrectedAxis(DoublePolygon axis, ImageProcessor ip, double extra_pixels)
    {
        if ( axis!=null&&ip!=null )
            if ( axis.npoints > 1 )
            {
                // The search width is raised to at least 2 and then rounded up, so 1.0 becomes 2
                // and 2.3 becomes 3.
                extra_pixels = extra_pixels<2?2:extra_pixels;
				DoublePolygon cl = new DoublePolygon(6);

                if ( axis.npoints >= 5 )
                {
                    // These resize calls act on the axis object passed in, before any
                    // perpendicular is taken.
                    axis.resize(3, -1);
                    axis.resize(3, 1);
                }
                double extra = Math.ceil(extra_pixels);

                for ( int i = 0; i < axis.npoints; i++ )
                {
                    int index = -1;
                    DoublePolygon center = axis.getPerpendicularAxis(i, DELTA_PERPENDICULAR_AXIS, extra, false);
                    center.interpolate(extra/(double)RESOLUTION_AXIS_CORRECTION);
                    // Perpendiculars 2 pixels long or shorter are not searched, so their points
                    // keep the original position.
                    if ( center.getLength(true) > 2 )
                    {
                        // Bilinear interpolation is set on the caller's processor and left that
                        // way.
                        ip.setInterpolationMethod(ImageProcessor.BILINEAR);
                        double[] p = Geometry.meanFilter(Profile.getProfil(ip, center), 2);   //smooth
                        int[] idx = Geometry.getLocalMaxima(p);
                        double dist = Double.MAX_VALUE;
                        double center_ = p.length-1;
                        for ( int j = 0; j < idx.length; j++)
                        {
                            double dist_ = Math.abs(0.5-(idx[j]/center_));
                            if ( dist_ < dist )
                            {
                                dist = dist_;
                                index = idx[j];
                            }
                        }
                    }
                    // index stays −1 when no maximum was found, and the original point is used, so
                    // the new line keeps one point per input point before it is resampled at 0.5
                    // and smoothed.
                    cl.addPoint(index >= 0 ? (double)center.xpoints[index] : (double)axis.xpoints[i], index >= 0 ? (double)center.ypoints[index] : (double)axis.ypoints[i]);
                }
                cl.interpolate(0.5);
                cl.smooth(1);
                return cl;
            }
        return axis;
    }

    /**
     * In mode 2 or higher with a non-empty outline, re-centres the line inside the outline and
     * records a width for each point; otherwise the axis is stored as given, and an empty axis
     * ends up with status WRONG.
     */
    public final void setCorrectedAxis(int mode, DoublePolygon axis, int poleType, boolean multiBoundary, boolean mainBoundary)
    {
        DoublePolygon cl;
        if ( mode >= 2 && boundary != null && boundary.npoints > 0 && axis.npoints > 0)
        {
            cl = new DoublePolygon(6);
            int delta = 1;
            double max_value = Double.NaN;
            if ( axis.npoints > 1 )
            {
                double[] width = new double[axis.npoints];
                double[] dist = new double[axis.npoints];
                double[] dist_x = new double[axis.npoints];
                double[] dist_y = new double[axis.npoints];
                double[] chord = new double[axis.npoints];
                DoublePolygon point = new DoublePolygon(6);

                double prev_width = Double.NaN;
                Arrays.fill(width, Double.NaN);
                Arrays.fill(dist, Double.NaN);
                Arrays.fill(dist_x, Double.NaN);
                Arrays.fill(dist_y, Double.NaN);
                Arrays.fill(chord, Double.NaN);
                // Each axis point gets a three-point cut across the outline; its length is the
                // local width, and with mainBoundary its midpoint and the offset from the axis
                // point are kept. The point list gets exactly one entry per axis point (a
                // midpoint, or the axis point itself when the cut misses), so dist[i] lines up
                // with point i.
                for ( int i = 0; i < axis.npoints; i++)
                {
                    DoublePolygon p = getTranservalAxis(i, axis, boundary);
                    if ( p.npoints > 2 )
                    {
                        double width_ = p.getLength(true);
                        if ( mainBoundary )
                        {
                            double x = (p.xpoints[0]+p.xpoints[2])/2f;
                            double y = (p.ypoints[0]+p.ypoints[2])/2f;
                            point.addPoint(x, y);
                            dist[i] = Geometry.getDist(axis.xpoints[i], axis.ypoints[i], x, y);
                            dist_x[i] = axis.xpoints[i]-x;
                            dist_y[i] = axis.ypoints[i]-y;
                            chord[i] = Geometry.getDist(p.xpoints[0], p.ypoints[0], p.xpoints[2], p.ypoints[2]);
                        }
                        // max_value is the width at the middle index, or, when that cut missed,
                        // the first valid width after the middle, averaged with the previous valid
                        // width if there is one.
                        if ( i == axis.npoints/2 )
                            max_value = width_;
                        else
                        if ( i >= axis.npoints/2 && Double.isNaN(max_value))
                            max_value = Double.isNaN(prev_width) ? width_ : (width_+prev_width)/2.0;
                        // With delta 1 the first and last points, whose cuts run into the tips,
                        // keep NaN widths.
                        if ( i >= delta && i < Math.max(axis.npoints-delta,0) )
                            width[i] = width_;
                        prev_width = width_;
                    }
                    else
                        point.addPoint(axis.xpoints[i], axis.ypoints[i]);
                }

                double max_distance = Double.NaN;
                DoublePolygon a = mainBoundary && !multiBoundary ? new DoublePolygon(6): axis.duplicate();
                // For a single main boundary the line is rebuilt from cut midpoints. A midpoint is
                // used when it lies within 20% of the median width of its axis point; otherwise
                // the axis point is shifted by the median offset. For example, with a median width
                // of 10, a midpoint 1.5 pixels away is kept, while one 3 pixels away is replaced
                // by the axis point minus the median (dx, dy). Points whose cut missed have a NaN
                // distance, fail the test and take the shifted point.
                if ( mainBoundary && !multiBoundary )
                {
                    double off_x = Geometry.median(dist_x);
                    double off_y = Geometry.median(dist_y);
                    max_distance = Geometry.median(width)*0.2;
                    for ( int i = 0; i<point.npoints; i++ )
                    {
                        if ( dist[i] <= max_distance )
                            a.addPoint(point.xpoints[i], point.ypoints[i]);
                        else
                        {
                            width[i] = multiBoundary ? Double.NaN : width[i];
                            a.addPoint(axis.xpoints[i]-off_x, axis.ypoints[i]-off_y);
                        }
                    }
                    // On lines longer than twice the middle width, the tip segment up to a third
                    // of that width from each end is cut off unless the angle there exceeds 2, in
                    // which case that end is kept whole.
                    if ( a.getLength(true) > max_value*2 )
                    {
                        int idx1 = a.getNearestIndex(max_value/3.0, true);
                        int idx2 = a.getNearestIndex(max_value/3.0, false);
                        int idx3 = a.npoints-1;
                        double angle1 = idx1 < idx3 ? Geometry.getAngle(a.xpoints[0], a.ypoints[0], a.xpoints[idx1], a.ypoints[idx1] , a.xpoints[idx1+1], a.ypoints[idx1+1]) : Double.NaN;
                        double angle2 = idx2 > 0 ? Geometry.getAngle(a.xpoints[idx3], a.ypoints[idx3], a.xpoints[idx2], a.ypoints[idx2] , a.xpoints[idx2-1], a.ypoints[idx2-1]) : Double.NaN;
                        a = a.sub(angle1>2?0:idx1, angle2>2?idx3:idx2);
                    }
                    a.smooth(1, false);
                }
                // The middle width slot is replaced by max_value, so the stored widths always
                // include the middle measurement even when the delta rule blanked it.
                width[(width.length-1)/2] = max_value;
                // Mode 3 replaces the outline with a smooth sheath: the pole-extended line is
                // resampled, smoothed and shrunk by half the mean width, the outline becomes a
                // sheath of the mean width (the old one is kept in boundaryRaw with its colour),
                // and the line is extended again to the new sheath.
                if ( mode == 3 )
                {
                    DoublePolygon s = Axis.addPole(boundary, a, poleType, false, max_distance);
                    double avg_width = Geometry.mean(width);
                    s.interpolate(1.0);
                    s.smooth(2);
                    s = s.skrink(avg_width/2);
                    s.interpolate(1.0);
                    boundaryRaw = boundary.duplicate();
                    boundary = s.getSheath(avg_width);
                    boundary.setColor(boundaryRaw.getColor());
                    cl = Axis.addPole(boundary, s, poleType, false, max_distance);
                }
                else
                    cl = Axis.addPole(boundary, a, poleType, mainBoundary, max_distance);
                // setAxisProperty later reads these widths to build widthStat and the mean width.
                cl.setWidths(width);
            }
            else
            if ( axis.npoints == 1 )
            {
                int type = 0;
                DoublePolygon inter;
                switch( type )
                {
                    case 1:
                        DoublePolygon d = axis.getPerpendicularAxis(0, DELTA_PERPENDICULAR_AXIS);
                        inter = d.getLineIntersection(boundary);
                        break;
                    default:
                        inter = boundary.getFeretPolygon();
                        break;
                }
                double width_ = Double.NaN;
                if ( inter.npoints > 1 )
                {
                    cl.addPoint(inter.xpoints[0], inter.ypoints[0], true);
                    cl.addPoint((inter.xpoints[0]+inter.xpoints[1])/2f, (inter.ypoints[0]+inter.ypoints[1])/2f);
                    cl.addPoint(inter.xpoints[1], inter.ypoints[1]);

                    DoublePolygon p = Axis.getTranservalAxis(1, cl, boundary);
                    width_ = p.getLength(true);
                }
                else
                    cl.addPoint(axis.xpoints[0],axis.ypoints[0]);

                double[] w = new double[1];
                w[0] = width_;
                cl.setWidths(w);
            }
            setAxis(cl);
        }
        else
            setAxis(axis);
    }

    /**
     * Extends the line to the outline at the ends selected by poleType, and returns it in its
     * original direction. For BI_POLE the end is extended, the line reversed, the new end (the
     * original start) extended, and the line reversed back. UNI_POLE reverses, extends and
     * reverses back, so only the start moves. NO_POLE returns the axis untouched.
     */
    public static DoublePolygon addPole(DoublePolygon boundary, DoublePolygon axis, int poleType, boolean boundaryAxis, double max_distance)
    {
        DoublePolygon a;
        switch( poleType )
        {
            case BI_POLE:
                a = addPoleAxis(boundary, axis, boundaryAxis?1:0, max_distance);
                a.reverse();
                axis = addPoleAxis(boundary, a, boundaryAxis?1:0, max_distance);
                axis.reverse();
            break;
            case UNI_POLE:
                axis.reverse();
                axis = addPoleAxis(boundary, axis, boundaryAxis?1:0, max_distance);
                axis.reverse();
            break;
        }
        return axis;
    }

    /**
     * Prolongs the last segment to the outline. The nearest crossing of the line through the last
     * two points with the outline becomes the end of a short segment; with convergence above 0
     * that segment is resampled at the axis resolution and re-centred that many times. The axis is
     * then trimmed with resize(-1), the segment appended, and smoothing applied from the join to
     * the new end. The axis object passed in is changed and returned; with fewer than two points,
     * or no crossing, it is returned unchanged.
     */
    public static DoublePolygon addPoleAxis(DoublePolygon boundary, DoublePolygon axis, int convergence, double max_distance)
    {
        if ( axis.npoints >= 2 )
        {
            DoublePolygon inter = DoublePolygon.getIntersection(axis.xpoints[axis.npoints-2], axis.ypoints[axis.npoints-2], axis.xpoints[axis.npoints-1], axis.ypoints[axis.npoints-1], boundary, 0, 1);
            inter = inter.keepNearestTo(axis.xpoints[axis.npoints-1], axis.ypoints[axis.npoints-1], 1);
            if ( inter.npoints > 0 )
            {
                DoublePolygon a = new DoublePolygon(6);
                a.addPoint(axis, axis.npoints-1);
                a.addPoint(inter, 0);
 
                if ( convergence > 0 )
                {
                    a.interpolate(axis.getResolution());
                    for ( int i = 0; i < convergence; i++)
                        a = getCorrectedPoleAxis(a, boundary, max_distance);
                }
                axis.resize(-1);
                int n = axis.npoints;
                axis.addPoint(a);
                axis.smooth(1, n-1, axis.npoints-1);
            }
        }
        return axis;
    }

    /**
     * Re-centres a pole segment: each point after the first moves to the midpoint of its cut
     * across the outline, and points without a three-point cut are dropped. If any midpoint lies
     * more than max_distance from its point, the input is returned unchanged; with a NaN
     * max_distance that comparison is false, so no point triggers it. When at least three points
     * remain, the last two are prolonged to the outline to add a tip; otherwise the input is
     * returned.
     */
    public static DoublePolygon getCorrectedPoleAxis(DoublePolygon axis, DoublePolygon boundary, double max_distance)
    {
        DoublePolygon cl = new DoublePolygon(6);
        cl.addPoint(axis, 0);
        for ( int i = 1; i < axis.npoints; i++ )
        {
            DoublePolygon poly = getTranservalAxis(i, axis, boundary, DELTA_PERPENDICULAR_AXIS);
            if ( poly.npoints == 3 )
            {
                double x = (poly.xpoints[0]+poly.xpoints[2])/2f;
                double y = (poly.ypoints[0]+poly.ypoints[2])/2f;
                cl.addPoint(x, y);
                if ( Geometry.getDist(axis.xpoints[i], axis.ypoints[i], x, y) > max_distance )
                    return axis;
            }
        }
        if ( cl.npoints > 2 )
        {
            DoublePolygon p = DoublePolygon.getIntersection(cl.xpoints[cl.npoints-2], cl.ypoints[cl.npoints-2], cl.xpoints[cl.npoints-1], cl.ypoints[cl.npoints-1], boundary, 0, 1);
            p = p.keepNearestTo(axis.xpoints[axis.npoints-1], axis.ypoints[axis.npoints-1], 1);
            if ( p.npoints > 0 )
                cl.addPoint(p, 0);
        } 
        else
            return axis;

        return cl;
    }

    public double[] getProfilWidth()
    {
        return getProfilWidth(boundary, get(MAIN));
    }

    /**
     * One width per axis point, each the length of the cut across the outline, with NaN where the
     * cut misses; a null argument or fewer than two axis points give an empty array.
     */
    public static double[] getProfilWidth(DoublePolygon boundary, DoublePolygon axis)
    {
        if ( boundary != null && axis != null )
            if ( axis.npoints > 1 )
            {
                double[] width = new double[axis.npoints];
                Arrays.fill(width, Double.NaN);
                for ( int i = 0; i < axis.npoints; i++ )
                {
                    DoublePolygon poly = getTranservalAxis(i, axis, boundary);
                    if ( poly.npoints > 2 )
                        width[i] = poly.getLength(true);
                }
                return width;
            }
        return new double[0];
    }

    /**
     * Signed distance from each axis point to the nearest outline crossing on its perpendicular.
     * The sign comes from the cross product of the previous segment with the vector to the
     * crossing: a segment from (0,0) to (1,0) and a crossing at (1,3) give 1·3 − 0·1 = 3, so the
     * value is positive. Point 0 has no previous segment and is always negative, and points
     * without a crossing stay NaN.
     */
    public double[] getProfilVariation(DoublePolygon boundary, DoublePolygon axis)
    {
        if ( axis != null && boundary != null )
            if ( boundary.npoints > 1 )
            {
                DoublePolygon cl = new DoublePolygon(6);
                double[] d = new double[axis.npoints];
                Arrays.fill(d, Double.NaN);
                for ( int i = 0; i < axis.npoints; i++ )
                {
                    DoublePolygon p0 = axis.getPerpendicularAxis(i, DELTA_PERPENDICULAR_AXIS);
                    DoublePolygon p1 = p0.getLineIntersection(boundary);
                    p1 = p1.keepNearestTo(p0.xpoints[1],p0.ypoints[1],1);
                    if ( p1.npoints > 0 )
                        d[i] = (i>0&&((axis.xpoints[i]-axis.xpoints[i-1])*(p1.ypoints[0]-axis.ypoints[i-1])-(axis.ypoints[i]-axis.ypoints[i-1])*(p1.xpoints[0]-axis.xpoints[i-1])) >= 0 ? 1:-1)*Geometry.getDist(axis.xpoints[i], axis.ypoints[i], p1.xpoints[0], p1.ypoints[0]);
                }
                return d;
            }
        return new double[0];
    }

    public boolean active(int index)
    {
        return active(index, 1);
    }

    /**
     * Goes through get(index), so asking whether a part is active also builds and caches it.
     */
    public boolean active(int index, int npoints)
    {
        return get(index) != null && get(index).npoints >= npoints;
    }

    /**
     * Mode 0 without a parent, which turns off the pole, side and sub-side steps that need mode 2.
     */
    public final int getMode()
    {
        return parent != null ? parent.getMode():0;
    }

    public final Parameter getParameters()
    {
        return parent != null ? parent.getParameters():null;
    }

    public void setCurvature(double d)
    {
        curvature = (float)d;
    }

    public double getCurvature()
    {
        return curvature;
    }

    public void setAngularity(double d)
    {
        angularity = (float)d;
    }

    public double getAngularity()
    {
        return angularity;
    }

    public void setSinuosity(double d)
    {
        sinuosity = (float)d;
    }

    public double getSinuosity()
    {
        return sinuosity;
    }

    /**
     * Keeps width equal to the Stat's mean, or NaN when the Stat is null.
     */
    public void setWidthStat(Stat stat)
    {
        widthStat = stat;
        setWidth(widthStat != null ? widthStat.mean : Double.NaN);
    }

    public Stat getWidthStat()
    {
        return widthStat;
    }

    public Stat getWidthStat(double calibration)
    {
        return widthStat != null ? widthStat.duplicate((float)calibration) : null;
    }

    /**
     * Keeps angularity equal to the Stat's mean, or NaN when the Stat is null.
     */
    public void setAngularityStat(Stat stat)
    {
        angularityStat = stat;
        setAngularity(angularityStat != null ? angularityStat.mean : Double.NaN);
    }

    public Stat getAngularityStat()
    {
        return angularityStat;
    }

    public void setWidth(double d)
    {
        width = (float)d;
    }

    public double getWidth(double calibration)
    {
        return width*calibration;
    }

    public double getWidth()
    {
        return width;
    }

    public void setLength(double d)
    {
        length = (float)d;
    }

    public double getLength()
    {
        return length;
    }

    public double getLength(double calibration)
    {
        return length*calibration;
    }

    public Pole getPole(int index)
    {
        return pole != null && index>=0 && index < pole.length ? pole[index] : null;
    }

    /**
     * Never returns null, so callers can loop over the result directly.
     */
    public Pole[] getPoles()
    {
        return pole != null ? pole : new Pole[0];
    }

    public DoublePolygon get()
    {
        return get(MAIN);
    }

    public DoublePolygon get(int index)
    {
        return get(index, true);
    }

    /**
     * Returns the part stored at index, building it on first use when create is true. A part that
     * fails to build leaves its slot null, so the next call tries again; indices outside
     * 0..NB_AXIS−1 give null. Indices with no case below (the half boundaries and SHEATH_AXIS)
     * stay null unless set() stores them.
     */
    public DoublePolygon get(int index, boolean create)
    {
        DoublePolygon p;
        polygon = polygon != null ? polygon : new DoublePolygon[NB_AXIS];
        if ( index>=0&&index < polygon.length )
        {
            if ( polygon[index] == null && create ) // Lazy
                switch ( index )
                {
                    case MAIN:
                        set(MAIN, main);
                        break;
                    // Both sides are built together and run from the axis start toward its end.
                    // For poled axes the outline is split at the axis start. For BI_POLE that
                    // piece is split again at the axis end, and the second part is reversed to
                    // match the first. For UNI_POLE the perpendicular at the axis end removes the
                    // outline between its two crossings.
                    case SIDE_1:
                    case SIDE_2:
                        if ( active(MAIN) )
                        {
                            DoublePolygon side_1 = null;
                            DoublePolygon side_2 = null;
                            DoublePolygon a = get(MAIN);
                            if ( poleType == UNI_POLE||poleType == BI_POLE )
                            {
                                DoublePolygon[] s = boundary.split(a.xpoints[0], a.ypoints[0]);
                                if ( s.length > 0 )
                                {
                                    DoublePolygon s0 = s[0];
                                    if ( poleType == BI_POLE )
                                    {
                                        s0.setType(6);
                                        DoublePolygon[] subs0 = s0.split(a.xpoints[a.npoints-1], a.ypoints[a.npoints-1]);
                                        if ( subs0.length > 1 )
                                        {
                                            side_1 = subs0[0];
                                            side_2 = subs0[1];
                                            side_2.reverse();
                                        }
                                    }
                                    else
                                    {
                                        DoublePolygon inter_sub = a.getPerpendicularAxis(a.npoints-1, DELTA_PERPENDICULAR_AXIS).getLineIntersection(s0);
                                        int i0 = inter_sub.npoints>0?s0.getNearestIndex(inter_sub.xpoints[0], inter_sub.ypoints[0]):0;
                                        int i1 = inter_sub.npoints>1?s0.getNearestIndex(inter_sub.xpoints[1], inter_sub.ypoints[1]):0;
                                        side_1 = s0.sub(0, Math.min(i0, i1));
                                        side_2 = s0.sub(Math.max(i0, i1), s0.npoints);
                                    }
                                }
                            }
                            else
                            {
                                // Without poles, both ends are bounded by perpendiculars: the
                                // outline is opened at the lower crossing of the start
                                // perpendicular, and the crossings at each end are compared to
                                // decide which stretch is side 1 and which is side 2.
                                DoublePolygon inter_polygon = a.getPerpendicularAxis(0, DELTA_PERPENDICULAR_AXIS).getLineIntersection(boundary);
                                int i0 = inter_polygon.npoints>0?boundary.getNearestIndex(inter_polygon.xpoints[0], inter_polygon.ypoints[0]):0;
                                int i1 = inter_polygon.npoints>1?boundary.getNearestIndex(inter_polygon.xpoints[1], inter_polygon.ypoints[1]):0;
                                DoublePolygon s = boundary.split(Math.min(i0, i1))[0];

                                DoublePolygon inter_sub = a.getPerpendicularAxis(0, DELTA_PERPENDICULAR_AXIS).getLineIntersection(s);
                                i0 = inter_sub.npoints>0?s.getNearestIndex(inter_sub.xpoints[0], inter_sub.ypoints[0]):0;
                                i1 = inter_sub.npoints>1?s.getNearestIndex(inter_sub.xpoints[1], inter_sub.ypoints[1]):0;
                                int i2 = i0;
                                int i3 = i1;

                                inter_sub = a.getPerpendicularAxis(a.npoints-1, DELTA_PERPENDICULAR_AXIS).getLineIntersection(s);
                                i0 = inter_sub.npoints>0?s.getNearestIndex(inter_sub.xpoints[0], inter_sub.ypoints[0]):0;
                                i1 = inter_sub.npoints>1?s.getNearestIndex(inter_sub.xpoints[1], inter_sub.ypoints[1]):0;
                                if ( i0 > i2 && i0 < i3 && i1 > i2 && i1 < i3  )
                                {
                                    side_1 = s.sub(0, Math.min(i0, i1));
                                    side_2 = s.sub(Math.max(i0, i1),Math.max(i2, i3));
                                }
                                else
                                {
                                    side_1 = s.sub(Math.max(i0, i1), s.npoints);
                                    side_1.reverse();
                                    side_2 = s.sub(Math.max(i2, i3),Math.min(i0, i1));
                                }
                            }
                            set(SIDE_1, side_1);
                            set(SIDE_2, side_2);
                        }
                        break;
                    // Each sub-side runs halfway between the axis and its side: interior axis
                    // points are averaged with the nearest crossing of their perpendicular with
                    // that side, and the two axis ends are used as they are, so both sub-sides
                    // start and end on the axis. Needs at least two axis points and mode 2.
                    case SUB_SIDE_1:
                    case SUB_SIDE_2:
                        if ( active(MAIN, 2) && getMode() >= 2 )
                        {
                            int sub[] = {SIDE_1, SIDE_2};
                            int index1[] = {SUB_SIDE_1, SUB_SIDE_2};
                            DoublePolygon a = get(MAIN);
                            for ( int i = 0; i < sub.length; i++)
                            {
                                DoublePolygon side = get(sub[i]);
                                DoublePolygon sub_side = new DoublePolygon(6);
                                sub_side.addPoint(a.xpoints[0], a.ypoints[0]);
                                for ( int j = 1; j < a.npoints-1; j++)
                                {
                                    p = a.getPerpendicularAxis(j, DELTA_PERPENDICULAR_AXIS).getLineIntersection(side);
                                    if ( p.npoints > 0 )
                                    {
                                        int idx = p.npoints == 1 ? 0 : p.getNearestIndex(a.xpoints[j], a.ypoints[j]);
                                        sub_side.addPoint((p.xpoints[idx]+a.xpoints[j])/2f, (p.ypoints[idx]+a.ypoints[j])/2f);
                                    }
                                }
                                sub_side.addPoint(a.xpoints[a.npoints-1], a.ypoints[a.npoints-1]);
                                set(index1[i], sub_side);
                            }
                        }
                        break;
                    // With multiAxis the two sides are joined into one closed shape; otherwise the
                    // outline object itself is stored, so changes to MERGED_SIDE would reach
                    // boundary.
                    case MERGED_SIDE:
                        if ( multiAxis && active(SIDE_1) && active(SIDE_2) )
                        {
                            DoublePolygon side = get(SIDE_1).duplicate();
                            side.concatenate(get(SIDE_2));
                            side.setType(2);
                            set(MERGED_SIDE, side);
                        }
                        else
                            set(MERGED_SIDE, boundary);
                        break;
                    // With no outline the cut is a bare perpendicular at the axis median index;
                    // otherwise it runs between the two sides at fraction 0.5 of the axis.
                    case TRANSVERSAL_AXIS:
                        if ( boundary.npoints == 0 && active(MAIN) )
                        {
                            int i = get(MAIN).getMedIndex();
                            set(TRANSVERSAL_AXIS, get(MAIN).getPerpendicularAxis(i, DELTA_PERPENDICULAR_AXIS));
                        }
                        else
                        if ( active(MAIN, 1) && active(SIDE_1, 1) && active(SIDE_2, 1) )
                            set(TRANSVERSAL_AXIS, getTranservalAxisRel(0.5));
                        break;
                    // Each side is closed with the main axis, and both slots are filled together.
                    case SIDE_BOUNDARY_1:
                    case SIDE_BOUNDARY_2:
                        if ( active(MAIN, 1) && active(SIDE_1, 1) && active(SIDE_2, 1) )
                        {
                            DoublePolygon p0 = get(SIDE_1).duplicate();
                            p0.concatenate(get(MAIN));
                            p0.setType(2);
                            set(SIDE_BOUNDARY_1, p0);
                            DoublePolygon p1 = get(SIDE_2).duplicate();
                            p1.concatenate(get(MAIN));
                            p1.setType(2);
                            set(SIDE_BOUNDARY_2, p1);
                        }
                        break;
                    // Returns the pole's own polygon directly; it is not cached and gets no slice
                    // stamp.
                    case POLE_1:
                    case POLE_2:
                    {
                        int pole_index= index == POLE_1?0:1;
                        if ( getPole(pole_index) != null )
                            return pole[pole_index].getPolygon();
                    }
                    break;
                    // The main line between the points nearest each pole, falling back to the
                    // first or last point when a pole is missing.
                    case SHORT_AXIS:
                    {
                        if ( main != null )
                        {
                            int[] i = new int[2];
                            i[0] = getPole(0)!=null?main.getNearestIndex(pole[0].x, pole[0].y):0;
                            i[1] = getPole(1)!=null?main.getNearestIndex(pole[1].x, pole[1].y):main.npoints-1;
                            set(SHORT_AXIS, main.sub(i[0], i[1]));
                        }
                        break;
                    }
                    // Mode 10 gives a simplified line (tolerance of one twentieth of its length)
                    // fitted with a Bezier curve, smoothed and resampled at 0.5; other modes of 2
                    // or higher give the straight chord between the two ends; lower modes reuse
                    // MAIN.
                    case MAIN_AXIS:
                    {
                        if (getMode() == 10)
                        {
                            DoublePolygon track = get(MAIN).duplicate();
                            track.simplify(0, track.getLength(true)/20);
                            DoublePolygon spline = DoublePolygon.getBezierCurve(5, track);
                            spline.smooth(1);
                            spline.interpolate(0.5);
                            set(MAIN_AXIS, spline);
                        }
                        else
                        if ( getMode() >= 2 )
                        {
                            DoublePolygon dp = get(MAIN);
                            DoublePolygon k = new DoublePolygon(6);
                            k.addPoint(dp.xpoints[0], dp.ypoints[0]);
                            k.addPoint(dp.xpoints[dp.npoints-1], dp.ypoints[dp.npoints-1]);
                            set(MAIN_AXIS, k);
                        }
                        else
                            set(MAIN_AXIS, get(MAIN));
                        break;
                    }
                   // Null unless mode 3 replaced the outline.
                   case RAW_BOUNDARY:
                        set(RAW_BOUNDARY, boundaryRaw);
                    break;
                }
            // The slice is stamped on every read, including reads of parts that were already
            // cached.
            p = polygon[index];
            if ( p != null )
                p.setSlice(slice);
            return p;
        }
        return null;
    }

    public Roi getRoi(int index)
    {
        return active(index) ? get(index).getRoi() : null;
    }

    public Roi getRoi(int index, int slice, Color color, double line_width)
    {
        return getRoi(index, slice, color, line_width, false);
    }

    public Roi getRoi(int index, int slice, Color color, double line_width, boolean reverseLabel)
    {
        return active(index) ? get(index).getRoi("", slice, color, line_width, reverseLabel) : null;
    }

    /**
     * Swaps two cached parts through get(), so either part is built first if it is missing.
     */
    private void flip(int index_1, int index_2)
    {
        DoublePolygon temp = get(index_1);
        set(index_1, get(index_2));
        set(index_2, temp);
    }

    /**
     * Swaps only the first two slots; a null array or one with fewer than two elements is left as
     * it is.
     */
    private void flip(Object[] array)
    {
        if ( array != null && array.length > 1 )
        {
            Object obj = array[0];
            array[0] = array[1];
            array[1] = obj;
        }
    }

    /**
     * Stores into the lazy cache; an index outside the array is silently ignored.
     */
    public void set(int index, DoublePolygon axis)
    {
        polygon = polygon != null ? polygon : new DoublePolygon[NB_AXIS];
        if ( index>=0&&index < polygon.length )
            polygon[index] = axis;
    }

    /**
     * Builds the axes of one outline. If the parent particle asks for its own axis, that axis is
     * resampled, clipped to this outline and used as one BI_POLE axis without multi-axis handling.
     * A line-shaped outline becomes its own NO_POLE axis. Otherwise the skeleton is pruned and its
     * branches are used when branches + 1 does not exceed nbPole.max; for example, two branches
     * need nbPole.max of at least 3. Each path records the skeleton count on the boundary before
     * an Axis is built, because the constructor reads it.
     */
    public static Axis[] getAxis(Boundary boundary)
    {
        ArrayList axis = new ArrayList();
        if ( boundary != null )
        {
            Particle parent = boundary.getParent();
            if ( parent != null && parent.getParentAxisFlag() && parent.getAxis(0).get(0)!=null )
            {
                boundary.setSkeletonCount(1);
                DoublePolygon a = parent.getAxis(0).get(0).duplicate(6);
                a.interpolate(0.5);
                a = a.keepPointsInside(boundary.getPolygon());
                a.resize(3, -1);
                axis.add(new Axis(boundary, a, BI_POLE, false));
            }
            else
            {
                // For example, a maximum width of 1.2 at 0.1 per pixel gives 12 pixels, so l =
                // ceil(6.0) = 6.
                double width = boundary.getShapeFilter().width.max;
                // Skeleton pruning length is half the maximum allowed width in pixels, or 4 pixels
                // when no maximum width is set.
                int l = width != Double.MAX_VALUE ? (int)Math.ceil(width/boundary.calibration/2):4;
                if ( boundary.isPolyLine() )
                {
                    DoublePolygon a = boundary.getPolygon().duplicate(6);
                    a.interpolate(0.5);
                    boundary.setSkeletonCount(1);
                    axis.add(new Axis(boundary, a, NO_POLE));
                }
                else
                {
                    DoublePolygon[] cl = Skeleton.getSkeleton(boundary, l);
                    if ( cl.length+1  <= boundary.getShapeFilter().nbPole.max )
                    {
                        double min_length = boundary.getShapeFilter().axisResolution;
                        if ( cl.length == 1 )
                        {
                            if ( cl[0] != null && cl[0].npoints > 0 )
                            {
                                boundary.setSkeletonCount(1);
                                axis.add(new Axis(boundary, getCorrectedSkeleton(cl[0], min_length, true, false), Axis.BI_POLE));
                            }
                        }
                        else
                        {
                            // The first branch is a BI_POLE axis; later branches are reversed and
                            // become UNI_POLE axes, and they are kept only when they are longer
                            // than skeleton.min in pixels.
                            boundary.setSkeletonCount(cl.length);
                            double min_skeleton_length = boundary.getShapeFilter().skeleton.min/boundary.calibration;
                            for ( int i = 0; i < cl.length; i++)
                                if ( cl[i] != null && cl[i].npoints > 1 )
                                {
                                    cl[i] = getCorrectedSkeleton(cl[i], min_length, i==0, i>0);
                                    if ( cl[i].getLength(true) > min_skeleton_length )
                                        axis.add(new Axis(boundary, cl[i], i==0?Axis.BI_POLE:Axis.UNI_POLE));
                                }
                            // Each later branch's cached MAIN is joined to the first axis; only
                            // the cache slot changes, so main, the poles and the measurements from
                            // the constructor still describe the unjoined branch.
                            if ( axis.size() > 1 )
                                for ( int i = 1; i < axis.size(); i++)
                                    if ( ((Axis)axis.get(i)).get() != null && ((Axis)axis.get(0)).get() != null )
                                        ((Axis)axis.get(i)).set(MAIN, ((Axis)axis.get(i)).get().getConnectedPolygon(((Axis)axis.get(0)).get()));
                        }
                    }
                }
            }
        }
        return (Axis[])axis.toArray(new Axis[0]);
    }

    /**
     * Skeletons of more than 10 points are trimmed at the ends when border is set and smoothed;
     * any skeleton of more than 5 points is then simplified and resampled at min_length spacing. A
     * skeleton of 2 to 5 points is replaced by getExtrapolatedPosition(0.5, false). invert
     * reverses the result.
     */
    private static DoublePolygon getCorrectedSkeleton(DoublePolygon skeleton, double min_length, boolean border, boolean invert)
    {
        DoublePolygon p = skeleton.duplicate();
        if ( p.npoints > 5 )
        {
            if ( p.npoints > 10 )
            {
                if ( border )
                    p.resize(3, -2);
                p.smooth(4);
            }
            p.simplify(0, min_length);
            p.interpolate(min_length);
        }
        else
        if ( p.npoints > 1 )
            p = p.getExtrapolatedPosition(0.5, false);
        if ( invert )
            p.reverse();
        return p;
    }

    /**
     * Ratio of the distance to the point over the distance to the side crossing in that direction,
     * signed by the side; for example, a point 3 pixels out with the outline 6 pixels away gives
     * 0.5 toward side 1 or −0.5 toward side 2. A zero distance gives 0, and NaN passes through.
     */
    private double getRelDistFromBoundary(double x0, double y0, double x1, double y1)
    {
        double d = getDistFromBoundary(x0, y0, x1, y1);
        return d != 0 ? Geometry.getDist(x0, y0, x1, y1)/d : 0;
    }

    /**
     * Positive when side 1 is crossed first along the segment from (x0, y0) toward (x1, y1),
     * negative when only side 2 is crossed or it is nearer, and NaN when neither side is crossed.
     */
    private double getDistFromBoundary(double x0, double y0, double x1, double y1)
    {
        DoublePolygon line = new DoublePolygon(6);
        line.addPoint(x0, y0);
        line.addPoint(x1, y1);
        DoublePolygon p1 = active(SIDE_1, 1) ? line.getLineIntersection(get(SIDE_1), 0, 1).keepNearestTo(x0, y0, 1) : new DoublePolygon();
        DoublePolygon p2 = active(SIDE_2, 1) ? line.getLineIntersection(get(SIDE_2), 0, 1).keepNearestTo(x0, y0, 1) : new DoublePolygon();
        double d1 = p1.npoints > 0 ? Geometry.getDist(x0, y0, p1.xpoints[0], p1.ypoints[0]) : Double.MAX_VALUE;
        double d2 = p2.npoints > 0 ? Geometry.getDist(x0, y0, p2.xpoints[0], p2.ypoints[0]) : Double.MAX_VALUE;
        return d1 < d2 && p1.npoints > 0 ? Geometry.getDist(x0, y0, p1.xpoints[0], p1.ypoints[0]):(p2.npoints > 0 ? -Geometry.getDist(x0, y0, p2.xpoints[0], p2.ypoints[0]):Double.NaN);
    }


    /**
     * For BI_POLE, fractions 0, 0.5 and 1 map to 1, 0 and −1, so the axis start is +1; other pole
     * types keep the raw fraction.
     */
    private double getXrel(double xf)
    {
        switch( poleType )
        {
            case Axis.BI_POLE:
                    xf = -(xf-0.5)*2d;
                break;
        }
        return xf;
    }

    /**
     * Projects a point onto the main line. The result holds: [0] the position along the axis (see
     * getXrel), [1] the signed offset as a fraction of half the width, [2] and [3] the projected
     * point, [4] width × 1.1 / length, [5] the distance to the projection and [6] 0. For example,
     * width 10 and offset 2.5 give 0.5. Without a main line all seven values are 0.
     */
    public double[] getRelativePosition(double x, double y)
    {
        double[] d = new double[7];
        if ( active(MAIN) )
        {
            DoublePolygon p = get(MAIN);
            double[] d2 = p.getProjectionOrthogonal(x, y);
            double xf = getXrel(d2[2]);
            d[0] = xf;
            d[2] = d2[0];
            d[3] = d2[1];
            double dist = getDistFromBoundary(d2[0], d2[1], x, y);
            // When width is NaN, twice the distance to the side crossing stands in for it, so the
            // offset becomes ±1 at the outline.
            double fw = Float.isNaN(width)?Math.abs(dist)*2:(double)width;
            double yf = 2*d2[3]/fw;
            boolean sign = true;
            // Beyond an end no side is crossed, so the sign comes from comparing the point's
            // turning angle at that end with the angle toward the first or last cut's side-1 end;
            // matching signs count as positive. This path reads points 1 and 2 or l−1 and l−2, so
            // the axis needs at least three points.
            if ( Double.isNaN(dist) )
            {
                double angle = Double.NaN;
                double angle2 = Double.NaN;
                if ( d2[2] < 0 )
                {
                    angle = Geometry.getSignedAngle(p.xpoints[0], p.ypoints[0], d2[0], d2[1], x, y);
                    DoublePolygon p2 = getTranservalAxis(1);
                    angle2 = Geometry.getSignedAngle(p.xpoints[2], p.ypoints[2], p.xpoints[1], p.ypoints[1], p2.xpoints[0], p2.ypoints[0]);
                }
                else
                {
                    int l = p.npoints-1;
                    angle = Geometry.getSignedAngle(p.xpoints[l], p.ypoints[l], d2[0], d2[1], x, y);
                    DoublePolygon p2 = getTranservalAxis(l-1);
                    angle2 = Geometry.getSignedAngle(p.xpoints[l-2], p.ypoints[l-2], p.xpoints[l-1], p.ypoints[l-1], p2.xpoints[0], p2.ypoints[0]);
                }
                sign = angle >= 0&&angle2 >= 0 || angle < 0&&angle2 < 0;
            }
            else
                sign = dist > 0;
            d[1] = sign ? yf : -yf;
            d[4] = (fw*1.1)/length;
            d[5] = Geometry.getDist(d2[0], d2[1], x, y);
            d[6] = 0;
        }
        return d;
    }

    /**
     * Polar coordinates of a point relative to the cell: [0] angle, [1] relative radial distance,
     * [2] region (position along the axis, or ±1 past a pole), [3] and [4] the origin used, [5]
     * absolute distance. For a point axis, or when isolated, the origin is the centre, with the
     * angle measured from the axis start. Past the ends the origin is the pole, with the angle
     * measured from its tip. Between the poles the angle is ±π/2 from the projection. Without a
     * short axis all six values are 0.
     */
    public double[] getRelativePolarCoord(double x, double y, boolean isolated)
    {
        double[] s = new double[6];
        DoublePolygon axis = get(SHORT_AXIS);
        if ( axis != null )
        {
            if ( status == POINT || isolated || axis.npoints == 1 )
            {
                DoublePolygon p2 = get(TRANSVERSAL_AXIS);
                DoublePolygon p1 = get(MAIN);
                if ( p1 != null && p1.npoints > 0 && p2 != null && p2.npoints > 1 )
                {
                    s[3] = center.x;
                    s[4] = center.y;
                    s[1] = getRelDistFromBoundary(center.x, center.y, x, y);
                    s[0] = Geometry.getAngle(p1.xpoints[0], p1.ypoints[0], center.x, center.y, x, y);
                    s[0] = s[1] > 0 ? s[0] : -s[0];
                    s[2] = 1;
                    s[5] = Geometry.getDist(center.x, center.y, x, y);
                }
            }
                else
            {
                double[] d2 = axis.getProjectionOrthogonal(x, y);
                double xf = getXrel(d2[2]);
                if ( Math.abs(xf) >= 1 )
                {
                    // With BI_POLE, positive positions lie toward the axis start, so they pick
                    // pole 0.
                    Pole pole = getPole(xf>0?0:1);
                    if ( pole != null )
                    if ( !Double.isNaN(pole.x) )
                 {
                        s[3] = pole.x;
                        s[4] = pole.y;
                        s[1] = getRelDistFromBoundary(pole.x, pole.y, x, y);
                        s[0] = Geometry.getAngle(pole.xTip, pole.yTip, pole.x, pole.y, x, y);
                        s[0] = s[1] > 0 ? s[0] : -s[0];
                        s[2] = xf>1?1:-1;
                        s[5] = Geometry.getDist(pole.x, pole.y, x, y);
                    }
                }
                else
                {
                    s[1] = getRelDistFromBoundary(d2[0], d2[1], x, y);
                    s[0] = s[1] > 0 ? Math.PI/2 : -Math.PI/2;
                    s[2] = xf;
                    s[3] = d2[0];
                    s[4] = d2[1];
                    s[5] = Geometry.getDist(d2[0], d2[1], x, y);
                }
            }
       }
       return s;
    }

    /**
     * Places a point on a cell taken as round in cross-section: theta = acos(|relative radial
     * distance|) and [2] = sin(theta); for example, 0.6 gives theta ≈ 0.927 and height 0.8. A
     * radial value above 1 lies outside the cell and gives theta 0. Slots [0], [1] and [5] come
     * from getRelativePosition. Without a short axis, height and theta are 0 and the angle comes
     * from the polar coordinates.
     */
    public double[] getRelative3DCoord(double x, double y, boolean isolated)
    {
        double[] s = new double[8];
        double[] rel = getRelativePosition(x, y);
        double[] relPolar = getRelativePolarCoord(x, y, isolated);
        DoublePolygon axis = get(SHORT_AXIS);
        if ( axis != null )
        {
            if ( status == POINT || isolated || axis.npoints == 1 )
            {
                DoublePolygon p2 = get(TRANSVERSAL_AXIS);
                DoublePolygon p1 = get(MAIN);
                if ( p2 != null && p1 != null && p2.npoints > 1 && p1.npoints > 0 )
                {
                    double aloat = Geometry.getAngle(p1.xpoints[0], p1.ypoints[0], p2.xpoints[1], p2.ypoints[1], x, y);
                    double theta = Math.abs(relPolar[1])>1?0:Math.acos(Math.abs(relPolar[1]));
                    s[0] = rel[0];
                    s[1] = rel[1];
                    s[2] = Math.sin(theta);
                    s[3] = s[1] > 0 ? -aloat : aloat;
                    s[4] = theta;
                    s[5] = rel[5];
                    s[6] = Geometry.getDist(p1.xpoints[0], p1.ypoints[0], p2.xpoints[1], p2.ypoints[1]);
                }
            }
            else
            {
                double theta = Math.abs(relPolar[1])>1?0:Math.acos(Math.abs(relPolar[1]));
                s[0] = rel[0];
                s[1] = rel[1];
                s[2] = Math.sin(theta);
                s[3] = relPolar[0];
                s[4] = theta;
                s[5] = rel[5];
                s[6] = getDistFromBoundary(rel[2], rel[3], x, y);
            }
        }
        else
        {
            s[0] = rel[0];
            s[1] = rel[1];
            s[2] = 0;
            s[3] = relPolar[0];
            s[4] = 0;
            s[5] = rel[5];
            s[6] = 0;
        }
        return s;
    }

    /**
     * Returns null when no pole is set; ties keep the first pole found.
     */
    public Pole getNearestPole(double x, double y)
    {
        Pole nearest_pole = null;
        if ( pole != null )
        {
            double dist_min = Double.MAX_VALUE;
            for ( Pole i:pole )
                if ( i != null )
                {
                    double dist = i.getCenterDistWith(x, y);
                    if ( dist < dist_min )
                    {
                        dist_min = dist;
                        nearest_pole = i;
                    }
                }
        }
        return nearest_pole;
    }

    /**
     * Aligns this axis with another. The other axis is translated so that both centres coincide.
     * If its start lies nearer this axis's end than its start, the poles are flipped, and the
     * transversal cuts are compared the same way to flip the sides. Returns true only when both
     * axes have main and transversal parts of at least two points.
     */
    public boolean setOrientation(Axis ax)
    {
        if (ax!=null)
            if (active(MAIN, 2) && active(TRANSVERSAL_AXIS, 2) && ax.active(MAIN, 2) && ax.active(TRANSVERSAL_AXIS, 2))
            {
                DoublePolygon t0 = get(TRANSVERSAL_AXIS);
                DoublePolygon l0 = get(MAIN);
                DoublePolygon t1 = ax.get(TRANSVERSAL_AXIS);
                DoublePolygon l1 = ax.get(MAIN);
                double dx = ax.getCenter().x - center.x;
                double dy = ax.getCenter().y - center.y;
                double dist1 = Geometry.getDist(l0.xpoints[0], l0.ypoints[0], l1.xpoints[0]-dx, l1.ypoints[0]-dy);
                double dist2 = Geometry.getDist(l0.xpoints[l0.npoints-1], l0.ypoints[l0.npoints-1], l1.xpoints[0]-dx, l1.ypoints[0]-dy);
                double dist3 = Geometry.getDist(t0.xpoints[0], t0.ypoints[0], t1.xpoints[0]-dx, t1.ypoints[0]-dy);
                double dist4 = Geometry.getDist(t0.xpoints[t0.npoints-1], t0.ypoints[t0.npoints-1], t1.xpoints[0]-dx, t1.ypoints[0]-dy);
                if ( dist1 > dist2 )
                    flipPoles();
                if ( dist3 > dist4 )
                    flipSides();
                return true;
            }
        return false;
    }

    /**
     * Orders sides and halves by a named property: slot 0 ends up with the smaller value, or the
     * larger one when the name starts with "-". Halves are reordered by flipping the poles, since
     * half 0 follows the axis start. NaN values and empty names leave the order unchanged.
     */
    public void setOrientation(String side_property, String half_property)
    {
        if ( side_property.length() > 0 )
        if ( side != null )
            if ( side[0] != null && side[1] != null )
            {
                boolean reverse = side_property.startsWith("-");
                String property = reverse ? side_property.substring(1) : side_property;
                double d1 = reverse ? side[1].getProperty().getD(property, Double.NaN) : side[0].getProperty().getD(property, Double.NaN);
                double d2 = reverse ? side[0].getProperty().getD(property, Double.NaN) : side[1].getProperty().getD(property, Double.NaN);
                if ( !Double.isNaN(d1)&&!Double.isNaN(d2)&&d1 > d2 )
                    flipSides();
            }
        if ( half_property.length() > 0 )
        if ( half != null )
            if ( half[0] != null && half[1] != null )
            {
                boolean reverse = half_property.startsWith("-");
                String property = reverse ? half_property.substring(1) : half_property;
                double d1 = reverse ? half[1].getProperty().getD(property, Double.NaN) : half[0].getProperty().getD(property, Double.NaN);
                double d2 = reverse ? half[0].getProperty().getD(property, Double.NaN) : half[1].getProperty().getD(property, Double.NaN);
                if ( !Double.isNaN(d1)&&!Double.isNaN(d2)&&d1 > d2 )
                    flipPoles();
            }
    }

    /**
     * Reverses only the parts already cached (reverse does not build parts) and drops MERGED_SIDE
     * so it is rebuilt from the reversed sides; the pole and half slots are swapped to follow the
     * new start.
     */
    public void flipPoles()
    {
        reverse(new int[] {MAIN, SIDE_1, SIDE_2, SUB_SIDE_1, SUB_SIDE_2, SHORT_AXIS}); //DoublePolygon reversion!
        set(MERGED_SIDE, null);
        flip(pole);
        flip(half);
    }

    /**
     * Reversing the transversal cut keeps its first point on the new side 1; swapping through flip
     * builds both side polygons if they are missing.
     */
    public void flipSides()
    {
        reverse(new int[] {TRANSVERSAL_AXIS}); //DoublePolygon reversion!
        flip(SIDE_1, SIDE_2);
        flip(SUB_SIDE_1, SUB_SIDE_2);
        flip(side);
    }

    private void reverse(int[] val)
    {
        for ( int i:val )
        {
            DoublePolygon p = get(i, false);
            if ( p != null )
                p.reverse();
        }
    }

    public Overlay setToOverlay(Overlay overlay)
    {
        return setToOverlay(overlay, null, true);
    }

    public Overlay setToOverlay(Overlay overlay, Display display)
    {
        return setToOverlay(overlay, display, true);
    }

    /**
     * Adds each enabled part as a ROI placed at the parent slice plus one with line width 0;
     * nothing is added when isMain is false. The transversal cut is left out for UNI_POLE axes. A
     * null display is replaced by one built from the parent's parameters, which needs a parent.
     */
    public Overlay setToOverlay(Overlay overlay, Display display, boolean isMain)
    {
        Overlay over = overlay != null ? overlay : new Overlay();
        Display displ = display != null ? display : new Display(parent.getParameters());
        double line_width = 0;
        if ( isMain )
            if ( displ.rawBoundary.active)
                over.add(getRoi(RAW_BOUNDARY, parent.getSlice()+1, displ.rawBoundary.color, line_width));
        if ( isMain )
            if ( displ.longAxis.active)
                over.add(getRoi(MAIN, parent.getSlice()+1, displ.longAxis.color, line_width));
        if ( isMain )
            if ( displ.shortAxis.active)
                over.add(getRoi(SHORT_AXIS, parent.getSlice()+1, displ.shortAxis.color, line_width));
        if ( isMain )
            if ( displ.side1.active)
                over.add(getRoi(SIDE_1, parent.getSlice()+1, displ.side1.color, line_width, true));
        if ( isMain )
            if ( displ.longSubAxis.active)
            {
                over.add(getRoi(SUB_SIDE_1, parent.getSlice()+1, displ.longSubAxis.color, line_width, true));
                over.add(getRoi(SUB_SIDE_2, parent.getSlice()+1, displ.longSubAxis.color, line_width, true));
            }
        if ( isMain )
            if ( displ.side2.active)
                over.add(getRoi(SIDE_2, parent.getSlice()+1, displ.side2.color, line_width, true));
        if ( isMain )
            if ( poleType != UNI_POLE )
                if ( displ.transAxis.active)
                    over.add(getRoi(TRANSVERSAL_AXIS, parent.getSlice()+1, displ.transAxis.color, line_width));
        if ( isMain )
            if ( displ.mainAxis.active)
                over.add(getRoi(MAIN_AXIS, parent.getSlice()+1, displ.mainAxis.color, line_width));
        if ( isMain )
            if ( displ.pole1.active)
                if ( pole != null )
                    if ( pole.length > 0)
                        if ( pole[0] != null)
                            pole[0].setToOverlay(over, parent.getSlice()+1, displ.pole1.color, line_width, true);
        if ( isMain )
            if ( displ.pole2.active)
                if ( pole != null )
                    if ( pole.length > 1)
                        if ( pole[1] != null)
                            pole[1].setToOverlay(over, parent.getSlice()+1, displ.pole2.color, line_width, true);
        return over;
    }

    public DoublePolygon getTranservalAxisRel(double rel)
    {
        return getTranservalAxisRel(rel, get(MAIN), get(SIDE_1), get(SIDE_2));
    }

    /**
     * Cut across the cell at fraction rel of the main line: a three-point piece around that
     * position gives the perpendicular, and the crossing with each side nearest its middle point
     * becomes an end, so the result runs from side 1 through the axis to side 2. It stays empty
     * when the piece around rel does not have three points.
     */
    public static DoublePolygon getTranservalAxisRel(double rel, DoublePolygon main, DoublePolygon side1, DoublePolygon side2)
    {
        DoublePolygon cl = new DoublePolygon(6);
        DoublePolygon p = main.getExtrapolatedPosition(rel, true);
        if ( p != null )
            if ( p.npoints == 3 )
            {
                DoublePolygon p2 = p.getPerpendicularAxis(1, DELTA_PERPENDICULAR_AXIS);
                DoublePolygon p2_point1 = p2.getLineIntersection(side1);
                DoublePolygon p2_point2 = p2.getLineIntersection(side2);
                p2_point1 = p2_point1.keepNearestTo(p2.xpoints[1], p2.ypoints[1], 1);
                p2_point2 = p2_point2.keepNearestTo(p2.xpoints[1], p2.ypoints[1], 1);
                cl.addPoint(p2_point1, 0);
                cl.addPoint(p2, 1);
                cl.addPoint(p2_point2, 0);
            }
        return cl;
    }

    /**
     * Cuts across the cell at the fraction where the point projects onto the main line.
     */
    public DoublePolygon getTranservalAxis(double x0, double y0)
    {
        double[] d2 = active(MAIN) ? get(MAIN).getProjectionOrthogonal(x0, y0) : new double[7];
        return getTranservalAxisRel(d2[2]);
    }

    public DoublePolygon getTranservalAxis(int index)
    {
        return getTranservalAxis(index, get(MAIN), get(SIDE_1), get(SIDE_2));
    }

    /**
     * Like the fractional version, but at an existing axis point, which becomes the cut's middle
     * point.
     */
    public static DoublePolygon getTranservalAxis(int index, DoublePolygon main, DoublePolygon side1, DoublePolygon side2)
    {
        DoublePolygon cl = new DoublePolygon(6);
        DoublePolygon p2 = main.getPerpendicularAxis(index, DELTA_PERPENDICULAR_AXIS);
        DoublePolygon p2_point1 = p2.getLineIntersection(side1);
        DoublePolygon p2_point2 = p2.getLineIntersection(side2);
        p2_point1 = p2_point1.keepNearestTo(p2.xpoints[1], p2.ypoints[1], 1);
        p2_point2 = p2_point2.keepNearestTo(p2.xpoints[1], p2.ypoints[1], 1);
        cl.addPoint(p2_point1, 0);
        cl.addPoint(main, index);
        cl.addPoint(p2_point2, 0);
        return cl;
    }

    public static DoublePolygon getTranservalAxis(int index, DoublePolygon main, DoublePolygon side)
    {
        return getTranservalAxis(index, main, side, DELTA_PERPENDICULAR_AXIS);
    }

    /**
     * Uses one closed outline instead of two sides: the perpendicular is split at its middle into
     * two half-lines, the first reversed so both start at the axis point, and each keeps the
     * outline crossing nearest that point. Callers treat a result of three points as a complete
     * cut.
     */
    public static DoublePolygon getTranservalAxis(int index, DoublePolygon main, DoublePolygon side, int dx)
    {
        DoublePolygon cl = new DoublePolygon(6);
        DoublePolygon axis = main.getPerpendicularAxis(index, dx);
        DoublePolygon axis_1 = axis.sub(0, 1);
        axis_1.reverse();
        DoublePolygon axis_2 = axis.sub(1, 2);
        DoublePolygon p2_point1 = axis_1.getLineIntersection(side, 0, 1);
        DoublePolygon p2_point2 = axis_2.getLineIntersection(side, 0, 1);
        p2_point1 = p2_point1.keepNearestTo(axis.xpoints[1], axis.ypoints[1], 1);
        p2_point2 = p2_point2.keepNearestTo(axis.xpoints[1], axis.ypoints[1], 1);
        cl.addPoint(p2_point1, 0);
        cl.addPoint(main, index);
        cl.addPoint(p2_point2, 0);
        return cl;
    }

    /**
     * Spreads the slice to poles and septa as well; both arrays must be non-null, which the
     * constructor ensures.
     */
    public final void setSlice(int slice)
    {
        this.slice = slice;
        for( Pole i:pole )
            if ( i != null)
                i.setSlice(slice);
        for( Septum i:septum )
            if ( i != null)
                i.setSlice(slice);
    }

    /**
     * Measures the signal inside the merged side when multiAxis is set, or inside the outline
     * otherwise, and also updates the halves and sides; an axis with status WRONG returns null
     * without measuring anything.
     */
    public Statistics getSignal(int channel, ImageProcessor ip, double min_intensity, double background, Statistics s)
    {
        Statistics sub_s = null;
        if ( status != WRONG )
        {
            sub_s = Boundary.getSignal(ip, multiAxis ? getRoi(MERGED_SIDE):boundary.getRoi(), min_intensity, background, s);
            if ( sub_s != null )
                if ( pole != null )
                    for ( int i = 0; i < pole.length; i++)
                        if ( pole[i] != null )
                            if ( pole[i].getRoi() != null )
                            {
                            }
            if ( half != null )
                for ( Boundary i:half )
                    if ( i != null )
                        i.setSignal(channel, ip, s, min_intensity);
            if ( side != null )
                for ( Boundary i:side )
                    if ( i != null )
                        i.setSignal(channel, ip, s, min_intensity);
        }
        return sub_s;
    }

    /**
     * Both ends for BI_POLE, only the start for UNI_POLE, and an empty polygon for NO_POLE or
     * without a main line.
     */
    public DoublePolygon getExtremities()
    {
        DoublePolygon extremities = new DoublePolygon();
        if ( active(MAIN) )
        {
            DoublePolygon axis = get(MAIN);
            switch( poleType )
            {
                case BI_POLE:
                    extremities.addPoint(axis.xpoints[0], axis.ypoints[0]);
                    extremities.addPoint(axis.xpoints[axis.npoints-1], axis.ypoints[axis.npoints-1]);
                    break;
                case UNI_POLE:
                    extremities.addPoint(axis.xpoints[0], axis.ypoints[0]);
                    break;
            }
        }
        return extremities;
    }

    /**
     * A null ROI counts as type 0, the ImageJ rectangle type, so the result is false.
     */
    public static boolean isPolyLine(Roi roi)
    {
        int roi_type = roi!=null?roi.getType():0;
        return roi_type == Roi.POLYLINE || roi_type == Roi.FREELINE || roi_type == Roi.LINE;
    }

    public static ArrayList<String> getListProperty()
    {
        String[] prop = {"LENGTH", "CURVATURE", "SINUOSITY", "ANGULARITY", "TIP", "TIP.x1", "TIP.y1", "TIP.x2", "TIP.y2"};
        return new ArrayList(Arrays.asList(prop));
    }

    /**
     * Slot indices into the lazy polygon cache; NB_AXIS is its size and must stay one more than
     * the largest index.
     */
    public static final int MAIN = 0;
    public static final int SIDE_1 = 1;
    public static final int SIDE_2 = 2;
    public static final int SUB_SIDE_1 = 3;
    public static final int SUB_SIDE_2 = 4;
    public static final int MERGED_SIDE = 5;
    public static final int TRANSVERSAL_AXIS = 6;
    public static final int SIDE_BOUNDARY_1 = 7;
    public static final int SIDE_BOUNDARY_2 = 8;
    public static final int HALF_BOUNDARY_1 = 9;
    public static final int HALF_BOUNDARY_2 = 10;
    public static final int POLE_1 = 11;
    public static final int POLE_2 = 12;
    public static final int SHORT_AXIS = 13;
    public static final int MAIN_AXIS = 14;
    public static final int SHEATH_AXIS = 15;
    public static final int RAW_BOUNDARY = 16;
    public static final int NB_AXIS = 17;

    /**
     * The stored line behind everything else; the cached MAIN slot is filled from it and can later
     * be replaced through set() without changing this field.
     */
    private DoublePolygon main;
    /**
     * Lazy cache of derived shapes, cleared by setAxis and not serialized.
     */
    private transient DoublePolygon polygon[];
}
