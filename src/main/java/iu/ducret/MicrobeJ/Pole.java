package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.PointRoi;
import ij.gui.Roi;

import java.awt.Color;
import java.io.Serializable;

/**
 * One end of a cell, at the first point of an axis (Axis builds the second pole from the reversed
 * axis). Along the axis, from the outline inwards:
 * <ul>
 * <li>the tip (xTip, yTip): the first axis point, where the axis meets the outline;</li>
 * <li>the pole point (x, y): where the rounded end meets the body of the cell, one end radius
 * from the tip; the short axis runs between the pole points of both ends;</li>
 * <li>the base (xBase, yBase): one end radius further in, the reference of the pole's direction
 * (angles are measured at the pole point from the base).</li>
 * </ul>
 * The pole outline (getPolygon) is the part of the cell outline beyond the pole point, around the
 * tip; its centroid is the centre (xCenter, yCenter), from which the pole's distances are taken.
 */
public class Pole implements Serializable {

    public float x, y, xTip, yTip, xBase, yBase, xCenter, yCenter;
    private final DoublePolygon polygon;

    /**
     * mode is the outline mode of the cell (1 filament, 2 medial axis, 3 rod-shaped outline) and
     * width its mean width in pixels. On a rod-shaped outline, which is a sheath of that width,
     * and on a filament the end radius is half the width. On a medial axis outline it is measured
     * at the end: the distance from the tip of the first axis point that lies as far from the tip
     * as from the sides (the centre of the circle fitting into the end), so blunt and pointed ends
     * get their own radius. A pole point farther than half the axis is kept at half the axis, so
     * the two poles of a short cell meet in the middle; the base stays within the axis.
     */
    public Pole(DoublePolygon boundary, DoublePolygon axis, int mode, double width) {
        polygon = new DoublePolygon(DoublePolygon.POLYLINE);
        // An empty axis leaves every point NaN and the pole outline empty: getRoi returns null and
        // setToOverlay adds nothing.
        if (axis.npoints == 0) {
            x = y = xTip = yTip = xBase = yBase = xCenter = yCenter = Float.NaN;
            return;
        }
        xTip = axis.xpoints[0];
        yTip = axis.ypoints[0];
        double length = axis.getLength(true);
        // Measured on a medial axis outline, or when width is not positive or NaN. A width of 8 on
        // a rod-shaped outline gives radius 4, the pole point 4 from the tip and the base 8.
        double radius = mode == Boundary.MODE_MEDIAN_AXIS || !(width > 0) ? getEndRadius(boundary, axis) : Double.NaN;
        // When nothing was measured, half the width is used, or 0 without a width, putting the
        // pole point and the base on the tip.
        radius = !Double.isNaN(radius) ? radius : (width > 0 ? width / 2 : 0);
        // Axis length 6 with radius 4: the pole point is at 3 (half the axis) and the base at 6
        // (the axis end).
        FloatPoint point = getPoint(axis, Math.min(radius, length / 2));
        FloatPoint base = getPoint(axis, Math.min(2 * radius, length));
        x = point.x;
        y = point.y;
        xBase = base.x;
        yBase = base.y;
        setPolygon(boundary, axis);
        FloatPoint center = polygon.npoints > 0 ? new DoublePolygon(polygon.xpoints, polygon.ypoints, DoublePolygon.POLYGON).getCentroid() : new FloatPoint(xTip, yTip);
        xCenter = center.x;
        yCenter = center.y;
    }

    /**
     * The distance from the tip of the first axis point whose transversal line across the outline
     * is at most twice that distance long, or NaN when none is found in the first half of the
     * axis.
     */
    private static double getEndRadius(DoublePolygon boundary, DoublePolygon axis) {
        double half = axis.getLength(true) / 2;
        double dist = 0;
        // The distance is taken to point i before its transversal is tested; the search ends once
        // it passes half the axis.
        for (int i = 1; i < axis.npoints && dist <= half; i++) {
            dist += Geometry.getDist(axis.xpoints[i - 1], axis.ypoints[i - 1], axis.xpoints[i], axis.ypoints[i]);
            DoublePolygon transversal = Axis.getTranservalAxis(i, axis, boundary);
            if (transversal.npoints > 2 && transversal.getLength(true) / 2 <= dist) {
                return dist;
            }
        }
        return Double.NaN;
    }

