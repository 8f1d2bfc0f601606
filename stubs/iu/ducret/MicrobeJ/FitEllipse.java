package iu.ducret.MicrobeJ;

import java.util.Random;

/**
 * A small working replacement for outside code (a geometry library's direct least-squares
 * ellipse fit), written from its callers in this project (DoublePolygon.getEllipse): only the
 * members they call. The fit is the direct least-squares method with the ellipse constraint
 * 4ac - b² = 1, solved in its reduced 3 x 3 form.
 */
public class FitEllipse {

    /**
     * Fits the conic a·x² + b·xy + c·y² + d·x + e·y + f = 0 to the points, rows of {x, y}. The
     * points are centred on (cx, cy) for the fit and the result is given in image coordinates.
     * Returns {a, b, c, d, e, f}.
     */
    public static double[] direct(double[][] points, double cx, double cy) {
        double[][] s1 = new double[3][3], s2 = new double[3][3], s3 = new double[3][3];
        for (double[] p : points) {
            double x = p[0] - cx, y = p[1] - cy;
            double[] d1 = {x * x, x * y, y * y}, d2 = {x, y, 1};
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    s1[i][j] += d1[i] * d1[j];
                    s2[i][j] += d1[i] * d2[j];
                    s3[i][j] += d2[i] * d2[j];
                }
            }
        }
        // T = -S3^-1 S2', M = S1 + S2 T, then the constraint matrix is applied: {M2/2, -M1, M0/2}.
        double[][] t = multiply(inverse(s3), transpose(s2));
        for (double[] row : t) {
            for (int j = 0; j < 3; j++) {
                row[j] = -row[j];
            }
        }
        double[][] m = multiply(s2, t);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                m[i][j] += s1[i][j];
            }
        }
        double[][] mc = {{m[2][0] / 2, m[2][1] / 2, m[2][2] / 2}, {-m[1][0], -m[1][1], -m[1][2]}, {m[0][0] / 2, m[0][1] / 2, m[0][2] / 2}};
        double[] a1 = null;
        for (double lambda : realEigenvalues(mc)) {
            double[] v = nullVector(mc, lambda);
            if (4 * v[0] * v[2] - v[1] * v[1] > 0) {
                a1 = v;
            }
        }
        if (a1 == null) {
            double[] nan = new double[6];
            java.util.Arrays.fill(nan, Double.NaN);
            return nan;
        }
        double[] a2 = new double[3];
        for (int i = 0; i < 3; i++) {
            a2[i] = t[i][0] * a1[0] + t[i][1] * a1[1] + t[i][2] * a1[2];
        }
        double a = a1[0], b = a1[1], c = a1[2], d = a2[0], e = a2[1], f = a2[2];
        // Back from the centred coordinates x - cx, y - cy.
        return new double[]{a, b, c,
            d - 2 * a * cx - b * cy,
            e - 2 * c * cy - b * cx,
            f + a * cx * cx + b * cx * cy + c * cy * cy - d * cx - e * cy};
    }

    /**
     * Turns the conic {a, b, c, d, e, f} into {x0, y0, semi-major axis, semi-minor axis, angle of
     * the major axis from the x axis in radians}.
     */
    public static double[] varToDimensions(double[] conic) {
        double a = conic[0], b = conic[1], c = conic[2], d = conic[3], e = conic[4], f = conic[5];
        double den = b * b - 4 * a * c;
        double x0 = (2 * c * d - b * e) / den;
        double y0 = (2 * a * e - b * d) / den;
        double q = 2 * (a * e * e + c * d * d - b * d * e + den * f);
        double r = Math.sqrt((a - c) * (a - c) + b * b);
        double major = -Math.sqrt(q * (a + c + r)) / den;
        double minor = -Math.sqrt(q * (a + c - r)) / den;
        double angle = b != 0 ? Math.atan((c - a - r) / b) : (a < c ? 0 : Math.PI / 2);
        return new double[]{x0, y0, major, minor, angle};
    }

    /**
     * npoints points, rows of {x, y}, evenly spaced in parameter around the ellipse of semi-axes
     * a and b turned by angle about (x0, y0), each moved by Gaussian noise of standard deviation
     * noise.
     */
    public static double[][] testEllipse(double a, double b, double angle, double x0, double y0, double noise, int npoints) {
        Random random = new Random();
        double[][] p = new double[npoints][2];
        double cos = Math.cos(angle), sin = Math.sin(angle);
        for (int i = 0; i < npoints; i++) {
            double t = 2 * Math.PI * i / npoints;
            double u = a * Math.cos(t), v = b * Math.sin(t);
            p[i][0] = x0 + u * cos - v * sin + (noise != 0 ? noise * random.nextGaussian() : 0);
            p[i][1] = y0 + u * sin + v * cos + (noise != 0 ? noise * random.nextGaussian() : 0);
        }
        return p;
    }

    /**
     * Real roots of the characteristic polynomial λ³ - tr·λ² + k·λ - det of m.
     */
    private static double[] realEigenvalues(double[][] m) {
        double tr = m[0][0] + m[1][1] + m[2][2];
        double k = m[0][0] * m[1][1] - m[0][1] * m[1][0] + m[0][0] * m[2][2] - m[0][2] * m[2][0] + m[1][1] * m[2][2] - m[1][2] * m[2][1];
        double det = determinant(m);
        // Depressed cubic t³ + p·t + q with λ = t + tr/3.
        double s = tr / 3;
        double p = k - tr * tr / 3;
        double q = -2 * tr * tr * tr / 27 + tr * k / 3 - det;
        double disc = q * q / 4 + p * p * p / 27;
        if (disc > 0) {
            double sq = Math.sqrt(disc);
            return new double[]{Math.cbrt(-q / 2 + sq) + Math.cbrt(-q / 2 - sq) + s};
        }
        double r = Math.sqrt(-p / 3);
        double phi = r > 0 ? Math.acos(Math.max(-1, Math.min(1, -q / (2 * r * r * r)))) : 0;
        return new double[]{2 * r * Math.cos(phi / 3) + s, 2 * r * Math.cos((phi + 2 * Math.PI) / 3) + s, 2 * r * Math.cos((phi + 4 * Math.PI) / 3) + s};
    }

    /**
     * A vector v with (m - λI)·v = 0: the largest cross product of two rows of m - λI.
     */
    private static double[] nullVector(double[][] m, double lambda) {
        double[][] r = new double[3][];
        for (int i = 0; i < 3; i++) {
            r[i] = m[i].clone();
            r[i][i] -= lambda;
        }
        double[] best = {0, 0, 0};
        double bestNorm = -1;
        for (int i = 0; i < 3; i++) {
            double[] u = r[i], w = r[(i + 1) % 3];
            double[] v = {u[1] * w[2] - u[2] * w[1], u[2] * w[0] - u[0] * w[2], u[0] * w[1] - u[1] * w[0]};
            double norm = v[0] * v[0] + v[1] * v[1] + v[2] * v[2];
            if (norm > bestNorm) {
                bestNorm = norm;
                best = v;
            }
        }
        return best;
    }

    private static double determinant(double[][] m) {
        return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
            - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
            + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    }

    private static double[][] inverse(double[][] m) {
        double det = determinant(m);
        double[][] inv = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Cofactor of m[j][i] over the determinant.
                int r1 = (j + 1) % 3, r2 = (j + 2) % 3, c1 = (i + 1) % 3, c2 = (i + 2) % 3;
                inv[i][j] = (m[r1][c1] * m[r2][c2] - m[r1][c2] * m[r2][c1]) / det;
            }
        }
        return inv;
    }

    private static double[][] transpose(double[][] m) {
        double[][] t = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                t[i][j] = m[j][i];
            }
        }
        return t;
    }

    private static double[][] multiply(double[][] a, double[][] b) {
        double[][] c = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    c[i][j] += a[i][k] * b[k][j];
                }
            }
        }
        return c;
    }
}
