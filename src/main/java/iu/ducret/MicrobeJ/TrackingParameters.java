/*
 * Holds a fixed set of tracking settings, all read once in the constructor from a Property map
 * through typed getters, each with a default. Some fields are derived from fields set earlier:
 * resolution from calibration, the lineage offsets from distance, and the per-behaviour trajectory
 * colours from the main trajectory colour. This is why the order of assignments in the constructor
 * matters. Several switches are combined with other inputs, so a switch can read false even when
 * its key is set. getColorTrajectory is the only method, and it reads two of these fields when a
 * colour is needed.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.io.Serializable;

public class TrackingParameters implements Serializable {

	public final boolean motionDescriptors, linker, start, label, type, flag, lineage, lineageDivisionResult, filter,
			typeDisplacement, typeDisplacementColor,
			typeDisplacementAdvanced, typeBehavior, msdActive, msdResult, sbResult, sbType,
			sbDisplacement, sbPropertyFilter, sbDisplacementDirection,
			sbDisplacementDistance, sbRotation, sbRotationDirection,
			sbRotationDistance, sbProperty, subRun, timeCorrection,
			orientation, timeCorrectionAngle, timeCorrectionAcceleration,
			filterAssociationRelative;

	final public int coordinateMode, mode, offsetLabel, sizeLabel, deltaMSD,
			filterType, filterDelta, trajectoryMode, timeCorrectionDelta,
			subRunLifeSpan, modeLineage;
	final public double distanceLineage, orientationTolerance,
			timeCorrectionDistance, timeResolution, sbPropertyFilterSize,
			calibration;
	final public Range distance, angle, acceleration, area, intensity, moving,
			rotation, confinement, direction,
			sbPropertyRatio, lifespan, resolution, deltaXLineage,
			deltaYLineage;
	final public String criterium, textLabel, sbPropertyName;
	final public Color colorTrajectory, colorLabel, colorTrajectory1,
			colorTrajectory2, colorTrajectory3, colorTrajectory4,
			colorTrajectory5, colorTrajectory6, colorTrajectory7,
			colorLinker, colorVectorAcceleration, colorVectorVelocity,
			colorCurvature, lineageLinkerColor;
	public final boolean trajectory, colorTrajectoryR,
			vectorAcceleration, vectorVelocity, curvature;

	public final String[] additionalProperies, typeCriteria, flagCriteria,
			typeTitles, flagTitles;

	public final Color[] typeColors, flagColors;

	public TrackingParameters(Property p) {
		// A null argument is swapped for a fresh Property before any getter runs, because every
		// assignment below reads from p.
		p = p != null ? p : new Property();
		
		calibration = p.getD("CALIBRATION", 1.0);
		timeResolution = p.getD("TIME_RESOLUTION", 1);
		mode = p.getI("TRACKING_MODE", 0);

		// Both bounds default to NaN when the keys are absent, whereas confinement and rotation
		// below default their minimum to 0.0.
		distance = p.getRange("DIST_MIN",
				"DIST_MAX", Double.NaN, Double.NaN);
		// The minimum is 0.2 divided by calibration, for example calibration 0.1 gives 2.0, and
		// the maximum is unbounded; with calibration 0 the double division yields Infinity.
		resolution = new Range(0.2/calibration, Double.MAX_VALUE);
		angle = p.getRange("ANGLE_MIN",
				"ANGLE_MAX", Double.NaN, Double.NaN);
		acceleration = p.getRange("ACCELERATION_MIN",
				"ACCELERATION_MAX", Double.NaN, Double.NaN);
		
		area = p.getRange("AREA_MIN",
				"AREA_MAX", Double.NaN, Double.NaN);
		intensity = p.getRange("INTENSITY_MIN",
				"INTENSITY_MAX", Double.NaN, Double.NaN);

		motionDescriptors = p.getB("MOTION_DESCRIPTORS", false);
		typeDisplacement = p.getB("TYPE_DISPLACEMENT", false);
		typeDisplacementAdvanced = p.getB("TYPE_DISPLACEMENT_ADVANCED",
				false);
		msdActive = p.getB("TYPE_DISPLACEMENT_MSD", false);
		deltaMSD = p.getI("TYPE_DISPLACEMENT_MSD_MAXLAG", 10);
		msdResult = p.getB("TYPE_DISPLACEMENT_MSD_RESULT", false);

		typeBehavior = p.getB("TYPE_BEHAVIOR", false);
		moving = p.getRange("MOVING_MIN", "MOVING_MAX",
				Double.NaN, Double.NaN);
		confinement = p.getRange("CONFINEMENT_MIN",
				"CONFINEMENT_MAX", 0.0, Double.NaN);
		rotation = p.getRange("ROTATION_MIN", "ROTATION_MAX",
				0.0, Double.NaN);

		coordinateMode = p.getI("TRACKING_COORDINATE_MODE", 0);
		// Splitting an empty string on ";" gives a one-element array holding an empty string, not
		// an empty array, so consumers see one blank entry by default.
		additionalProperies = p.getS("PROPERTIES", "").split(";");

		subRun = p.getB("SUBRUN_DETECTION", false);
		subRunLifeSpan = p.getI("SUBRUN_LIFESPAN", 1);
		sbResult = p.getB("SUBRUN_RESULT", true);
		sbType = p.getB("SUBRUN_TYPE", true);

		sbDisplacement = p.getB("SUBRUN_DISPLACEMENT", false);
		sbDisplacementDirection = p.getB(
				"SUBRUN_DISPLACEMENT_DIRECTION", false);
		sbDisplacementDistance = p.getB(
				"SUBRUN_DISPLACEMENT_DISTANCE", false);
		direction = p.getRange("SUBRUN_DISPLACEMENT_DIRECTION_MIN",
				"SUBRUN_DISPLACEMENT_DIRECTION_MAX", 0.0, 0.0);

		sbRotation = p.getB("SUBRUN_ROTATION", false);
		sbRotationDirection = p.getB("SUBRUN_ROTATION_DIRECTION", false);
		sbRotationDistance = p.getB("SUBRUN_ROTATION_DISTANCE", false);

		sbPropertyName = p.getS("SUBRUN_PROPERTY_NAME", "");
		// Enabled only when the switch is on and a non-empty property name was given; an empty
		// name forces false.
		sbProperty= p.getB("SUBRUN_PROPERTY",
				false) && sbPropertyName.length() > 0;
		sbPropertyRatio = p.getRange("SUBRUN_PROPERTY_RATIO_MIN",
				"SUBRUN_PROPERTY_RATIO_MAX", 1.0, 1.0);
		sbPropertyFilter = p.getB("SUBRUN_PROPERTY_FILTER", false);
		sbPropertyFilterSize = p.getD("SUBRUN_PROPERTY_FILTER_SIZE", 1);

		filterDelta = p.getI("TIME_FILTER_DELTA", 1);
		filterType = p.getI("TIME_FILTER_TYPE", 1);
		trajectory = p.isColorActive("TRAJECTORY_COLOR", false);
		// The random-colour flag and the colour itself are read from the same key,
		// TRAJECTORY_COLOR.
		colorTrajectoryR = p.isRandomColor("TRAJECTORY_COLOR");
		colorTrajectory = p.getC("TRAJECTORY_COLOR", Color.yellow);
		colorVectorVelocity = p.getC("VECTOR_VELOCITY", Color.yellow);

		vectorVelocity = p.isColorActive("VECTOR_VELOCITY", false);

		vectorAcceleration = p.isColorActive("VECTOR_ACCELERATION",
				false);
		colorVectorAcceleration = p.getC("VECTOR_ACCELERATION",
				Color.red);
		curvature = p.isColorActive("CURVATURE", false);
		colorCurvature = p.getC("CURVATURE", Color.cyan);
		linker = p.isColorActive("TRAJECTORY_LINKER", false);
		colorLinker = p.getC("TRAJECTORY_LINKER", Color.cyan);
		textLabel = p.getS("TIME_LABEL", "");
		// Like sbProperty, the label stays off unless label text is present, even if its colour is
		// active.
		label = p.isColorActive("TIME_LABEL_COLOR", false)
				&& textLabel.length() > 0;
		colorLabel = p.getC("TIME_LABEL_COLOR", Color.GREEN);
		offsetLabel = p.getI("TIME_LABEL_OFFSET", 2);
		sizeLabel = p.getI("TIME_LABEL_SIZE", 4);
		// Always true, whatever the Property holds.
		start = true;

		// Each behaviour colour falls back to colorTrajectory, so these lines must stay after
		// colorTrajectory is assigned.
		colorTrajectory1 = p.getC("TRAJECTORY_COLOR_MOVING", colorTrajectory);
		colorTrajectory2 = p.getC("TRAJECTORY_COLOR_DIFFUSING", colorTrajectory);
		colorTrajectory3 = p.getC("TRAJECTORY_COLOR_MOVING_CONFINED", colorTrajectory);
		colorTrajectory4 = p.getC("TRAJECTORY_COLOR_DIFFUSING_CONFINED", colorTrajectory);
		colorTrajectory5 = p.getC("TRAJECTORY_COLOR_NOT_MOVING", colorTrajectory);
		colorTrajectory6 = p.getC("TRAJECTORY_COLOR_MIXED", colorTrajectory);
		colorTrajectory7 = p.getC("TRAJECTORY_COLOR_ROTATING", colorTrajectory);

		// The type and flag arrays default to six-slot arrays whose entries are null, so callers
		// may meet null titles, criteria or colours.
		type = p.getB("TIMETYPE_DETECTION");
		typeTitles = p.get("TIMETYPE_TITLE", new String[6]);
		typeCriteria = p.get("TIMETYPE_CRITERIUM", new String[6]);
		typeColors = p.get("TIMETYPE_COLOR", new Color[6]);
		flag = p.getB("TIMEFLAG_DETECTION");
		flagTitles = p.get("TIMEFLAG_OCCURENCE", new String[6]);
		flagCriteria = p.get("TIMEFLAG_CRITERIUM", new String[6]);
		flagColors = p.get("TIMEFLAG_COLOR", new Color[6]);

		// Forced false whenever type detection is on, whatever TRAJECTORY_TYPE_DISPLACEMENT holds.
		typeDisplacementColor = !type
				&& p.getB("TRAJECTORY_TYPE_DISPLACEMENT", true);

		filter = p.getB("FILTER", false);
		criterium = p.getS("FILTER_CRITERIUM", "");
		lifespan = p.getRange("LIFESPAN_MIN",
				"LIFESPAN_MAX", 0.0, Double.MAX_VALUE);

		orientation = p.getB("TIME_ORIENTATION", false);
		orientationTolerance = p.getD("TIME_ORIENTATION_TOLERANCE", 0);

		lineage = p.getB("LINEAGE", false);
		lineageDivisionResult= p.getB("LINEAGE_DIVISION_RESULT", false);
		// Defaults to the maximum tracking distance, so distance must be set first. If DIST_MAX is
		// absent this is NaN, and the delta ranges below then default to NaN bounds too.
		distanceLineage = p.getD("LINEAGE_DIST_MAX", distance.max);
		modeLineage  = p.getI("LINEAGE_MODE", 0);
		// The default window is centred on zero with half the lineage distance each way, for
		// example distanceLineage 10 gives [-5, 5].
		deltaXLineage = p.getRange("LINEAGE_DELTAX_MIN",
				"LINEAGE_DELTAX_MAX", -distanceLineage / 2,
				distanceLineage / 2);
		deltaYLineage = p.getRange("LINEAGE_DELTAY_MIN",
				"LINEAGE_DELTAY_MAX", -distanceLineage / 2,
				distanceLineage / 2);
		lineageLinkerColor = p.getC("LINEAGE_LINKER_COLOR", Color.cyan);
		trajectoryMode = p.getI("TRAJECTORY_MODE", 0);

		timeCorrection = p.getB("TIME_CORRECTION", false);
		timeCorrectionDelta = p.getI("TIME_CORRECTION_DELTA", 2);
		// Read as an int and widened to double, so a fractional stored value is not kept.
		timeCorrectionDistance = p.getI("TIME_CORRECTION_DISTANCE", 15);
		timeCorrectionAngle = p.getB("TIME_CORRECTION_ANGLE", true);
		timeCorrectionAcceleration = p.getB("TIME_CORRECTION_ACCELERATION", true);

		filterAssociationRelative = p.getB("RELATIVE_FILTER", true);
	}

	public Color getColorTrajectory() {
		// When the random flag is set, each call draws a new colour, so two calls for the same
		// trajectory can differ; callers needing a stable colour should keep the result.
		return colorTrajectoryR ? Property.getRandomColor() : colorTrajectory;
	}

}
