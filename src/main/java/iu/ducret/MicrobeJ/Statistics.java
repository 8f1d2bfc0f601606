/*
 * Mutable holder of image intensity statistics. It is filled from ImageJ's ImageStatistics, from a
 * Value's named properties, or from a raw array, and getValue turns it back into a Value. Each
 * constructor calls init first, so any statistic it does not set stays NaN.
 */
package iu.ducret.MicrobeJ;

import ij.process.ImageStatistics;

import java.io.Serializable;

public class Statistics implements Serializable {

  protected float mean;
  public float min;
  public float max;
  public float stdDev;
  public float mode;
  public float dmode;
  public float median;
  public float skewness;
  public float kurtosis;
  /**
   * A float, so it can hold NaN when the count is unknown.
   */
  public float count;
  public boolean darkBackground;
  public boolean signal;
  public float snr;
  public float mean_c;

  public Statistics() {
    init();
  }

  public Statistics(ImageStatistics st) {
    init();
    if (st != null) {
      mean = (float) st.mean;
      min = (float) st.min;
      max = (float) st.max;
      stdDev = (float) st.stdDev;
      mode = st.mode;
      dmode = (float) st.dmode;
      median = (float) st.median;
      skewness = (float) st.skewness;
      kurtosis = (float) st.kurtosis;
      count = st.pixelCount;
      darkBackground = false;
    }
  }
  /**
   * Reads each statistic by key, with NaN or false as the default passed to each lookup; mode is
   * not read here.
   */
  public Statistics(Value stats) {
    init();
    if (stats != null) {
      mean = stats.getF("mean", Float.NaN);
      min = stats.getF("min", Float.NaN);
      max = stats.getF("max", Float.NaN);
      stdDev = stats.getF("stdev", Float.NaN);
      median = stats.getF("median", Float.NaN);
      skewness = stats.getF("skewness", Float.NaN);
      kurtosis = stats.getF("kurtosis", Float.NaN);
      dmode = stats.getF("dmode", Float.NaN);
      count = stats.getF("count", Float.NaN);
      signal = stats.getB("signal", false);
      mean_c = stats.getF("mean_c", Float.NaN);
      snr = stats.getF("snr", Float.NaN);
    }
  }

  /**
   * A null array leaves every field NaN.
   */
  public Statistics(double[] values) {
    init();
    if (values != null) {
      mean = (float) Geometry.mean(values);
      min = (float) Geometry.min(values);
      max = (float) Geometry.max(values);
      stdDev = (float) Geometry.stdev(values);
      median = (float) Geometry.median(values);
    }
  }

  public final void init() {
    mean = Float.NaN;
    min = Float.NaN;
    max = Float.NaN;
    stdDev = Float.NaN;
    mode = Float.NaN;
    median = Float.NaN;
    skewness = Float.NaN;
    kurtosis = Float.NaN;
    dmode = Float.NaN;
    darkBackground = false;
    count = Float.NaN;
    signal = false;
    snr = Float.NaN;
    mean_c = Float.NaN;
  }

  /**
   * The mean becomes the main number, and each statistic goes through setNotNaN. signal, mean_c
   * and snr are written only when mean_c is a number. mode and darkBackground are not written.
   */
  public Value getValue() {
    Value values = new Value(mean);
    values.setNotNaN("mean", mean);
    values.setNotNaN("min", min);
    values.setNotNaN("max", max);
    values.setNotNaN("stdev", stdDev);
    values.setNotNaN("median", median);
    values.setNotNaN("skewness", skewness);
    values.setNotNaN("kurtosis", kurtosis);
    values.setNotNaN("dmode", dmode);
    values.setNotNaN("count", count);
    if (!Float.isNaN(mean_c)) {
      values.set("signal", signal);
      values.setNotNaN("mean_c", mean_c);
      values.setNotNaN("snr", snr);
    }
    return values;
  }

  public boolean isDarkBackground() {
    return darkBackground;
  }

  @Override
  public String toString() {
    return "Stats[mean=" + mean + "; min=" + min + "; max=" + max + "; stdv=" + stdDev + "]";
  }
}
