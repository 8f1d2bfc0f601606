/*
 * Immutable set of thresholding options, built either from a settings Property, with defaults for
 * missing keys, or from explicit arguments. Both constructors derive useRoiManager, autoLocal and
 * autoLocalIndex from the method name, the last two through ImProcessor.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;

public class ThresholdParameter implements Serializable {
    public final String method;
    public final int interpolationMethod;
    public final boolean darkBackground;
    public final String treatment;
    public final boolean useRoiManager;
    public final int offset;
    public final boolean autoLocal;
    public final int autoLocalIndex;
    public final int localRadius;
    public final double localParameter1;
    public final double localParameter2;
    
    public ThresholdParameter() {
        this(new Property());
    }
    
    public ThresholdParameter(Property settings) {
        method = settings.getS("THRESHOLD_METHOD", "Default");
        // True when BACKGROUND is 0, which is also the default, so settings without that key give
        // a dark background.
        darkBackground = settings.getI("BACKGROUND", 0) == 0;
        treatment = settings.getS("THRESHOLD_IMAGE_TREATMENT", "");
        // Exact, case-sensitive match on the method name.
        useRoiManager = "ROI Manager".equals(method);
        offset = settings.getI("THRESHOLD_OFFSET", 0);
        autoLocal = ImProcessor.isAutoLocal(method);
        autoLocalIndex = ImProcessor.getAutoLocalIndex(method);
        localRadius = settings.getI("THRESHOLD_LOCAL_RADIUS", 0);
        localParameter1 = settings.getD("THRESHOLD_LOCAL_PARAMETER1", 0);
        localParameter2 = settings.getD("THRESHOLD_LOCAL_PARAMETER2", 0);
        interpolationMethod = settings.getI("THRESHOLD_INTERPOLATION_METHOD", 0);
    }
    
    /**
     * The threshold argument is stored as offset. The local radius is fixed at 40, and the other
     * local and interpolation settings at 0.
     */
    public ThresholdParameter(String method, int threshold, boolean darkBackground, String imageTreatment) {
        this.method = method;
        this.darkBackground = darkBackground;
        treatment = imageTreatment;
        useRoiManager = "ROI Manager".equals(method);
        offset = threshold;
        autoLocal = ImProcessor.isAutoLocal(method);
        autoLocalIndex = ImProcessor.getAutoLocalIndex(method);
        localRadius = 40;
        localParameter1 = 0;
        localParameter2 = 0;
        interpolationMethod = 0;
    }
}
