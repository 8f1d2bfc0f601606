/*
 * Builds, for one slice of a tracked particle's path, the per-point kinematics and the ImageJ
 * overlays that draw them. The constructor reads the parent TimeParticle's Coordinate array at
 * index slice minus the parent's sliceStart. From neighbouring points it derives calibrated
 * distances, velocities, acceleration, angle and curvature. It stores them in a Property under the
 * parent's id in the particle's timeProperties, and may flip or reorient the particle. The overlay
 * methods then reuse the stored index, curve, flags and vectors, read parameters.tracking for
 * toggles and colours, and set each Roi's position to slice plus one.
 */
package iu.ducret.MicrobeJ;

import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;

public class TimePoint implements Serializable {

    /**
     * Same array object as parent.trajectory, since only the reference is assigned; index points
     * into it, and the neighbour helpers bounds-check against its length.
     */
    private Coordinate trajectory[];
    /**
     * Offset of this point in trajectory, slice minus the parent's sliceStart, so 0 is the first
     * slice of the track.
     */
    private int index;
    /**
     * Null when built through the three-argument constructor; getTrajectoryOverlay uses it to
     * choose between a round and a square start marker.
     */
    private TimeParticle previousTimeParticle;
    public int slice;
    public Particle particle;
    public TimeParticle parent;
    public TimeParticle subrun;
    public double x;
    public double xAbs;
    public double y;
    public double yAbs;
    public Property properties;	
    public Value pSlice, pTime, pDistance, pVelocity;
    public double distFromOrigin;
    public double distLast;
    public double distNext;
    public double dist;
    public double distSigned;
    public double direction;
    public double distFiltered;
    public double distFiltered2;
    public Coordinate vVelocity;
    public Coordinate vVelocityLast;
    public Coordinate vVelocityNext;
    public Coordinate vAcceleration;
    public double velocityLast;
    public double velocityNext;
    public double velocity;
    public double velocityFiltered;
    public double velocityDirection;
    public double changeDirection;
    public double acceleration;
    public double accelerationDirection; 
    public Coordinate centerCurvature;
    public Coordinate center;
    public double curvatureRadius;
    public double angle;
    public double teta;
    public double tetaFiltered;
    public double tetaFiltered2;
    public double tetaFromOrigin;
    public double tetaFilteredFromOrigin;
    public double revolution;
    public double distCenter;
    public boolean clockWise;
    public int typeDisplacement;
    public int typeDisplacementMSD;
    private Parameter parameters;
    /**
     * Neighbour spacing used for the velocity vector, angle and curvature; with 1 they use the
     * points directly before and after index.
     */
    int delta = 1;
    public Color colorTrajectory;
    public DoublePolygon curve;
    public ArrayList<Flag> flags;
    /**
     * Labels for trajectoryMode values 0 to 2, matching the cases of the constructor's switch.
     */
    public static final String TRAJECTORY_MODE[] = {"default", "Translation", "Bezier"};
    
    
    public TimePoint(int slice, TimeParticle parent, Parameter parameters) {
    	this(slice, parent, null, parameters);
    }
                    
