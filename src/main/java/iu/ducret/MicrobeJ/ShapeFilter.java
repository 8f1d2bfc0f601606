/*
 * Holds one set of particle-detection options read from a Property under fixed keys, each with a
 * default, and answers questions over arrays of such sets. Nearly all options are final and set in
 * the constructor; display, segmentation and segmentationArea stay assignable. The static helpers
 * look only at filters whose active flag is set. They report whether any such filter enables a
 * feature, merge their ranges, or take the largest cut-off.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;

import java.io.Serializable;
import java.util.ArrayList;

public class ShapeFilter implements Serializable, Cloneable {

	public final int mode;
	public final int modeDetection;
	public final boolean active;

	public final boolean excludeOnEdges;

	public final boolean septumActive;
	public final boolean septumSignalActive;
	public final boolean septumWidthActive;
	public final Range area;
	public final Range septumSignal;
	public final Range septumWidth;
	public final Range septumNb;
	public final int septumChannel;
	public final int septumType;
	public final int septumThickness;
	public final int septumMode;
	public final boolean septumSegmentation;
	public final double septumSegmentationWidth;

	public final Range budding;
	public final boolean buddingActive;

	public final Range length;
	public final Range circularity;
	public final Range curvature;
	public final Range width;
	public final Range widthRange;
	public final Range widthVariation;
	public final Range nbPole;
	public final Range sinuosity;
	public final Range angularity;
	public final Range intensity;
	public final Range solidity;
	public final Range skeleton;

	public final boolean contact;
	public final double contactThreshold;
	public final boolean contactDistances;

	public final boolean distance;
	public final boolean vicinity;
	public final double vicinityThreshold;
	public final boolean distanceSubParticle;

	public final boolean signal;
	public final double signalZscore;
	public final int signalScale;
	public final double signalResolution;
	public final boolean signalRatio;
	public final boolean signalCorrelation;

	public final boolean orientation;
	public final String orientationLongitudinal;
	public final String orientationLateral;

	public final boolean resultRawPixel;
	public final boolean resultWidthVariation;

	public final boolean profile;
	public final ProfileParameters[] profiles;

	public final boolean shape;

	public final int areaCutOff;
	public final int cutOff;

	public final double boundaryResolution;
	public final int boundarySmoothFactor;
	public final double boundaryDilate;
	public final double axisResolution;

	public Display display;
	public final String criteria;
	public SegmentationParameter segmentation;
	public float segmentationArea;

	public ShapeFilter() {
		this(null);
	}

	public ShapeFilter(Property property) {
		// A null property is replaced by an empty one, so every field takes its default, which the
		// no-argument constructor relies on.
		Property p = property == null ? new Property() : property;
		mode = p.getI("MODE", 2);
		modeDetection = p.getI("MODE_DETECTION", 1);
		active = p.getB("ACTIVE", false);

		excludeOnEdges = p.getB("EXCLUDE_ON_EDGE", false);

		// Area and nbPole take the int maximum as their default upper bound, while most other open
		// ranges take Double.MAX_VALUE; isSegmentationWarning depends on this difference.
		area = p.getRange("MIN_AREA", "MAX_AREA", 0d, 2147483647d);
		length = p.getRange("MIN_LENGTH", "MAX_LENGTH", 0d, Double.MAX_VALUE);
		circularity = p.getRange("MIN_CIRCULARITY", "MAX_CIRCULARITY", 0d, 1d);
		curvature = p.getRange("MIN_CURVATURE", "MAX_CURVATURE", 0d, Double.MAX_VALUE);
		width = p.getRange("MIN_WIDTH", "MAX_WIDTH", 0d, Double.MAX_VALUE);
		widthRange = p.getRange("MIN_RANGE_WIDTH", "MAX_RANGE_WIDTH", 0d, Double.MAX_VALUE);
		widthVariation = p.getRange("MIN_VARIATION_WIDTH", "MAX_VARIATION_WIDTH", 0d, Double.MAX_VALUE);
		nbPole = p.getRange("MIN_NB_POLE", "MAX_NB_POLE", 0d, 2147483647d);

		sinuosity = p.getRange("MIN_SINUOSITY", "MAX_SINUOSITY", 0d, Double.MAX_VALUE);
		angularity = p.getRange("MIN_ANGULARITY", "MAX_ANGULARITY", 0d, Double.MAX_VALUE);
		intensity = p.getRange("MIN_INTENSITY", "MAX_INTENSITY", 0d, Double.MAX_VALUE);
		solidity = p.getRange("MIN_SOLIDITY", "MAX_SOLIDITY", 0d, Double.MAX_VALUE);
		skeleton = p.getRange("MIN_SKELETON", "MAX_SKELETON", 0d, Double.MAX_VALUE);

		septumActive = p.getB("SEPTUM", false);
		septumSignalActive = p.getB("SEPTUM_SIGNAL", false);
		septumWidthActive = p.getB("SEPTUM_WIDTH", false);
		septumChannel = p.getI("SEPTUM_CHANNEL_INDEX", 0);
		septumType = p.getI("SEPTUM_TYPE", 0);
		septumThickness = p.getI("SEPTUM_THICKNESS", 1);
		septumMode = p.getI("SEPTUM_STAT_MODE", 1);
		septumSegmentation = p.getB("SEGMENTATION_SEPTUM", false);
		septumSegmentationWidth = p.getD("SEGMENTATION_SEPTUM_RESOLUTION", 0.5d);
		septumSignal = p.getRange("SEPTUM_SIGNAL_MIN", "SEPTUM_SIGNAL_MAX", 0d, Double.MAX_VALUE);
		septumWidth = p.getRange("SEPTUM_WIDTH_MIN", "SEPTUM_WIDTH_MAX", 0d, Double.MAX_VALUE);
		septumNb = p.getRange("SEPTUM_NB_MIN", "SEPTUM_NB_MAX", 0d, Double.MAX_VALUE);

		buddingActive = p.getB("BUDDING", false);
		budding = p.getRange("BUDDING_MIN", "BUDDING_MAX", 0d, Double.MAX_VALUE);

		contact = p.getB("CONTACT", false);
		contactThreshold = p.getD("CONTACT_DISTMAX", 0d);
		contactDistances = p.getB("CONTACT_DISTANCE");

		signal = p.getB("SIGNAL", false);
		signalZscore = p.getD("SIGNAL_ZSCORE", 2d);
		signalResolution = p.getD("SIGNAL_RESOLUTION", 1d);
		// Rounded reciprocal of the resolution: 0.5 gives 2, and 0.3 gives 3.33, so 3. A
		// resolution of 0 gives Infinity, which Math.round turns into Long.MAX_VALUE and the int
		// cast into -1.
		signalScale = (int) Math.round(1d / signalResolution);
		signalRatio = p.getB("SIGNAL_RATIO", false);
		signalCorrelation = p.getB("SIGNAL_CORRELATION", false);
		resultRawPixel = p.getB("SIGNAL_RAW", false);

		orientation = p.getB("ORIENTATION", false);
		orientationLongitudinal = p.getS("ORIENTATION_LONGITUDINAL", "");
		orientationLateral = p.getS("ORIENTATION_LATERAL", "");

		distance = p.getB("DISTANCE", false);
		// Vicinity and sub-particle distances stay false unless DISTANCE is on, whatever their own
		// keys say.
		vicinity = distance && p.getB("DISTANCE_CENTROID", false);
		vicinityThreshold = p.getD("DISTANCE_CENTROID_THRESHOLD", 0d);
		distanceSubParticle = distance && p.getB("DISTANCE_SUBPARTICLE", false);

		resultWidthVariation = p.getB("WIDTH_VARIATION", false);

		shape = p.getB("SHAPE", true);

		profile = p.getB("PROFILE", false);
		// Profiles come from nested properties PROFILE_1 to PROFILE_n, numbered from one; a count
		// of 0 leaves an empty array.
		int nProfile = p.getI("PROFILE_COUNT", 0);
		profiles = new ProfileParameters[nProfile];
		for (int i = 0; i < nProfile; i++)
			profiles[i] = new ProfileParameters(p.getP("PROFILE_" + (i + 1)));

		areaCutOff = p.getI("AREA_CUTOFF", 100);
		cutOff = p.getI("NB_LIMIT", 10000);

		criteria = p.getS("CRITERIA", "");
		segmentation = new SegmentationParameter(p);
		// Twice the product of the minimum width and length: minima of 0.5 and 2 give 2.0, and
		// minima left at 0 give 0.
		segmentationArea = (float) (width.min * length.min * 2d);

		boundaryResolution = p.getD("BOUNDARY_RESOLUTION", 1d);
		boundaryDilate = p.getD("BOUNDARY_DILATE", 0d);
		boundarySmoothFactor = p.getI("BOUNDARY_SMOOTH", 1);
		axisResolution = p.getD("AXIS_RESOLUTION", 1d);

		display = new Display(p);
	}

	/**
	 * Uses Object.clone, so the copy is shallow: the Range objects, the profiles array, and the
	 * mutable display and segmentation objects are shared with the original.
	 */
	public ShapeFilter duplicate() {
		try {
			return (ShapeFilter) clone();
		} catch (CloneNotSupportedException e) {
		}
		return null;
	}

	/**
	 * This helper and isSegmentationWarning skip null entries; the others dereference every
	 * element, so their arrays must hold no nulls.
	 */
	public static boolean isActive(final ShapeFilter[] filter) {
		for (ShapeFilter shapeFilter : filter)
			if (shapeFilter != null && shapeFilter.active)
				return true;
		return false;
	}

	/**
	 * Looks only at this filter's own settings and ignores its active flag, unlike the static
	 * clusterSegmentation and septumSegmentation, which also require active.
	 */
	public boolean isSegmentationActive() {
		return segmentation.active || septumSegmentation;
	}

	/**
	 * With defaults, the width and length maxima equal Double.MAX_VALUE and trigger this, while
	 * area's default maximum of 2147483647 does not. So an active filter left with default width
	 * or length bounds returns true.
	 */
	public static boolean isSegmentationWarning(final ShapeFilter[] filter) {
		for (ShapeFilter shapeFilter : filter)
			if (shapeFilter != null && shapeFilter.active && (shapeFilter.area.max >= Double.MAX_VALUE
					|| shapeFilter.width.max >= Double.MAX_VALUE || shapeFilter.length.max >= Double.MAX_VALUE))
				return true;
		return false;
	}

	public static boolean clusterSegmentation(final ShapeFilter[] filter) {
		for (ShapeFilter shapeFilter : filter)
			if (shapeFilter.segmentation.active && shapeFilter.active)
				return true;
		return false;
	}

	public static boolean septumSegmentation(final ShapeFilter[] filter) {
		for (ShapeFilter shapeFilter : filter)
			if (shapeFilter.septumSegmentation && shapeFilter.active)
				return true;
		return false;
	}

	/**
	 * Collects the area range of each active filter in array order and hands them to Range.merge;
	 * with no active filter an empty array is passed.
	 */
	public static Range area(final ShapeFilter[] filter) {
		ArrayList<Range> list = new ArrayList<>();
		for (ShapeFilter shapeFilter : filter)
			if (shapeFilter.active)
				list.add(shapeFilter.area);
		return Range.merge(list.toArray(new Range[0]));
	}

	public static Range width(final ShapeFilter[] filter) {
		ArrayList<Range> list = new ArrayList<>();
		for (ShapeFilter shapeFilter : filter)
			if (shapeFilter.active)
				list.add(shapeFilter.width);
		return Range.merge(list.toArray(new Range[0]));
	}

	public static Range length(final ShapeFilter[] filter) {
		ArrayList<Range> list = new ArrayList<>();
		for (ShapeFilter shapeFilter : filter)
			if (shapeFilter.active)
				list.add(shapeFilter.length);
		return Range.merge(list.toArray(new Range[0]));
	}

	public static Range circularity(final ShapeFilter[] filter) {
		ArrayList<Range> list = new ArrayList<>();
		for (ShapeFilter shapeFilter : filter)
			if (shapeFilter.active)
				list.add(shapeFilter.circularity);
		return Range.merge(list.toArray(new Range[0]));
	}

	public static boolean signal(final ShapeFilter[] filter) {
		for (ShapeFilter shapeFilter : filter)
			if (shapeFilter.active && shapeFilter.signal)
				return true;
		return false;
	}

	public static boolean excludeOnEdges(final ShapeFilter[] filter) {
		for (ShapeFilter shapeFilter : filter)
			if (shapeFilter.active && shapeFilter.excludeOnEdges)
				return true;
		return false;
	}

	/**
	 * Largest areaCutOff among active filters, and 0 when none is active, since the accumulator
	 * starts there. Example: active cut-offs of 100 and 250 give 250.
	 */
	public static int areaCutOff(final ShapeFilter[] filter) {
		int c = 0;
		for (ShapeFilter shapeFilter : filter)
			if (shapeFilter.active)
				c = Math.max(c, shapeFilter.areaCutOff);
		return c;
	}

	/**
	 * Same rule for NB_LIMIT: defaults of 10000 give 10000, and no active filter gives 0.
	 */
	public static int cutOff(final ShapeFilter[] filter) {
		int c = 0;
		for (ShapeFilter shapeFilter : filter)
			if (shapeFilter.active)
				c = Math.max(c, shapeFilter.cutOff);
		return c;
	}

	/**
	 * True as soon as one active filter has orientation set; an empty array gives false.
	 */
	public static boolean orientation(final ShapeFilter[] filter) {
		for (ShapeFilter shapeFilter : filter)
			if (shapeFilter.active && shapeFilter.orientation)
				return true;
		return false;
	}

	/**
	 * Writes a subset of the fields, one per line, after the short name from toString; area,
	 * intensity, solidity and most non-septum options are not printed.
	 */
	public void log() {
		IJ.log("> " + this);
		IJ.log("active> " + active);
		IJ.log("mode> " + mode);
		IJ.log("modeDetection> " + modeDetection);
		IJ.log("width> " + width);
		IJ.log("length> " + length);
		IJ.log("circularity> " + circularity);
		IJ.log("curvature> " + curvature);
		IJ.log("widthVariation> " + widthVariation);
		IJ.log("sinuosity> " + sinuosity);
		IJ.log("angularity> " + angularity);
		IJ.log("nbPole> " + nbPole);

		IJ.log("septumActive> " + septumActive);
		IJ.log("septumSignalActive> " + septumSignalActive);
		IJ.log("septumSignal> " + septumSignal);
		IJ.log("septumWidthActive> " + septumWidthActive);
		IJ.log("septumWidth> " + septumWidth);
		IJ.log("septumNb> " + septumNb);
		IJ.log("septumChannel> " + septumChannel);

		IJ.log("budding> " + budding);
		IJ.log("buddingActive> " + buddingActive);
	}

	public String toString() {
		// Object.toString yields the qualified class name, then @ and the hash in hex, so removing
		// the package leaves ShapeFilter@ followed by the hash.
		return super.toString().replace("iu.ducret.MicrobeJ.", "");
	}
}
