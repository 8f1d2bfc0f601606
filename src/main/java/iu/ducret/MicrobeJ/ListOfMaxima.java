/*
 * Holds detected maxima per layer and finds them in images. In the static get path, an image that
 * is binary or carries a mask processor has each outlined region turned into a Maxima, either as
 * its whole outline or as a point at its centroid. Otherwise the grayscale copy may be inverted
 * and filtered, then searched for peaks above a noise tolerance with ImageJ's MaximumFinder. Each
 * peak becomes a Maxima that can be grown into a boundary and split by getSegmentation. Overlap
 * removal and Gaussian sub-pixel fitting then run on the result.
 */
package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.plugin.filter.MaximumFinder;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;

import org.apache.commons.lang3.SerializationUtils;

public class ListOfMaxima extends ListOfParticle {

    public ListOfMaxima() {
        this(null);
    }

    public ListOfMaxima(Property prop) {
        super(prop);
    }

    @Override
    public String getTitle() {
        return "Maxima";
    }

    @Override
    public void put(int layer, ArrayList<Particle> pList) {
        // Non-Maxima particles are wrapped so that this layer holds Maxima, since updateBoundary
        // and getSubPixelResolution cast the stored particles to Maxima.
        for (Particle p : pList) {
            put(layer, (p instanceof Maxima) ? p : new Maxima(p));
        }
    }

    /**
     * Finds maxima in the specified image and stores them in the specified
     * layer.
     *
     * @param imp the image to search
     * @param layer the layer where additional maxima will be stored
     * @param tolerance the tolerance of the maxima finding algorithm
     * @param excludeOnEdges whether maxima on the edges are excluded
     * @param subpixel not used; sub-pixel localisation is always disabled here
     *
     * @return the result of the detection
     */
    public boolean set(ImagePlus imp, int layer, double tolerance, boolean excludeOnEdges, boolean subpixel) {
        return set(new ImPlus(imp), layer, tolerance, excludeOnEdges, false);
    }

    public boolean set(ImPlus mask, int layer, double tolerance, boolean excludeOnEdges, boolean subpixel) {
        // The arguments are packed under the keys TOLERANCE, EXCLUDE_ON_EDGE and SUBPIXEL and
        // handed to the inherited property-based set with zero offsets.
        Property rProp = new Property();
        rProp.set("TOLERANCE", tolerance);
        rProp.set("EXCLUDE_ON_EDGE", excludeOnEdges);
        rProp.set("SUBPIXEL", subpixel);
        return set(mask, layer, rProp, 0, 0);
    }

    public static ArrayList<Particle> get(ImMask mask, Particle parent, Parameter p) {
        // The channel and slice come from the parent, so parent must not be null here.
        return get(mask, parent.getChannel(), parent.getSlice(), p, parent);
    }

    public static ArrayList<Particle> get(ImMask mask, int channel, int slice, Parameter p) {
        return get(mask, channel, slice, p, null);
    }

