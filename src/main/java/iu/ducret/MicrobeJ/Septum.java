package iu.ducret.MicrobeJ;

import ij.gui.Roi;

/**
 * A septum of a cell: the transversal line across the cell at a peak of the signal or a dip of
 * the width along its axis (Axis.getSepta), or drawn by the user. value is the height of that peak
 * or the depth of that dip, kept as the VALUE property. A flag of 1 marks a septum strong enough to
 * split the cell (the cell then asks for septum segmentation), 0 a normal one.
 */
public class Septum extends Particle {

    protected final double value;
    protected final int flag;

    public Septum(String name, Roi roi, int slice, double value, int flag, Parameter parameter) {
        // Without parameters, the calibration is 1.
        super(MODE_RAW, name, roi, slice, parameter != null ? parameter.calibration : 1, parameter);
        this.value = value;
        this.flag = flag;
        setProperty("VALUE", value);
    }

    public boolean isNormal() {
        // Any flag other than 0 counts as not normal, not only 1.
        return flag == 0;
    }

    @Override
    public String getTitle() {
        return "Septum";
    }
}
