/*
 * Maps chart values to bin indices and colours. Numeric data is divided into nbBin equal bins from
 * min to max, while any other data gets one bin for each distinct value, in the order that
 * ResultData.getUniqueObject returns. getIndex places a value in its bin, getValue gives a bin's
 * lower edge, getPaintScale builds a JFreeChart colour lookup over the bins, and getLegend labels
 * the bin boundaries or categories.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.jfree.chart.renderer.LookupPaintScale;

public class ResultBin {

    private final Object[] values;
    public Object[] uniqueValues;
    public double min;
    public double max;
    public double binSize;
    public int nbBin;
    public boolean isNumeric, isColor;

    public ResultBin(final Object[] var, final String range, String bin) {
        this.values = var;
        this.isNumeric = Property.isNumeric(values);
        this.isColor = Property.isColor(values);
        if (isNumeric) {
            final double[] range_ = ResultData.getRange(range);
            final double[] value = Property.toDouble(values);
            // A NaN end of the requested range is filled from the data, rounded outward to whole
            // numbers; e.g. values from 0.3 to 8.7 give min 0 and max 9.
            this.min = Double.isNaN(range_[0]) ? (int) Math.floor(Geometry.min(value)) : range_[0];
            this.max = Double.isNaN(range_[1]) ? (int) Math.ceil(Geometry.max(value)) : range_[1];
            // Bin count defaults relative to the integer span plus one; e.g. min 0, max 9 gives
            // span 10, and 5 bins makes binSize 2. The extra one applies to whole-number values
            // only: other values share the span max - min.
            this.nbBin = ResultData.getBin(bin, (int) (max - min) + 1);
            this.binSize = (max - min + (Property.isInteger(values) ? 1 : 0)) / nbBin;
            uniqueValues = new Object[]{};
        } else {
            // Categories: one bin for each distinct value, spanning from 0 to the count, each one
            // unit wide.
            uniqueValues = ResultData.getUniqueObject(values, false, false, false);
            this.min = 0;
            this.max = uniqueValues.length;
            this.nbBin = uniqueValues.length;
            this.binSize = 1;
        }

    }

    /**
     * For numeric data, values below min go into bin 0 and values at or above max into the last
     * bin. Otherwise the index is the integer part of (d - min) / binSize, e.g. min 0, binSize 2
     * and d 5 give bin 2. For categories it is the position found with equals; null or an unknown
     * value gives -1.
     */
    public int getIndex(final Object value) {
        if (value != null) {
            if (isNumeric) {
                final double d = Property.toDouble(value);
                if (d < min) {
                    return 0;
                } else if (d >= max) {
                    return nbBin - 1;
                }
                return (int) ((d - min) / binSize);
            }
            if (uniqueValues != null) {
                for (int i = 0; i < uniqueValues.length; i++) {
                    if (uniqueValues[i] != null && uniqueValues[i].equals(value)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Lower edge of a numeric bin; for categories the bin number itself.
     */
    public double getValue(final int bin) {
        if (isNumeric) {
            return min + bin * binSize;
        } else {
            return bin;
        }
    }

    public boolean isNumeric() {
        return isNumeric;
    }

    public LookupPaintScale getPaintScale(final int var) {
        return getPaintScale(var, false);
    }

    /**
     * Category heat maps put colours on half steps (0.5, 1.5, …); other charts use whole steps.
     * Index -1 maps to white, matching the -1 from getIndex. Colours come from the values
     * themselves when they are colours and var is 0. copyOf pads a short colour array with nulls,
     * which are then drawn green.
     */
    public LookupPaintScale getPaintScale(final int var, final boolean isHeatMap) {
        final LookupPaintScale paintScale;
        if (!isNumeric && isHeatMap) {
            paintScale = new LookupPaintScale(0.5, nbBin + 0.5, Color.white);
        } else {
            paintScale = new LookupPaintScale(0, nbBin, Color.white);
        }
        final Color[] c0 = (isColor && var == 0) ? Property.toColor(uniqueValues) : ResultChart.getColors(var, nbBin);
        paintScale.add(-1, Color.white);
        final Color[] c = Arrays.copyOf(c0, nbBin);
        for (int i = 0; i < nbBin; i++) {
            final Color ci = c[i] != null ? c[i] : Color.GREEN;
            if (!isNumeric && isHeatMap) {
                paintScale.add(i + 0.5, ci);
            } else {
                paintScale.add(i, ci);
            }
        }
        return paintScale;
    }

    /**
     * Returns nbBin + 1 entries. Numeric data gets bin boundaries, e.g. min 0, binSize 2 and five
     * bins give 0, 2, 4, 6, 8, 10. Categories leave entry 0 null and put value i at entry i + 1.
     */
    public String[] getLegend() {
        final String legend[] = new String[nbBin + 1];
        final DecimalFormat df = new DecimalFormat("0.00");
        for (int i = 0; i <= nbBin; i++) {
            if (isNumeric) {
                final double d = getValue(i);
                legend[i] = Property.isInteger(d) ? Integer.toString((int) d) : df.format(d);
            } else {
                if (i + 1 < legend.length) {
                    legend[i + 1] = i < uniqueValues.length ? uniqueValues[i].toString() : "";
                }
            }
        }
        return legend;
    }
}
