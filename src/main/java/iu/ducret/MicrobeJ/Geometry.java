package iu.ducret.MicrobeJ;

import ij.measure.CurveFitter;
import ij.plugin.filter.MaximumFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Static numeric helpers: distances and angles (radians), statistics of arrays, 1-D filters,
 * histograms, cumulative sums, Douglas-Peucker simplification, maxima and curve fits. The array
 * statistics skip NaN entries, which mark missing values.
 */
public class Geometry {

    /**
     * Names of the statistics of getStat, by index. Entry 11 is shown as "mean±stdev" by
     * Result.getStatS; getStat itself returns the mean for it.
     */
    public static final String[] STATISTIC_NAME = {"Sum", "Mean", "Stdev", "Median", "Min", "Max", "Count", "SEM", "Q1", "Q3", "CV", "Mean±Stdev"};

    // Distances and angles

    public static double getDist(double x1, double y1, double x2, double y2) {
        return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    /**
     * Angle at O from OA to OB in radians, in (-π, π], positive when the turn is counter-clockwise
     * on screen (y pointing down).
     */
    public static double getSignedAngle(double xA, double yA, double xO, double yO, double xB, double yB) {
        double ax = xA - xO, ay = yA - yO, bx = xB - xO, by = yB - yO;
        // Cross product over dot product. Example: A (1, 0), O (0, 0), B (0, 1) gives atan2(-1, 0)
        // = -π/2, a clockwise turn on screen.
        return Math.atan2(ay * bx - ax * by, ax * bx + ay * by);
    }

    /**
     * Unsigned angle AOB at O in radians, from 0 to π (π for A, O, B in line with O between).
     */
    public static double getAngle(double xA, double yA, double xO, double yO, double xB, double yB) {
        return Math.abs(getSignedAngle(xA, yA, xO, yO, xB, yB));
    }

    /**
     * Angle in radians, from 0 to π, between the directions of the segments 1→2 and 3→4; 0 when
     * both point the same way.
     */
    public static double getAngle(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        double ax = x2 - x1, ay = y2 - y1, bx = x4 - x3, by = y4 - y3;
        // Example: (0, 0)-(1, 0) and (0, 0)-(-1, 0) point opposite ways and give π.
        return Math.abs(Math.atan2(ax * by - ay * bx, ax * bx + ay * by));
    }

    /**
     * Great-circle distance on a sphere of radius r between two points given by theta (azimuth,
     * the longitude) and phi (elevation, the latitude), in radians.
     */
    public static double getArc(int r, double theta1, double phi1, double theta2, double phi2) {
        double s = Math.sin((phi2 - phi1) / 2);
        double t = Math.sin((theta2 - theta1) / 2);
        // Haversine form; h is capped at 1 so rounding cannot push asin out of its domain.
        double h = s * s + Math.cos(phi1) * Math.cos(phi2) * t * t;
        // Example: r 10 and two points on the equator a quarter turn apart give 10·π/2, about
        // 15.7.
        return 2 * r * Math.asin(Math.sqrt(Math.min(1, h)));
    }

    public static double getRatio(double a, double b) {
        // b = 0 gives ±Infinity, or NaN when a is 0 too.
        return a / b;
    }

    public static float fact(int n) {
        // n of 1 or less gives 1; as a float, n of 35 or more gives Infinity.
        float f = 1;
        for (int i = 2; i <= n; i++) {
            f *= i;
        }
        return f;
    }

    // Statistics; NaN entries are skipped and an array without values gives NaN

    /**
     * The values that are not NaN.
     */
    public static double[] removeNullValues(double[] a) {
        double[] v = new double[a.length];
        int n = 0;
        for (double d : a) {
            if (!Double.isNaN(d)) {
                v[n++] = d;
            }
        }
        // Order is kept; an array of only NaN gives an empty one.
        return Arrays.copyOf(v, n);
    }

    public static double sum(double[] a) {
        // An array of only NaN sums to 0, not NaN.
        double s = 0;
        for (double d : a) {
            if (!Double.isNaN(d)) {
                s += d;
            }
        }
        return s;
    }

    public static double mean(double[] a) {
        return mean(a, Double.NaN);
    }

    /**
     * Mean of the values, or ifEmpty when there is none.
     */
    public static double mean(double[] a, double ifEmpty) {
        double[] v = removeNullValues(a);
        // Example: {1, NaN, 3} gives 2.
        return v.length > 0 ? sum(v) / v.length : ifEmpty;
    }

    /**
     * Weighted mean of the values a with the weights w.
     */
    public static double meanW(double[] a, double[] w) {
        double s = 0, sw = 0;
        for (int i = 0; i < a.length; i++) {
            // A NaN value drops its weight too; w must be at least as long as a, and all NaN gives
            // 0/0, NaN.
            if (!Double.isNaN(a[i])) {
                s += a[i] * w[i];
                sw += w[i];
            }
        }
        return s / sw;
    }

    /**
     * k weights a: a*k + b*(1-k), so k = 1 gives a and k = 0 gives b.
     */
    public static double mean(double a, double b, double k) {
        return a * k + b * (1 - k);
    }

    public static double median(double[] a) {
        return median(a, Double.NaN);
    }

    public static double median(double[] a, double ifEmpty) {
        double[] v = removeNullValues(a);
        return v.length > 0 ? percentile(v, 0.5) : ifEmpty;
    }

    public static double stdev(double[] a) {
        return stdev(a, Double.NaN);
    }

    /**
     * Sample standard deviation (n-1), 0 for a single value, ifEmpty when there is none.
     */
    public static double stdev(double[] a, double ifEmpty) {
        double[] v = removeNullValues(a);
        if (v.length == 0) {
            return ifEmpty;
        }
        if (v.length == 1) {
            return 0;
        }
        double m = sum(v) / v.length;
        double s = 0;
        for (double d : v) {
            s += (d - m) * (d - m);
        }
        return Math.sqrt(s / (v.length - 1));
    }

    public static double min(double[] a) {
        return min(a, Double.NaN);
    }

    public static double min(double[] a, double ifEmpty) {
        double[] v = removeNullValues(a);
        if (v.length == 0) {
            return ifEmpty;
        }
        double m = v[0];
        for (double d : v) {
            m = Math.min(m, d);
        }
        return m;
    }

    public static double max(double[] a) {
        return max(a, Double.NaN);
    }

    public static double max(double[] a, double ifEmpty) {
        double[] v = removeNullValues(a);
        if (v.length == 0) {
            return ifEmpty;
        }
        double m = v[0];
        for (double d : v) {
            m = Math.max(m, d);
        }
        return m;
    }

    public static int min(int[] a) {
        // An empty array gives Integer.MAX_VALUE; there is no ifEmpty as for doubles.
        int m = Integer.MAX_VALUE;
        for (int i : a) {
            m = Math.min(m, i);
        }
        return m;
    }

    /**
     * Index of the smallest value, NaN skipped; 0 when all are NaN.
     */
    public static int minIndex(double[] a) {
        int index = 0;
        for (int i = 0; i < a.length; i++) {
            // a[index] is tested for NaN so that a leading NaN gives way to the first value.
            if (!Double.isNaN(a[i]) && (Double.isNaN(a[index]) || a[i] < a[index])) {
                index = i;
            }
        }
        return index;
    }

    /**
     * {row, column} of the smallest value, NaN skipped; {0, 0} when all are NaN.
     */
    public static int[] minIndex(double[][] a) {
        int[] index = {0, 0};
        // NaN means no value seen yet.
        double min = Double.NaN;
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < a[i].length; j++) {
                if (!Double.isNaN(a[i][j]) && (Double.isNaN(min) || a[i][j] < min)) {
                    min = a[i][j];
                    index = new int[]{i, j};
                }
            }
        }
        return index;
    }

    /**
     * Number of values v with min <= v <= max.
     */
    public static int getCount(double[] a, double min, double max) {
        int n = 0;
        for (double d : a) {
            // NaN fails both comparisons, so it is never counted.
            if (d >= min && d <= max) {
                n++;
            }
        }
        return n;
    }

    /**
     * The statistic STATISTIC_NAME[stat] of the values.
     */
    public static double getStat(int stat, double[] a) {
        // NaN is removed here, so every case sees only values.
        double[] v = removeNullValues(a);
        switch (stat) {
            case 0:
                return sum(v);
            case 2:
                return stdev(v);
            case 3:
                return median(v);
            case 4:
                return min(v);
            case 5:
                return max(v);
            case 6:
                // The count of values, NaN left out.
                return v.length;
            case 7:
                // stdev / √n: one value gives 0 and no value gives NaN.
                return stdev(v) / Math.sqrt(v.length);
            case 8:
                return v.length > 0 ? percentile(v, 0.25) : Double.NaN;
            case 9:
                return v.length > 0 ? percentile(v, 0.75) : Double.NaN;
            case 10:
                // A ratio, not a percentage; a mean of 0 gives Infinity or NaN.
                return stdev(v) / mean(v);
            default:
                // Entry 1 (Mean), entry 11 and any other index give the mean.
                return mean(v);
        }
    }

    /**
     * Linear interpolation between the closest ranks of the values, which must not be empty.
     */
    private static double percentile(double[] v, double p) {
        double[] s = v.clone();
        Arrays.sort(s);
        // Example: {1, 2, 3, 4} at 0.25 gives r = 0.75, so 1 + 0.75 × (2 - 1) = 1.75.
        double r = p * (s.length - 1);
        int i = (int) Math.floor(r);
        // At p = 1, i is the last index and has no upper neighbour.
        return i + 1 < s.length ? s[i] + (r - i) * (s[i + 1] - s[i]) : s[i];
    }

    /**
     * The values within mean ± 2 stdev, NaN dropped.
     */
    public static double[] removeOutliers(double[] a) {
        double[] v = removeNullValues(a);
        double m = mean(v), sd = stdev(v);
        double[] kept = new double[v.length];
        int n = 0;
        for (double d : v) {
            // With sd 0 (one value, or all equal) every value is kept; an empty array gives an
            // empty one.
            if (Math.abs(d - m) <= 2 * sd) {
                kept[n++] = d;
            }
        }
        return Arrays.copyOf(kept, n);
    }

    // Arrays as signals

    /**
     * Rescales the values to 0 (minimum) .. 1 (maximum) in a new array.
     */
    public static double[] normalize(double[] a) {
        double min = min(a), max = max(a);
        double[] n = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            // All values equal gives 0/0, so NaN everywhere; NaN entries stay NaN.
            n[i] = (a[i] - min) / (max - min);
        }
        return n;
    }

    /**
     * Moving mean over i-radius .. i+radius, the window cut at the ends; NaN entries stay NaN and
     * are left out of their neighbours' windows.
     */
    public static double[] meanFilter(double[] a, int radius) {
        return filter(a, radius, false);
    }

    /**
     * Moving median over i-radius .. i+radius, as meanFilter.
     */
    public static double[] medianFilter(double[] a, int radius) {
        return filter(a, radius, true);
    }

    private static double[] filter(double[] a, int radius, boolean median) {
        double[] f = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            if (Double.isNaN(a[i])) {
                f[i] = Double.NaN;
            } else {
                // The window is cut at the ends: radius 2 at i = 0 covers indices 0 to 2.
                double[] w = Arrays.copyOfRange(a, Math.max(0, i - radius), Math.min(a.length, i + radius + 1));
                // NaN neighbours inside the window are skipped by mean and median.
                f[i] = median ? median(w) : mean(w);
            }
        }
        return f;
    }

    /**
     * Filter of a time series: type 0 none (a copy), 1 moving mean, 2 moving median, over delta
     * points on each side.
     */
    public static double[] arrayFilter(double[] a, int type, double delta) {
        switch (type) {
            case 1:
                // delta is rounded to a whole number of points: 1.5 gives 2.
                return meanFilter(a, (int) Math.round(delta));
            case 2:
                return medianFilter(a, (int) Math.round(delta));
            default:
                // A copy, so the result can be changed without touching a.
                return a.clone();
        }
    }

    /**
     * Running sum in a new array, NaN counted as 0.
     */
    public static double[] getCumulative(double[] a) {
        double[] c = new double[a.length];
        double s = 0;
        for (int i = 0; i < a.length; i++) {
            s += Double.isNaN(a[i]) ? 0 : a[i];
            c[i] = s;
        }
        return c;
    }

    /**
     * Inverse of getCumulative: c[0], then the differences c[i] - c[i-1].
     */
    public static double[] getInvCumulative(double[] c) {
        double[] a = new double[c.length];
        for (int i = 0; i < c.length; i++) {
            // Where a had NaN, getCumulative counted 0, so this gives 0 there and not NaN.
            a[i] = i > 0 ? c[i] - c[i - 1] : c[i];
        }
        return a;
    }

    /**
     * Indices of the local maxima, higher than both neighbours; a flat top gives its middle index.
     * The ends are never maxima.
     */
    public static int[] getLocalMaxima(double[] a) {
        ArrayList<Integer> maxima = new ArrayList<Integer>();
        // Starts at 1 and stops before the last index, so the ends are never reported.
        int i = 1;
        while (i < a.length - 1) {
            int j = i;
            // j runs to the end of a run of equal values, never onto the last index.
            while (j + 1 < a.length - 1 && a[j + 1] == a[i]) {
                j++;
            }
            // A run counts when it rises on the left and falls on the right: {0, 2, 2, 2, 0} gives
            // index 2.
            if (a[i] > a[i - 1] && a[j] > a[j + 1]) {
                maxima.add((i + j) / 2);
            }
            // Jumps past the run so it is tested only once.
            i = j + 1;
        }
        int[] idx = new int[maxima.size()];
        for (int k = 0; k < idx.length; k++) {
            idx[k] = maxima.get(k);
        }
        return idx;
    }

    /**
     * Maxima that stand out by more than tolerance, highest first (ImageJ's MaximumFinder).
     */
    public static int[] findMaxima(double[] a, double tolerance, boolean excludeOnEdges) {
        return MaximumFinder.findMaxima(a, tolerance, excludeOnEdges);
    }

    /**
     * Sorts the rows in place on column col, ascending.
     */
    public static void sort(double[][] rows, final int col) {
        Arrays.sort(rows, new Comparator<double[]>() {
            @Override
            public int compare(double[] r1, double[] r2) {
                // Double.compare puts NaN last and -0.0 before 0.0.
                return Double.compare(r1[col], r2[col]);
            }
        });
    }

    // Douglas-Peucker

    /**
     * Douglas-Peucker simplification of the line (x, y): the points kept so that no dropped point
     * lies farther than tolerance from the simplified line. Returns {x, y} of the kept points.
     */
    public static double[][] DouglasPeucker(double[] x, double[] y, double tolerance) {
        int n = x.length;
        // Fewer than 3 points leave nothing to drop; copies are returned.
        if (n < 3) {
            return new double[][]{x.clone(), y.clone()};
        }
        boolean[] keep = new boolean[n];
        // Both end points are always kept.
        keep[0] = true;
        keep[n - 1] = true;
        simplify(x, y, 0, n - 1, tolerance, keep);
        int count = 0;
        for (boolean k : keep) {
            count += k ? 1 : 0;
        }
        double[][] r = new double[2][count];
        for (int i = 0, j = 0; i < n; i++) {
            if (keep[i]) {
                r[0][j] = x[i];
                r[1][j] = y[i];
                j++;
            }
        }
        return r;
    }

    private static void simplify(double[] x, double[] y, int first, int last, double tolerance, boolean[] keep) {
        // No point lies between first and last.
        if (last - first < 2) {
            return;
        }
        // Starts at -1 so an inner point is chosen even when all lie at distance 0.
        double dMax = -1;
        int index = first;
        for (int i = first + 1; i < last; i++) {
            double d = getSegmentDist(x[i], y[i], x[first], y[first], x[last], y[last]);
            if (d > dMax) {
                dMax = d;
                index = i;
            }
        }
        // When the farthest point is within tolerance, every point between first and last is
        // dropped.
        if (dMax > tolerance) {
            keep[index] = true;
            simplify(x, y, first, index, tolerance, keep);
            simplify(x, y, index, last, tolerance, keep);
        }
    }

    /**
     * Distance from (x, y) to the segment (x1, y1)-(x2, y2).
     */
    private static double getSegmentDist(double x, double y, double x1, double y1, double x2, double y2) {
        double dx = x2 - x1, dy = y2 - y1;
        double l2 = dx * dx + dy * dy;
        // t is the projection on the line, clamped to the segment; a segment of length 0 gives the
        // distance to its end.
        double t = l2 > 0 ? Math.max(0, Math.min(1, ((x - x1) * dx + (y - y1) * dy) / l2)) : 0;
        return getDist(x, y, x1 + t * dx, y1 + t * dy);
    }

    public static double[] DouglasPeucker(double[] a, double tolerance) {
        return DouglasPeucker(a, tolerance, 1);
    }

    /**
     * Douglas-Peucker simplification of the series a, its points spaced step apart on the x axis,
     * read back at every index: a piecewise linear version of a of the same length.
     */
    public static double[] DouglasPeucker(double[] a, double tolerance, int step) {
        double[] x = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            // step scales only x, so tolerance is compared with distances in these units.
            x[i] = i * step;
        }
        double[][] kept = DouglasPeucker(x, a, tolerance);
        double[] r = new double[a.length];
        int k = 0;
        for (int i = 0; i < a.length; i++) {
            // Moves to the kept segment that holds x[i], never past the last segment.
            while (k + 1 < kept[0].length - 1 && kept[0][k + 1] <= x[i]) {
                k++;
            }
            // Fewer than two kept points or a segment of zero width copies the input value.
            if (kept[0].length < 2 || kept[0][k + 1] == kept[0][k]) {
                r[i] = a[i];
            } else {
                // Example: kept points (0, 0) and (4, 8) with x 1 give t 0.25 and the value 2.
                double t = (x[i] - kept[0][k]) / (kept[0][k + 1] - kept[0][k]);
                r[i] = kept[1][k] + t * (kept[1][k + 1] - kept[1][k]);
            }
        }
        return r;
    }

    // Histograms

    public static int getHistoMinIndex(int[] hist) {
        for (int i = 0; i < hist.length; i++) {
            if (hist[i] > 0) {
                return i;
            }
        }
        // An empty histogram gives 0.
        return 0;
    }

    public static int getHistoMaxIndex(int[] hist) {
        for (int i = hist.length - 1; i >= 0; i--) {
            if (hist[i] > 0) {
                return i;
            }
        }
        // An empty histogram gives the last index, so min and max span the whole range.
        return hist.length - 1;
    }

    /**
     * The histogram rebinned into nBins bins spanning the same range.
     */
    public static int[] getHisto(int[] hist, int nBins) {
        int[] h = new int[nBins];
        for (int i = 0; i < hist.length; i++) {
            // Example: 256 bins into 16 puts bins 0 to 15 in bin 0; the long keeps i * nBins from
            // overflowing an int.
            h[(int) ((long) i * nBins / hist.length)] += hist[i];
        }
        return h;
    }

    /**
     * A copy of the histogram with the background tail emptied: the bins more than radRatio
     * standard deviations below the mean value for a dark background, above it for a light one.
     * The object side is left whole.
     */
    public static int[] removeOutliers(int[] hist, double radRatio, boolean darkBackground) {
        double n = 0, s = 0, s2 = 0;
        for (int i = 0; i < hist.length; i++) {
            n += hist[i];
            s += (double) i * hist[i];
            s2 += (double) i * i * hist[i];
        }
        // Mean of the bin index weighted by the counts; an empty histogram gives NaN, and then no
        // bin is cleared.
        double mean = s / n;
        // max(0, ...) keeps rounding from giving a negative variance and so a NaN root.
        double sd = Math.sqrt(Math.max(0, s2 / n - mean * mean));
        int[] h = hist.clone();
        for (int i = 0; i < h.length; i++) {
            if (darkBackground ? i < mean - radRatio * sd : i > mean + radRatio * sd) {
                h[i] = 0;
            }
        }
        return h;
    }

    // Curve fits

    /**
     * Fit of the given CurveFitter type to the first n points.
     */
    public static CurveFitter getFit(int type, int n, double[] x, double[] y) {
        // Only the first n points; an n beyond the arrays pads them with zeros.
        CurveFitter fit = new CurveFitter(Arrays.copyOf(x, n), Arrays.copyOf(y, n));
        fit.doFit(type);
        return fit;
    }

    /**
     * Of the fits of the given types to all points, the one with the best fit goodness; null when
     * none gives a number.
     */
    public static CurveFitter getBestFit(int[] types, double[] x, double[] y) {
        CurveFitter best = null;
        for (int type : types) {
            CurveFitter fit = getFit(type, x.length, x, y);
            // A NaN goodness is skipped; on a tie the earlier type is kept.
            if (!Double.isNaN(fit.getFitGoodness()) && (best == null || fit.getFitGoodness() > best.getFitGoodness())) {
                best = fit;
            }
        }
        return best;
    }
}
