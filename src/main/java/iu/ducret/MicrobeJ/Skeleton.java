/*
 * Traces a one-pixel-wide skeleton image into ordered point paths and picks a main path plus side
 * branches. A trace walks from a start pixel and erases each pixel it visits. At a fork it erases
 * all neighbours and traces each one on the same image, then either continues through one child or
 * keeps several long children in subSkeleton. getLongestSkeleton folds that tree into one chain
 * and moves the unchosen children into ramification, and getMainSkeleton repeats this from every
 * endpoint and keeps the best score. The static getSkeleton methods build an upscaled mask from a
 * ROI or image, skeletonize it, run the selection and map the points back to original coordinates.
 */
package iu.ducret.MicrobeJ;

import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.FloatPolygon;
import ij.process.ImageProcessor;

import java.awt.Polygon;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class Skeleton implements Serializable {

  /**
   * bpSkeleton is the working image that a trace erases as it goes, and child traces at a fork
   * share it, so pixels taken by one branch are gone for its siblings. bpSkeletonRaw is a copy
   * taken at construction, used for the image size and as the image of concatenated copies.
   */
  public transient ByteProcessor bpSkeleton, bpSkeletonRaw;
  /**
   * Points of this path in visiting order; length mirrors its npoints and must be refreshed
   * whenever points are added.
   */
  public DoublePolygon sCoord;
  public transient ByteProcessor fSkeleton;
  public int xstart, ystart;
  public int length, minLength;
  /**
   * subSkeleton holds the child paths left open at a fork where more than one child was long;
   * ramification holds side branches set aside when a chain was chosen.
   */
  public Skeleton[] subSkeleton, ramification;
  /**
   * Upscaling factor used when the caller gives no resolution.
   */
  public static final int DEFAULT_RESOLUTION = 4;

  /**
   * Wraps an existing path without tracing it: the polygon is duplicated, and the start is its
   * first point, or 0,0 when it is empty.
   */
  public Skeleton(ImageProcessor bSkeleton, DoublePolygon polygon, int minLength) {
    bpSkeleton = (ByteProcessor) bSkeleton;
    bpSkeletonRaw = (ByteProcessor) bpSkeleton.duplicate();
    this.minLength = minLength;
    subSkeleton = new Skeleton[0];
    ramification = new Skeleton[0];
    sCoord = polygon.duplicate();
    length = sCoord.npoints;
    xstart = length > 0 ? (int) sCoord.xpoints[0] : 0;
    ystart = length > 0 ? (int) sCoord.ypoints[0] : 0;
  }

  /**
   * Traces at once from x,y, so the given processor is changed in place and the traced pixels
   * become 0; callers that need the image intact pass a duplicate.
   */
  public Skeleton(ImageProcessor bSkeleton, int x, int y, int minLength) {
    bpSkeleton = (ByteProcessor) bSkeleton;
    bpSkeletonRaw = (ByteProcessor) bpSkeleton.duplicate();
    xstart = x;
    ystart = y;
    subSkeleton = new Skeleton[0];
    ramification = new Skeleton[0];
    this.minLength = minLength;
    followSkeleton(minLength);
    length = sCoord.npoints;
  }
  
  /**
   * Continues this path with the other one: its points are appended, its subSkeleton replaces this
   * one's, and its ramifications are added to this one's.
   */
  public void concatenate(Skeleton other) {
    if (other != null) {
      sCoord.concatenate(other.sCoord);
      subSkeleton = other.subSkeleton;
      addRamification(other.ramification);
      length = sCoord.npoints;
    }
  }
  
  /**
   * Adds skeletons in ramification array.
   *
   * @param others skeletons to append.
   */
  public void addRamification(Skeleton[] others) {
    int n = ramification.length;
    ramification = Arrays.copyOf(ramification, ramification.length + others.length);
    for (int i = 0; i < others.length; i++) {
      ramification[i + n] = others[i];
    }
  }

  /**
   * Builds a new skeleton from a's points with empty subSkeleton and ramification, then appends b,
   * so a itself is unchanged. A null a gives null, and a null b gives a plain copy of a's path.
   */
  public static Skeleton concatenate(Skeleton a, Skeleton b) {
    if (a != null) {
      Skeleton skel = new Skeleton(a.bpSkeletonRaw.duplicate(), a.sCoord, a.minLength);
      if (b != null) {
        skel.concatenate(b);
      }
      return skel;
    }
    return null;
  }

  /**
   * Returns the pixels around the origin pixel (x,y).
   *
   * @param bpSkeleton for the original pixel values.
   * @param x position.
   * @param y are the coordinates of the origin pixel.
   *
   * @return a polygon object with the pixel connected to the origin pixel
   *         (usually 0,1,2,3 pixels maximum).
   */
  public static Polygon getPixelAround(ByteProcessor bpSkeleton, int x, int y) {
    Polygon polygon = new Polygon();
    for (int i = -1; i <= 1; i++) {
      for (int j = -1; j <= 1; j++) {
        // Skips the centre pixel and keeps each of its eight neighbours with a value above 0.
        if ((x + i != x || y + j != y) && bpSkeleton.getPixel(x + i, y + j) > 0) {
          polygon.addPoint(x + i, y + j);
        }
      }
    }
    return polygon;
  }

  /**
   * Writes 0 at the points of this path only; paths in subSkeleton are not touched.
   */
  public ImageProcessor erase(ImageProcessor bpSkeleton) {
    return draw(bpSkeleton, 0);
  }

  public ImageProcessor draw() {
    ByteProcessor bp = new ByteProcessor(bpSkeletonRaw.getWidth(), bpSkeletonRaw.getHeight());
    return draw(bp, 255);
  }

  public ImageProcessor draw(ImageProcessor bpSkeleton) {
    return draw(bpSkeleton, 255);
  }

  public ImageProcessor draw(ImageProcessor bpSkeleton, int value) {
    return draw(sCoord, bpSkeleton, value);
  }

  /**
   * Coordinates are truncated to int before the pixel is set.
   */
  public static ImageProcessor draw(DoublePolygon coord, ImageProcessor bpSkeleton, int value) {
    for (int i = 0; i < coord.npoints; i++) {
      bpSkeleton.putPixel((int) coord.xpoints[i], (int) coord.ypoints[i], value);
    }
    return bpSkeleton;
  }

  /**
   * Draws this path and, recursively, every path in subSkeleton, but none in ramification.
   */
  public ImageProcessor drawAll(ImageProcessor bpSkeleton) {
    draw(bpSkeleton);
    for (Skeleton skel : subSkeleton) {
      skel.drawAll(bpSkeleton);
    }
    return bpSkeleton;
  }

  public ImageProcessor getFinalMask() {
    ByteProcessor bp = new ByteProcessor(bpSkeletonRaw.getWidth(), bpSkeletonRaw.getHeight());
    return drawAll(bp);
  }

  public Skeleton getLongestSkeleton() {
    return getLongestSkeleton(true, true);
  }

  /**
   * Each child is first folded itself, then joined to this path only to measure the combined point
   * count; with length false every count is 0. The largest count wins. On a tie the larger
   * getAngle wins when sinuosity is true, and the later child wins equal angles. For combined
   * counts 16 and 19 the second child is chosen, and the other goes to ramification of the
   * returned copy. A path with no children returns itself.
   */
  public Skeleton getLongestSkeleton(boolean length, boolean sinuosity) {
    if (subSkeleton.length > 0) {
      Skeleton longerSkeleton = null;
      double bestLength = 0;
      double angle = 0;
      ArrayList<Skeleton> restSkeletons = new ArrayList<>();
      for (int k = 0; k < subSkeleton.length; k++) {
        Skeleton other = subSkeleton[k].getLongestSkeleton(length, sinuosity);
        restSkeletons.add(other);
        Skeleton skel = Skeleton.concatenate(this, other);
        double l = length ? skel.length : 0;
        if (l >= bestLength) {
          double a = (sinuosity) ? getAngle(other) : 0;
          if (l > bestLength || (l == bestLength && a >= angle)) {
            bestLength = l;
            angle = a;
            longerSkeleton = other;
          }
        }
      }
      if (longerSkeleton != null) {
        // Removes by reference, since Skeleton keeps Object's equals.
        restSkeletons.remove(longerSkeleton);
        Skeleton skel = Skeleton.concatenate(this, longerSkeleton);
        skel.addRamification(restSkeletons.toArray(new Skeleton[0]));
        return skel;
      }
    } else {
      return this;
    }
    // Reached only when no child was chosen.
    return null;
  }

  /**
   * Flattens depth-first: each branch is followed by all of its nested branches, and null entries
   * are skipped.
   */
  public ArrayList<Skeleton> getAllRamification() {
    ArrayList<Skeleton> ramList = new ArrayList<>();
    if (ramification != null) {
      for (Skeleton skel : ramification) {
        if (skel != null) {
          ramList.add(skel);
          for (Skeleton ram : skel.getAllRamification()) {
            ramList.add(ram);
          }
        }
      }
    }
    return ramList;
  }

  /**
   * Yields one polygon per leaf of the subSkeleton tree, each a fresh copy of this path joined
   * with one full path below it; a path with no children returns its own sCoord, not a copy.
   */
  public ArrayList<DoublePolygon> getAllPolygon() {
    ArrayList<DoublePolygon> polygonList = new ArrayList<>();
    if (subSkeleton.length > 0) {
      for (Skeleton skel : subSkeleton) {
        for (DoublePolygon ram : skel.getAllPolygon()) {
          DoublePolygon skelRoi = sCoord.duplicate();
          skelRoi.concatenate(ram);
          polygonList.add(skelRoi);
        }
      }
    } else {
      polygonList.add(sCoord);
    }
    return polygonList;
  }

  /**
   * Follows the skeleton from the start point, erasing visited pixels and
   * splitting into sub-skeletons at branch points.
   *
   * @return true once the end of the skeleton is reached.
   */
  public final boolean followSkeleton(int minLength) {
    boolean boundAround = true;
    float currentX = xstart;
    float currentY = ystart;
    sCoord = new DoublePolygon();
    while (boundAround) {
      sCoord.addPoint(currentX, currentY);
      // Erasing the visited pixel keeps the next neighbour search from stepping back onto it.
      bpSkeleton.putPixel((int) currentX, (int) currentY, 0);
      Polygon polygon = getPixelAround(bpSkeleton, (int) currentX, (int) currentY);
      // No neighbour ends the path, one neighbour continues it, and two or more mark a fork.
      switch (polygon.npoints) {
        case 0:
          return true;
        case 1:
          currentX = polygon.xpoints[0];
          currentY = polygon.ypoints[0];
          break;
        default:
          // All fork neighbours are erased before any child trace starts, so no child can walk
          // back through the fork or start along a sibling's first pixel.
          for (int k = 0; k < polygon.npoints; k++) {
            bpSkeleton.putPixel(polygon.xpoints[k], polygon.ypoints[k], 0);
          }
          ArrayList<Skeleton> skeletons = new ArrayList<>();
          ArrayList<Skeleton> shortSkeletons = new ArrayList<>();
          ArrayList<Skeleton> longSkeletons = new ArrayList<>();
          for (int k = 0; k < polygon.npoints; k++) {
            // Children are traced one after another on the shared image, so an earlier child can
            // take pixels that a later child would have reached.
            Skeleton newSkeleton = new Skeleton(bpSkeleton, polygon.xpoints[k], polygon.ypoints[k], minLength);
            // Paths of at most 2 points with no fork are dropped. Of the rest, those longer than
            // minLength or with a fork of their own count as long.
            if (newSkeleton.length > 2 || newSkeleton.subSkeleton.length > 0) {
              skeletons.add(newSkeleton);
              if (newSkeleton.length > minLength || newSkeleton.subSkeleton.length > 0) {
                longSkeletons.add(newSkeleton);
              } else {
                shortSkeletons.add(newSkeleton);
              }
            }
          }
          // Two or more long children stay in subSkeleton; a single long child is joined directly,
          // and the short kept children are then discarded.
          if (skeletons.size() > 1) {
            if (longSkeletons.size() > 0) {
              if (longSkeletons.size() > 1) {
                subSkeleton = longSkeletons.toArray(new Skeleton[0]);
              } else {
                Skeleton newSkeleton = longSkeletons.get(0);
                concatenate(newSkeleton);
              }
            } else if (shortSkeletons.size() > 1) {
              double angle = 0;
              Skeleton bestSkeleton = null;
              for (Skeleton newSkeleton : shortSkeletons) {
                double a = getAngle(newSkeleton);
                // Takes a candidate whose angle exceeds the best so far, or any candidate whose
                // angle is exactly 0.
                if (a > angle || a == 0) {
                  angle = a;
                  bestSkeleton = newSkeleton;
                }
              }
              if (bestSkeleton != null) {
                concatenate(bestSkeleton);
              }
            }
          } else if (skeletons.size() == 1) {
            concatenate(skeletons.get(0));
          }
          // A fork always ends this trace; any further path comes from the joined child or lies in
          // subSkeleton.
          return true;
      }
    }
    return false;
  }

  /**
   * Passes Geometry.getAngle the point four steps before this path's end, this path's last point,
   * and the other path's last point. For 12 points these are indices 7 and 11, and paths under 5
   * points use index 0. The result is NaN when this path has fewer than 2 points or the other is
   * null or empty.
   */
  public double getAngle(Skeleton skeletonB) {
    if (skeletonB != null && skeletonB.sCoord.npoints > 0 && sCoord.npoints >= 2) {
      int dpStart = Math.max(0, sCoord.npoints - 5);
      int dpStop = Math.max(0, sCoord.npoints - 1);
      return Geometry.getAngle(sCoord.xpoints[dpStart], sCoord.ypoints[dpStart], sCoord.xpoints[dpStop], sCoord.ypoints[dpStop], skeletonB.sCoord.xpoints[skeletonB.sCoord.npoints - 1], skeletonB.sCoord.ypoints[skeletonB.sCoord.npoints - 1]);
    }
    return Double.NaN;
  }

  /**
   * Collects foreground pixels with at most one foreground neighbour (line ends and isolated
   * pixels), scanning column by column.
   */
  public static Polygon getExtremities(ByteProcessor bp) {
    Polygon polygon = new Polygon();
    for (int i = 0; i < bp.getWidth(); i++) {
      for (int j = 0; j < bp.getHeight(); j++) {
        if (bp.getPixel(i, j) > 0) {
          int count = getPixelAround(bp, i, j).npoints;
          if (count == 1 || count == 0) {
            polygon.addPoint(i, j);
          }
        }
      }
    }
    return polygon;
  }

  public static DoublePolygon[] getSkeleton(Contour c, int minLength) {
    return getSkeleton(c.getRoi(), minLength, DEFAULT_RESOLUTION);
  }

  public static DoublePolygon[] getSkeleton(DoublePolygon d, int minLength, int resolution) {
    return getSkeleton(d.getRoi(), minLength, resolution);
  }

  public static DoublePolygon[] getSkeleton(Roi roi, int minLength) {
    return getSkeleton(roi, minLength, DEFAULT_RESOLUTION);
  }

  /**
   * The mask is upscaled by resolution with a margin. So minLength is scaled the same way before
   * tracing, and each result is mapped back using the ROI's top-left corner less the margin.
   */
  public static DoublePolygon[] getSkeleton(Roi roi, int minLength, int resolution) {
    int margins = 10;
    ByteProcessor bp = getRoiMask(roi, margins, resolution);
    DoublePolygon[] p = getSkeleton(bp, minLength*resolution);
    for (int i=0; i < p.length; i++) {
      p[i] = rescalePolygon(p[i], roi.getBounds().x-margins, roi.getBounds().y-margins, resolution);
    }
    return p;
  }

  
  /**
   * The image is padded and scaled like a ROI mask, and xoffset and yoffset take the place of the
   * ROI's corner when points are mapped back.
   */
  public static DoublePolygon[] getSkeleton(ImageProcessor ip, int minLength, int resolution, int xoffset, int yoffset) {
    int margins = 10;
    ByteProcessor bp = getRoiMask(ip, margins, resolution);
    DoublePolygon[] p = getSkeleton(bp, minLength*resolution);
    for (int i=0; i < p.length; i++) {
      p[i] = rescalePolygon(p[i], xoffset-margins, yoffset-margins, resolution);
    }
    return p;
  }

  public static DoublePolygon[] getSkeleton(ByteProcessor bp, int minLength) {
    // Skeletonizes a copy so the caller's image is not altered.
    ByteProcessor bpSkeleton = (ByteProcessor) bp.duplicate();
    DoublePolygon[] result = new DoublePolygon[0];
    if (!bpSkeleton.isInvertedLut()) {
      bpSkeleton.invertLut();
    }
    bpSkeleton.skeletonize();
    Polygon extremities = getExtremities(bpSkeleton);
    // The endpoint count picks the outcome. None, as in a closed loop, gives an empty result, and
    // one gives that single point. Two give the path traced between them. Three to ten give the
    // main chain followed by its side branches, and more than ten give an empty result.
    if (extremities.npoints != 0) {
      if (extremities.npoints == 1) {
        result = new DoublePolygon[1];
        result[0] = new DoublePolygon();
        result[0].addPoint((double) extremities.xpoints[0], (double) extremities.ypoints[0]);
      } else if (extremities.npoints == 2) {
        Skeleton skeleton = new Skeleton(bpSkeleton, extremities.xpoints[0], extremities.ypoints[0], minLength);
        result = new DoublePolygon[1];
        result[0] = skeleton.sCoord.duplicate();
      } else if (extremities.npoints <= 10) {
        Skeleton skeleton = getMainSkeleton(bpSkeleton, extremities, minLength, true, true);
        result = new DoublePolygon[1 + skeleton.ramification.length];
        result[0] = skeleton.sCoord.duplicate();
        for (int i = 0; i < skeleton.ramification.length; i++) {
          result[i + 1] = skeleton.ramification[i].sCoord.duplicate();
        }
      }
    }
    return result;
  }

  public static Skeleton getMainSkeleton(ByteProcessor bp, int minLength) {
    return getMainSkeleton(bp, getExtremities(bp), minLength, true, true);
  }

  /**
   * Traces from every endpoint on its own image copy and folds each trace into its longest chain.
   * Each is scored as 1/sinuosity times its point count over the largest count, either factor
   * being 1 when its flag is false. For counts 40 and 30 with sinuosities 1.25 and 1.0, the scores
   * are 0.8 and 0.75, so the first wins. Later candidates replace it only on a strictly higher
   * score.
   */
  public static Skeleton getMainSkeleton(ByteProcessor bp, Polygon extremities, int minLength, boolean length, boolean sinuosity) {
    Skeleton result = null;
    double largest = 0;
    Skeleton[] skvArray = new Skeleton[extremities.npoints];
    for (int i = 0; i < extremities.npoints; i++) {
      skvArray[i] = new Skeleton((ByteProcessor) bp.duplicate(), extremities.xpoints[i], extremities.ypoints[i], minLength);
      skvArray[i] = skvArray[i].getLongestSkeleton(length, sinuosity);
      largest = Math.max(largest, skvArray[i].length);
    }
    double bestScore = Double.NaN;
    for (int i = 0; i < extremities.npoints; i++) {
      double s = (sinuosity) ? 1d / skvArray[i].sCoord.getSinuosity() : 1;
      double l = (length) ? (double) skvArray[i].length / largest : 1;
      if (s * l > bestScore || Double.isNaN(bestScore)) {
        bestScore = s * l;
        result = skvArray[i];
      }
    }
    if (result != null) {
      // Replaces the nested ramification tree with its flat list, so callers read every side
      // branch from one array.
      result.ramification = result.getAllRamification().toArray(new Skeleton[0]);
    }
    return result;
  }

  /**
   * Divides by resolution and adds the offset plus 0.5. With resolution 4, mask x 48 and offset 40
   * (ROI left 50 less margin 10), the result is 12 + 40.5 = 52.5.
   */
  public static DoublePolygon rescalePolygon(DoublePolygon polygon, int x, int y, double resolution) {
    DoublePolygon p = new DoublePolygon(6);
    if (polygon.npoints > 0) {
      for (int i = 0; i < polygon.npoints; i++) {
        p.addPoint(polygon.xpoints[i] / resolution + (x + 0.5), polygon.ypoints[i] / resolution + (y + 0.5));
      }
    }
    return p;
  }

  public static ByteProcessor getRoiMask(Roi roi, int margins, int resolution) {
    // The ROI is scaled by resolution and moved so its bounding box starts at the margin, which is
    // margins*resolution in upscaled pixels.
    Roi croppedRoi = getBoundarySp(roi, resolution);
    ByteProcessor result = new ByteProcessor(croppedRoi.getBounds().width + 2 * (margins * resolution), croppedRoi.getBounds().height + 2 * (margins * resolution));
    croppedRoi.setLocation((margins * resolution), (margins * resolution));
    result.setValue(255);
    result.fill(croppedRoi);
    result.invertLut();
    return result;
  }

  public static ByteProcessor getRoiMask(ImageProcessor bpMask, int margins, int resolution) {
    // Here the margin is added in original pixels and scaled with the image, giving the same
    // margins*resolution as the ROI variant.
    ByteProcessor bp = new ByteProcessor(bpMask.getWidth() + (2 * margins), bpMask.getHeight() + (2 * margins));
    // ADD onto the zero-filled image copies the mask values into the padded area.
    bp.copyBits(bpMask, margins, margins, Blitter.ADD);
    // Without interpolation the resize only repeats pixels, so the mask keeps its original values.
    bp.setInterpolate(false);
    bp = (ByteProcessor) bp.resize(bp.getWidth() * resolution, bp.getHeight() * resolution);
    return bp;
  }

  /**
   * Returns the roi scaled up by the given factor.
   *
   * @param roi to scale.
   * @param scale factor applied to the coordinates.
   * @return the roi scaled up.
   */
  public static Roi getBoundarySp(Roi roi, double scale) {
    // Multiplies every vertex by scale; with scale 4 a vertex at 10,5 becomes 40,20.
    DoublePolygon p = new DoublePolygon(roi);
    FloatPolygon fp = new FloatPolygon();
    for (int i = 0; i < p.npoints; i++) {
      fp.addPoint((float) (p.xpoints[i] * scale), (float) (p.ypoints[i] * scale));
    }
    return new PolygonRoi(fp, Roi.POLYGON);
  }
}
