/*
 * Holds float summary statistics of a set of numbers, computed once at construction, plus scaled
 * copies derived from them; setToProperty writes them under named keys into a Property.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;

public class Stat implements Serializable {

  public final float min, max, mid, mean, stdev, median, variation;

  /**
   * Null values are removed first and every statistic comes from Geometry on the rest; an empty
   * remainder makes every field NaN.
   */
  public Stat(double[] values) {
    double[] a = Geometry.removeNullValues(values);
    if (a.length > 0) {
      median = (float) Geometry.median(a, Double.NaN);
      mean = (float) Geometry.mean(a, Double.NaN);
      stdev = (float) Geometry.stdev(a, Double.NaN);
      min = (float) Geometry.min(a, Double.NaN);
      max = (float) Geometry.max(a, Double.NaN);
      // The ratio of spread to mean is unchanged when both are scaled by one factor, which is why
      // the scaling constructor copies it as is.
      variation = stdev / mean;
      // The middle entry of the unfiltered, unsorted input when it has more than 3 entries (index
      // 2 for 5 entries, 1 for 4), otherwise the mean.
      mid = values.length > 3 ? (float) values[(values.length - 1) / 2] : mean;
    } else {
      min = max = median = mean = stdev = variation = mid = Float.NaN;
    }
  }

  public Stat(double value) {
    median = (float) value;
    mean = (float) value;
    stdev = 0;
    min = (float) value;
    max = (float) value;
    variation = 0;
    mid = (float) value;
  }

  public Stat(Stat stat, float factor) {
    median = stat.median * factor;
    mean = stat.mean * factor;
    stdev = stat.stdev * factor;
    min = stat.min * factor;
    max = stat.max * factor;
    mid = stat.mid * factor;
    variation = stat.variation;
  }

  public Stat duplicate() {
    return duplicate(1f);
  }

  public Stat duplicate(float factor) {
    return new Stat(this, factor);
  }

  public void setToProperty(Property p) {
    setToProperty(p, 1);
  }

  public void setToProperty(Property p, double factor) {
    if (p != null) {
      p.set("mean", mean * factor);
      p.set("min", min * factor);
      p.set("max", max * factor);
      p.set("mid", mid * factor);
      p.set("median", median * factor);
      p.set("stdv", stdev * factor);
      p.set("variation", variation);
    }
  }
}
