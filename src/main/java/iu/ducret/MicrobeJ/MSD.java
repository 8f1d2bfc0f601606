/*
 * Computes the mean squared displacement of a track for each time delay and fits curves to it to
 * derive diffusion, velocity and confinement. The constructors copy or build a point list (2-D
 * from a polygon, 1-D from an array with y fixed at 0) and call setMSD, which fills values through
 * getMSD and resets the time resolution to 1. doFit must run afterwards to fill the fitted
 * quantities that getValue, toString and getResult report. setTimeResolution changes only
 * getResult's DELAY column, and a later setMSD overwrites it.
 */
package iu.ducret.MicrobeJ;

import ij.measure.CurveFitter;

import java.io.Serializable;
import java.text.DecimalFormat;

public class MSD implements Serializable {

  /**
   * nbPoint is the number of track points used, capped by the constructor's maximum. nbDimension
   * divides the slope in the diffusion formula: 2 for polygons, 1 for arrays.
   */
  public int nbPoint, nbFittingPoint;
  public DoublePolygon points;
  /**
   * One row per delay from 0 to nbPoint-1, holding the mean squared displacement, its standard
   * deviation and the number of point pairs averaged.
   */
  public double[][] values;
  public double[] fitValues;
  public double timeResolution, velocity, diffusion, error, confinement;
  public int fitType, nbDimension;
  public String fitFormula;
  public double fitGoodness, fitRSquared;
  public final static double MIN_RSQUARED = 0.7;
  public static final int[] FIT_TYPE = {0, 1, 2, 3, 13};

  public MSD(final DoublePolygon points) {
    this(points, points.npoints);
  }

  /**
   * The whole polygon is copied, but only its first nbPoint points enter getMSD.
   */
  public MSD(final DoublePolygon points, final int maxNbPoints) {
    nbDimension = 2;
    nbPoint = Math.min(points.npoints, maxNbPoints);
    this.points = points.duplicate();
    setMSD();
  }

  public MSD(final double[] d, final int maxNbPoints) {
    nbDimension = 1;
    points = new DoublePolygon();
    for (int i = 0; i < Math.min(d.length, maxNbPoints); i++) {
      points.addPoint(d[i], 0);
    }
    nbPoint = points.npoints;
    setMSD();
  }

  public final void setMSD() {
    timeResolution = 1d;
    values = getMSD(points, nbPoint);
    fitValues = new double[values.length];
  }

  /**
   * Clears every result first, so a track of two points or fewer ends with zeros and an empty
   * formula. Delays 1 to nbPoint-1 are fitted against their mean squared displacement, with index
   * 0 left at (0, 0). A quadratic that passes replaces the line's result. Both fits need goodness
   * and R² above 0.8, and the quadratic also needs a positive square term. diffusion is the linear
   * coefficient divided by 2·nbDimension; velocity is the square root of the square term.
   */
  public void doFit() {
    velocity = 0;
    diffusion = 0;
    error = 0;
    confinement = 0;
    fitGoodness = 0;
    fitRSquared = 0;
    fitFormula = "";
    fitType = 0;
    if (nbPoint > 2) {
      final double[] xx = new double[nbPoint];
      final double[] yy = new double[nbPoint];

      //linear fit
      for (int i = 1; i < nbPoint; i++) {
        xx[i] = i;
        yy[i] = values[i][0];
      }
      // The line fit is given nbPoint / 4 as its point count, since taking the minimum with
      // nbPoint always yields that quarter; the quadratic below gets nbPoint / 2.
      final CurveFitter lin = Geometry.getFit(CurveFitter.STRAIGHT_LINE, Math.min(nbPoint, nbPoint / 4), xx, yy);
      if (lin.getFitGoodness() > 0.8 && lin.getRSquared() > 0.8) {
        final double[] params = lin.getParams();
        velocity = 0;
        diffusion = params[1] / (2 * nbDimension);
        error = params[0];
        fitGoodness = lin.getFitGoodness();
        fitRSquared = lin.getRSquared();
      }

      //quadratic fit
      final CurveFitter poly2 = Geometry.getFit(CurveFitter.POLY2, Math.min(nbPoint, nbPoint / 2), xx, yy);
      final double[] params = poly2.getParams();
      if (poly2.getFitGoodness() > 0.8 && poly2.getRSquared() > 0.8 && params[2] > 0) {
        diffusion = params[1] / (2 * nbDimension);
        velocity = Math.sqrt(params[2]);
        error = params[0];
        fitGoodness = poly2.getFitGoodness();
        fitRSquared = poly2.getRSquared();
      }

      // Picks the best of fit types 1, 3 and 13. Its type and formula are kept even when its
      // quality is at or below 0.8, but fitted values and confinement are computed only when it
      // passes. Confinement is the square root of the largest fitted value over all delays; for
      // example, a peak of 0.25 gives 0.5.
      final CurveFitter fit = Geometry.getBestFit(new int[]{1, 3, 13}, xx, yy);
      if (fit != null) {
        fitType = fit.getFit();
        fitFormula = fit.getFormula();
        fitValues = new double[values.length];
        if (fit.getFitGoodness() > 0.8 && fit.getRSquared() > 0.8) {
          final double[] p = fit.getParams();
          double maxFit = 0;
          int maxFitIndex = 0;
          for (int i = 0; i < values.length; i++) {
            fitValues[i] = CurveFitter.f(fitType, p, i);
            if (fitValues[i] > maxFit) {
              maxFit = fitValues[i];
              maxFitIndex = i;
            }
          }
          confinement = Math.sqrt(maxFit);
        }
      }
    }
  }

