/*
 * Holds a point either as cartesian x,y with absolute xAbs,yAbs, or in a polar form with phi,
 * theta, r and p, or as empty. The mode chosen by the constructor decides what each method
 * computes: distance, angle, midpoint and arithmetic methods produce numbers only for cartesian
 * points, and otherwise return NaN or an empty Coordinate. Two polar points yield a distance only
 * when their p values match, through Geometry.getArc.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;
import java.text.DecimalFormat;

public class Coordinate implements Serializable {
    /**
     * x,y are the working position; xAbs,yAbs are carried along by getCenter, add and substract.
     */
    double x, y, z, phi, theta, r, p, xAbs, yAbs;

    int mode;
    /**
     * Mode constants; an empty Coordinate leaves every field at 0.
     */
    public static final int MODE_EMPTY = 0, MODE_CARTESIAN_COORDINATE = 1, MODE_POLAR_COORDINATE = 2;
    public Particle parent;

    public Coordinate() {
        // Every numeric method returns NaN or an empty Coordinate for this mode.
        mode = MODE_EMPTY;
    }

    public Coordinate(double x, double y) {
        this(x, y, x, y);
    }

    public Coordinate(double x, double y, double xAbs, double yAbs) {
        this.x = x;
        this.y = y;
        this.xAbs = xAbs;
        this.yAbs = yAbs;
        // Polar fields are NaN in cartesian mode.
        phi = Double.NaN;
        theta = Double.NaN;
        r = Double.NaN;
        mode = MODE_CARTESIAN_COORDINATE;
    }

    public Coordinate(double x, double y, double xAbs, double phi, double theta, double r, double p) {
        // Passes y as yAbs and x as xAbsBody.
        this(x, y, xAbs, phi, theta, r, p, y, x);
    }

    public Coordinate(double x, double y, double xAbs, double phi, double theta, double r, double p, double yAbs, double xAbsBody) {
        this.x = x;
        this.y = y;
        // In polar mode z repeats y, and toString prints it as the third position value.
        this.z = y;
        this.phi = phi;
        this.theta = theta;
        this.r = r;
        this.p = p;
        mode = MODE_POLAR_COORDINATE;
    }

    public double getDist(Coordinate point) {
        // Only cartesian-to-cartesian pairs and polar pairs with equal p give a value; any other
        // pair or a null point gives NaN.
        if (point != null)
            switch (mode) {
                case MODE_CARTESIAN_COORDINATE:
                    switch (point.mode) {
                        case MODE_CARTESIAN_COORDINATE:
                            return Geometry.getDist(x, y, point.x, point.y);
                        case MODE_POLAR_COORDINATE:
                            // TODO
                    }
                    break;
                case MODE_POLAR_COORDINATE:
                    if (point.mode == MODE_POLAR_COORDINATE && p == point.p)
                        return Geometry.getArc(1, theta, phi, point.theta, point.phi);
                    break;
            }
        return Double.NaN;
    }

    public double getDist() {
        // Distance from the origin.
        return getDist(0, 0);
    }

    public double getDist(double x, double y) {
        switch (mode) {
            case MODE_CARTESIAN_COORDINATE:
                return Geometry.getDist(this.x, this.y, x, y);
            case MODE_POLAR_COORDINATE:
                // TODO
        }
        return Double.NaN;
    }

    public double getSignedAngle() {
        switch (mode) {
            case MODE_CARTESIAN_COORDINATE:
                // Passes (1, 0), the origin and the point in that order, so the angle is taken at
                // the origin against the positive x direction.
                return Geometry.getSignedAngle(1, 0, 0, 0, x, y);
            case MODE_POLAR_COORDINATE:
                // TODO
        }
        return Double.NaN;
    }

    public double getSignedAngle(Coordinate mid) {
        if (mid != null)
            switch (mode) {
                case MODE_CARTESIAN_COORDINATE:
                    // Same as above but about this point, with (x + 1, y) as the reference
                    // direction.
                    return Geometry.getSignedAngle(x + 1, y, x, y, mid.x, mid.y);
                case MODE_POLAR_COORDINATE:
                    // TODO
            }
        return Double.NaN;
    }

    public double getAngle(Coordinate mid, Coordinate end) {
        // Unsigned version; a NaN result stays NaN.
        return Math.abs(getSignedAngle(mid, end));
    }

    public double getSignedAngle(Coordinate mid, Coordinate end) {
        if (mid != null && end != null)
            switch (mode) {
                case MODE_CARTESIAN_COORDINATE:
                    return Geometry.getSignedAngle(x, y, mid.x, mid.y, end.x, end.y);
                case MODE_POLAR_COORDINATE:
                    // TODO
            }
        return Double.NaN;
    }

    public static double getSignedAngle(Coordinate angle, Coordinate midSource, Coordinate mid, Coordinate end) {
        if (angle != null && midSource != null && mid != null && end != null)
            switch (angle.mode) {
                case MODE_CARTESIAN_COORDINATE:
                    // Shifts the angle point by mid - midSource, so it sits relative to mid as it
                    // did relative to midSource: angle (5, 5), midSource (4, 4), mid (0, 0) gives
                    // (1, 1). Only angle's mode is checked.
                    return Geometry.getSignedAngle(angle.x - (midSource.x - mid.x), angle.y - (midSource.y - mid.y), mid.x, mid.y, end.x, end.y);
                case MODE_POLAR_COORDINATE:
                    // TODO
            }
        return Double.NaN;
    }

    public Coordinate getCenter(Coordinate coordinate) {
        return getCenter(coordinate, 0.5);
    }

    /**
     * Linear interpolation applied to both position pairs: delta 0 gives this point, 1 the other,
     * and this (0, 0) with other (10, 4) at delta 0.25 gives (2.5, 1).
     */
    public Coordinate getCenter(Coordinate coordinate, double delta) {
        if (coordinate != null)
            switch (mode) {
                case MODE_CARTESIAN_COORDINATE:
                    return new Coordinate(x * (1 - delta) + coordinate.x * delta, y * (1 - delta) + coordinate.y * delta, xAbs * (1 - delta) + coordinate.xAbs * delta, yAbs * (1 - delta) + coordinate.yAbs * delta);
                case MODE_POLAR_COORDINATE:
                    // TODO
            }
        return new Coordinate();
    }

    public Coordinate add(Coordinate coordinate) {
        if (coordinate != null)
            switch (mode) {
                case MODE_CARTESIAN_COORDINATE:
                    // Component-wise sum of both the working and absolute positions; only this
                    // point's mode is checked.
                    return new Coordinate(x + coordinate.x, y + coordinate.y, xAbs + coordinate.xAbs, yAbs + coordinate.yAbs);
                case MODE_POLAR_COORDINATE:
                    // TODO
            }
        return new Coordinate();
    }

    public Coordinate substract(Coordinate coordinate) {
        if (coordinate != null)
            switch (mode) {
                case MODE_CARTESIAN_COORDINATE:
                    // Component-wise difference, under the same rules as add.
                    return new Coordinate(x - coordinate.x, y - coordinate.y, xAbs - coordinate.xAbs, yAbs - coordinate.yAbs);
                case MODE_POLAR_COORDINATE:
                    // TODO
            }
        return new Coordinate();
    }

    @Override
    public String toString() {
        DecimalFormat df = new DecimalFormat("0.0");
        // Object.toString gives the class name and hash, with the package prefix stripped here;
        // values are printed to one decimal, and an empty Coordinate prints no values.
        String s = super.toString().replace("iu.ducret.MicrobeJ.", "");
        switch (mode) {
            case MODE_CARTESIAN_COORDINATE:
                s += " : (" + df.format(x) + ";" + df.format(y) + ")";
                break;
            case MODE_POLAR_COORDINATE:
                s += " : (" + df.format(x) + ";" + df.format(y) + ";" + df.format(z) + ") - (" + df.format(phi) + ";" + df.format(theta) + ";" + df.format(r) + ";" + df.format(p) + ")";
                break;
        }
        return s;
    }
}
