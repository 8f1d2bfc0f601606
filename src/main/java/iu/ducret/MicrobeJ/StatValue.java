/*
 * Stores summary statistics of an array, or of a Stat, in a Value whose main number is the scaled
 * mean and whose properties hold each statistic.
 */
package iu.ducret.MicrobeJ;

public class StatValue extends Value {

  public StatValue(double[] values) {
    this(values, 1.0);
  }
  
  public StatValue(double[] values, double factor) {
    this(values, factor, Double.NaN);
  }
  
  public StatValue(double[] values, double factor, double nullValue) {
    super(0.0, null);
    setStat(values, factor, nullValue);
  }

  public StatValue(Stat stat) {
    this(stat, 1);
  }
  
  public StatValue(Stat stat, double factor) {
    super(0.0, null);
    if (stat != null) {
      setD(stat.mean * factor);
      stat.setToProperty(this, factor);
    }
  }

  /**
   * nullValue is handed to each Geometry call, and the index of mid comes from the unfiltered
   * length. Empty input leaves stdev 0 and the rest NaN, so variation is NaN too. Every statistic
   * except variation is multiplied by factor.
   */
  public final void setStat(double[] values, double factor, double nullValue) {
    double min = Double.NaN;
    double max = Double.NaN;
    double mean = Double.NaN;
    double stdev = 0;
    double median = Double.NaN;
    int idx = (values.length - 1) / 2;
    double[] a = Geometry.removeNullValues(values);
    if (a.length > 0) {
      median = Geometry.median(a, nullValue);
      mean = Geometry.mean(a, nullValue);
      stdev = Geometry.stdev(a, nullValue);
      min = Geometry.min(a, nullValue);
      max = Geometry.max(a, nullValue);
    }
    double mid = values.length > 3 ? values[idx] : mean;
    setD(mean * factor);
    set("mean", mean * factor);
    set("min", min * factor);
    set("max", max * factor);
    set("mid", mid * factor);
    set("median", median * factor);
    set("stdv", stdev * factor);
    set("variation", stdev/mean);
  }
}
