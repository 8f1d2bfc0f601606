package iu.ducret.MicrobeJ;

/**
 * A Value holding a distance in calibrated units.
 */
public class Distance extends Value {

    public Distance(double value) {
        // value is already calibrated; no named properties are attached.
        super(value, null);
    }

    /**
     * value is in pixels; 20 with a calibration of 0.1 stores 2.0.
     */
    public Distance(double value, double calibration) {
        this(value * calibration);
    }
}
