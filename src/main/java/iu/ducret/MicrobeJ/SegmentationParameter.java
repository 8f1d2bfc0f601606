package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * The settings of the cluster segmentation of one shape filter, read once from its Property.
 * ClusterSegmentation builds one candidate mask per active method (ClusterSegmentation.NB_MODE
 * built-in methods, each a filter of the image then an auto-threshold, and any number of user
 * methods, each an image treatment) and keeps the best. Per-method keys end with _1, _2, ...
 */
public class SegmentationParameter implements Serializable {

    public final boolean active;
    public final boolean debug;
    // number of segmentation passes a particle may go through (Particle.toSegment)
    public final int maxIteration;
    // number of objects a cluster must give at least
    public final int minCount;

    public final boolean[] methodActive;
    // index in ClusterSegmentation.FILTER_NAME
    public final int[] filter;
    // filter size in pixels of the image
    public final double[] filterSize;
    public final boolean[] filterSmooth;
    // index in ij.process.AutoThresholder.getMethods()
    public final int[] thresholdMethod;
    // the particle's own mask restricts the threshold instead of a default auto-threshold
    public final boolean[] thresholdMask;

    public final boolean[] userMethodActive;
    // an image treatment, as ImPlus.applyTreatment runs it
    public final String[] userMethod;
    // the result is split along the Voronoi lines of the particle's mask
    public final boolean[] userMethodMask;

    /**
     * Defaults of the built-in methods: no filter, the shape index at two sizes (the larger one
     * smoothed), and sharpening at two sizes, each thresholded with ImageJ's Default method.
     */
    private static final int[] DEFAULT_FILTER = {0, 1, 1, 2, 2};
    /**
     * The default arrays are indexed by method, so each needs at least NB_MODE entries.
     */
    private static final double[] DEFAULT_FILTER_SIZE = {1, 1, 2, 1, 2};
    private static final boolean[] DEFAULT_FILTER_SMOOTH = {false, false, true, false, false};

    public SegmentationParameter(Property property) {
        // A null property gives every default.
        Property p = property == null ? new Property() : property;
        active = p.getB("SEGMENTATION", false);
        debug = p.getB("SEGMENTATION_DEBUG", false);
        // By default a particle goes through at most 2 passes, and a cluster must give at least 2
        // objects.
        maxIteration = p.getI("SEGMENTATION_MAX_ITERATION", 2);
        minCount = p.getI("SEGMENTATION_MIN_COUNT", 2);

        int n = ClusterSegmentation.NB_MODE;
        methodActive = new boolean[n];
        filter = new int[n];
        filterSize = new double[n];
        filterSmooth = new boolean[n];
        thresholdMethod = new int[n];
        thresholdMask = new boolean[n];
        for (int i = 0; i < n; i++) {
            // Keys are numbered from 1: method index 0 reads the keys ending in _1.
            String k = "_" + (i + 1);
            // Every method is on unless its key says otherwise; the same holds for user methods.
            methodActive[i] = p.getB("SEGMENTATION_METHOD" + k, true);
            filter[i] = p.getI("SEGMENTATION_FILTER" + k, DEFAULT_FILTER[i]);
            filterSize[i] = p.getD("SEGMENTATION_FILTER_SIZE" + k, DEFAULT_FILTER_SIZE[i]);
            filterSmooth[i] = p.getB("SEGMENTATION_FILTER_SMOOTH" + k, DEFAULT_FILTER_SMOOTH[i]);
            // The default of 0 is the first of AutoThresholder.getMethods(), ImageJ's Default
            // method.
            thresholdMethod[i] = p.getI("SEGMENTATION_THRESHOLD" + k, 0);
            thresholdMask[i] = p.getB("SEGMENTATION_THRESHOLD_MASK" + k, false);
        }

        // The count sets the array lengths: 0 means no user methods, and a negative count throws
        // NegativeArraySizeException.
        int nUser = p.getI("SEGMENTATION_USER_COUNT", 0);
        userMethodActive = new boolean[nUser];
        userMethod = new String[nUser];
        userMethodMask = new boolean[nUser];
        for (int i = 0; i < nUser; i++) {
            String k = "_" + (i + 1);
            userMethodActive[i] = p.getB("SEGMENTATION_USER" + k, true);
            // A user method without text defaults to "".
            userMethod[i] = p.getS("SEGMENTATION_USER_METHOD" + k, "");
            userMethodMask[i] = p.getB("SEGMENTATION_USER_MASK" + k, false);
        }
    }
}