    /**
     * trajectory[index] is read without a check, so a slice below sliceStart or past the array's
     * end throws here.
     */
    public TimePoint(int slice, TimeParticle parent, TimeParticle previousTimeParticle, Parameter parameters) {
    	this.slice = slice;
    	this.parent = parent;
        this.particle = parent.get(slice);
        trajectory = parent.trajectory;
        index = slice - parent.sliceStart;
        this.parameters = parameters;
    	this.previousTimeParticle = previousTimeParticle;
        properties = new TextValue(parent.name);
        // x and y are multiplied by calibration, while xAbs and yAbs stay uncalibrated; the
        // overlay methods draw with the latter.
        x = trajectory[index].xAbs * parameters.tracking.calibration;
        y = trajectory[index].yAbs * parameters.tracking.calibration;
        xAbs = trajectory[index].xAbs;
        yAbs = trajectory[index].yAbs;
        curve = new DoublePolygon(6);
        // Mode 0 and any unlisted value give a one-point curve. Mode 1 takes the part of the
        // particle's first axis between the previous and current points when both exist, otherwise
        // one point. Mode 2 leaves curve with no points added.
        switch (parameters.tracking.trajectoryMode) {
        	default:
        		curve.addPoint(xAbs, yAbs);
        		break;
        	case 1:
        		Axis axis = trajectory[index].parent != null ? trajectory[index].parent.getAxis(0) : null;
            	if (index > 0 && axis != null && axis.get() != null)
            		curve = axis.get().sub(trajectory[index - 1].xAbs, trajectory[index - 1].yAbs, trajectory[index].xAbs, trajectory[index].yAbs);
            	else curve.addPoint(xAbs, yAbs);
        		break;
        	case 2:
        		break;
        }
        // Flags are shared by reference with the grandparent's time point for the same slice when
        // that slice is in its range. Otherwise a new empty list is used, so getFlagOverlay can
        // call size without a null test.
        if (parent.parent != null && parent.parent.aTimePoint != null) {
        	int i = slice - parent.parent.sliceStart;
	        if (i >= 0 && i < parent.parent.aTimePoint.length)
	        	flags = parent.parent.aTimePoint[slice - parent.parent.sliceStart].flags;
        }
        flags = flags != null ? flags : new ArrayList<Flag>();
        distFromOrigin = trajectory[0].getDist(trajectory[index]) * parameters.tracking.calibration;
        angle = getAngle(index, delta);
        // getDist with delta -1 at index 0 gives startPoint+delta = -1, so dist and distLast are
        // NaN for the first point; distNext is NaN for the last point in the same way.
        dist = getDist(index, -1) * parameters.tracking.calibration;
        distLast = dist;
        distNext = getDist(index, +1) * parameters.tracking.calibration;
        colorTrajectory = parameters.tracking.colorTrajectory;
        vVelocity = getVectorVelocity(index, delta);
        // Speed multiplies the vector length by calibration and by timeResolution, whereas pTime
        // divides slice by timeResolution.
        velocity = vVelocity.getDist() * parameters.tracking.calibration * parameters.tracking.timeResolution;
        velocityDirection = vVelocity.getSignedAngle();
        // Off either end getVectorVelocity returns a new Coordinate(), so at the first and last
        // points that default stands in for the missing neighbour's vector.
        vVelocityLast = getVectorVelocity(index - 1, delta);
        velocityLast = vVelocityLast.getDist() * parameters.tracking.calibration * parameters.tracking.timeResolution;
        vVelocityNext = getVectorVelocity(index + 1, delta);
        velocityNext = vVelocityNext.getDist() * parameters.tracking.calibration * parameters.tracking.timeResolution;
        // Only the absolute signed angles are compared, so a turn from angle a to -a gives 0.
        changeDirection = Math.abs(Math.abs(velocityDirection) - Math.abs(vVelocityLast.getSignedAngle()));
        // Half the speed difference between the next and previous points, a central difference
        // spanning two steps.
        acceleration = (velocityNext - velocityLast) / 2;
        vAcceleration = vVelocityNext.substract(vVelocityLast);
        accelerationDirection = vAcceleration.getSignedAngle();
        // The curvature centre needs a neighbour on both sides. At the first and last points
        // centerCurvature stays null and curvatureRadius stays 0, and the curvature property is
        // left unset.
        if (index - delta >= 0 && index + delta < trajectory.length) {
        	double centerCoordinates[] = DoublePolygon.getCurvatureCenter(trajectory[index - delta].x, trajectory[index - delta].y, trajectory[index].x, trajectory[index].y, trajectory[index + delta].x, trajectory[index + delta].y);
        	centerCurvature = new Coordinate(centerCoordinates[0], centerCoordinates[1]);
        	curvatureRadius = DoublePolygon.getCurvatureRadius(trajectory[index - delta].x, trajectory[index - delta].y, trajectory[index].x, trajectory[index].y, trajectory[index + delta].x, trajectory[index + delta].y);
        }
        properties.set("name", parent.name);
        pDistance = new Value(dist);
        properties.set("distance", pDistance);
        pDistance.set("fromOrigin", distFromOrigin);
        pVelocity = new Value(velocity);
        pVelocity.set("raw", velocity);
        properties.set("velocity", pVelocity);
        properties.setNotNaN("acceleration", acceleration);
        properties.setNotNaN("angle", angle);
        // Reciprocal of the calibrated radius; NaN is passed to setNotNaN when no centre was
        // found.
        properties.setNotNaN("curvature", centerCurvature != null ? 1d / (curvatureRadius * parameters.tracking.calibration) : Double.NaN);
        properties.setNotNaN("orientation", Math.abs(changeDirection));
        pSlice = new Value(slice);
        pSlice.set("abs", slice);
    	pSlice.set("rel", index);
        properties.set("slice", pSlice);
        // Example: slice 30, timeResolution 10 and sliceStart 10 give index 20, an abs time of 3
        // and a rel time of 2.
        pTime = new Value(slice / parameters.tracking.timeResolution);
        pTime.set("abs", new Time(slice / parameters.tracking.timeResolution));
        pTime.set("rel", new Time(index / parameters.tracking.timeResolution));
        properties.set("time", pTime);
        properties.set("first", slice == parent.sliceStart);
        properties.set("last", slice == parent.sliceEnd);
        
        // pole direction
        teta = Double.NaN;
        tetaFromOrigin = Double.NaN;
        revolution = Double.NaN;
        distCenter = Double.NaN;
        // With orientation tracking on, poles and sides are flipped when the step exceeds
        // orientationTolerance and the previous position has a non-negative first relative
        // coordinate to the particle.
        if (parameters.tracking.orientation) {
	        this.particle.setOriented(true);
	        if (index > 0 && dist > parameters.tracking.orientationTolerance && this.particle.getRelativePosition(trajectory[index - 1].xAbs, trajectory[index - 1].yAbs)[0] >= 0) {
	        	this.particle.flipPoles();
	        	this.particle.flipSides();
	        }
        }
        // direction lives on the shared parent, so each new TimePoint resets it. Only for Bacteria
        // with a previous particle is it toggled, when that particle sees the current position at
        // a negative first relative coordinate; distSigned takes its sign from the result.
        parent.direction = true;
        if (this.particle instanceof Bacteria && index > 0 && slice > 0) {
        	Particle preParticle = parent.get(slice - 1);
        	if (preParticle != null) {
        		// Orientation is copied from the previous slice's particle only when neither
        		// tracking nor the particle itself has set one.
        		if (!parameters.tracking.orientation && !this.particle.isOriented())
        			this.particle.setOrientation(preParticle);
        		if (preParticle.getRelativePosition(xAbs, yAbs)[0] < 0)
        			parent.direction = !parent.direction;
        	}
        }
        distSigned = parent.direction ? dist : -dist;
        // update properties
        this.particle.timeProperties.put(parent.id, properties);    
    }
    
