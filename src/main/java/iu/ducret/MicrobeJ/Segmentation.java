package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.plugin.filter.EDM;
import ij.process.AutoThresholder;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base of the splitting of one particle into several (ClusterSegmentation, LineSegmentation,
 * SeptumSegmentation). The work is done in a frame around the particle: the image cropped MARGIN
 * pixels beyond the particle's bounds (offsetX, offsetY are the margins kept on the left and top)
 * and enlarged by scale, so a point x of the image lies at (x - bounds.x + offsetX) * scale in the
 * frame (ListOfRoi.getScaledRoi). In that frame: processor is the image, boundary the particle's
 * outline, mask the filled outline and pMask the filled outlines of the preset particles (the
 * sub-particles lying inside the particle), masks holding 255 on the objects. getParticles turns
 * the objects of a mask of the frame back into particles of the image.
 */
public abstract class Segmentation {

    /**
     * Pixels kept around the particle's bounds, so the filters and binary operations do not run
     * into the frame's edge.
     */
    public static final int MARGIN = 2;

    protected Particle particle;
    protected Parameter parameters;
    protected ImageProcessor processor;
    protected Roi boundary;
    protected ImageProcessor mask;
    protected ImageProcessor pMask;
    protected ArrayList<Particle> pParticle;
    protected double scale;
    protected Rectangle bounds;
    protected int offsetX, offsetY;
    protected boolean darkBackground;
    // index in AutoThresholder.getMethods() of the threshold that restricts the candidate masks
    protected int defaultAutoThresholdMethod;

    /**
     * Works at the scale of the detection mask (THRESHOLD_SCALE), never below the image's own.
     */
    public Segmentation(Particle particle, ImageProcessor ip, Parameter parameters, boolean localThreshold) {
        this(particle, ip, parameters, localThreshold, parameters != null ? parameters.thresholdScale : 1);
    }

    /**
     * ip is the image of the particle's slice and channel, or null when there is none (only the
     * outline is then split). With localThreshold the restricting threshold is the detection's own
     * method (its global counterpart for a local one), otherwise ImageJ's Default method.
     */
    public Segmentation(Particle particle, ImageProcessor ip, Parameter parameters, boolean localThreshold, int scale) {
        this.particle = particle;
        // When no parameters are given, the particle's own are used.
        this.parameters = parameters != null ? parameters : (particle != null ? particle.getParameters() : null);
        // A scale below 1 is raised to 1, so the frame is never smaller than the crop.
        this.scale = Math.max(1, scale);
        this.pParticle = new ArrayList<Particle>();
        this.bounds = new Rectangle();
        // Without a particle, bounds stay empty and every mask stays null, so the segmenting calls
        // return an empty list.
        if (particle == null) {
            return;
        }
        bounds = new Rectangle(particle.getBounds());
        Rectangle frame = new Rectangle(bounds.x - MARGIN, bounds.y - MARGIN, bounds.width + 2 * MARGIN, bounds.height + 2 * MARGIN);
        // The frame is clipped to the image, so the margin shrinks at the edges. A particle at x =
        // 1 gives frame.x = 0 and offsetX = 1. Without an image, the clip only removes negative
        // coordinates.
        frame = frame.intersection(ip != null ? new Rectangle(0, 0, ip.getWidth(), ip.getHeight()) : new Rectangle(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE));
        offsetX = bounds.x - frame.x;
        offsetY = bounds.y - frame.y;
        // The size is rounded up: a frame 13 pixels wide at scale 3 is 39 wide.
        int width = (int) Math.ceil(frame.width * this.scale);
        int height = (int) Math.ceil(frame.height * this.scale);

        if (ip != null) {
            ip.setRoi(frame);
            ImageProcessor crop = ip.crop();
            // The ROI is reset so the image is left without the crop rectangle.
            ip.resetRoi();
            crop.setInterpolationMethod(ImageProcessor.BILINEAR);
            // At scale 1 the crop is used as it is; otherwise it is resized with bilinear
            // interpolation.
            processor = this.scale == 1 ? crop : crop.resize(width, height);
        }

        boundary = ListOfRoi.getScaledRoi(particle.getRoi(), bounds, offsetX, offsetY, this.scale);
        // The mask is built even without an image, at the frame's scaled size.
        mask = getMask(new Roi[] {boundary}, width, height);

        for (Particle p : particle.aSubParticle.getList())
            if (p != null && particle.contains(p.getX(), p.getY()))
                pParticle.add(p);
        // pMask stays null when there are no preset particles.
        if (!pParticle.isEmpty()) {
            Roi[] rois = new Roi[pParticle.size()];
            for (int i = 0; i < rois.length; i++)
                rois[i] = ListOfRoi.getScaledRoi(pParticle.get(i).getRoi(), bounds, offsetX, offsetY, this.scale);
            pMask = getMask(rois, width, height);
        }

        // The parameters decide first; failing those, the image is tested; with neither, the
        // background is light.
        darkBackground = this.parameters != null ? this.parameters.threshold.darkBackground : ip != null && ImProcessor.isDarkBackground(ip);
        if (localThreshold && this.parameters != null) {
            int i = Arrays.asList(ImProcessor.getThresholdMethods()).indexOf(this.parameters.threshold.method);
            // An unknown method falls back to 0, and a local method is replaced by its global
            // counterpart.
            i = i >= 0 ? ImProcessor.getNotLocalThresholdMethod(i) : 0;
            // An index beyond AutoThresholder's methods falls back to 0; without localThreshold
            // the field stays 0.
            defaultAutoThresholdMethod = i < AutoThresholder.getMethods().length ? i : 0;
        }
    }

