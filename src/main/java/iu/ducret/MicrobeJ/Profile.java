package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.util.Arrays;

/**
 * Intensity profile along a line or a polygon. Each point of the line gives one value: the
 * pixels sampled across the line over the given thickness (1 pixel apart), reduced with the
 * statistic Geometry.STATISTIC_NAME[mode]. Pixels outside the image are left out.
 */
public class Profile {

    private final double[] profile, x, y;

    /**
     * Samples the ROI about every pixel of its length; getX and getY give the sampled points.
     */
    public Profile(ImageProcessor ip, Roi roi, int thickness, int mode) {
        DoublePolygon line = new DoublePolygon(roi);
        // Resamples the line with points about 1 pixel apart, so there is one profile value per
        // pixel of length and a width sample lands on every one of them.
        line.interpolate(1.0);
        profile = getProfil(ip, line, thickness, mode);
        // Trimmed to npoints so that x, y and the profile have one entry per sampled point and
        // line up by index.
        x = DoublePolygon.toDoubleArray(Arrays.copyOf(line.xpoints, line.npoints));
        y = DoublePolygon.toDoubleArray(Arrays.copyOf(line.ypoints, line.npoints));
    }

    public double[] getProfile() {
        return profile;
    }

    public double[] getX() {
        return x;
    }

    public double[] getY() {
        return y;
    }

    /**
     * The pixel value at each point of the line.
     */
    public static double[] getProfil(ImageProcessor ip, DoublePolygon line) {
        double[] p = new double[line.npoints];
        for (int i = 0; i < line.npoints; i++) {
            p[i] = getValue(ip, line.xpoints[i], line.ypoints[i]);
        }
        return p;
    }

    /**
     * One value per point of the line: the statistic mode of the width values sampled across the
     * line at that point, centred on it. A width of 1 or less gives the value at the point.
     */
    public static double[] getProfil(ImageProcessor ip, DoublePolygon line, int width, int mode) {
        if (width <= 1) {
            return getProfil(ip, line);
        }
        double[] p = new double[line.npoints];
        // One buffer for every point, overwritten in full before each statistic.
        double[] across = new double[width];
        for (int i = 0; i < line.npoints; i++) {
            // the two ends of a perpendicular width - 1 long, so the samples are 1 pixel apart
            DoublePolygon perpendicular = line.getPerpendicularAxis(i, Axis.DELTA_PERPENDICULAR_AXIS, width - 1, false);
            double x0 = perpendicular.xpoints[0];
            double y0 = perpendicular.ypoints[0];
            // Width samples make width - 1 steps from one end to the other: for width 5 the ends
            // are 4 apart, dx and dy form a unit step, and k = 0..4 reaches both ends.
            double dx = (perpendicular.xpoints[1] - x0) / (width - 1);
            double dy = (perpendicular.ypoints[1] - y0) / (width - 1);
            for (int k = 0; k < width; k++) {
                across[k] = getValue(ip, x0 + k * dx, y0 + k * dy);
            }
            p[i] = Geometry.getStat(mode, across);
        }
        return p;
    }

    /**
     * The value at (x, y) with the processor's interpolation: the nearest pixel for
     * NEAREST_NEIGHBOR, otherwise interpolated. NaN outside the image.
     */
    private static double getValue(ImageProcessor ip, double x, double y) {
        // Written as a negation so that a NaN coordinate, which fails every comparison, also gives
        // NaN. The bound is -1 rather than 0 so that a point such as x = -0.4 still counts and
        // rounds to pixel 0.
        if (!(x > -1 && x < ip.getWidth() && y > -1 && y < ip.getHeight())) {
            return Double.NaN;
        }
        if (ip.getInterpolationMethod() == ImageProcessor.NEAREST_NEIGHBOR) {
            // Clamped because a point inside the bounds can still round off the image: x = 99.7 on
            // a 100-wide image rounds to 100 and becomes 99, and x = -0.6 rounds to -1 and becomes
            // 0.
            int xi = Math.max(0, Math.min(ip.getWidth() - 1, (int) Math.round(x)));
            int yi = Math.max(0, Math.min(ip.getHeight() - 1, (int) Math.round(y)));
            return ip.getPixelValue(xi, yi);
        }
        return ip.getInterpolatedValue(x, y);
    }
}