    /**
     * Reads the particle's map, not the properties field, so it returns whatever was last stored
     * there for this parent id.
     */
    public Property getProperty() {
    	return particle.timeProperties.get(parent.id);
    }
    
    public Coordinate getCoordinate() {
    	// Null when trajectory is null or index runs past its end.
    	return (trajectory != null && index < trajectory.length) ? trajectory[index] : null;
    }
    
    /**
     * Same formula as changeDirection, but against another point's velocityDirection; NaN for
     * null.
     */
    public double getChangeOfDirection(TimePoint t) {
    	return t != null ? Math.abs(Math.abs(velocityDirection) - Math.abs(t.velocityDirection)) :  Double.NaN;
    }
    
    /**
     * Returns an empty Coordinate for an out-of-range point. Example: point 0 with delta 1 clamps
     * pointA to 0 and uses points 0 and 1 with weight 1, while an interior point uses point-1 and
     * point+1 with weight 0.5.
     */
    public final Coordinate getVectorVelocity(int point, int delta) {
    	if (point < 0 || point >= trajectory.length)
    		return new Coordinate();
    	int pointA = point - delta >= 0 ? point - delta : point;
    	int pointB = point + delta < trajectory.length ? point + delta : point;
    	Coordinate centroid = trajectory[pointA].getCenter(trajectory[pointB], 1d / (pointB - pointA));
    	return centroid.substract(trajectory[pointA]);
    }

    /**
     * Angle at point between the points delta before and after it; NaN when either lies outside
     * trajectory.
     */
    public final double getAngle(int point, int delta) {
    	return getAngle(point - delta, point, point + delta);
    }
    
    public final double getAngle(int pointA, int pointB, int pointC) {
    	if (pointA < 0 || pointB < 0 || pointC < 0 || pointA >= trajectory.length || pointB >= trajectory.length || pointC >= trajectory.length)
    		return Double.NaN;
    	else return trajectory[pointA].getAngle(trajectory[pointB], trajectory[pointC]);
    }
    
    /**
     * Absolute signed angle between the pair formed by tp's previous point and tp, and the pair
     * formed by this point and its next point. NaN when tp is null, tp is at its first point, or
     * this point is last.
     */
    public double getAngle(TimePoint tp) {
    	return tp != null && tp.index > 0 && index < trajectory.length - 1 ? Math.abs(Coordinate.getSignedAngle(tp.trajectory[tp.index - 1], tp.trajectory[tp.index], trajectory[index], trajectory[index + 1])) : Double.NaN;
    }
    