  public void setTimeResolution(final double timeResolution) {
    this.timeResolution = timeResolution;
  }

  /**
   * velocity is the main value; the other measures are attached by name, together with the best
   * fit's type and formula.
   */
  public Value getValue() {
    final Value v = new Value(velocity);
    v.setNotNaN("velocity", velocity);
    v.setNotNaN("diffusion", diffusion);
    v.setNotNaN("rsquared", fitRSquared);
    v.setNotNaN("goodness", fitGoodness);
    v.setNotNaN("confinement", confinement);
    v.set("fit", fitType);
    v.set("formula", fitFormula);
    return v;
  }

  public void setToProperty(final String name, final Property property) {
    property.set(name, getValue());
  }

  @Override
  public String toString() {
    final DecimalFormat df = new DecimalFormat("0.00");
    return "v:" + df.format(velocity) + " d:" + df.format(diffusion) + " c:" + df.format(confinement) + " r:" + df.format(fitRSquared) + " g:" + df.format(fitGoodness);

  }

  // per delay: mean squared displacement, its standard deviation and the number of pairs
  public double[][] getMSD(final DoublePolygon points, final int nbPoint) {
    // Example with three points at x = 0, 1, 3 and y = 0. Delay 1 averages the squared steps 1 and
    // 4 to 2.5 over 2 pairs, with deviation sqrt(17/2 - 6.25) = 1.5. Delay 2 has one pair, giving
    // 9. Delay 0 is always 0.
    final double[][] d = new double[nbPoint][3];
    for (int i = 0; i < nbPoint; i++) {
      double sum = 0;
      double squareSum = 0;
      for (int j = 0; j < nbPoint - i; j++) {
        final double v = Math.pow(points.xpoints[j + i] - points.xpoints[j], 2) + Math.pow(points.ypoints[j + i] - points.ypoints[j], 2);
        sum += v;
        squareSum += v * v;
      }
      d[i][0] = (sum / (nbPoint - i));
      // The deviation is the mean of squares minus the square of the mean, divided by the pair
      // count rather than the count minus one.
      d[i][1] = (Math.sqrt(squareSum / (nbPoint - i) - d[i][0] * d[i][0]));
      d[i][2] = (nbPoint - i);
    }
    return d;
  }

  /**
   * Returns an empty result when there is at most one delay. Otherwise it adds one row per delay,
   * with DELAY in time units (the delay index divided by timeResolution) and DELAY_F as the raw
   * index. FIT stays at zero unless doFit accepted a best fit.
   */
  public Result getResult(final String name, final String cellName) {
    final Result r = new Result(name, MJ.getIcon("msd"));
    if (values.length <= 1) {
      return r;
    }
    for (int i = 0; i < values.length; i++) {
      final Data d = new Data();
      d.set("NAME", cellName);
      d.set("DELAY", i / timeResolution);
      d.set("DELAY_F", i);
      d.set("MSD", values[i][0]);
      d.set("FIT", fitValues[i]);
      d.set("NB_DELAY", values[i][2]);
      r.add(d);
    }
    return r;
  }
}
