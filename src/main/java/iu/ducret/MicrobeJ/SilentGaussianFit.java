package iu.ducret.MicrobeJ;

import ij.measure.Minimizer;
import ij.measure.UserFunction;
import ij.process.ImageProcessor;

/**
 * Least-squares fit of one 2-D Gaussian spot to a small image, without display or log, done by
 * ImageJ's Minimizer. The model is B + A·exp(-(x-x0)²/(2·sx²) - (y-y0)²/(2·sy²)), with pixel (i, j)
 * at (i, j).
 */
public class SilentGaussianFit {

    private final boolean background;
    private final boolean elliptical;

    /**
     * background 1 fits a constant background B, 0 holds it at 0. mode 0 fits a round spot (sx =
     * sy), any other mode fits sx and sy apart.
     */
    public SilentGaussianFit(int background, int mode) {
        this.background = background != 0;
        this.elliptical = mode != 0;
    }

    /**
     * Returns {A, B, x0, y0, sx, sy}, the best found within maxIterations, or an empty array when
     * the fit cannot start.
     */
    public double[] doGaussianFit(ImageProcessor ip, int maxIterations) {
        final int w = ip.getWidth(), h = ip.getHeight();
        // Pixels are stored row by row, so index i stands for pixel (i % w, i / w); the model
        // function uses the same mapping.
        final double[] v = new double[w * h];
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        int iMax = 0;
        for (int i = 0; i < v.length; i++) {
            v[i] = ip.getf(i % w, i / w);
            min = Math.min(min, v[i]);
            // Strict > keeps the first brightest pixel in row order when several pixels tie.
            if (v[i] > max) {
                max = v[i];
                iMax = i;
            }
        }
        // Start from the brightest pixel with a sigma of one pixel.
        double[] start = {max - min, background ? min : 0, iMax % w, iMax / w, 1, 1};
        Minimizer minimizer = new Minimizer();
        minimizer.setFunction(new UserFunction() {
            @Override
            public double userFunction(double[] q, double dummy) {
                double[] p = toParams(q);
                double sse = 0;
                for (int i = 0; i < v.length; i++) {
                    double dx = (i % w) - p[2], dy = (i / w) - p[3];
                    double f = p[1] + p[0] * Math.exp(-dx * dx / (2 * p[4] * p[4]) - dy * dy / (2 * p[5] * p[5]));
                    sse += (f - v[i]) * (f - v[i]);
                }
                return sse;
            }
        }, count());
        minimizer.setMaxIterations(maxIterations);
        double[] q = new double[count()];
        double[] step = new double[count()];
        // Steps for A and B, in fit order. The floor of 1 keeps them moving on a flat image where
        // max equals min. A range of 0 to 200 gives steps of 20.
        double[] steps = {Math.max(1, (max - min) / 10), Math.max(1, (max - min) / 10), 0.5, 0.5, 0.2, 0.2};
        for (int i = 0, j = 0; i < start.length; i++) {
            if (used(i)) {
                q[j] = start[i];
                step[j++] = steps[i];
            }
        }
        // Running out of iterations keeps the best values found so far.
        int status = minimizer.minimize(q, step);
        // Any other status gives an empty array, so callers must check the length before reading
        // parameters.
        if (status != Minimizer.SUCCESS && status != Minimizer.MAX_ITERATIONS_EXCEEDED && status != Minimizer.MAX_RESTARTS_EXCEEDED) {
            return new double[0];
        }
        double[] p = toParams(minimizer.getParams());
        // Sigma appears only squared in the model, so the fit can end on a negative value; the
        // sign carries no meaning.
        p[4] = Math.abs(p[4]);
        p[5] = Math.abs(p[5]);
        return p;
    }

    /**
     * Whether the parameter of index i of {A, B, x0, y0, sx, sy} is fitted.
     */
    private boolean used(int i) {
        // B is fitted only with a background, and sy only in elliptical mode. count() must agree
        // with this.
        return (i != 1 || background) && (i != 5 || elliptical);
    }

    private int count() {
        return 4 + (background ? 1 : 0) + (elliptical ? 1 : 0);
    }

    /**
     * Expands the fitted values into {A, B, x0, y0, sx, sy}.
     */
    private double[] toParams(double[] q) {
        double[] p = new double[6];
        for (int i = 0, j = 0; i < 6; i++) {
            // Order matters: p[4] is filled before i reaches 5, so a round fit copies sx into sy.
            // An unfitted B stays 0.
            p[i] = used(i) ? q[j++] : (i == 5 ? p[4] : 0);
        }
        return p;
    }
}