    public static ArrayList<Particle> get(ImMask mask, int channel, int slice, Parameter p, Particle parent) {
        // A detectionMode of 0 gives point maxima, and any higher mode builds contours.
        boolean contour = (p.detectionMode >= 1);
        // The work is done on a duplicate so that the inversion and filtering below leave the
        // mask's own processor unchanged.
        ImageProcessor pMask = mask.getProcessor().duplicate();
        ImageProcessor mProc = mask.getMaskProcessor();
        ArrayList<Particle> pList = new ArrayList<>();

        // A binary image is itself the mask, and pMask is set to null so that the tolerance search
        // and the Gaussian fit are both skipped.
        if (ImProcessor.isBinary(pMask)) {
            mProc = pMask;
            pMask = null;
        }
        if (mProc != null) {
            Roi[] roi = ListOfRoi.getRoi(mProc, slice, mask.deltaX, mask.deltaY, mask.scale, false);
            for (Roi r : roi) {
                Maxima m;
                // In contour mode the particle keeps the full region outline, and otherwise it is
                // reduced to the polygon's centroid point.
                if (contour) {
                    Contour c = new Contour(r, slice, p.calibration);
                    m = new Maxima("m", c, p);
                } else {
                    m = new Maxima("m", new Contour(new DoublePolygon(r).getCentroid().x, new DoublePolygon(r).getCentroid().y, slice, p.calibration), p);
                }
                m.setChannel(channel);
                pList.add(m);
                // Pressing Escape returns null rather than a partial list, so callers must handle
                // null.
                if (MJ.escapePressed()) {
                    return null;
                }
            }
        } else if ((pMask != null) && p.tolerance > 0) { // Detect maxima using noise tolerance algorithm if main processor exists
            // MaximumFinder looks for bright peaks, so the image is inverted when its background
            // is not dark, turning dark spots into peaks.
            if (!ImProcessor.isDarkBackground(pMask, p)) {
                pMask.invert();
            }
            pMask = applyImageFilter(pMask, p.getI("IMAGE_TREATMENT"), p.getI("IMAGE_TREATMENT_RADIUS"));
            // The search is limited to the active ROI. The ROI is cleared right after so that getf
            // and the boundary growth see the whole image.
            pMask.setRoi(mask.activeRoi);
            Polygon maxima = getMaxima(pMask, p.tolerance, p.excludeOnEdges);
            pMask.setRoi((Roi) null);
            int size = maxima.npoints;
            int nbLimit = p.getI("NB_LIMIT", 10000);
            // With 12000 points found and the default limit of 10000, only the first 10000 points
            // of the polygon become particles.
            if (size > nbLimit) {
                MJ.showWarning("Cut-off (" + nbLimit + ") has been reached for slice " + (slice + 1));
                size = p.getI("NB_LIMIT", 10000);
            }
            double maxBackgroundArea = p.getD("MAX_BACKGROUND_AREA", Double.MAX_VALUE);
            double adjustedZscore = p.getD("ADJUSTED_ZSCORE", 0.0);
            Statistics cellProfiles = null;
            // Background statistics with the Triangle method are computed only in contour mode,
            // and only when the area limit exceeds the pixel count, e.g. more than 262144 for a
            // 512×512 image.
            if (contour && maxBackgroundArea > (pMask.getWidth() * pMask.getHeight())) {
                cellProfiles = ImStatistics.getBackgroundStatistics(pMask, true, "Triangle");
            }
            for (int i = 0; i < size; i++) {
                // Adding 0.5 puts the point at the pixel centre, and deltaX/deltaY shift it to
                // full coordinates: pixel (3,4) with a delta of (100,50) gives (103.5, 54.5).
                Maxima m = new Maxima("m", mask.deltaX + maxima.xpoints[i] + 0.5, mask.deltaY + maxima.ypoints[i] + 0.5, slice, p.calibration, p);
                m.setChannel(channel);
                // The intensity is read from the possibly inverted and filtered processor, not
                // from the raw image.
                m.setIntensity(pMask.getf(maxima.xpoints[i], maxima.ypoints[i]));
                m.setCategory(0, p.shape);
                if (contour) {
                    m.updateBoundary(pMask, maxBackgroundArea, adjustedZscore, cellProfiles, true);
                }
                pList.add(m);
                if (MJ.escapePressed()) {
                    return null;
                }
            }
            mask.setMask(pList);
            // Segmentation runs only in contour mode with segmentation enabled, and only after the
            // mask has been updated with the unsplit particles.
            pList = (contour && p.segmentation) ? getSegmentation(pList, pMask, slice, p) : pList;
        }
        pList = (contour && p.getB("REMOVE_OVERLAPPING")) ? removeOverlapping(pList, p.getS("OVERLAPPING_PROPERTY")) : pList;
        // In the mask path with a non-binary image, pMask is still set, so fitting uses the
        // unfiltered, uninverted duplicate.
        return (pMask != null && p.getB("GAUSSIAN_FIT")) ? getSubPixelResolution(pList, pMask, p.getI("GAUSSIAN_FIT_MODE", 1), p.getI("GAUSSIAN_FIT_ITERATION", 100)) : pList;
    }