    /**
     * Sums getDist over every step between startPoint and startPoint+delta, in either direction.
     * Example: startPoint 3 and delta -2 add steps 1 to 2 and 2 to 3. delta 0 gives 0, and an end
     * outside the array gives NaN.
     */
    public final double getCumulatedDist(int startPoint, int delta) {
    	if (startPoint < 0 || startPoint + delta < 0 || startPoint >= trajectory.length || startPoint + delta >= trajectory.length)
    		return Double.NaN;
    	double s = 0;
    	if (delta < 0) {
	    	for (int i = startPoint + delta; i < startPoint; i ++) {
	    		s += trajectory[i].getDist(trajectory[i + 1]);
	    	}
    	} else {
    		for (int i = startPoint; i < startPoint + delta; i ++) {
	    		s += trajectory[i].getDist(trajectory[i + 1]);
	    	}
    	}
    	return s;
    }

    /**
     * Unlike getCumulatedDist, it applies getDist once between the two end points and ignores the
     * points between them.
     */
    public final double getDist(int startPoint, int delta) {
    	if (startPoint < 0 || startPoint + delta < 0 || startPoint >= trajectory.length || startPoint + delta >= trajectory.length)
    		return Double.NaN;
    	return trajectory[startPoint].getDist(trajectory[startPoint + delta]);
    }
    
    public double getDist(TimePoint t) {
    	return (getCoordinate() == null || t == null || t.getCoordinate() == null) ? Double.NaN : getCoordinate().getDist(t.getCoordinate());
    }
    
    /**
     * Collects up to steps+1 points starting at index, scaling x and y rather than xAbs and yAbs,
     * and skipping those past the end; a negative steps gives an empty polygon.
     */
    public final DoublePolygon getSubTrack(int steps, double calibration) {
    	DoublePolygon d = new DoublePolygon();
    	for (int i = 0; i <= steps; i++)
    		if (index + i >= 0 && index + i < trajectory.length)
    			d.addPoint(trajectory[index + i].x * calibration, trajectory[index + i].y * calibration);
    	return d;
    }
     
    /**
     * Adds to the given overlay, or to a new one when it is null. The velocity and acceleration
     * arrows also require centerCurvature, so they appear only at points that have a neighbour on
     * both sides.
     */
    public Overlay getOverlay(Overlay overlay) {
    	Overlay ov = overlay != null ? overlay : new Overlay();
    	if (vVelocity != null && parameters.tracking.vectorVelocity && centerCurvature != null)
    		ov.add(getVectorRoi(vVelocity, slice, parameters.tracking.colorVectorVelocity));
    	if (vAcceleration != null && parameters.tracking.vectorAcceleration && centerCurvature != null)
    		ov.add(getVectorRoi(vAcceleration, slice, parameters.tracking.colorVectorAcceleration));
    	if (centerCurvature != null && parameters.tracking.curvature) {
	    	// The bounding box spans the centre plus or minus the radius; positions are slice+1
	    	// because ImageJ positions count from 1.
	    	Roi r = new OvalRoi(centerCurvature.x - curvatureRadius, centerCurvature.y - curvatureRadius, curvatureRadius * 2, curvatureRadius * 2);
	    	r.setPosition(slice + 1);
	    	r.setStrokeColor(parameters.tracking.colorCurvature);
	    	ov.add(r);
    	}
    	if (center != null && parameters.tracking.linker)
    		ov.add(getLinkerRoi(true, slice, parameters.tracking.colorLinker));
    	if (parameters.tracking.label) {
    		// The label uses the particle's properties for this parent when a particle exists,
    		// otherwise the local properties.
    		Property p = particle != null ? particle.getProperties(parent) : properties;
    		ov.add(Particle.getLabelRoi(p, parameters.tracking.textLabel, xAbs, yAbs, slice, parameters.tracking.offsetLabel, parameters.tracking.sizeLabel, parameters.tracking.colorLabel));
    	}
    	return ov;
    }
    
    public Overlay getFlagOverlay(Overlay overlay) {
    	// A new overlay is always returned; the given one is only passed to copyOverlayPosition
    	// with slice+1.
    	Overlay ov = new Overlay();
    	if (overlay != null)
    		ListOfRoi.copyOverlayPosition(ov, overlay, slice + 1);
    	if (flags.size() > 0)
    		Flag.setToOverlay(flags, ov, xAbs, yAbs, slice);
    	return ov;
    }
    
