package iu.ducret.MicrobeJ;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The detection settings of one particle list (a particle_n block). The public fields hold the
 * settings that the detection code reads directly; they are rebuilt from the keys each time the
 * keys change. Property.add is final and copies into the key map, so the map itself starts the
 * rebuild: set, add and remove all keep the fields in step.
 */
public class Parameter extends Property {

    public transient AssociationParameter association;
    public transient TrackingParameters tracking;
    public transient ThresholdParameter threshold;
    // one filter per morphology; a particle takes the index of the first active filter it fits
    public transient ShapeFilter[] shape;
    public transient float calibration;
    public transient int thresholdScale;
    public transient double tolerance;
    public transient boolean excludeOnEdges;
    // area bounds in calibrated units, widened to whole numbers for the mask
    public transient int minArea, maxArea;
    // MODE_DETECTION: 0 point, 1 maxima, 2 filament, 3 bacteria
    public transient int detectionMode;
    public transient boolean segmentation, orientation;

    public Parameter() {
        this(null);
    }

    /**
     * The keys are copied by reference, so nested Property values stay shared with the source.
     */
    public Parameter(Property property) {
        super(property);
        // Only after this wrap do key changes rebuild the fields; refresh runs once here for the
        // keys copied in by Property.
        properties = new Keys(properties);
        refresh();
    }

    private void refresh() {
        // Every rebuild makes new objects, so a filter or threshold taken before a key change
        // keeps the old settings.
        shape = new ShapeFilter[]{new ShapeFilter(this)};
        association = new AssociationParameter(this);
        tracking = new TrackingParameters(this);
        threshold = new ThresholdParameter(this);
        calibration = getF("CALIBRATION", 1);
        thresholdScale = getI("THRESHOLD_SCALE", 1);
        tolerance = getD("TOLERANCE", 0);
        excludeOnEdges = getB("EXCLUDE_ON_EDGE", false);
        segmentation = getB("SEGMENTATION", false);
        // floor and ceil, so the mask never drops an area that the shape filter's range accepts;
        // with segmentation on, what is over the range reaches the splitting instead
        Range area = getRange("MIN_AREA", "MAX_AREA", 0d, Integer.MAX_VALUE);
        // Example: MIN_AREA 0.5 and MAX_AREA 10.2 give minArea 0 and maxArea 11. A cast of a
        // double above the int range gives Integer.MAX_VALUE.
        minArea = (int) Math.floor(area.min);
        maxArea = segmentation ? Integer.MAX_VALUE : (int) Math.ceil(area.max);
        detectionMode = getI("MODE_DETECTION", 0);
        // Reads the shape array set at the top of this method, so it has to stay after it.
        orientation = ShapeFilter.orientation(shape);
    }

    public ShapeFilter getShape() {
        return getShape(0);
    }

    /**
     * An index with no filter gives a filter with the default settings.
     */
    public ShapeFilter getShape(int index) {
        return index >= 0 && index < shape.length ? shape[index] : new ShapeFilter();
    }

    public ShapeFilter[] getMorphology() {
        return shape;
    }

    public boolean isSignalActive() {
        return ShapeFilter.signal(shape);
    }

    // the map is transient and rebuilt as a plain HashMap by Property, so it is wrapped again
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        properties = new Keys(properties);
        // The public fields are transient, so they are rebuilt from the keys just read.
        refresh();
    }

    /**
     * The key map of a Parameter: every change rebuilds the fields.
     */
    private class Keys extends HashMap<String, Object> {

        Keys(Map<String, Object> map) {
            super(map);
        }

        @Override
        public Object put(String key, Object value) {
            Object o = super.put(key, value);
            refresh();
            return o;
        }

        @Override
        public void putAll(Map<? extends String, ?> map) {
            super.putAll(map);
            refresh();
        }

        @Override
        public Object remove(Object key) {
            Object o = super.remove(key);
            // Rebuilds even when the key was absent, as put does when the value is unchanged.
            refresh();
            return o;
        }
    }
}
