package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * A point with float coordinates (centres, centroids and positions along outlines).
 */
public class FloatPoint implements Serializable {

    private static final long serialVersionUID = 1L;
    public float x, y;

    public FloatPoint(double x, double y) {
        // Narrowed to float, which keeps only about seven significant digits.
        this.x = (float) x;
        this.y = (float) y;
    }
}