    public Overlay getTrajectoryOverlay(DoublePolygon _d) {
    	Overlay ov = new Overlay();
    	if (parameters.tracking.start) {
    		// Unit circle at the first trajectory point when there is no previous TimeParticle,
    		// otherwise a half-size square.
    		Roi r = previousTimeParticle == null ? new OvalRoi(trajectory[0].xAbs - .5, trajectory[0].yAbs - .5, 1, 1) :
    			new Roi(trajectory[0].xAbs - .25, trajectory[0].yAbs - .25, .5, .5);
    		r.setPosition(slice + 1);
    		r.setStrokeColor(colorTrajectory);
    		ov.add(r);
    	}
    	// Appends curve to the caller's polygon, so passing one polygon through successive points
    	// builds the track; a line is drawn only once it holds two or more points.
    	DoublePolygon d = _d != null ? _d : new DoublePolygon(6);
		d.addPoint(curve);
    	if (d.npoints > 1)
    		ov.add(d.getRoi("", slice + 1, colorTrajectory, 0));
    	return ov;
    }
    
    public void setToTrajectory(DoublePolygon d) {
    	d.addPoint(curve);
    }

    public Roi getVectorRoi(Coordinate v, int slice, Color color) {
		DoublePolygon d = new DoublePolygon(6);
		d.addPoint(trajectory[index].xAbs, trajectory[index].yAbs);
		double x1 = trajectory[index].xAbs + v.x;
		double y1 = trajectory[index].yAbs + v.y;
		d.addPoint(x1, y1);
		// alpha interpolates x1,y1 from the arrow tip back toward the base by 0.5 divided by
		// getLength, giving the point that the two barbs are rotated from.
		double alpha = .5 / d.getLength(true);
		x1 = trajectory[index].xAbs * alpha + x1 * (1 - alpha);
		y1 = trajectory[index].yAbs * alpha + y1 * (1 - alpha);
		double delta = .5;
		// The head lines come from rotating the base point by plus and minus 0.5 radian about the
		// tip (d.xpoints[1], d.ypoints[1]).
		d.addPoint(Math.cos(delta) * (x1 - d.xpoints[1]) - Math.sin(delta) * (y1 - d.ypoints[1]) + d.xpoints[1], Math.sin(delta) * (x1 - d.xpoints[1]) + Math.cos(delta) * (y1 - d.ypoints[1]) + d.ypoints[1]);  
		// Goes back to the tip so that the second barb is also drawn from it.
		d.addPoint(d.xpoints[1], d.ypoints[1]);
		d.addPoint(Math.cos(-delta) * (x1 - d.xpoints[1]) - Math.sin(-delta) * (y1 - d.ypoints[1]) + d.xpoints[1], Math.sin(-delta) * (x1 - d.xpoints[1]) + Math.cos(-delta) * (y1 - d.ypoints[1]) + d.ypoints[1]);
		return d.getRoi("", slice + 1, color, 0);
    }
    
    /**
     * Keeps the drawing colour and the stored color property in step.
     */
    public void setTrajectoryColor(Color color) {
    	this.colorTrajectory = color;
    	properties.set("color", color);
    }
    
    public Roi getLinkerRoi(boolean cross, int slice, Color color) {
    	// Null when center is not set.
    	return center != null ? getLinkerPolygon(cross, center.xAbs, center.yAbs, trajectory[index].xAbs, trajectory[index].yAbs).getRoi("", slice + 1, color, 0) : null;
    }
    
    /**
     * Polyline from (x0,y0) to (x,y). With cross set it first draws four 0.1-unit diagonal spokes,
     * returning to (x0,y0) after each, to mark that end with an X.
     */
    public static DoublePolygon getLinkerPolygon(boolean cross, double x0, double y0, double x, double y) {
    	DoublePolygon d = new DoublePolygon(6);
		double r = .1;
		d.addPoint(x0, y0);
		if (cross) {
			d.addPoint(x0 - r, y0 - r);
			d.addPoint(x0, y0);
			d.addPoint(x0 + r, y0 - r);
			d.addPoint(x0, y0);
			d.addPoint(x0 + r, y0 + r);
			d.addPoint(x0, y0);
			d.addPoint(x0 - r, y0 + r);
			d.addPoint(x0, y0);
		}
		d.addPoint(x, y);
		return d;
    }

}
