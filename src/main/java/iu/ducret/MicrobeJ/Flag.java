package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named, coloured mark set on one time point of a track. Flags are equal when their names are,
 * so a flag can be found and removed whatever its colour.
 */
public class Flag implements Serializable {

    public final String name;
    public final Color color;

    public Flag(String name, Color color) {
        this.name = name;
        this.color = color;
    }

    /**
     * Draws each flag as a pennant on a staff standing on (x, y), in pixels, the flags side by
     * side to the right in list order. slice is 0-based.
     */
    public static void setToOverlay(ArrayList<Flag> flags, Overlay overlay, double x, double y, int slice) {
        // Staff 2 pixels high and pennant 1 wide, so flag i stands i pixels right of x.
        double height = 2, width = 1;
        for (int i = 0; i < flags.size(); i++) {
            Flag flag = flags.get(i);
            double xs = x + i * width;
            DoublePolygon staff = new DoublePolygon(DoublePolygon.POLYLINE);
            staff.addPoint(xs, y);
            staff.addPoint(xs, y - height);
            // Roi positions are 1-based, hence slice + 1.
            overlay.add(staff.getRoi(flag.name, slice + 1, flag.color, 0));
            DoublePolygon pennant = new DoublePolygon(DoublePolygon.POLYGON);
            pennant.addPoint(xs, y - height);
            // The tip points right at mid-height: for x 10 and y 20 the points are (10, 18), (11,
            // 18.5) and (10, 19).
            pennant.addPoint(xs + width, y - height + width / 2);
            pennant.addPoint(xs, y - height + width);
            Roi roi = pennant.getRoi(flag.name, slice + 1, flag.color, 0);
            roi.setFillColor(flag.color);
            overlay.add(roi);
        }
    }

    @Override
    public boolean equals(Object o) {
        // The colour is ignored, so contains and remove on a list find a flag by its name.
        return o instanceof Flag && name.equals(((Flag) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