    public static Polygon getMaxima(ImageProcessor imp, double tolerance, boolean excludeOnEdges) {
        Rectangle roi = imp.getRoi();
        // Only an ROI smaller than the image is cropped. Found points are shifted back to
        // full-image coordinates, e.g. ROI at (10,20) and point (3,4) give (13,24).
        if (roi != null && (roi.x > 0 || roi.y > 0 || roi.width < imp.getWidth() || roi.height < imp.getHeight())) { // search the cropped area, then shift the points back
            ImageProcessor imp2 = imp.crop();
            MaximumFinder mf = new MaximumFinder();
            Polygon maxima = mf.getMaxima(imp2, tolerance, excludeOnEdges);
            for (int i = 0; i < maxima.npoints; i++) {
                maxima.xpoints[i] += roi.x;
                maxima.ypoints[i] += roi.y;
            }
            return maxima;
        } else {
            // The full image is searched on a copy so that the caller's processor is left as it
            // is.
            ImageProcessor imp2 = imp.duplicate();
            MaximumFinder mf = new MaximumFinder();
            return mf.getMaxima(imp2, tolerance, excludeOnEdges);
        }
    }

    public void updateBoundary(int layer, ImageProcessor proc, double maxBackgroundArea, double adjustedZscore, Statistics cellProfiles, boolean keepOuter) {
        // Each particle of the layer is cast to Maxima, so a layer holding any other particle type
        // fails here.
        Particle[] pList = toArray(layer);
        for (Particle p : pList) {
            ((Maxima) p).updateBoundary(proc, maxBackgroundArea, adjustedZscore, cellProfiles, keepOuter);
        }
    }

