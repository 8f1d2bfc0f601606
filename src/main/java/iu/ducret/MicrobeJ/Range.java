/*
 * Stores a closed interval of doubles that can be parsed from text such as "2-10". It provides
 * inclusive containment tests for values, ranges and Stat bounds, scales both ends, and merges
 * intervals in place or into new ones.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;

public class Range implements Serializable, Cloneable {

    public double min;
    public double max;

    public Range(final String s) {
        final String[] range = toRange(s);
        this.min = Property.toDouble(range[0]);
        this.max = Property.toDouble(range[1]);
    }

    public Range(final double min, final double max) {
        this.min = min;
        this.max = max;
    }

    public boolean contains(final double d) {
        // Both ends are inclusive, and NaN is never contained.
        return (!Double.isNaN(d) && d >= min && d <= max);
    }

    public boolean contains(final Range r) {
        return (r != null && r.min >= min && r.max <= max);
    }

    public boolean contains(final Stat stat) {
        return (stat != null && stat.min >= min && stat.max <= max);
    }

    public void factor(final double v) {
        this.min *= v;
        this.max *= v;
    }

    public void merge(final Range r) {
        this.min = Math.min(min, r.min);
        this.max = Math.max(max, r.max);
    }

    public static Range merge(final Range r1, final Range r2) {
        return new Range(Math.min(r1.min, r2.min), Math.max(r1.max, r2.max));
    }

    /**
     * Starts from min Double.MAX_VALUE and max 0, so the merged max is at least 0. An empty array
     * yields [0, 0] after the reset below.
     */
    public static Range merge(final Range[] ranges) {
        final Range merged = new Range(Double.MAX_VALUE, 0);
        for (final Range r : ranges) {
            merged.min = Math.min(r.min, merged.min);
            merged.max = Math.max(r.max, merged.max);
        }
        merged.min = merged.min != Double.MAX_VALUE ? merged.min : 0;
        return merged;
    }

    public boolean isNotNaN() {
        return !(Double.isNaN(min) || Double.isNaN(max));
    }

    /**
     * False only for the exact span from 0 to Double.MAX_VALUE.
     */
    public boolean isNotMax() {
        return (min != 0 || max != Double.MAX_VALUE);
    }

    /**
     * The dash is searched from the second character, so a leading minus stays part of the lower
     * bound. For example, "-5-10" gives "-5" and "10", "3-" gives "3" and "max", "-5" gives "-5"
     * for both ends, and "7" gives "7" for both ends.
     */
    public static String[] toRange(final String s) {
        final String[] t = new String[]{"0", "0"};
        if (s.contains("-")) {
            int delim = s.indexOf('-', 1);
            if (delim > 0) {
                final String min = s.substring(0, delim);
                final String max = s.substring(delim + 1);
                t[0] = (min.length() > 0) ? min : "0";
                t[1] = (max.length() > 0) ? max : "max";
            } else {
                t[0] = t[1] = s;
            }
        } else {
            t[0] = t[1] = s;
        }
        return t;
    }

    @Override
    public String toString() {
        return "[" + min + "-" + max + "]";
    }
}