    /**
     * The axis point at the given distance along the axis from its first point.
     */
    private static FloatPoint getPoint(DoublePolygon axis, double dist) {
        double length = axis.getLength(true);
        // A zero-length axis gives its first point.
        return length > 0 ? axis.getExtrapolatedPoint(dist / length) : new FloatPoint(axis.xpoints[0], axis.ypoints[0]);
    }

    /**
     * The outline points around the tip that lie beyond the pole point, seen along the direction
     * from the pole point to the tip, as a polyline running through the tip.
     */
    private void setPolygon(DoublePolygon boundary, DoublePolygon axis) {
        int n = boundary.npoints;
        if (n == 0) {
            return;
        }
        double ux = xTip - x;
        double uy = yTip - y;
        // When the pole point is on the tip, the direction of the first axis segment is used
        // instead.
        if (ux == 0 && uy == 0 && axis.npoints > 1) {
            ux = axis.xpoints[0] - axis.xpoints[1];
            uy = axis.ypoints[0] - axis.ypoints[1];
        }
        int tip = boundary.getNearestIndex(xTip, yTip);
        // steps from the tip along the outline, forwards and backwards, while beyond the pole point
        int forward = 0;
        // Indices wrap around, as the outline is closed.
        while (forward < n - 1 && isBeyond(boundary, (tip + forward + 1) % n, ux, uy)) {
            forward++;
        }
        int backward = 0;
        // Limited by forward so that no outline point is taken twice: with n 10 and forward 9,
        // backward stays 0.
        while (backward < n - 1 - forward && isBeyond(boundary, (tip - backward - 1 + n) % n, ux, uy)) {
            backward++;
        }
        for (int i = -backward; i <= forward; i++) {
            int j = (tip + i + n) % n;
            polygon.addPoint(boundary.xpoints[j], boundary.ypoints[j]);
        }
    }

    private boolean isBeyond(DoublePolygon boundary, int i, double ux, double uy) {
        // Dot product with the direction to the tip: points on the tip's side of the line through
        // the pole point, across the axis, are beyond it; points on that line count as beyond.
        return (boundary.xpoints[i] - x) * ux + (boundary.ypoints[i] - y) * uy >= 0;
    }

    public DoublePolygon getPolygon() {
        return polygon;
    }

    public Roi getRoi() {
        return polygon.npoints > 0 ? polygon.getRoi() : null;
    }

    public void setSlice(int slice) {
        polygon.setSlice(slice);
    }

    public double getCenterDistWith(double x, double y) {
        return Geometry.getDist(xCenter, yCenter, x, y);
    }

    public double getCenterDistWith(Pole pole) {
        return Geometry.getDist(xCenter, yCenter, pole.xCenter, pole.yCenter);
    }

    public double getTipDistWith(double x, double y) {
        return Geometry.getDist(xTip, yTip, x, y);
    }

    /**
     * Adds the pole outline on the given position (1-based), and with showTip a point on the tip.
     */
    public Overlay setToOverlay(Overlay overlay, int position, Color color, double lineWidth, boolean showTip) {
        if (polygon.npoints > 0) {
            overlay.add(polygon.getRoi("", position, color, lineWidth));
        }
        // A NaN tip comes from an empty axis.
        if (showTip && !Float.isNaN(xTip)) {
            PointRoi tip = new PointRoi(xTip, yTip);
            tip.setStrokeColor(color);
            tip.setPosition(position);
            overlay.add(tip);
        }
        return overlay;
    }
}