    /**
     * Particles that overlap are grouped and re-split inside their shared bounding box, and each
     * particle is updated in place before the same list is returned.
     */
    public static ArrayList<Particle> getSegmentation(ArrayList<Particle> pList, ImageProcessor proc, int slice, Parameter p) {
        if (proc != null) {
            double tolerance = p.getD("TOLERANCE", 0);
            ImageProcessor segProcessor = proc.duplicate();
            for (Particle p1 : pList) {
                if (p1 != null && !p1.isSegmented()) {
                    ArrayList<Particle> particles = new ArrayList<>();
                    for (Particle p2 : pList) {
                        if (!p1.equals(p2) && p2 != null && !p2.isSegmented() && p1.overlaps(p2)) {
                            particles.add(p2);
                            p2 = null;
                        }
                    }
                    // Only a reference particle with at least one unsegmented overlapping partner
                    // is re-split.
                    if (particles.size() > 0) {
                        particles.add(p1); // add refParticle
                        int offset = 2;
                        // The minimum starts at the image size and the maximum at 0, so the first
                        // rectangle sets both bounds.
                        int xMin = segProcessor.getWidth(), xMax = 0, yMin = segProcessor.getHeight(), yMax = 0;
                        for (Particle p2 : particles) {
                            Rectangle rect = p2.getBounds();
                            xMin = Math.min(rect.x, xMin);
                            xMax = Math.max(rect.x + rect.width, xMax);
                            yMin = Math.min(rect.y, yMin);
                            yMax = Math.max(rect.y + rect.height, yMax);
                        }
                        // The box is padded by 2 pixels, e.g. a union spanning x 10..30 becomes
                        // 8..32 with a width of 24.
                        xMin -= offset;
                        xMax += offset;
                        yMin -= offset;
                        yMax += offset;
                        segProcessor.setRoi(xMin, yMin, xMax - xMin, yMax - yMin);
                        ImageProcessor proc2 = segProcessor.crop();
                        int width = proc2.getWidth(), height = proc2.getHeight();

                        ByteProcessor out = new MaximumFinder().findMaxima(proc2, tolerance, -808080.000, 2, true, false);
                        ByteProcessor mask = new ByteProcessor(width, height);
                        for (Particle p2 : particles) {
                            Rectangle rect = p2.getBounds();
                            // Each particle's mask is added at its offset within the crop,
                            // building the union of the group.
                            mask.copyBits(p2.getMask(), rect.x - xMin, rect.y - yMin, Blitter.ADD);
                        }

                        // For example, a thickness of 0.25 gives a scale of 4, and the map and
                        // mask are enlarged 4×, so the skeleton's one-pixel cut lines are a
                        // quarter of a source pixel wide; a thickness of 1 leaves both unscaled.
                        int scale = (int) Math.round(1d / p.getD("SEGMENTATION_THICKNESS", 1)); // increase segmentation resolution
                        ByteProcessor mapSkel = (ByteProcessor) out.duplicate();
                        if (scale > 1) {
                            mapSkel.setInterpolationMethod(ImageProcessor.NONE);
                            mapSkel = (ByteProcessor) mapSkel.resize(width * scale, height * scale, false);
                            mask = (ByteProcessor) mask.resize(width * scale, height * scale, false);
                        }
                        mapSkel.skeletonize();
                        ImProcessor.fillHoles(mask, 255, 0);
                        // The filled union is XORed with the skeletonized map, so the map's lines
                        // cut the union into separate regions.
                        mask.copyBits(mapSkel, 0, 0, Blitter.XOR); // update maxima map
                        // The crop origin and scale are passed so that the regions are mapped back
                        // from crop space.
                        Roi[] roi = ListOfRoi.getRoi(mask, slice, xMin, yMin, scale, false, false);
                        // Each particle takes the first unclaimed region containing its position,
                        // and claimed regions are nulled so that no two particles share one. Every
                        // particle is marked segmented even without a match, so it is not used as
                        // a reference again.
                        for (Particle p2 : particles) {
                            for (int i = 0; i < roi.length; i++) {
                                if ((roi[i] != null && new DoublePolygon(roi[i]).contains(p2.getX(), p2.getY()))) {
                                    p2.updateBoundary(new DoublePolygon(roi[i]));
                                    roi[i] = null;
                                    break;
                                }
                            }
                            p2.setSegmented(true);
                        }
                    }
                }
            }
        }
        return pList;
    }

    /**
     * Returns sub pixel localised maxima using a Gaussian fitting.
     *
     * @param pList the list of particles
     * @param proc the image processor used for fitting
     * @param fitMode the fitting mode
     * @param maxIteration the maximum number of iterations for fitting
     * algorithm
     *
     * @return an ArrayList containing particles
     */
    public static ArrayList<Particle> getSubPixelResolution(ArrayList<Particle> pList, ImageProcessor proc, int fitMode, int maxIteration) {
        // Null entries are skipped, and each Maxima is refined in place.
        for (Particle r : pList) {
            if (r != null) {
                ((Maxima) r).setSubPixelResolution(proc, fitMode, maxIteration);
            }
        }
        return pList;
    }

    @Override
    public ListOfMaxima newList() {
        return new ListOfMaxima();
    }

    @Override
    public Particle newParticle(double x, double y, int slice) {
        // Names are "m" followed by the list's increment, and the list's own calibration and
        // parameters are used.
        return new Maxima("m" + getIncrement(), x, y, slice, getCalibration(), getParameters());
    }

    @Override
    public Particle newParticle(Roi roi, int slice) {
        return new Maxima("m" + getIncrement(), roi, slice, getCalibration(), getParameters());
    }

    @Override
    public ListOfMaxima duplicate() {
        // The deep copy goes through Java serialization, so every field reachable from the list
        // must be serializable.
        return SerializationUtils.clone(this);
    }
}