    /**
     * The filled ROIs: 255 on the objects, shown dark (inverted LUT) as the other masks, so that
     * ImageJ's binary operations grow and shrink the objects.
     */
    private static ImageProcessor getMask(Roi[] rois, int width, int height) {
        ImageProcessor m = new ByteProcessor(width, height);
        m.setValue(255);
        for (Roi roi : rois)
            if (roi != null)
                m.fill(roi);
        m.invertLut();
        return m;
    }

    /**
     * Splits the particle along the distance map of its outline (watershed). When that gives
     * fewer than two objects, or fewer than nbObject, the particle comes back alone.
     */
    public ArrayList<Particle> getSegmentedParticle(int nbObject) {
        if (mask != null) {
            // The watershed runs on a copy, so mask stays intact for the other methods.
            ImageProcessor split = mask.duplicate();
            new EDM().toWatershed(split);
            Roi[] rois = getRoi(split);
            // At least 2 objects are needed, even when nbObject is 0 or 1.
            if (rois.length >= Math.max(2, nbObject))
                return getParticles(rois, false);
        }
        return getUnsegmentedParticle();
    }

    public ArrayList<Particle> getSegmentedParticle() {
        return getSegmentedParticle(2);
    }

    /**
     * The particle itself. The pass still counts (segmentation index), so that a particle that
     * cannot be split is not tried again once maxIteration is reached.
     */
    private ArrayList<Particle> getUnsegmentedParticle() {
        ArrayList<Particle> particles = new ArrayList<Particle>();
        if (particle != null) {
            particle.setSegmentationIndex(particle.getSegmentationIndex() + 1);
            particles.add(particle);
        }
        return particles;
    }

    /**
     * The objects of a mask of the frame as particles of the same kind as the particle, on its
     * slice and channel, with the particle as parent and the next segmentation index. With
     * parentAxis they take their axis from the particle's (when it has one), as the halves of a
     * cell cut across its axis.
     */
    public ArrayList<Particle> getParticles(ImProcessor ip, boolean parentAxis) {
        return ip != null ? getParticles(getRoi(ip.getProcessor()), parentAxis) : new ArrayList<Particle>();
    }

    /**
     * The objects of a mask of the frame in image coordinates, leaving out the specks of 2 pixels
     * of the frame or less.
     */
    private Roi[] getRoi(ImageProcessor ip) {
        ArrayList<Roi> rois = new ArrayList<Roi>();
        if (ip != null && particle != null) {
            // The origin passed is frame.x, frame.y (bounds minus offsets), which maps the frame
            // back to image coordinates.
            for (Roi roi : ListOfRoi.getRoi(ip, particle.getSlice(), bounds.x - offsetX, bounds.y - offsetY, scale, false, false))
                if (new DoublePolygon(roi).getArea() * scale * scale > 2)
                    rois.add(roi);
        }
        return rois.toArray(new Roi[0]);
    }

    private ArrayList<Particle> getParticles(Roi[] rois, boolean parentAxis) {
        ArrayList<Particle> particles = new ArrayList<Particle>();
        if (particle == null) {
            return particles;
        }
        // The flag is set on the parent before the children are built, so they can read it.
        particle.setParentAxisFlag(parentAxis && particle.getAxis(0) != null);
        // The children are named after the particle with a, b, c, ... in the order of rois.
        char n = 'a';
        for (Roi roi : rois) {
            String name = particle.getName() + n++;
            double calibration = particle.getCalibration();
            // built raw, then raised to the particle's mode once its parent is known, since the
            // axis may come from the parent
            Particle p = particle instanceof Bacteria ?
                    new Bacteria(Boundary.MODE_RAW, name, roi, particle.getSlice(), calibration, parameters) :
                    new Particle(Boundary.MODE_RAW, name, roi, particle.getSlice(), calibration, parameters);
            p.setChannel(particle.getChannel());
            p.setParent(particle);
            p.setSegmented(true);
            // The children's index is one above the parent's, counting toward maxIteration.
            p.setSegmentationIndex(particle.getSegmentationIndex() + 1);
            p.setMode(particle.getMode());
            particles.add(p);
        }
        return particles;
    }
}
