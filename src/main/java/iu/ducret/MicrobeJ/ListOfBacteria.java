package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * List of bacteria: outlines taken from a mask, built in the mode of the shape filters (axis,
 * poles), with their septa and buds, and the clusters that the filters mark for segmentation split
 * into cells.
 */
public class ListOfBacteria extends ListOfParticle {

    // Mode of the bacteria this list builds; below 0 it follows the shape filters.
    private final int mode;

    public ListOfBacteria() {
        // A null Property leaves mode at -1, so the mode follows the shape filters.
        this((Property) null);
    }

    public ListOfBacteria(int mode) {
        // A fixed mode with no Property; newParticle uses this mode as given.
        super(null);
        this.mode = mode;
    }

    public ListOfBacteria(Property prop) {
        super(prop);
        this.mode = -1;
    }

    @Override
    public String getTitle() {
        return "Bacteria";
    }

    /**
     * The highest mode among the active shape filters (among all of them when none is active): a
     * bacterium built below a filter's mode never passes that filter (Bacteria.getCategory), while
     * lowering the mode of an accepted one keeps its outline (Boundary.setMode).
     */
    private static int getMode(Parameter p) {
        int m = -1;
        boolean active = ShapeFilter.isActive(p.shape);
        // While no filter is active, every non-null filter counts.
        for (ShapeFilter filter : p.shape)
            if (filter != null && (filter.active || !active))
                m = Math.max(m, filter.mode);
        // When there are no filters, all are null, or all modes are below 0, the default
        // ShapeFilter's mode is used.
        return m >= 0 ? m : new ShapeFilter().mode;
    }

    public static ArrayList<Particle> get(ImMask mask, Particle parent, Parameter p) {
        return get(mask, parent.getChannel(), parent.getSlice(), p, parent);
    }

    public static ArrayList<Particle> get(ImMask mask, int channel, int slice, Parameter p) {
        return get(mask, channel, slice, p, null);
    }

    /**
     * With a parent, the mask holds the parts of a segmented parent: the new bacteria keep it as
     * their parent, one segmentation level deeper, and are not split again here.
     */
    public static ArrayList<Particle> get(ImMask mask, int channel, int slice, Parameter p, Particle parent) {
        ArrayList<Particle> particles = new ArrayList<Particle>();
        if (mask == null)
            return particles;
        int m = getMode(p);
        ImPlus imp = p.getImage();
        for (Contour c : mask.getContour(slice, p)) {
            // Null contours are skipped, but Escape is still checked on each pass.
            if (c != null) {
                // Set before the bacterium is built, since its axis may reuse the parent's one.
                c.setParent(parent);
                Bacteria b = new Bacteria(m, "b", c, p);
                b.setChannel(channel);
                if (parent != null)
                    b.setSegmentationIndex(parent.getSegmentationIndex() + 1);
                setCategory(b, imp, slice, p);
                particles.add(b);
            }
            // Escape returns null, not the bacteria built so far; callers have to test for it.
            if (MJ.escapePressed())
                return null;
        }
        // Only top-level bacteria are split; the parts of a parent are returned as they are.
        return parent == null ? getSegmentation(particles, mask.getProcessor(), slice, p) : particles;
    }

    /**
     * Septa and buds first, since the category depends on the septa found.
     */
    private static void setCategory(Particle particle, ImPlus imp, int slice, Parameter p) {
        if (particle instanceof Bacteria) {
            Bacteria b = (Bacteria) particle;
            ShapeFilter filter = b.getShapeFilter();
            if (filter.septumActive)
                b.setSeptum(imp != null ? imp.getProcessor(filter.septumChannel, slice) : null, filter, p);
            if (filter.buddingActive)
                b.setBuds(filter, p);
        }
        particle.setCategory(p.shape);
    }

    /**
     * Splits the particles marked for segmentation, pass after pass, since the parts, measured and
     * filtered as the detected bacteria, can be split again. Each particle stops at its filter's
     * maximal iteration (Particle.toSegment), and the passes stop once one splits nothing.
     */
    private static ArrayList<Particle> getSegmentation(ArrayList<Particle> particles, ImageProcessor ip, int slice, Parameter p) {
        // With no filter that has segmentation active, this stays 0 and the list comes back
        // unchanged.
        int maxIteration = 0;
        for (ShapeFilter filter : p.shape)
            if (filter != null && filter.isSegmentationActive())
                maxIteration = Math.max(maxIteration, filter.segmentation.maxIteration);
        for (int i = 0; i < maxIteration; i++) {
            // Snapshot of the pass's input: any particle missing from it is a new part, and only
            // those get measured below.
            HashSet<Particle> before = new HashSet<Particle>(particles);
            // The last argument is true only on the first pass.
            particles = ListOfParticle.getSegmentation(particles, ip, slice, p, i == 0);
            if (MJ.escapePressed())
                return null;
            boolean split = false;
            for (Particle particle : particles)
                if (!before.contains(particle)) {
                    // New parts get septa, buds and a category just like the detected bacteria.
                    setCategory(particle, p.getImage(), slice, p);
                    split = true;
                }
            if (!split)
                break;
        }
        return particles;
    }

    @Override
    public Particle newParticle(Roi roi, int slice) {
        // Without a fixed mode, the mode is worked out again from the current parameters at each
        // call, so filter edits apply to new hand-drawn bacteria.
        return new Bacteria(mode >= 0 ? mode : getMode(getParameters()), "b" + getIncrement(), roi, slice, getCalibration(), getParameters());
    }

    @Override
    public EditListOfBacteriaPanel getEditPanel(boolean treePopup) {
        return new EditListOfBacteriaPanel(this, treePopup);
    }
}
