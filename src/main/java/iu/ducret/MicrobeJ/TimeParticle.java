/*
 * Holds one tracked object as particles stored per slice; sliceStart, sliceEnd and lifeSpan are
 * recomputed by updateSliceEnd after each change of particles. updateTemporalData fills gaps with
 * interpolated particles, builds one TimePoint per slice and derives distances, velocities, MSD
 * fits, an optional rotation analysis about a centre and a displacement type, all written into the
 * shared properties map. The track can be cut into subruns at detected behaviour changes; each
 * subrun is a TimeParticle linked back as parent and recomputed in order with its predecessor, and
 * the sequence of their simplified types yields a behaviour label. During tracking, scoring
 * methods rate links from this track's end to a later track's start, and lineage methods absorb
 * fragments and attach daughter tracks. ImageJ overlays are cached in transient fields that
 * several mutating methods reset to null so they are rebuilt on demand.
 */
package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.gui.Line;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;
import java.awt.Polygon;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Extends the per-slice particle list of ListOfParticle; the EditListItem methods near the end
 * feed the list editor through keys, getValueAt and the activity and visibility flags.
 */
public class TimeParticle extends ListOfParticle implements Serializable, EditListItem {

	public String name;
	/**
	 * Random UUID assigned at construction and stored beside the name in the NAME label.
	 */
	public String id;
	/**
	 * Classification index from setType: 1 when no criterion matches, otherwise one plus the
	 * position of the last matching criterion.
	 */
	public int type;
	/**
	 * 0-based, inclusive position of the first non-null particle, recomputed by updateSliceEnd; 0
	 * for an empty track. Properties and the editor table show it plus one.
	 */
	public int sliceStart; // index
	/**
	 * 0-based, inclusive position of the last non-null particle; equal to sliceStart for a
	 * single-slice or empty track.
	 */
	public int sliceEnd; // index
	/**
	 * Frames spanned, sliceEnd minus sliceStart, so a track present on slices 4 to 9 has lifeSpan
	 * 5 and a single-slice track 0.
	 */
	public int lifeSpan;
	/**
	 * Boundary code from subRunDetection (0 for the track start, 1 to 5 for the rule that cut
	 * here), copied in by getSubRun and read back by getPolygonSubRun.
	 */
	public int typeStart;
	private int index;
	/**
	 * Per-channel sub-particle lists attached to this track; setSubTimeParticle rebuilds them from
	 * the particles.
	 */
	public ListOfSubParticle aSubParticle;
	private Property properties;
	/**
	 * One TimePoint per slice from sliceStart to sliceEnd, rebuilt by updateTemporalData; slice s
	 * sits at index s minus sliceStart. Null until that first run, and drawing, flagging and
	 * subrun detection do nothing until then.
	 */
	public TimePoint[] aTimePoint;
	public Coordinate[] trajectory;
	/**
	 * Set true once subRunDetection has entered its detection branch.
	 */
	public boolean subRunDetection;
	/**
	 * Consecutive pieces of this track, each a TimeParticle whose parent is this; neighbouring
	 * pieces share their boundary slice. Transient, so serialization goes through subRunTemp.
	 */
	public transient ArrayList<TimeParticle> subRun; // subRun of the trajectory
	public TimeParticle parent; // only if this is a subRun
	/**
	 * Array copy of subRun filled just before default serialization and turned back into a list
	 * after reading; childsTemp does the same for lineageChilds.
	 */
	public TimeParticle[] subRunTemp;
	/**
	 * Position of a subrun among its siblings, assigned by setSubRunRelatedProperties; 0 for a
	 * track that is not a subrun.
	 */
	public int phaseIndex;
	/**
	 * Generation count: parent plus one in addChild, reset to 0 in removeChild.
	 */
	public int divisionIndex;
	/**
	 * 1-based daughter number, first from list order and then by nearest mother pole in
	 * updateChildIndex.
	 */
	public int childIndex;
	public TimeParticle lineageParent;
	public transient ArrayList<TimeParticle> lineageChilds;
	public TimeParticle[] childsTemp;
	/**
	 * When false, setToResult adds nothing for this track.
	 */
	private boolean active;
	private boolean visible;
	/**
	 * Cleared when correctLineage absorbs this track into another, so it is not picked as a
	 * candidate again.
	 */
	public boolean divisionActive;
	/**
	 * Cleared when setLineage runs on this track as mother; setLineage only takes tracks still set
	 * as daughters.
	 */
	public boolean lineageActive;
	/**
	 * Cached trajectory overlay built lazily by getOverlay; methods that change points, flags,
	 * colours or subruns set it to null so the next call rebuilds it. Transient, so also rebuilt
	 * after deserialization.
	 */
	public transient Overlay overlayTimeParticle;
	/**
	 * Cached overlay of particle outlines from the superclass, reset only by updateTemporalData.
	 */
	public transient Overlay overlayParticle;
	/**
	 * Rotation centre for angular measures; a subrun takes its parent's centre when that is set.
	 */
	private Coordinate center;
	/**
	 * Per-slice series aligned with aTimePoint and filled by updateTemporalData; aTeta and
	 * aDistCenter stay NaN unless the rotation analysis runs.
	 */
	public double[] aDist;
	public double[] aVelocity;
	public double[] aDirection;
	public double[] aDistFromOrigin;
	public double[] aTeta;
	public double[] aDistCenter;
	/**
	 * Running sum of signed step distances, 0 at the first point.
	 */
	public double[] aDistC;

	// measures for subRuns:
	public double dMean;
	/**
	 * Totals over the whole track set by updateTemporalData: summed step distance, net distance
	 * from start to end, their ratio, and lifespan in time units.
	 */
	public double dTot;
	public double dFromOrigin;
	public double confinementRatio;
	public double totalTime;
	/**
	 * Linear and angular mean-square-displacement fits; null unless msdActive is on, and the
	 * angular one only when the rotation analysis runs.
	 */
	public MSD msd;
	public MSD angularMsd;

	// parameter
	private int trackingMode;
	/**
	 * Copied from the parameters at construction and not refreshed later, so getMovingType keeps
	 * the values in force when the track was created.
	 */
	private double movingMin;

	public boolean direction = false;

	/**
	 * One of the MOVING constants, recomputed by updateSliceEnd through getMovingType.
	 */
	public int movingType;

	public static final int NOT_MOVING = 0;
	public static final int MOVING = 1;
	public static final int MOVING_AND_NOT_MOVING = 2;
	public static final int UNDEFINED = 3;
	public static final int ALL = 4;
	/**
	 * Labels indexed by the NOT_MOVING to ALL constants.
	 */
	public static final String[] MOVING_TYPE_NAME = { "Not Moving", "Moving", "Both", "Undefined", "All" };
	public static final char[] alphabet = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
			'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };

	/**
	 * Index into DISPLACEMENT_TYPE_NAME, set by updateTemporalData; stays
	 * DISPLACEMENT_TYPE_UNDEFINED when displacement typing is off.
	 */
	public int displacementType;

	public static final String[] DISPLACEMENT_TYPE_NAME = { "Undefined", "Not_Moving", "Diffusing_Confined", "Diffusing",
			"Moving_Confined", "Moving", "Composite", "Spinning" };
	/**
	 * Alternative labels in the same index order; index 0 is an empty label.
	 */
	public static final String[] DISPLACEMENT_TYPE_NAME_2 = { "", "IMMOBILE", "TILTING", "DIFFUSING", "TILTING",
			"MOVING", "COMPLEX", "SPINNING" };
	/**
	 * Maps each displacement type to 0, 1 or 5: undefined and composite to 0; not moving, both
	 * confined types and rotating to NOT_MOVING (1); diffusing and moving to MOVING (5). The
	 * behaviour sequence in setSubRunRelatedProperties is built from these values.
	 */
	public static final int[] DISPLACEMENT_TYPE_SIMPLIFICATION = { 0, 1, 1, 5, 1, 5, 0, 1 };

	public static final int DISPLACEMENT_TYPE_UNDEFINED = 0;
	public static final int DISPLACEMENT_TYPE_NOT_MOVING = 1;
	public static final int DISPLACEMENT_TYPE_DIFFUSING_CONFINED = 2;
	public static final int DISPLACEMENT_TYPE_DIFFUSING = 3;
	public static final int DISPLACEMENT_TYPE_MOVING_CONFINED = 4;
	public static final int DISPLACEMENT_TYPE_MOVING = 5;
	public static final int DISPLACEMENT_TYPE_COMPOSITE = 6;
	public static final int DISPLACEMENT_TYPE_ROTATING = 7;

	/**
	 * Index into BEHAVIOR_TYPE_NAME, set only when both typeDisplacement and typeBehavior are on.
	 */
	public int behaviorType;
	public static final int BEHAVIOR_TYPE_STEADY = 0;
	public static final int BEHAVIOR_TYPE_UNDEFINED = 1;
	public static final int BEHAVIOR_TYPE_LEAVING = 2;
	public static final int BEHAVIOR_TYPE_TETHERING = 3;
	public static final int BEHAVIOR_TYPE_PAUSING = 4;
	public static final int BEHAVIOR_TYPE_BOUNCING = 5;
	public static final String[] BEHAVIOR_TYPE_NAME = { "Steady", "Undefined", "Leaving", "Tethering", "Pausing",
			"Bouncing" };

	// CONSTRUCTOR
	public TimeParticle(String name, int slice, iu.ducret.MicrobeJ.Parameter parameter) {
		// Empty track: with no particle the slice argument places nothing, and updateSliceEnd
		// leaves the range at 0..0.
		this(name, null, parameter, slice);
	}

	/**
	 * Starts the track at the particle's own slice.
	 */
	public TimeParticle(String name, Particle particle, iu.ducret.MicrobeJ.Parameter parameter) {
		this(name, particle, parameter, particle.getSlice());
	}

	/**
	 * Order matters: properties must exist before setName writes the NAME label, and the lists
	 * before set can run. Tracking mode and moving minimum are captured here, and both lineage
	 * flags start true so the track can take part in correctLineage and setLineage.
	 */
	public TimeParticle(String name, Particle particle, iu.ducret.MicrobeJ.Parameter parameter, int slice) {
		super(parameter);
		properties = new Property();
		setName(name);
		id = UUID.randomUUID().toString();
		aSubParticle = new ListOfSubParticle(this);
		subRun = new ArrayList<>();
		movingType = UNDEFINED;
		trackingMode = parameter.tracking.mode;
		movingMin = parameter.tracking.distance.min;
		active = true;
		visible = true;
		divisionActive = true;
		lineageActive = true;
		lineageChilds = new ArrayList<>();
		divisionIndex = 0;
		// Same default that setType uses when no criterion matches.
		type = 1;

		if (particle != null) {
			set(slice, particle);
		} else
			updateSliceEnd();

	}

	
	/**
	 * Label whose text is the name and which also carries name and id; setName stores it as NAME.
	 */
	public TextValue getNameLabel() {
		TextValue value = new TextValue(name);
		value.set("name", name);
		value.set("id", id);
		return value;
	}
	
	/**
	 * Length of the slot list from the superclass, not the count of non-null particles;
	 * updateSliceEnd scans 0..size()-1.
	 */
	@Override
	public int size() {
		return slice();
	}

	/**
	 * Appends at the slot just past the current list end.
	 */
	@Override
	public void add(Particle particle) {
		set(size(), particle);
	}

	/**
	 * Null particles are refused and leave the track untouched. On success the particle's images
	 * join this track's property images and the slice range is recomputed, so a particle placed
	 * before sliceStart or after sliceEnd widens the range at once.
	 */
	@Override
	public boolean set(int slice, Particle particle) {
		if (particle != null) {
			super.set(slice, particle);
			properties.addImage(particle.getProperty().getImages());
			updateSliceEnd();
			return true;
		}
		return false;
	}

	/**
	 * Overlays another track onto this one slot by slot, overwriting any particle already at the
	 * same slice, then adopts its daughters (only if it has any) and recomputes the range. Unlike
	 * set(int, Particle), images are not merged.
	 */
	public void set(TimeParticle particle) {
		if (particle != null) {
			for (int i = particle.sliceStart; i <= particle.sliceEnd; i++)
				if (particle.get(i) != null)
					super.set(i, particle.get(i));
			setLineageChilds(particle);
			updateSliceEnd();
		}
	}

	public void setLineageParent(TimeParticle lineageParent) {
		this.lineageParent = lineageParent;
	}

	/**
	 * Replaces the content of the daughter list in place; the children's parent links and indexes
	 * are not touched here.
	 */
	public void setLineageChilds(ArrayList<TimeParticle> lineageChilds) {
		this.lineageChilds.clear();
		this.lineageChilds.addAll(lineageChilds);
	}

	public void setDivisionIndex(int divisionIndex) {
		this.divisionIndex = divisionIndex;
	}

	private void setChildIndex(int childIndex) {
		this.childIndex = childIndex;
	}

	private void setPhaseIndex(int phaseIndex) {
		this.phaseIndex = phaseIndex;
	}

	@Override
	public void setProperty(String property, Object object) {
		setProperty(property, object, false);
	}

    /**
     * Always stores in this track's property map; with global set, the superclass setProperty also
     * receives it, under a lower-case key.
     */
    public void setProperty(String property, Object object, boolean global) {
        properties.set(property, object);
        if (global)
            super.setProperty(this, property.toLowerCase(), object);
    }
	
	public void set(String property, Object object) {
		setProperty(property, object);
	}

	/**
	 * The child becomes one generation deeper and points back to this track; indexes of all
	 * children are then renumbered.
	 */
	public boolean addChild(TimeParticle child) {
		child.setDivisionIndex(divisionIndex + 1);
		child.setLineageParent(this);
		lineageChilds.add(child);
		updateChildIndex();
		return true;
	}
	
	/**
	 * Children are first numbered 1, 2, ... in list order. With one or two children and a last
	 * particle that has poles, numbers are redone so a daughter takes the number of the mother
	 * pole matched to it: pole 0 gives index 1, pole 1 gives index 2.
	 */
	public void updateChildIndex() {
		int i = 1;
		for (TimeParticle child : lineageChilds)
			child.setChildIndex(i++);
		
		final Particle last = getLast();
		// Pole matching is tried only for one or two daughters; otherwise list order stands.
		if (last != null && lineageChilds.size() > 0 && lineageChilds.size() <= 2) { 
			final Pole[] poles = last.getAllPoles();
			if (poles.length > 0) {
				TimeParticle[] childs = lineageChilds.toArray(new TimeParticle[0]);
				// Rows are mother poles, columns daughters; a cell is the distance from the pole
				// centre to the daughter's nearest pole, or NaN when the daughter has no first
				// particle or no pole.
				double[][] aDist = new double[poles.length][childs.length];
				for (int indexPole = 0; indexPole < poles.length; indexPole++)
					for (int indexChild = 0; indexChild < childs.length; indexChild++) {
						aDist[indexPole][indexChild] = Double.NaN;
						if (childs[indexChild] != null) {
							Particle firstChild = childs[indexChild].getFirst();
							if (firstChild != null) {
								Pole nearestPole = firstChild.getNearestPole(poles[indexPole].xCenter, poles[indexPole].yCenter);
								if (nearestPole != null)
									aDist[indexPole][indexChild] = poles[indexPole].getCenterDistWith(nearestPole);
							}
						}
					}
				// assign child index from the nearest pole
				for (int indexChild = 0; indexChild < childs.length; indexChild++) {
					// Greedy matching: take the pair Geometry.minIndex returns, then NaN out its
					// row and column so neither that pole nor that daughter is used again. A NaN
					// pick changes nothing, so daughters left unmatched keep their list-order
					// index.
					int[] min = Geometry.minIndex(aDist);
					if (!Double.isNaN(aDist[min[0]][min[1]])) {
						childs[min[1]].setChildIndex(min[0] + 1);				
						for (int indexPole = 0; indexPole < poles.length; indexPole++)
							aDist[indexPole][min[1]] = Double.NaN;
						for (int otherChild = 0; otherChild < childs.length; otherChild++)
							aDist[min[0]][otherChild] = Double.NaN;
					}					
				}
			}
		}
	}

	/**
	 * Iterates over a copy because removeChild modifies lineageChilds while it runs.
	 */
	public boolean clearChild() {
		for (TimeParticle child : new ArrayList<>(lineageChilds))
			removeChild(child);
		return true;
	}

	/**
	 * Returns true even when the child was not in the list.
	 */
	public boolean removeChild(TimeParticle child) {
		if (lineageChilds.remove(child)) {
			child.setDivisionIndex(0); // reset division index only if removed
			child.setLineageParent(null); // remove reference to this parent
			updateChildIndex();
		}
		return true;
	}

	
	/**
	 * Takes over the other track's daughters only when it has any, so a track with none leaves the
	 * current list unchanged.
	 */
	public void setLineageChilds(TimeParticle particle) {
		if (particle != null)
			if (particle.lineageChilds.size() > 0)
				setLineageChilds(particle.lineageChilds);
	}

	/**
	 * Also refreshes the NAME property. Being final, it cannot be overridden, which matters
	 * because the constructor calls it.
	 */
	public final void setName(String name) {
		this.name = name;
		properties.set("NAME",  getNameLabel());	
	}

	
	/**
	 * Cuts the track after the given slice. Example: for a track on slices 10 to 20, split(14)
	 * yields name+a over 10..14 keeping the lineage parent and name+b over 15..20 taking the
	 * daughters. A slice outside [sliceStart, sliceEnd) returns a one-element array holding this
	 * track unchanged.
	 */
	public TimeParticle[] split(int slice) {
		TimeParticle[] particles;

		if (slice >= sliceStart && slice < sliceEnd) {

			particles = new TimeParticle[2];
			particles[0] = new TimeParticle(name + "a", sliceStart, getParameters());
			particles[1] = new TimeParticle(name + "b", slice + 1, getParameters());

			// Interpolated particles are left out of both pieces; the new tracks get no temporal
			// data here.
			for (int i = sliceStart; i <= slice; i++) {
				Particle particle = get(i);
				if (!particle.isInterpolated())
					particles[0].set(i, particle);
			}
			particles[0].setLineageParent(lineageParent);
			particles[0].updateSliceEnd();

			for (int i = slice + 1; i <= sliceEnd; i++) {
				Particle particle = get(i);
				if (!particle.isInterpolated())
					particles[1].set(i, particle);
			}
			particles[1].setLineageChilds(this);
			particles[1].updateSliceEnd();
		} else {
			particles = new TimeParticle[1];
			particles[0] = this;
		}
		return particles;
	}

	/**
	 * concatenate a second time particle
	 * 
	 * @param timeParticle
	 * @return true if the time particle was appended
	 */
	public boolean concatenate(TimeParticle timeParticle) {
		// Only a track starting after this one ends is accepted; overlapping or earlier tracks
		// return false and leave this track untouched. Slices between the two stay empty until
		// correctMissingParticle fills them.
		if (timeParticle != null && sliceEnd < timeParticle.sliceStart) {
			for (int i = timeParticle.sliceStart; i <= timeParticle.sliceEnd; i++)
				if (timeParticle.get(i) != null)
					super.set(i, timeParticle.get(i));

			setLineageChilds(timeParticle);
			// Existing subruns are collapsed into a single one covering the whole track.
			clearSubRun();
			updateSliceEnd();
			return true;
		}
		return false;
	}

	/**
	 * Exact slot lookup delegated to the superclass; null inside a gap.
	 */
	@Override
	public Particle get(int slice) {
		return super.get(slice, 0);
	}

	/**
	 * Returns the particle |delta| non-null frames away from slice, counting the particle at slice
	 * itself as frame 0 when present, or null when slice plus delta lies outside the range.
	 * Example: particles at 8 and 10, none at 9: get(10, -1) visits 10 (frame 0), skips 9 and
	 * returns 8 as frame 1. With delta 0 and an empty slot, the next non-null particle above is
	 * returned.
	 */
	@Override
	public Particle get(int slice, int delta) {
		int nFrame = 0;
		int dir = delta < 0 ? -1 : 1;
		if (slice + delta >= sliceStart && slice + delta <= sliceEnd) {
			for (int i = 0; slice + i * dir >= sliceStart; i++) {
				Particle particle = get(slice + i * dir);
				if (particle != null)
					if (nFrame * dir == delta)
						return particle;
					else
						nFrame++;
			}
		}
		return null;

	}

	public Particle getLast() {
		return getLast(0);
	}

	/**
	 * delta counts non-null particles backward from sliceEnd, so getLast(1) is the one before the
	 * last even across gaps.
	 */
	public Particle getLast(int delta) {
		return get(sliceEnd, -delta);
	}

	public Particle getFirst() {
		return getFirst(0);
	}

	/**
	 * delta counts non-null particles forward from sliceStart.
	 */
	public Particle getFirst(int delta) {
		return get(sliceStart, delta);
	}

	/**
	 * Null when temporal data has not been built or the slice lies outside the range.
	 */
	public TimePoint getTimePoint(int slice) {
		if (aTimePoint != null && slice - sliceStart >= 0 && slice - sliceStart < aTimePoint.length)
			return aTimePoint[slice - sliceStart];
		else
			return null;
	}

	/**
	 * Example: with interpolated particles at 5 and 6 and a real one at 4, remove(7) clears 5, 6
	 * and 7, taking the fillers next to the removed slice with it. The range and temporal data are
	 * not updated here; removeParticle does both.
	 */
	@Override
	public boolean remove(int slice) {
		// extend the removed range over the neighbouring interpolated particles
		int sliceLeft = slice - 1;
		while (sliceLeft >= sliceStart && get(sliceLeft) != null && get(sliceLeft).isInterpolated())
			sliceLeft--;

		int sliceRight = slice + 1;
		while (sliceRight <= sliceEnd && get(sliceRight) != null && get(sliceRight).isInterpolated())
			sliceRight++;

		for (int i = sliceLeft + 1; i <= sliceRight - 1; i++)
			super.remove(i, 0);

		// Always returns true and drops the cached trajectory overlay.
		overlayTimeParticle = null;
		return true;
	}

	/**
	 * Range first, since updateTemporalData sizes its arrays from sliceStart and sliceEnd.
	 */
	public void removeParticle(int slice) {
		remove(slice);
		updateSliceEnd();
		updateTemporalData();
	}

	/**
	 * Range comes from the slots alone. Example: particles at 3, 4 and 6 give sliceStart 3,
	 * sliceEnd 6, lifeSpan 3 and a SLICE property of 4 with start 4 and end 7. An empty track ends
	 * with both at 0 and lifeSpan 0.
	 */
	public final void updateSliceEnd() {
		sliceStart = 0;
		sliceEnd = 0;
		lifeSpan = -1;
		boolean first = true;
		if (size() > 0) {
			for (int i = 0; i < size(); i++)
				if (get(i) != null) {
					if (first) {
						sliceStart = i;
						first = false;
					}
					sliceEnd = i;
				}
		}
		Value pSlice = new Value(sliceStart + 1);
		pSlice.set("start", sliceStart + 1);
		pSlice.set("end", sliceEnd + 1);
		properties.set("SLICE", pSlice);
		// Clamp keeps lifeSpan at 0 for single-slice or empty tracks.
		lifeSpan = (sliceEnd - sliceStart) > 0 ? sliceEnd - sliceStart : 0;
		properties.set("LIFESPAN", lifeSpan);
		// getMovingType reads lifeSpan, so this must follow it.
		movingType = getMovingType();
	}

	/**
	 * True when any slot inside the range is empty or holds an interpolated particle.
	 */
	public boolean isDiscontinuous() {
		for (int i = sliceStart; i <= sliceEnd; i++) {
			Particle particle = get(i);
			if (particle != null && particle.isInterpolated() || particle == null)
				return true;
		}
		return false;
	}

	// SUBPARTICLE
	public void setSubTimeParticle(int index, int channel, Parameter parameter) {

		// Only the list at index is cleared before sub-particles of every channel from every
		// particle are put back by channel number and slice.
		aSubParticle.clear(index);
		for (Particle particle : toArray())
			if (particle != null)
				for (int i = 0; i < particle.aSubParticle.size(); i++)
					for (Particle subParticle : particle.aSubParticle.toArray(i))
						if (subParticle != null)
							aSubParticle.put(i, subParticle.getSlice(), subParticle);

		// set subTimeParticle
		aSubParticle.get(index).setParameters(parameter);
		// Only the list at index receives the parameters, channel and its own time particle.
		aSubParticle.get(index).setChannel(channel);
		aSubParticle.setTimeParticle(index);

		// Property key uses the upper-cased first letter of the particle title, or B when the
		// title is empty; the value is this track's name.
		String start = getParticleTitle().length() > 0 ? getParticleTitle().substring(0, 1).toUpperCase() : "B";
		aSubParticle.get(index).setProperty("T_" + start + "_NAME", name); 
	}

	// OVERLAY
	@Override
	public Overlay setToOverlay() {
		return setToOverlay(null);
	}

	@Override
	public Overlay setToOverlay(Overlay overlay) {
		return setToOverlay(overlay, true);
	}

	/**
	 * Writes into the given overlay or a new one when null; particle chooses whether outlines join
	 * the trajectory.
	 */
	public Overlay setToOverlay(Overlay overlay, boolean particle) {
		final Overlay result = overlay != null ? overlay : new Overlay();
		ListOfRoi.copyOverlay(result, getOverlay(null, particle));
		return result;
	}

	@Override
	public Overlay getOverlay() {
		return getOverlay(null, true);
	}

	@Override
	public Overlay getOverlay(boolean particle) {
		return getOverlay(null, particle);
	}

	/**
	 * The trajectory overlay is built once and cached; with more than one subrun each subrun draws
	 * its own piece limited to this track's range. With particle set, a new overlay holding copies
	 * of both cached overlays is returned; without it, the cached trajectory overlay itself is
	 * returned, so callers share that instance.
	 */
	@Override
	public Overlay getOverlay(Object object, boolean particle) {

		if (overlayTimeParticle == null) {
			overlayTimeParticle = new Overlay();

			if (subRun.size() > 1) {
				for (TimeParticle part : subRun)
					if (part != null)
						part.setTrajectoryToOverlay(sliceStart, sliceEnd, overlayTimeParticle);
			} else
				setTrajectoryToOverlay(overlayTimeParticle);
		}
		if (particle) {
			overlayParticle = overlayParticle != null ? overlayParticle : super.getOverlay(this, false);
			final Overlay result = new Overlay();
			ListOfRoi.copyOverlay(result, overlayTimeParticle);
			ListOfRoi.copyOverlay(result, overlayParticle);
			return result;
		}

		return overlayTimeParticle;
	}

	
	public void setTrajectoryToOverlay(Overlay output) {
		setTrajectoryToOverlay(sliceStart, sliceEnd, output);
	}

	/**
	 * Draws only when aTimePoint exists. For each time point inside the range it adds the point
	 * overlay, a flag overlay chained from the previous point's, and a trajectory piece from one
	 * polygon p that grows point by point.
	 */
	public void setTrajectoryToOverlay(int sliceStart, int sliceEnd, Overlay output) {

		if (aTimePoint != null) {
			TimePoint lastTimePoint = null;
			Overlay lastFlag = null;
			Overlay lastTrajectory = null;
			DoublePolygon p = new DoublePolygon(6);
			for (TimePoint timePoint : aTimePoint)
				if (timePoint != null && timePoint.slice >= sliceStart && timePoint.slice <= sliceEnd) {
					timePoint.getOverlay(output);
					lastFlag = timePoint.getFlagOverlay(lastFlag);
					ListOfRoi.copyOverlay(output, lastFlag);
					lastTrajectory = timePoint.getTrajectoryOverlay(p);
					ListOfRoi.copyOverlay(output, lastTrajectory);
					lastTimePoint = timePoint;
				}

			// Extend the line to the last slice
			if (lastTimePoint != null && lastTrajectory != null) {
				ListOfRoi.copyOverlay(lastTrajectory, lastFlag);
	
				for (int i = lastTimePoint.slice; i <= sliceEnd; i++)
					ListOfRoi.copyOverlayPosition(output, lastTrajectory, i + 1);
			}
		}
	}

	/**
	 * Same polygon-building path as the overlay without drawing; an empty polygon when no temporal
	 * data exists.
	 */
	public DoublePolygon getTrajectory(int sliceStart, int sliceEnd) {
		DoublePolygon p = new DoublePolygon(6);
		if (aTimePoint != null) {
			for (TimePoint timePoint : aTimePoint)
				if (timePoint != null && timePoint.slice >= sliceStart && timePoint.slice <= sliceEnd)
					timePoint.setToTrajectory(p);
		}
		return p;
	}

	public Coordinate getCenter() {
		return center;
	}

	public void setCenter(Coordinate value) {
		center = value;
	}

	public int getType() {
		return getType(-1);
	}
	
	/**
	 * A negative slice asks for the whole-track type. With subruns, the first subrun whose range
	 * holds the slice wins, so a shared boundary slice reports the earlier subrun; a slice in none
	 * of them gives 0.
	 */
	public int getType(int slice) {

		if (subRun.size() > 0) {
			if (slice < 0)
				return type;
			for (TimeParticle subTimeParticle : subRun)
				if (subTimeParticle != null && slice >= subTimeParticle.sliceStart && slice <= subTimeParticle.sliceEnd)
					return subTimeParticle.type;
			return 0;
		} else
			return type;
	}

	/**
	 * criteria, names and colors are parallel arrays, and names and colors need at least one
	 * entry. Empty criteria are skipped and later matches override earlier ones: with criteria
	 * empty, A and B where both A and B match, type ends at 3 with names[2] and colors[2]. No
	 * match keeps type 1 and does not recolour.
	 */
	public int setType(String[] names, String[] criteria, Color[] colors) {
		type = 1;
		ColorValue value = Particle.getTypeValue(type, names[0], colors[0]);
		for (int i = 0; i < criteria.length; i++)
			if (criteria[i].length() > 0)
				if (fitCriterium(criteria[i])) {
					type = i + 1;
					value = Particle.getTypeValue(type, names[i], colors[i]);
					setTrajectoryColor(colors[i]);
				}

		// Written before recursing, so each subrun stores its own TYPE in its own map.
		setProperty("TYPE", value);
		
		if (subRun.size() > 0)
			for (TimeParticle subTimeParticle : subRun)
				if (subTimeParticle != null)
					subTimeParticle.setType(names, criteria, colors);
		return getType();
	}

	/**
	 * For each non-empty flag expression, finds runs of consecutive time points whose particle
	 * fits it and flags the first point of one chosen run. Null time points are passed over
	 * without ending a run.
	 */
	public void setFlag(String[] names, String[] flags, Color[] colors) {

		if (aTimePoint != null)
			for (int index = 0; index < flags.length; index++)
				if (flags[index].length() > 0) {
					// Each row holds a run's start index and length; n is the last filled row.
					int[][] iFlag = new int[aTimePoint.length][2];
					boolean next = false;
					int n = -1;
					for (int i = 0; i < aTimePoint.length; i++)
						if (aTimePoint[i] != null && aTimePoint[i].particle != null) {
							boolean filter = aTimePoint[i].particle.fitCriterium(flags[index], this);
							if (filter)
								if (!next) {
									iFlag[++n][0] = i;
									iFlag[n][1] = 1;
								} else
									iFlag[n][1]++;
							next = filter;
						}

					if (n >= 0) {
						iFlag = Arrays.copyOf(iFlag, n + 1);
						int flagId = 1;
						int minFlagSize = 0;
						// A name like 2 picks the second run and -1 the last; a name with a dash
						// after its first character, such as 1-3, is split by Range.toRange into
						// id and minimum run length, so a leading minus is not taken as the
						// separator.
						if (names[index].length() > 0)
							if (names[index].substring(1).contains("-")) { // range: flag id and minimum run length
								String[] range = Range.toRange(names[index]);
								flagId = Property.toInt(range[0]);
								minFlagSize = Property.toInt(range[1]);
							} else
								flagId = Property.toInt(names[index]);
						// Example: runs [start 2, length 3], [8, 1], [12, 5] with name 1-3 keep
						// the first and third; id 1 then flags the time point at index 2, slice
						// sliceStart + 2.
						if (minFlagSize > 0) {
							int[][] last = new int[iFlag.length][2];
							int j = 0;
							for (int i = 0; i < iFlag.length; i++) // keep runs at least minFlagSize long
								if (iFlag[i][1] >= minFlagSize)
									last[j++] = iFlag[i];
							iFlag = Arrays.copyOf(last, j);
						}
						// extract corresponding run (first one is run with id = 1, negative ids count from the end)
						int id = (flagId > 0 ? flagId - 1 : iFlag.length + flagId);
						// Positive ids count from the first run, negative from the last: with
						// three runs, -1 gives index 2. An id of 0 lands past the end and flags
						// nothing. The flag is named by the expression's 1-based position.
						if (id >= 0 && id < iFlag.length)
							// set flag on time point
							setFlag(iFlag[id][0] + sliceStart, Integer.toString(index + 1), colors[index]);
					}
				}
	}

	/**
	 * Needs aTimePoint built. Works as a toggle: an equal flag found on any point is removed with
	 * its FLAG property, and is set on the requested slice only if it was found elsewhere or not
	 * at all.
	 */
	public void setFlag(int slice, String name, Color color) {
		if (slice - sliceStart >= 0 && slice - sliceStart < aTimePoint.length) {

			// remove previous flag if exist
			Flag flag = new Flag(name, color);
			boolean set = true;
			for (int i = 0; i < aTimePoint.length; i++)
				if (aTimePoint[i].flags.contains(flag)) {
					set = (i + sliceStart != slice); // toggled off when already set on this slice
					aTimePoint[i].flags.remove(flag);
					properties.remove("FLAG" + name);
					break;
				}
			if (set) {
				aTimePoint[slice - sliceStart].flags.add(flag);
				Value pSlice = new Value(slice);
				Value pSliceSlice = new Value(slice);
				pSliceSlice.set("abs", slice);
				pSliceSlice.set("rel", slice - sliceStart);
				pSliceSlice.set("end", slice - sliceEnd);
				pSlice.set("slice", pSliceSlice);
				// Times divide slices by timeResolution. Example: sliceStart 10, sliceEnd 30,
				// slice 15 and resolution 2 give abs 15, rel 5, end -15, and times 7.5, 2.5 and
				// -7.5.
				double time = slice / getParameters().tracking.timeResolution;
				Value pSliceTime = new Value(time);
				pSliceTime.set("abs", new Time(time));
				pSliceTime.set("rel", new Time((slice - sliceStart) / getParameters().tracking.timeResolution));
				pSliceTime.set("end", new Time((slice - sliceEnd) / getParameters().tracking.timeResolution));
				pSlice.set("time", pSliceTime);
				properties.set("FLAG" + name, pSlice);
			}
			overlayTimeParticle = null; // reset to update overlay
		}
	}

	public void setTrajectoryColor() {
		setTrajectoryColor(null);
	}

	/**
	 * A null colour changes nothing. Otherwise every time point and every subrun, recursively,
	 * takes the colour.
	 */
	public void setTrajectoryColor(Color color) { // set trajectory color and also update time point color
		if (color != null) {
			if (aTimePoint != null)
				for (TimePoint timePoint : aTimePoint)
					timePoint.setTrajectoryColor(color);
			for (TimeParticle timeParticle : subRun)
				timeParticle.setTrajectoryColor(color);
			overlayTimeParticle = null; // reset to update overlay
		}
	}

	/**
	 * INDEX is refreshed on every call so criteria read the current phase, division and child
	 * indexes.
	 */
	public Property getProperties() {

		Value pIndex = new Value(phaseIndex);
		pIndex.set("phase", phaseIndex);
		pIndex.set("division", divisionIndex);
		pIndex.set("child", childIndex);
		properties.set("INDEX", pIndex);

		return properties;
	}

	public boolean fitCriterium(String criteria) {
		return getProperties().fitCriterium(criteria);
	}

	// RESULT
	@Override
	public Result getResult() {
		return setToResult(new Result(getTitle(getIndex())));
	}

	@Override
	public Result setToResult(Result result) {
		return setToResult(result, true);
	}

	/**
	 * Inactive tracks add nothing and the result comes back unchanged. Otherwise one row is added:
	 * the track's properties with its trajectory overlay and, as selection, the particle overlay,
	 * plus nested results keyed by name.
	 */
	public Result setToResult(Result result, boolean child) {

		if (active) {

			boolean subProperties = true;
			Result properties = new Result();
			Data data = new Data(getProperties());

			data.setOverlay(setToOverlay(null, false));
			data.setOverlaySelected(super.getOverlay(null, false));
			
			// MSD tables appear only when msdResult is set and the fits exist.
			if (this.getParameters().tracking.msdResult) {
				if (msd != null)
					properties.put("Msd", msd.getResult("Msd", name));
				if (angularMsd != null)
					properties.put("Msd_a", angularMsd.getResult("AngularMsd", name));
			}
			if (subRun.size() > 0 && this.getParameters().tracking.sbResult) {
				Result subRuns = new Result("subRun", MJ.getIcon("subrun_icon"));
				for (TimeParticle timeParticle : subRun)
					if (timeParticle != null)
						timeParticle.setToResult(subRuns, child);
				properties.put("subRun", subRuns);
			}
			// With several subruns and no separate subrun table, particles are listed by the
			// subrun their time point belongs to, which needs aTimePoint built; otherwise all
			// particles come from the superclass result.
			if (child) {
				if (subRun.size() > 1 && !getParameters().tracking.sbResult) {
					Result subRuns = new Result(getParticleTitle(), getParticleIcon());
					for (TimePoint timePoit : aTimePoint)
						if (timePoit.particle != null && timePoit.particle.isRelevant(timePoit.subrun))
							timePoit.particle.setToResult(subRuns, timePoit.subrun);
					properties.put(getParticleTitle(), subRuns);
				} else {
					Result particles = getResult(this);
					particles.setIcon(getParticleIcon());
					properties.put(getParticleTitle(), particles);
				}
			}
			if (subProperties) {
				// Each sub-particle channel that has its own time particle adds a nested result
				// under that list's title.
				for (ListOfParticle subParticle : aSubParticle.toArray())
					if (subParticle.timeParticle != null)
						properties.put(subParticle.timeParticle.getTitle(subParticle.getIndex()),
								subParticle.timeParticle.getResult(child));
			}

			result.add(data, properties);
		}
		return result;
	}

	// TRACKING METHOD DURING ANALYSIS
	public void correctMissingParticle() { // fill gaps with interpolated particles
		// startSlice holds the last filled slice before the current gap, or -1 outside a gap.
		// Example: particles at 3, 4 and 7 set startSlice to 4 at slice 5, and at 7 fill slices 5
		// and 6 through correctMissingParticle(4, 7).
		int startSlice = -1;
		for (int i = sliceStart; i <= sliceEnd; i++) {
			startSlice = startSlice < 0 && get(i) == null ? i - 1 : startSlice;
			if (get(i) != null && startSlice >= 0) {
				correctMissingParticle(startSlice, i);
				startSlice = -1;
			}
		}
	}

	/**
	 * beforeSlice and afterSlice are the filled slices bounding the gap. A curved path is tried
	 * when both outer neighbours (the slot before and the slot after) exist, the turn angle
	 * exceeds 30 degrees and the gap is more than twice the longer neighbouring step; otherwise
	 * points lie on the straight segment.
	 */
	public void correctMissingParticle(int beforeSlice, int afterSlice) {
		boolean useCurvedPath = true;
		if (beforeSlice >= sliceStart && afterSlice <= sliceEnd) {
			if (afterSlice - beforeSlice > 1) // if there is one or more particle to interpolate
			{
				Particle particleBefore = get(beforeSlice - 1);
				Particle particleCenter = get(beforeSlice);
				Particle particleCenterEnd = get(afterSlice);
				Particle particleAfter = get(afterSlice + 1);
				DoublePolygon line = new DoublePolygon(6);
				// Points the curve needs: both ends plus each missing slice, so a gap 4..7 needs
				// 4.
				int nPointCurve = afterSlice - beforeSlice+1;
				// check current angle
				if (useCurvedPath && particleBefore != null && particleAfter != null) {
					double teta = Geometry.getAngle(particleBefore.getX(), particleBefore.getY(),
							particleCenter.getX(), particleCenter.getY(), particleCenterEnd.getX(),
							particleCenterEnd.getY(), particleAfter.getX(), particleAfter.getY());
					double distTo = Geometry.getDist(particleBefore.getX(), particleBefore.getY(), particleCenter.getX(),
							particleCenter.getY());
					double distFrom = Geometry.getDist(particleCenterEnd.getX(), particleCenterEnd.getY(),
							particleAfter.getX(), particleAfter.getY());
					double distCut = Geometry.getDist(particleCenter.getX(), particleCenter.getY(),
							particleCenterEnd.getX(), particleCenterEnd.getY());

					if (teta > Math.PI / 6 && distCut > 2 * Math.max(distTo, distFrom)) {
						line = DoublePolygon.getBezierCurve(particleBefore.getX(), particleBefore.getY(),
								particleCenter.getX(), particleCenter.getY(), particleCenterEnd.getX(),
								particleCenterEnd.getY(), 
								particleAfter.getX(), particleAfter.getY());
						// If simplification does not leave exactly nPointCurve points, the
						// straight-line path is used instead of the curve.
						line.simplify(3, nPointCurve); // reduce nb of point
														// if too many
					}
				}

				// construct interpolated particle
				for (int i = 1; i < (afterSlice) - beforeSlice; i++) {
					// interpolation
					int sliceInterpolation = beforeSlice + i;
					// Fraction along the gap: for 4..7 the fillers at 5 and 6 get 1/3 and 2/3.
					double uInterpolation = i / ((double) (afterSlice - beforeSlice));
					double xInterpolation = Double.NaN;
					double yInterpolation = Double.NaN;
					if (line.npoints == nPointCurve) {
						xInterpolation = line.xpoints[i];
						yInterpolation = line.ypoints[i];
					} else {
						xInterpolation = Geometry.mean(particleCenterEnd.getX(), particleCenter.getX(),
								uInterpolation);
						yInterpolation = Geometry.mean(particleCenterEnd.getY(), particleCenter.getY(),
								uInterpolation);
					}

					// Fillers come from the particle before the gap, its partner after the gap and
					// the fraction; set also recomputes the range each time.
					if (!Double.isNaN(xInterpolation) && !Double.isNaN(yInterpolation)) {
						Particle newParticle = particleCenter.getInterpolated(xInterpolation, yInterpolation,
								sliceInterpolation, particleCenterEnd, uInterpolation);
						set(sliceInterpolation, newParticle);
					}
				}
			}
		}
	}

	public void setOrientation() { // orient each particle from the last oriented one
		if (sliceEnd - sliceStart > 0) {
			// Orientation propagates: each non-oriented particle is oriented against the last one
			// that succeeded, starting from the first; a failed orientation leaves the reference
			// unchanged. Single-slice tracks are skipped.
			Particle last = get(sliceStart);
			for (int i = sliceStart + 1; i <= sliceEnd; i++)
				if (get(i) != null && !get(i).isOriented() && get(i).setOrientation(last))
					last = get(i);
		}
	}

	/**
	 * Sums distances from each particle to the previous non-null one; relies on get(i) being
	 * non-null, as after gap filling.
	 */
	public double getTotalDist() {
		double d = 0;
		for (int i = sliceStart; i <= sliceEnd; i++)
			if (i > sliceStart)
				d += get(i, -1).getDistWith(get(i), trackingMode);
		return d;
	}

	/**
	 * Estimates recent speed per frame from up to nSlice steps back from the last particle.
	 * Example: nSlice 2, particles at 10, 9 and 7 give d(10,9)/1 at x 1 and d(9,7)/2 at x 0; with
	 * two points the latest, d(10,9), is returned. With three or more, Geometry.meanW combines the
	 * speeds with their x values, the most recent step having the largest x.
	 */
	public double getNextDist(int nSlice, int trackingMode) {
		if (lifeSpan >= 1 && getLast() != null) {

			iu.ducret.MicrobeJ.DoublePolygon p = new iu.ducret.MicrobeJ.DoublePolygon();
			Particle l = null;
			// compute slope for last nSlice
			for (int i = 0; i <= nSlice; i++) {
				Particle f = getLast(i);
				if (l != null && f != null)
					p.addPoint(nSlice - i, l.getDistWith(f, trackingMode) / (l.getSlice() - f.getSlice()));
				l = f;
			}

			// After reversing, points run oldest to newest, so the last point is the most recent
			// step.
			p.reverse();
			// value : weighted mean of slope
			double v = Double.NaN;
			if (p.npoints >= 3)
				v = Geometry.meanW(DoublePolygon.toDoubleArray(p.ypoints), DoublePolygon.toDoubleArray(p.xpoints));
			else if (p.npoints > 0)
				v = p.ypoints[p.npoints - 1];
			return v;
		}
		return Double.NaN;
	}

	/**
	 * Variant walking raw slots back from sliceEnd: each empty slot raises the divisor of the next
	 * step, so with sliceEnd-1 empty the step to sliceEnd-2 is divided by 2.
	 */
	public double getNextDist2(int nSlice, int trackingMode) {
		if (lifeSpan > 0 && getLast() != null && lifeSpan >= 1) {
			iu.ducret.MicrobeJ.DoublePolygon p = new iu.ducret.MicrobeJ.DoublePolygon();
			int nSliceMissing = 1;
			Particle l = getLast();
			// compute slope of last particule
			for (int i = 1; i <= nSlice; i++) // last nSlice
				if (sliceEnd - i >= sliceStart)
					if (get(sliceEnd - i) != null) {
						p.addPoint(nSlice - i, l.getDistWith(get(sliceEnd - i), trackingMode) / nSliceMissing);
						l = get(sliceEnd - i);
						nSliceMissing = 1;
					} else
						nSliceMissing++;

			p.reverse();
			double v = p.npoints > 0 ? p.ypoints[p.npoints - 1] : Double.NaN;

			if (p.npoints >= 3) {
				v = Geometry.meanW(DoublePolygon.toDoubleArray(p.ypoints), DoublePolygon.toDoubleArray(p.xpoints));
			}
			return v;
		}
		return Double.NaN;
	}

	/**
	 * Compares the per-frame distance from the last particle to a candidate with the expected
	 * speed from getNextDist(4); both are raised to at least half of distance.min divided by
	 * calibration. Result is expected/observed (0 to 1) when observed is larger, else
	 * -(observed/expected). Example: observed 6, expected 3 give 0.5; observed 3, expected 6 give
	 * -0.5; equal values give -1.
	 */
	public double getRatioDist(Particle particle, int nMissingSlice, int trackingMode,
			TrackingParameters trackingParameter) {
		double acceleration = getLast().getDistWith(particle, trackingParameter.coordinateMode) / nMissingSlice;
		double expectedAcceleration = getNextDist(4, trackingParameter.coordinateMode);
		double distMinimum = trackingParameter.distance.min / trackingParameter.calibration / 2;
		if (!Double.isNaN(acceleration) && !Double.isNaN(expectedAcceleration)) {
			acceleration = acceleration < distMinimum ? distMinimum : acceleration;
			expectedAcceleration = expectedAcceleration < distMinimum ? distMinimum : expectedAcceleration;
			return acceleration > expectedAcceleration ? expectedAcceleration / acceleration
					: -(acceleration / expectedAcceleration);
		} else
			return Double.NaN;
	}

	/**
	 * A NaN speed fails both comparisons and yields MOVING; lifeSpan 0 gives UNDEFINED.
	 */
	public int getMovingType() {
		if (lifeSpan > 0) {
			double d = getNextDist(2, trackingMode);
			return (d >= 0 && d <= movingMin) ? NOT_MOVING : MOVING;
		} else
			return UNDEFINED;
	}

	public double getRatioProperty(Particle particle, String property) {
		return getRatioProperty(particle, property, true);
	}

	/**
	 * With recalculate, the smaller value over the larger, so 4 and 8 in either order give 0.5;
	 * without it, last over candidate, so 8 and 4 give 2. NaN when either lacks the property or
	 * the track is a single slice.
	 */
	public double getRatioProperty(Particle particle, String property, boolean recalculate) {
		if (lifeSpan > 0 && getLast() != null && particle != null) {
			Property last = getLast().getProperty();
			Property before = particle.getProperty();
			if (last.contains(property) && before.contains(property)) {
				double ratio = last.getD(property);
				ratio = recalculate ? (ratio > before.getD(property) ? before.getD(property) / ratio
						: ratio / before.getD(property)) : ratio / before.getD(property);
				return ratio;
			}
		}
		return Double.NaN;
	}

	/**
	 * Gap from this track's last particle to the other's first.
	 */
	public double getDistWith(TimeParticle timeParticle, int trackingMode) {
		return getDistWith(timeParticle.getFirst(), trackingMode);
	}

	public double getDistWith(Particle particle, int trackingMode) {
		return lifeSpan > 0 && getLast() != null && particle != null
				? getLast().getDistWith(particle, trackingMode)
				: Double.NaN;
	}

	/**
	 * Angle at the last particle between the step from the one before and the step to the
	 * candidate; needs two particles in the track.
	 */
	public double getAngle(Particle particle, int trackingMode) {
		return lifeSpan >= 1 && getLast() != null && getLast(1) != null && particle != null
				? getLast(1).getAngle(getLast(), particle, trackingMode)
				: Double.NaN;
	}

	/**
	 * Takes the smaller of the turn into the other track and the angle at this track's last
	 * particle formed with the other's first two particles, ignoring whichever is NaN. Needs
	 * getLast() non-null.
	 */
	public double getAngle(TimeParticle timeParticle, int trackingMode) {

		double absAngle = getAngle(timeParticle.getFirst(), trackingMode);
		double challengeAngle = getLast().getAngle(timeParticle.getFirst(), timeParticle.getFirst(1), trackingMode);
		if (!Double.isNaN(absAngle) && !Double.isNaN(challengeAngle))
			return Math.min(absAngle, challengeAngle);
		else if (!Double.isNaN(absAngle) && Double.isNaN(challengeAngle))
			return absAngle;
		else if (Double.isNaN(absAngle) && !Double.isNaN(challengeAngle))
			return challengeAngle;
		else
			return Double.NaN;

	}

	/**
	 * Depth-first: each subrun is followed by all of its own nested subruns.
	 */
	public ArrayList<TimeParticle> getAllSubRun() {
		ArrayList<TimeParticle> allSubRun = new ArrayList<>();

		if (subRun.size() > 0)
			for (TimeParticle timeParticle : subRun) {
				allSubRun.add(timeParticle);
				ArrayList<TimeParticle> list = timeParticle.getAllSubRun();
				if (list.size() > 0)
					for (int index = 0; index < list.size(); index++)
						allSubRun.add(list.get(index));
			}

		return allSubRun;
	}

	public void updateTemporalData() {
		updateTemporalData(getParameters());
	}

	public void updateTemporalData(Parameter parameter) {
		updateTemporalData(parameter, false, null);
	}

	public void updateTemporalData(Parameter parameter, boolean recursive) {
		updateTemporalData(parameter, recursive, null);
	}

	/**
	 * Rebuilds every derived measure in a fixed order: caches dropped, gaps filled, per-slice
	 * TimePoints built, totals and properties written, filters and Douglas–Peucker simplification
	 * applied, displacement type classified, then subrun properties. lastTimeParticle is the
	 * preceding subrun, passed to each TimePoint and used for directional change.
	 */
	public void updateTemporalData(Parameter parameter, boolean recursive, TimeParticle lastTimeParticle) {

		if (parameter != null && lifeSpan >= 0) {
			overlayTimeParticle = null;
			overlayParticle = null;

			// Gap filling comes first because the loops below read get(i) for every slice in the
			// range.
			correctMissingParticle();
			trajectory = new Coordinate[sliceEnd - sliceStart + 1];
			for (int i = sliceStart; i <= sliceEnd; i++)
				trajectory[i - sliceStart] = get(i).getCoord(parameter.tracking.coordinateMode);

			DoublePolygon polygon = new DoublePolygon(6);
			DoublePolygon absPolygon = new DoublePolygon(6);

			// Every per-slice array is sized from the current range, so updateSliceEnd must have
			// run after the last change of particles.
			aTimePoint = new TimePoint[sliceEnd - sliceStart + 1];
			aDist = new double[sliceEnd - sliceStart + 1];
			aDirection = new double[sliceEnd - sliceStart + 1];
			aVelocity = new double[sliceEnd - sliceStart + 1];
			aDistFromOrigin = new double[sliceEnd - sliceStart + 1];
			aTeta = new double[sliceEnd - sliceStart + 1];
			aDistCenter = new double[sliceEnd - sliceStart + 1];
			aDistC = new double[sliceEnd - sliceStart + 1];
			Arrays.fill(aDist, Double.NaN);
			Arrays.fill(aDirection, Double.NaN);
			Arrays.fill(aDistFromOrigin, Double.NaN);
			Arrays.fill(aTeta, Double.NaN);
			Arrays.fill(aDistCenter, Double.NaN);
			Arrays.fill(aDistC, Double.NaN);

			for (int i = sliceStart; i <= sliceEnd; i++) {
				int n = i - sliceStart;
				// Each TimePoint supplies its own step distance, velocity, direction change and
				// distance from origin.
				aTimePoint[n] = new TimePoint(i, this, lastTimeParticle, parameter);
				aDist[n] = aTimePoint[n].dist;
				aDirection[n] = aTimePoint[n].changeDirection;
				aVelocity[n] = aTimePoint[n].velocity;
				aDistFromOrigin[n] = aTimePoint[n].distFromOrigin;
				aDistC[n] = n > 0 ? aDistC[n - 1] + aTimePoint[n].distSigned : 0; // cumulative (approx
																					// length)

				absPolygon.addPoint(aTimePoint[n].xAbs, aTimePoint[n].yAbs);
				polygon.addPoint(aTimePoint[n].x, aTimePoint[n].y);
			}

			// Example: steps summing to 20 with a final distance from origin of 5 give
			// confinementRatio 0.25; with no movement (dTot 0) it is 1.
			dTot = Geometry.sum(aDist);
			dMean = Geometry.mean(aDist, 0.0);
			dFromOrigin = Double.isNaN(aDistFromOrigin[sliceEnd - sliceStart])
					? 0
					: aDistFromOrigin[sliceEnd - sliceStart];
			confinementRatio = dTot > 0 ? dFromOrigin / dTot : 1;

			// Frames divided by timeResolution: 30 frames at a resolution of 2 give 15.
			totalTime = lifeSpan / parameter.tracking.timeResolution;

			// Motion
			if (parameter.tracking.motionDescriptors) {
				Value pMotion = new Value(dMean);
				StatValue stats = new StatValue(aDist, 1.0, 0.0);
				stats.setNotNaN("from_origin", dFromOrigin);
				stats.setNotNaN("net", dFromOrigin);
				stats.setNotNaN("tot", dTot);
				pMotion.set("distance", stats);

				stats = new StatValue(aVelocity, 1.0, 0.0);
				// Straight-line velocity is net distance over elapsed time; 0 for a single-slice
				// track, where elapsed time is 0.
				stats.setNotNaN("straight",
						(sliceEnd - sliceStart) > 0 ? dFromOrigin / ((sliceEnd - sliceStart) / parameter.tracking.timeResolution) : 0);
				pMotion.set("velocity", stats);
				pMotion.setNotNaN("confinement", confinementRatio);
				properties.set("MOTION", pMotion);
			}

			// COORDINATE
			FloatPoint meanPosition = absPolygon.getMeanPosition();
			// Centroid and mean position of the absolute coordinates; COORDINATE holds these with
			// start and end, converted with the tracking calibration.
			FloatPoint centroid = absPolygon.getCentroid();

			Value pCoordinate = new Value(4.0);

			Property pStart = new Property("start");
			pStart.set("x", new Distance(aTimePoint[0].xAbs, parameter.tracking.calibration));
			pStart.set("y", new Distance(aTimePoint[0].yAbs, parameter.tracking.calibration));
			pCoordinate.set("start", pStart);

			Property pEnd = new Property("end");
			pEnd.set("x", new Distance(aTimePoint[aTimePoint.length - 1].xAbs * parameter.tracking.calibration));
			pEnd.set("y", new Distance(aTimePoint[aTimePoint.length - 1].yAbs * parameter.tracking.calibration));
			pCoordinate.set("end", pEnd);

			Property pCentroid = new Property("centroid");
			pCentroid.set("x", new Distance(centroid.x, parameter.tracking.calibration));
			pCentroid.set("y", new Distance(centroid.y, parameter.tracking.calibration));
			pCoordinate.set("centroid", pCentroid);

			Property pMean = new Property("mean");
			pMean.set("x", new Distance(meanPosition.x, parameter.tracking.calibration));
			pMean.set("y", new Distance(meanPosition.y, parameter.tracking.calibration));
			pCoordinate.set("mean", pMean);

			properties.set("COORDINATE", pCoordinate);

			// LifeSpan
			Value pLifeSpan = new Value(lifeSpan);
			pLifeSpan.set("f", lifeSpan);
			pLifeSpan.set("s", totalTime);
			// Replaces the plain LIFESPAN number written by updateSliceEnd with frames plus the
			// time and that time divided by 60 and by 3600.
			pLifeSpan.set("m", totalTime / 60);
			pLifeSpan.set("h", totalTime / 3600);
			properties.set("LIFESPAN", pLifeSpan);

			double[] filteredDist = Geometry.arrayFilter(aDist, parameter.tracking.filterType, parameter.tracking.filterDelta);
			double[] filteredVelocity = Geometry.arrayFilter(aVelocity, parameter.tracking.filterType, parameter.tracking.filterDelta);
			double[] filteredDistC = Geometry.arrayFilter(aDistFromOrigin, parameter.tracking.filterType, parameter.tracking.filterDelta);

			// Distance with DP filter:
			Geometry.getCumulative(aDist);
			// distCM is the cumulative sum of smoothed steps; Douglas–Peucker simplification with
			// tolerance moving.min reduces it to straight segments, and converting back gives
			// distDP, a per-step distance flattened within each segment. subRunDetection reads it
			// through distFiltered2.
			double[] distCM = Geometry.getCumulative(Geometry.arrayFilter(aDist, 1, 2.0));
			double[] distCDP = Geometry.DouglasPeucker(distCM, parameter.tracking.moving.min, 1);
			double[] distDP = Geometry.getInvCumulative(distCDP);

			for (int n = 0; n < aTimePoint.length; n++) {
				// Per-point slice bounds are written 0-based, unlike the track's 1-based SLICE
				// property.
				aTimePoint[n].pSlice.set("start", sliceStart); // Set trajectory start
				aTimePoint[n].pSlice.set("end", sliceEnd); // Set trajectory end
				aTimePoint[n].distFiltered = filteredDist[n];
				aTimePoint[n].velocityFiltered = filteredVelocity[n];
				aTimePoint[n].distFiltered2 = distDP[n];

				// The extra distance properties are written only in tracking mode 0.
				if (parameter.tracking.mode == 0) {
					// Motion
					if (parameter.tracking.filterType > 0) {
						aTimePoint[n].pVelocity.setNotNaN("filtered", filteredVelocity[n]);
						aTimePoint[n].pDistance.setNotNaN("filtered", filteredDist[n]);
					}
					aTimePoint[n].pDistance.setNotNaN("dp", distDP[n]);
					aTimePoint[n].pDistance.setNotNaN("cumulative", aDistC[n]);
					aTimePoint[n].pDistance.setNotNaN("cumulative_f", distCM[n]);
					aTimePoint[n].pDistance.setNotNaN("cumulative_dp", distCDP[n]);		

				}
			}

			displacementType = DISPLACEMENT_TYPE_UNDEFINED;

			if (parameter.tracking.typeDisplacement) {

				// Fits are cleared first, so a track recomputed with MSD turned off ends with
				// none.
				msd = null;
				angularMsd = null;
				if (parameter.tracking.msdActive) {
					// MSD of the relative positions, with the lag limited by the number of points.
					msd = new MSD(polygon, Math.min(polygon.npoints, parameter.tracking.deltaMSD));
					msd.setTimeResolution(parameter.tracking.timeResolution);
					msd.doFit();
					msd.setToProperty("MSD", properties);
				}

				// Detection of Type Displacement
				displacementType = getTypeDisplacement(distDP, filteredDistC, msd, parameter);

				// Rotation analysis runs when the type is confined or a centre already exists, and
				// either the convex hull is near-circular (circularity above 0.7) or the parent
				// subrun has a centre to share.
				if ((displacementType == DISPLACEMENT_TYPE_MOVING_CONFINED
						|| displacementType == DISPLACEMENT_TYPE_DIFFUSING_CONFINED || center != null)
						&& (absPolygon.getConvexHull().getCircularity() > 0.7
								|| parent != null && parent.getCenter() != null)) {

					// A subrun reuses its parent's centre so all pieces measure angles about one
					// point; otherwise the centroid is taken.
					center = (parent != null && parent.getCenter() != null) ? parent.getCenter()
							: new Coordinate(centroid.x, centroid.y);

					// aTeta holds the signed angle swept about the centre between consecutive
					// points, negated; 0 at the first point.
					for (int i = 0; i < aTimePoint.length; i++) {
						if (i > 0)
							aTeta[i] = -aTimePoint[i - 1].getCoordinate().getSignedAngle(center, aTimePoint[i].getCoordinate());
						else
							aTeta[i] = 0;

						aDistCenter[i] = aTimePoint[i].getCoordinate().getDist(center);

						aTimePoint[i].teta = aTeta[i];
						aTimePoint[i].center = center;
						aTimePoint[i].distCenter = aDistCenter[i];
					}

					double[] thetaM = Geometry.arrayFilter(aTeta, 1, 2.0);

					// Cumulative angle, simplified with twice rotation.min as tolerance, then
					// turned back into per-step values, as for distances.
					double[] thetaC = Geometry.getCumulative(thetaM);
					double[] thetasDP = Geometry.DouglasPeucker(thetaC, parameter.tracking.rotation.min * 2.0);
					double[] thetasD = Geometry.getInvCumulative(thetasDP);

					for (int i = 0; i < aTimePoint.length; i++) {
						aTimePoint[i].tetaFiltered = thetaM[i]; 
						aTimePoint[i].tetaFiltered2 = thetasD[i];
						// Direction comes from the sign of the simplified step: zero or positive
						// counts as clockwise.
						aTimePoint[i].clockWise = thetasD[i] >= 0 ? true : false;
						// Example: a cumulative angle of 3π gives 1.5 revolutions, and
						// revolution_c rounds it up to 2.
						aTimePoint[i].revolution = thetaC[i] / (2 * Math.PI);
						aTimePoint[i].pDistance.setNotNaN("fromCenter", aDistCenter[i]);
 
						Value pTheta = new Value(aTeta[i]);
						// The per-frame angle scaled by timeResolution is stored as velocity, and
						// that divided by 2π as frequency.
						pTheta.setNotNaN("velocity", aTeta[i] * parameter.tracking.timeResolution);
						pTheta.setNotNaN("frequency", aTeta[i] * parameter.tracking.timeResolution / (2 * Math.PI));
						pTheta.setNotNaN("filtered", thetaM[i]);
						pTheta.setNotNaN("dp", thetasD[i]);
						pTheta.setNotNaN("cumulative", thetaC[i]);
						pTheta.setNotNaN("cumulative_dp", thetasDP[i]);
						pTheta.set("clockwise", aTimePoint[i].clockWise);
						pTheta.setNotNaN("revolution", aTimePoint[i].revolution);
						pTheta.setNotNaN("revolution_c", Math.ceil(aTimePoint[i].revolution));
						pTheta.setNotNaN("xRel", (aTimePoint[i].xAbs - center.xAbs) * parameter.tracking.calibration);
						pTheta.setNotNaN("yRel", (aTimePoint[i].yAbs - center.yAbs) * parameter.tracking.calibration);
						pTheta.setNotNaN("xCenter", center.xAbs * parameter.tracking.calibration);
						pTheta.setNotNaN("yCenter", center.yAbs * parameter.tracking.calibration);
													
						aTimePoint[i].pDistance.setNotNaN("fromCenter", aDistCenter[i]);
						aTimePoint[i].properties.set("theta", pTheta);
					}

					if (parameter.tracking.msdActive) {
						angularMsd = new MSD(thetaC, parameter.tracking.deltaMSD);
						angularMsd.setTimeResolution(parameter.tracking.timeResolution);
						angularMsd.doFit();
						properties.set("ANGULAR_MSD", angularMsd.getValue());
					}

					// nCelWidth is the smaller of the count of simplified steps Geometry.getCount
					// finds from moving.min up and the count of the rest; the composite test needs
					// more than two.
					int nCelWidth = Geometry.getCount(thetasD, parameter.tracking.moving.min, Double.MAX_VALUE);
					nCelWidth = Math.min(nCelWidth, thetasD.length - nCelWidth);

					double maxDistC = Geometry.max(thetasD);
					double minDistC = Geometry.min(thetasD);

					// The angular MSD velocity is used only with fit goodness above 0.95;
					// otherwise the median filtered angle step.
					double tangentialVelocity = 0;
					if (angularMsd != null && angularMsd.fitGoodness > 0.95)
						tangentialVelocity = angularMsd.velocity;
					else
						tangentialVelocity = Geometry.median(thetaM);

					// Reclassification in order: composite when the simplified steps straddle
					// rotation.min with a spread above it, rotating when tangential velocity
					// reaches rotation.min, not moving when no raw step exceeds confinement.min,
					// else diffusing confined.
					if (minDistC <= parameter.tracking.rotation.min && maxDistC >= parameter.tracking.rotation.min	&& nCelWidth > 2
							&& (maxDistC - minDistC) > parameter.tracking.rotation.min)
						displacementType = DISPLACEMENT_TYPE_COMPOSITE;
					else if (tangentialVelocity >= parameter.tracking.rotation.min)
						displacementType = DISPLACEMENT_TYPE_ROTATING;
					else if (Geometry.max(aDist) <= parameter.tracking.confinement.min)
						displacementType = DISPLACEMENT_TYPE_NOT_MOVING;
					else
						displacementType = DISPLACEMENT_TYPE_DIFFUSING_CONFINED;
				}

				
				// The colour chosen for the trajectory is also stored in the type value set on
				// each time point and on the track.
				Color color = setColorType(displacementType, parameter);
				ColorValue typeValue = Particle.getTypeValue(displacementType, DISPLACEMENT_TYPE_NAME[displacementType], color);
				for (TimePoint timePoint : aTimePoint)
					timePoint.properties.set("displacement", typeValue);
				ColorValue pValue = Particle.getTypeValue(displacementType, DISPLACEMENT_TYPE_NAME[displacementType], color);
				properties.set("DISPLACEMENT", pValue);

			} else {
				// Colour is still applied with the type left undefined, which gives the default
				// trajectory colour.
				setColorType(displacementType, parameter);
				for (TimePoint timePoint : aTimePoint) {
				}
			}

			// Measured only when a preceding subrun is given: the angle at its last particle
			// toward this track's first two, and a net angle from its first particle to this
			// track's first and last.
			if (lastTimeParticle != null) {
				double directionalChange = lifeSpan > 0 ? lastTimeParticle.getLast().getAngle(getFirst(), getFirst(1)) : Double.NaN;
				if (!Double.isNaN(directionalChange)) {
					Value p = new Value(directionalChange);
					p.setNotNaN("abs", directionalChange);
					p.setNotNaN("net", lifeSpan > 0 ? lastTimeParticle.getFirst().getAngle(getFirst(), getLast()) : Double.NaN);
					properties.set("DIRECTIONAL_CHANGE", p);
				}
			}

			// Behavior
			if (recursive)
				updateSubRunTemporalData(subRun, parameter);
			else
				setSubRunRelatedProperties(parameter);

		}
	}

	/**
	 * For each sub-particle channel, matches associations of each particle with those of the
	 * particle on the preceding slice, then lets filterAssociation act on that channel.
	 */
	public void setAssociation() {
		Particle previousParticle = null;
		boolean filter = getParameters().tracking.filterAssociationRelative;
		for (int i = sliceStart; i <= sliceEnd; i++) {
			Particle particle = get(i);
			if (particle != null) {
				for (int n = 0; n < particle.aSubParticle.size(); n++) {

					if (previousParticle != null) {
						Association[] association = particle.aSubParticle.toAssociation(n).toArray(new Association[0]);
						Association[] lastAssociation = previousParticle.aSubParticle.toAssociation(n)
								.toArray(new Association[0]);

						if (association.length > 0 && lastAssociation.length > 0) {

							double[][] aDist = new double[association.length][lastAssociation.length];

							double distMax = 0;
							double subSpotDistMax = 0;

							for (int indexAssociation = 0; indexAssociation < association.length; indexAssociation++) {
								for (int indexLastAssociation = 0; indexLastAssociation < lastAssociation.length; indexLastAssociation++) {
									aDist[indexAssociation][indexLastAssociation] = association[indexAssociation]
											.getDist(lastAssociation[indexLastAssociation], filter);
									distMax = Math.max(aDist[indexAssociation][indexLastAssociation], distMax);
								}
								// Every association starts at 10, so unmatched ones end above any
								// matched one, whose total is at most 2.
								association[indexAssociation].distT = 10;
								subSpotDistMax = Math.max(association[indexAssociation].dist, subSpotDistMax);
							}

							// Greedy matching: the pair Geometry.minIndex picks is scored as its
							// distance over the largest distance, then its row and column are set
							// to NaN.
							for (int indexAssociation = 0; indexAssociation < association.length; indexAssociation++) {
								int[] index = Geometry.minIndex(aDist);
								if (!Double.isNaN(aDist[index[0]][index[1]])) {
									association[index[0]].distT = aDist[index[0]][index[1]] / distMax;
									for (int indexAssociation2 = 0; indexAssociation2 < association.length; indexAssociation2++)
										aDist[indexAssociation2][index[1]] = Double.NaN;
									for (int indexLastAssociation2 = 0; indexLastAssociation2 < lastAssociation.length; indexLastAssociation2++)
										aDist[index[0]][indexLastAssociation2] = Double.NaN;
								}
							}
							// Each association then adds its own distance over the largest.
							// Example: matched at 2 with a largest of 4, own distance 1 with a
							// largest of 2, gives 0.5 + 0.5 = 1; unmatched with own distance 1
							// gives 10.5.
							for (Association a : association)
								a.distT += a.dist / subSpotDistMax;
						}
					}
					particle.filterAssociation(n);
				}
			}
			// Set even when null, so after an empty slice the next particle has nothing to match
			// against.
			previousParticle = particle;
		}
	}

	/**
	 * Same cumulative, simplify and inverse-cumulative chain used for distances in
	 * updateTemporalData.
	 */
	public double[] getDouglasPeuckerFilter(double[] aY, double tolerance) {
		return Geometry.getInvCumulative(Geometry.DouglasPeucker(Geometry.getCumulative(aY), tolerance));
	}
	
	/**
	 * Writes PHASE (counts and averages over subruns) and, when enabled, BEHAVIOR and per-type
	 * counts. Subruns' own values must already be computed, as updateSubRunTemporalData ensures.
	 */
	public void setSubRunRelatedProperties(Parameter parameter) {

		setPhaseIndex(0);

		Value pPhase;
		if (subRun.size() > 1) {
			double lifespan = 0;
			double lifespanSec = 0;
			double distAll = 0;
			double count = 0;
			int nSubRun = 0;
			int i = 0;
			// Phase indexes count interior subruns seen so far: four subruns get 0, 0, 1, 2. Only
			// interior ones, neither first nor last, feed the _c averages.
			for (TimeParticle subTimeParticle : subRun) {
				if (subTimeParticle != null && subTimeParticle.lifeSpan >= 0) {

					subTimeParticle.setPhaseIndex(nSubRun);
					count++;
					if (i > 0 && i < subRun.size() - 1) {
						lifespan += subTimeParticle.lifeSpan;
						lifespanSec += subTimeParticle.totalTime;
						distAll += subTimeParticle.dTot;
						nSubRun++;
					}
				}
				i++;
			}
			pPhase = new Value(count);
			pPhase.set("count", count);
			pPhase.set("landmark", count - 1);
			// Plain averages divide whole-track totals by the number of subruns; the _c ones
			// average interior subruns only and are left out when there are none.
			pPhase.set("lifespan", lifeSpan / count);
			pPhase.set("time", totalTime / count);
			pPhase.set("distance", dTot / count);
			if (nSubRun > 0) {
				pPhase.set("lifespan_c", lifespan / nSubRun);
				pPhase.set("time_c", lifespanSec / nSubRun);
				pPhase.set("distance_c", distAll / nSubRun);
			}
		} else {
			pPhase = new Value(1.0);
			pPhase.set("count", 1);
			pPhase.set("landmark", 0);
			pPhase.set("lifespan", lifeSpan);
			pPhase.set("time", totalTime);
			pPhase.set("distance", dTot);
			pPhase.set("lifespan_c", lifeSpan);
			pPhase.set("time_c", totalTime);
			pPhase.set("distance_c", dTot);
		}
		properties.set("PHASE", pPhase);

		// Behavior
		if (parameter.tracking.typeDisplacement && parameter.tracking.typeBehavior) {

			// Per displacement type: number of subruns, summed lifespan, and counts by simplified
			// type.
			int[] count = new int[DISPLACEMENT_TYPE_NAME.length];
			int[] lifeSpanByType = new int[DISPLACEMENT_TYPE_NAME.length];
			int[] countSimple = new int[DISPLACEMENT_TYPE_NAME.length];
			int[] typeSequence = null;

			Arrays.fill(count, 0);
			Arrays.fill(lifeSpanByType, 0);
			Arrays.fill(countSimple, 0);

			if (subRun.size() > 0) {
				final int[] typeSequence0 = new int[subRun.size()];
				int k = 0;
				for (TimeParticle timeParticle : subRun) {
					if (timeParticle != null && timeParticle.lifeSpan >= 0) {
						if (timeParticle.displacementType >= 0 && timeParticle.displacementType < count.length) {
							final int type = timeParticle.displacementType;
							// Sequence of simplified types with consecutive repeats collapsed.
							// Example: subrun types 1, 3, 5, 2 map to 1, 5, 5, 1 and collapse to
							// 1, 5, 1.
							final int typeS = DISPLACEMENT_TYPE_SIMPLIFICATION[type];
							count[type]++;
							lifeSpanByType[type] += timeParticle.lifeSpan;
							countSimple[typeS]++;
							if (k == 0) {
								typeSequence0[k] = typeS;
								k++;
							} else if (k > 0 && typeSequence0[k - 1] != typeS) {
								typeSequence0[k] = typeS;
								k++;
							}
						}
					}
				}

				typeSequence = Arrays.copyOf(typeSequence0, k);
			} else {
				// Without subruns the track itself is the single phase.
				typeSequence = new int[1];
				typeSequence[0] = DISPLACEMENT_TYPE_SIMPLIFICATION[displacementType];

				if (displacementType >= 0 && displacementType < count.length) {
					count[displacementType]++;
					lifeSpanByType[displacementType] += lifeSpan;
					countSimple[DISPLACEMENT_TYPE_SIMPLIFICATION[displacementType]]++;
				}
			}

			// determine behavior from the sequence of simplified types
			boolean bounce = false;
			boolean tether = false;
			boolean loose = false;
			boolean pause = false;
			boolean steady = false;
			behaviorType = BEHAVIOR_TYPE_UNDEFINED; // 1;

			// One phase is steady; not moving then moving is leaving, the reverse tethering; not
			// moving, moving, not moving is bouncing (as in 1, 5, 1) and moving, not moving,
			// moving pausing; longer sequences starting with undefined also count as bouncing.
			// Anything else stays undefined, including an empty sequence.
			if (typeSequence.length == 1) {
				behaviorType = BEHAVIOR_TYPE_STEADY; // 0
				steady = true;
			} else if (typeSequence.length == 2)
			{
				if (typeSequence[0] == DISPLACEMENT_TYPE_NOT_MOVING
						&& typeSequence[1] == DISPLACEMENT_TYPE_MOVING) { //

					behaviorType = BEHAVIOR_TYPE_LEAVING; // 2;
					loose = true;
				} else if (typeSequence[1] == DISPLACEMENT_TYPE_NOT_MOVING
						&& typeSequence[0] == DISPLACEMENT_TYPE_MOVING) {

					behaviorType = BEHAVIOR_TYPE_TETHERING; // 3;
					tether = true;
				}
			} else if (typeSequence.length == 3) {
				if (typeSequence[0] == DISPLACEMENT_TYPE_NOT_MOVING
						&& typeSequence[1] == DISPLACEMENT_TYPE_MOVING
						&& typeSequence[2] == DISPLACEMENT_TYPE_NOT_MOVING) {

					behaviorType = BEHAVIOR_TYPE_BOUNCING; // 5;
					bounce = true;

				} else if (typeSequence[0] == DISPLACEMENT_TYPE_MOVING
						&& typeSequence[1] == DISPLACEMENT_TYPE_NOT_MOVING
						&& typeSequence[2] == DISPLACEMENT_TYPE_MOVING) {

					behaviorType = BEHAVIOR_TYPE_PAUSING; // 4;
					pause = true;
				}
			} else if (typeSequence.length > 3) {
				if (typeSequence[0] == DISPLACEMENT_TYPE_UNDEFINED) {
					behaviorType = BEHAVIOR_TYPE_BOUNCING;
					bounce = true;
				}
			}

			TextValue pBehaviorType = new TextValue(BEHAVIOR_TYPE_NAME[behaviorType]);
			pBehaviorType.set("index", behaviorType);
			pBehaviorType.set("steady", steady);
			pBehaviorType.set("leaving", loose);
			pBehaviorType.set("tethering", tether);
			pBehaviorType.set("bouncing", bounce);
			pBehaviorType.set("pausing", pause);
			properties.set("BEHAVIOR", pBehaviorType);

			int nCompositeType = 0;
			int nCompositeSimpleType = 0; // composite of simple moving type
			for (int i = 0; i < DISPLACEMENT_TYPE_NAME.length; i++) {
				Value pType = new Value(count[i]);
				pType.set("count", count[i]);
				// Integer division: 7 frames over 2 subruns gives 3.
				pType.set("lifespan", (count[i] != 0) ? lifeSpanByType[i] / count[i] : 0);
				pType.set("time", (count[i] != 0) ? lifeSpanByType[i] / (count[i] * parameter.tracking.timeResolution) : 0);
				// Per-type entries go into PHASE under lower-cased type names such as not_moving.
				pPhase.set(DISPLACEMENT_TYPE_NAME[i].toLowerCase(), pType);

				nCompositeType += count[i] > 0 ? 1 : 0;
				nCompositeSimpleType += countSimple[i] > 0 ? 1 : 0;

				if (i > 0 && count[i] > 0) {
				}
			}

			// Number of distinct types, and of distinct simplified types, seen in the track.
			pPhase.set("type", nCompositeType);
			pPhase.set("simplifiedType", nCompositeSimpleType);
		}
	}

	public int getTypeDisplacement() {

		return this.getTypeDisplacement(-1);

	}

	/**
	 * Whole track for a negative slice, else the first subrun holding the slice, else 0.
	 */
	public int getTypeDisplacement(int slice) {
		if (slice < 0)
			return displacementType;
		for (TimeParticle subTimeParticle : subRun)
			if (subTimeParticle != null && slice >= subTimeParticle.sliceStart && slice <= subTimeParticle.sliceEnd)
				return subTimeParticle.displacementType;
		return 0;
	}

	/**
	 * Classifies from per-step distances and distances from origin. Checks run in order and the
	 * first that holds wins: composite, not moving, slow and confined, slow and spread out, fast.
	 * An empty array gives undefined, and a NaN velocity fails every test after the composite one.
	 */
	public static int getTypeDisplacement(double[] aDist, double[] aDistFromOrigin, MSD msd, Parameter parameter) {

		if (aDist.length > 0) {

			final double[] aDistFromOriginC = Geometry.removeOutliers(aDistFromOrigin);
			final double distTot = Geometry.sum(aDist);
			// Largest distance from origin after outlier removal, over total path length.
			final double confRatio = Geometry.max(aDistFromOriginC) / distTot;
			double velocity, diffusion, confinementRadius;

			// MSD values are used only when fit goodness exceeds 0.95; otherwise velocity is the
			// median step, diffusion 0 and the confinement radius the largest distance from
			// origin.
			if (msd != null && msd.fitGoodness > 0.95) {
				velocity = msd.velocity;
				diffusion = msd.diffusion;
				confinementRadius = Math.max(msd.confinement, Geometry.max(aDistFromOriginC));
			} else {
				velocity = Geometry.median(aDist);
				diffusion = 0;
				confinementRadius = Geometry.max(aDistFromOriginC);
			}

			double minDist = Geometry.min(aDist);
			double maxDist = Geometry.max(aDist);
			// Example: of 10 steps, 4 counted from moving.min up and 6 below give nCelWidth 4,
			// enough for the composite test if the steps also straddle moving.min and span more
			// than confinement.min.
			int nCelWidth = Geometry.getCount(aDist, parameter.tracking.moving.min, Double.MAX_VALUE);
			nCelWidth = Math.min(nCelWidth, aDist.length - nCelWidth);

			boolean advanced = parameter.tracking.typeDisplacementAdvanced;

			if (minDist <= parameter.tracking.moving.min && maxDist >= parameter.tracking.moving.min	&& nCelWidth > 2
					&& (maxDist - minDist) > parameter.tracking.confinement.min)
				return DISPLACEMENT_TYPE_COMPOSITE;
			else if (confinementRadius <= parameter.tracking.confinement.min
					&& velocity <= parameter.tracking.confinement.min)
				return DISPLACEMENT_TYPE_NOT_MOVING;
			else if (velocity <= parameter.tracking.moving.min	&& confinementRadius <= parameter.tracking.confinement.max) {
				// With the advanced option the confined variants are returned; without it, moving
				// confined becomes diffusing and diffusing confined becomes not moving.
				if (diffusion >= parameter.tracking.moving.min)
					return advanced ? DISPLACEMENT_TYPE_MOVING_CONFINED : DISPLACEMENT_TYPE_DIFFUSING;
				else if (confRatio< 0.8)
					return advanced ? DISPLACEMENT_TYPE_DIFFUSING_CONFINED : DISPLACEMENT_TYPE_NOT_MOVING; 
				else
					return DISPLACEMENT_TYPE_DIFFUSING; 				
			}
			else if (velocity <= parameter.tracking.moving.min	&& confinementRadius > parameter.tracking.confinement.max){
				// Slow but spread beyond confinement.max: a confinement ratio below 0.8 gives
				// diffusing, otherwise moving.
				if (confRatio < 0.8)
					return DISPLACEMENT_TYPE_DIFFUSING;
				else
					return DISPLACEMENT_TYPE_MOVING;
			}
			else if (velocity > parameter.tracking.moving.min)
				return DISPLACEMENT_TYPE_MOVING;
		}
		return DISPLACEMENT_TYPE_UNDEFINED;
	}

	/**
	 * Type colours apply only when both typeDisplacementColor and typeDisplacement are on;
	 * undefined, or either flag off, keeps the default trajectory colour. The chosen colour is
	 * applied and returned.
	 */
	public Color setColorType(int type, Parameter parameter) {
		Color color = parameter.tracking.getColorTrajectory();

		if (parameter.tracking.typeDisplacementColor && parameter.tracking.typeDisplacement)
			switch (type) {
			case DISPLACEMENT_TYPE_NOT_MOVING:
				color = parameter.tracking.colorTrajectory5;
				break;
			case DISPLACEMENT_TYPE_DIFFUSING_CONFINED:
				color = parameter.tracking.colorTrajectory4;
				break;
			case DISPLACEMENT_TYPE_DIFFUSING:
				color = parameter.tracking.colorTrajectory2;
				break;
			case DISPLACEMENT_TYPE_MOVING_CONFINED:
				color = parameter.tracking.colorTrajectory3;
				break;
			case DISPLACEMENT_TYPE_MOVING:
				color = parameter.tracking.colorTrajectory1;
				break;
			case DISPLACEMENT_TYPE_UNDEFINED:
				break;
			case DISPLACEMENT_TYPE_COMPOSITE:
				color = parameter.tracking.colorTrajectory6;
				break;
			case DISPLACEMENT_TYPE_ROTATING:
				color = parameter.tracking.colorTrajectory7;
				break;
			}
		setTrajectoryColor(color);
		return color;
	}

	// SUBTRACK
	public void addSubRun(int slice, int type) {

		// Inserts a boundary into the sorted list of subrun starts and rebuilds the subruns.
		// Example: starts 0, 10, 20 plus slice 15 give 0, 10, 15, 20. A slice equal to an existing
		// start drops that start and adds nothing, so 0, 10, 20 plus 10 give 0, 20.
		Polygon p = getPolygonSubRun();
		Polygon result = new Polygon();
		if (p.npoints == 0)
			result.addPoint(slice, type);
		else {
			for (int i = 0; i < p.npoints; i++) {
				if (slice < p.xpoints[i] && (i == 0 || slice > p.xpoints[i - 1]))
					result.addPoint(slice, type);

				if (slice != p.xpoints[i])
					result.addPoint(p.xpoints[i], p.ypoints[i]);
			}
			if (slice > p.xpoints[p.npoints - 1])
				result.addPoint(slice, type);
		}
		setSubRun(result);
	}

	/**
	 * Current boundaries as points (start slice, type code); without several subruns, a single
	 * point at sliceStart with code 0.
	 */
	public Polygon getPolygonSubRun() {
		Polygon p = new Polygon();

		if (subRun.size() > 1)
			for (TimeParticle timeParticle : subRun)
				p.addPoint(timeParticle.sliceStart, timeParticle.typeStart);
		else
			p.addPoint(sliceStart, 0);

		return p;
	}

	// SUBRUN
	public void updateSubRun() {
		// Detects subruns when the subRun option is on, otherwise collapses to one.
		if (getParameters().tracking.subRun)
			setSubRun();
		else
			clearSubRun();
	}

	public void setSubRun() {
		setSubRun(getSubRun(0));
	}

	public void setSubRun(Polygon p) {
		setSubRun(getSubRun(p));
	}

	/**
	 * Replaces the list, recomputes every subrun in order and the parent's phase properties, and
	 * drops the cached overlay.
	 */
	private void setSubRun(ArrayList<TimeParticle> timeParticles) {
		subRun = timeParticles;
		updateSubRunTemporalData(subRun, getParameters());
		overlayTimeParticle = null;
	}

	/**
	 * Acts only when there are several subruns; the single subrun built covers the whole track.
	 */
	public void clearSubRun() {
		if (subRun.size() > 1) {
			Polygon p = new Polygon();
			p.addPoint(sliceStart, 0);
			setSubRun(p);
		}
	}

	/**
	 * Subruns are processed in order so each receives its predecessor for directional change. Each
	 * is renamed parent_n, n counting non-null subruns from 1, and every parent time point inside
	 * it points to it; a shared boundary slice ends up pointing to the later subrun.
	 */
	public void updateSubRunTemporalData(ArrayList<TimeParticle> subTimeParticles, Parameter parameters) {
		int n = 1;
		TimeParticle last = null;
		for (TimeParticle subTimeParticle : subTimeParticles)
			if (subTimeParticle != null) {
				// recursive is false, so the subrun's own subruns are not recomputed.
				subTimeParticle.updateTemporalData(parameters, false, last);
				subTimeParticle.properties.set("PARENT", name);
				subTimeParticle.setName(name + "_" + n++); // set subTimeParticle name
				// Needs the parent's aTimePoint to cover the subrun's slices.
				if (aTimePoint != null)
					for (int i = subTimeParticle.sliceStart; i <= subTimeParticle.sliceEnd; i++)
						aTimePoint[i - sliceStart].subrun = subTimeParticle;
				last = subTimeParticle;
			}
		setSubRunRelatedProperties(parameters);
	}

	/**
	 * Boundaries come from subRunDetection; nulls are filtered when nSubRun is at most 2,
	 * otherwise the list is returned as built.
	 */
	public ArrayList<TimeParticle> getSubRun(int nSubRun) {
		final ArrayList<TimeParticle> subRun = getSubRun(subRunDetection());

		boolean all = false;
		if (all || nSubRun <= 2) {
			final ArrayList<TimeParticle> map = new ArrayList<>();
			for (TimeParticle timeParticle : subRun)
				if (timeParticle != null)
					map.add(timeParticle);
			return map;
		} else
			return subRun;
	}

	// get subtracks
	public ArrayList<TimeParticle> getSubRun(Polygon p) {
		// Each boundary inside the range starts a subrun that ends at the next boundary,
		// inclusive, or at sliceEnd for the last. Example: boundaries 10, 15 and 22 on a track
		// 10..30 give 10..15, 15..22 and 22..30.
		ArrayList<TimeParticle> subRun = new ArrayList<>();
		if (p.npoints > 0)
			for (int i = 0; i < p.npoints; i++)
				if (p.xpoints[i] >= sliceStart && p.xpoints[i] <= sliceEnd) {
					int startSlice = p.xpoints[i];
					int endSlice = i == p.npoints - 1 ? sliceEnd : p.xpoints[i + 1];

					// A fresh track with the parent's name (renamed later), the boundary code and
					// a link to this track, filled slot by slot and given its own temporal data at
					// once.
					TimeParticle timeParticle = new TimeParticle(name, p.xpoints[i], getParameters());
					timeParticle.typeStart = p.ypoints[i];
					timeParticle.parent = this;
					for (int j = startSlice; j <= endSlice; j++)
						timeParticle.set(j, get(j));
					timeParticle.updateTemporalData(getParameters());
					subRun.add(timeParticle);
				}
		return subRun;
	}

	/**
	 * Finds slices where behaviour changes and returns them as boundaries (slice, code), always
	 * beginning with (sliceStart, 0). Detection needs temporal data, lifeSpan above 2 and at least
	 * one of sbDisplacement, sbRotation, sbProperty. Codes: 1 movement start or stop, 2 turn, 3
	 * rotation start or stop, 4 rotation reversal, 5 property jump; a later rule on the same point
	 * overwrites an earlier one.
	 */
	public Polygon subRunDetection() {
		Polygon subRun = new Polygon();
		subRun.addPoint(sliceStart, 0);

		Parameter parameter = getParameters();
		if (this.aTimePoint != null && lifeSpan > 2
				&& (parameter.tracking.sbDisplacement || parameter.tracking.sbRotation || parameter.tracking.sbProperty)) {
			this.subRunDetection = true;
			boolean[] bMoving = new boolean[aTimePoint.length];
			boolean[] bRotating = new boolean[aTimePoint.length];
			double[] aNumeric = new double[aTimePoint.length];

			// Movement threshold: moving.min when displacement typing is on, else distance.min.
			double distTrack = ( parameter.tracking.typeDisplacement ? (parameter.tracking.moving.min) : parameter.tracking.distance.min);
			int[] aType = new int[aTimePoint.length];

			// set particle to moving or not moving
			for (int i = 0; i < aTimePoint.length; i++) {
				aType[i] = 0;
				// Moving uses the simplified step distance, not the raw one.
				bMoving[i] = aTimePoint[i].distFiltered2 > distTrack;
				// Rotating needs a defined angle about a centre and a simplified angle step whose
				// size exceeds rotation.min.
				bRotating[i] = !Double.isNaN(aTimePoint[i].teta) && Math.abs(aTimePoint[i].tetaFiltered2) > parameter.tracking.rotation.min;
				aNumeric[i] = parameter.tracking.sbProperty && aTimePoint[i].particle != null
						? aTimePoint[i].particle.getProperties(this).getD(parameter.tracking.sbPropertyName, Double.NaN)
						: Double.NaN;
			}

			int indexMoving = -1;
			int indexRotating = -1;

			boolean numericSwitch = false;
			boolean directionDisplacement = false;
			boolean rotationStop = false;
			boolean rotationStart = false;
			boolean rotationDisplacement = false;
			boolean displacementStop = false;
			boolean displacementStart = false;
			boolean displacementDisplacement = false;

			for (int i = 0; i < aTimePoint.length; i++) {
				// begin moving
				if (parameter.tracking.sbDisplacementDistance && i > 0) {
					// A stop is marked on the first still point, a start on the last still point
					// before movement. Example: moving flags F, F, T, T, F mark index 1 (start)
					// and index 4 (stop).
					if (bMoving[i - 1] && !bMoving[i]) {
						aType[i] = 1;
						displacementDisplacement = true;
						displacementStart = false;
						displacementStop = true;
					} else if (!bMoving[i - 1] && bMoving[i]) {
						aType[i - 1] = 1;
						displacementDisplacement = true;
						displacementStart = true;
						displacementStop = false;
					} else {
						displacementDisplacement = false;
						displacementStart = false;
						displacementStop = false;
					}
				}

				// turn
				if (parameter.tracking.sbDisplacementDirection && indexMoving >= 0) {
					// Turn angle against the point after the last moving one; a moving point whose
					// turn falls within [direction.min, direction.max] is marked.
					double angle = Math.PI - aTimePoint[i].getAngle(aTimePoint[indexMoving + 1]);
					if (bMoving[i] && (angle >= parameter.tracking.direction.min && angle <= parameter.tracking.direction.max)) {
						aType[i] = 2;
						directionDisplacement = true;
					}
				}

				// begin rotation
				if (parameter.tracking.sbRotationDistance && i > 0) {
					// Rotation start and stop are both marked on the point where the state
					// changes.
					if (bRotating[i - 1] && !bRotating[i]) {
						aType[i] = 3;
						rotationDisplacement = true;
						rotationStart = false;
						rotationStop = true;
					} else if (!bRotating[i - 1] && bRotating[i]) {
						aType[i] = 3;
						rotationDisplacement = true;
						rotationStart = true;
						rotationStop = false;
					} else {
						rotationDisplacement = false;
						rotationStart = false;
						rotationStop = false;
					}
				}

				// change rotation (direction)
				if (parameter.tracking.sbRotationDirection && i > 0 && !Double.isNaN(aTimePoint[i].teta)
						&& !Double.isNaN(aTimePoint[i - 1].teta)) {
					// A reversal of turning direction is marked on the point before the switch.
					if (aTimePoint[i - 1].clockWise && !aTimePoint[i].clockWise) {
						aType[i - 1] = 4;
					} else if (!aTimePoint[i - 1].clockWise && aTimePoint[i].clockWise) {
						aType[i - 1] = 4;
					}
				}

				if (parameter.tracking.sbPropertyFilter && i > 0) {
					// Ratio of the chosen property between consecutive points; outside
					// sbPropertyRatio the point is marked. A NaN ratio fails both comparisons and
					// marks nothing.
					double ratio = aNumeric[i] / aNumeric[i - 1];
					if (ratio < parameter.tracking.sbPropertyRatio.min || ratio > parameter.tracking.sbPropertyRatio.max) {
						aType[i] = 5;
						numericSwitch = true;
					}
				}

				// Updated after the checks, so the turn at point i is measured against an earlier
				// moving point.
				indexMoving = bMoving[i] ? i : indexMoving;
				indexRotating = bRotating[i] ? i : indexRotating;

				// Per-point summary of detected changes, stored as the subrun property of each
				// time point.
				boolean behavorChange = displacementDisplacement || rotationDisplacement || directionDisplacement || numericSwitch;
				BooleanValue pSubrun = new BooleanValue(behavorChange);

				BooleanValue pDisplacement = new BooleanValue(displacementDisplacement);
				pDisplacement.set("change", displacementDisplacement);
				pDisplacement.set("stop", displacementStop);
				pDisplacement.set("start", displacementStart);
				pSubrun.set("movement", pDisplacement);

				BooleanValue pRotation = new BooleanValue(rotationDisplacement);
				pRotation.set("change", rotationDisplacement);
				pRotation.set("stop", rotationStop);
				pRotation.set("start", rotationStart);
				pSubrun.set("rotation", pRotation);

				pSubrun.set("direction", directionDisplacement);
				pSubrun.set("property", numericSwitch);

				pSubrun.set("moving", bMoving[i]);
				pSubrun.set("rotating", bRotating[i]);
				aTimePoint[i].properties.set("subrun", pSubrun);
			}

			// subRun detection
			for (int i = 0; i < aType.length; i++)
				if (aType[i] > 0)
					subRun.addPoint(i + sliceStart, aType[i]);
		}

		return subRun;
	}

	/**
	 * Scores linking a later track to this one; NaN means the link is rejected. type 0 accepts
	 * only slow links (per-frame distance at most distance.min in pixels), type 1 only faster
	 * ones, 2 and above any. before selects which angle limit and orientation apply.
	 */
	public double getCoefficientCorrelation(TimeParticle timeParticle, int type, boolean before, TrackingParameters param) {
		double fitness = Double.NaN;
		int delta = timeParticle.sliceStart - sliceEnd;
		if (delta > 0) {
			Particle l = getLast();
			Particle f = timeParticle.getFirst();
			if (l != null && f != null) {
				// Per-frame distance across the gap; delta is at least 1 here.
				double distSlice = l.getDistWith(f, param.coordinateMode) / delta;
				double distContr = param.distance.min / param.calibration;
				double distEst = param.distance.max / param.calibration;

				// One-frame gaps allow distance.max in pixels; longer gaps allow 1.6 times the
				// recent speed, capped by timeCorrectionDistance.
				distEst = delta == 1 ? distEst
						: Math.min(getNextDist(1, param.coordinateMode) * 1.6, param.timeCorrectionDistance);

				if (!Double.isNaN(distSlice) && distSlice <= distEst
						&& (type >= 2 || (type == 0 && distSlice <= distContr) || (type == 1 && distSlice > distContr))) {

					double angle = Double.NaN;
					double acceleration = Double.NaN;
					double ratioAreaSurf = Double.NaN;
					double ratioIntensity = Double.NaN;

					boolean validAngle = true;
					boolean validAcceleration = true;
					boolean validRatioAreaSurf = true;
					boolean validRatioIntensity = true;

					if (param.mode == 0) {
						if (param.angle.isNotNaN()) {
							double currentAngle = getAngle(timeParticle, param.coordinateMode);
							// type 0 folds the angle into [0, π/2], so 2.5 rad becomes about 0.64;
							// otherwise the angle, or π minus it when before is false.
							if (type == 0)
								angle = currentAngle > (Math.PI / 2) ? (Math.PI - currentAngle) : currentAngle;
							else
								angle = before ? currentAngle : (Math.PI - currentAngle);

							// Angle limits apply only when the range is not a single value and
							// both this link and the recent speed exceed distance.min in pixels.
							if (param.angle.max != param.angle.min && !(distSlice <= distContr)
									&& !(getNextDist(1, param.coordinateMode) <= distContr))
								validAngle = !Double.isNaN(currentAngle) && param.angle.max != param.angle.min
										? (before ? Math.abs(currentAngle) <= param.angle.min
												: Math.abs(currentAngle) >= param.angle.max)
										: validAngle;
						}

						if (param.acceleration.isNotNaN()) {
							double accel = getRatioDist(f, delta, type, param);

							// A positive ratio (candidate farther than expected) is checked
							// inverted, so 0.5 tests 2 against the range; a negative one by
							// magnitude. The score uses the magnitude.
							if (!Double.isNaN(accel)
									&& param.acceleration.max != param.acceleration.min)
								if (accel >= 0)
									validAcceleration = 1 / accel >= param.acceleration.min && 1 / accel <= param.acceleration.max;
								else
									validAcceleration = Math.abs(accel) >= param.acceleration.min && Math.abs(accel) <= param.acceleration.max;
							acceleration = Math.abs(accel);
						}
					}

					if (param.area.isNotNaN()) {
						ratioAreaSurf = l.getArea() / f.getArea();
						// Area is checked only when the ratio is a number and area.isNotMax()
						// holds; otherwise it stays valid.
						validRatioAreaSurf = !Double.isNaN(ratioAreaSurf) && param.area.isNotMax()
								? ratioAreaSurf >= param.area.min && ratioAreaSurf <= param.area.max
								: validRatioAreaSurf;
					}

					if (param.intensity.isNotNaN() && !Double.isNaN(l.getIntensity())) {
						// A zero candidate intensity makes the ratio NaN, and the check is then
						// skipped.
						ratioIntensity = f.getIntensity() != 0 ? l.getIntensity() / f.getIntensity() : Double.NaN;
						validRatioIntensity = !Double.isNaN(ratioIntensity) && param.intensity.isNotMax()
								? ratioIntensity >= param.intensity.min && ratioIntensity <= param.intensity.max
								: validRatioIntensity;
					}

					// Every check must pass for a score; any failure leaves NaN.
					if (validAngle && validAcceleration && validRatioAreaSurf && validRatioIntensity)
						fitness = getScore(timeParticle, distSlice, acceleration, angle, ratioAreaSurf, ratioIntensity, param);
				}
			}
		}
		return fitness;
	}

	//LINEAGE
	public  double getDivisionCoefficientCorrelation(TimeParticle timeParticle1, TimeParticle timeParticle2, TrackingParameters param) {
			
		// Scores this track's last particle dividing into timeParticle1, optionally with
		// timeParticle2 as a second daughter starting on the same slice; NaN means rejected.
		double fitness = Double.NaN;
		if(timeParticle1 != null && (timeParticle2 == null || timeParticle1.sliceStart == timeParticle2.sliceStart )) {
			
			Particle lastMom = getLast();			
			Particle firstDaughter1 = timeParticle1.getFirst();
			Particle firstDaughter2 = timeParticle2 != null ? timeParticle2.getFirst() : null;
			if(lastMom != null && firstDaughter1 != null) {
				
				double distSlice = Double.NaN;
				if(firstDaughter2 != null) {
					// The same track passed twice, as setLineage does for a lone daughter, is
					// measured from the nearest point of the mother's getMidQuarterPosition
					// polygon; two distinct daughters from the mother to the midpoint between
					// them; no second daughter, particle to particle.
					if(firstDaughter2.equals(firstDaughter1)) {
						DoublePolygon p = lastMom.getMidQuarterPosition();
						distSlice = p.getMinDist(firstDaughter1.getX(), firstDaughter1.getY());				
					} else {
						Coordinate c1 = lastMom.getCoord(param.coordinateMode);
						Coordinate c2 = firstDaughter1.getCoord(param.coordinateMode);
						Coordinate c3 = firstDaughter2.getCoord(param.coordinateMode);
						Coordinate c = c2.getCenter(c3);			
						distSlice = c1.getDist(c);
					}
				} else
					distSlice = lastMom.getDistWith(firstDaughter1, param.coordinateMode);
				
				// With lineage on, mode 0 uses distanceLineage and other modes set no limit.
				double maxDist = param.distance.max;
				if(param.lineage)
					maxDist = param.modeLineage == 0 ? param.distanceLineage : Double.MAX_VALUE;
				double distEst = maxDist / param.calibration;
				 
				if(!Double.isNaN(distSlice) && distSlice < distEst) {
					
					double ratioAreaSurf = Double.NaN;
					double ratioIntensity = Double.NaN;		
		
					boolean validRatioAreaSurf = true;
					boolean validRatioIntensity = true;
									
					if(param.area.isNotNaN()) {
						// Mother area over summed daughter areas: 200 over 100 plus 100 gives 1. A
						// daughter passed twice is counted twice.
						ratioAreaSurf = firstDaughter2 != null ? lastMom.getArea() / (firstDaughter1.getArea() + firstDaughter2.getArea()) : lastMom.getArea() / firstDaughter1.getArea();
						validRatioAreaSurf = !Double.isNaN(ratioAreaSurf) && param.area.isNotMax() ? ratioAreaSurf >= param.area.min && ratioAreaSurf <= param.area.max : validRatioAreaSurf;
					}
					
					if(param.intensity.isNotNaN() && !Double.isNaN(lastMom.getIntensity())) {
						// Mother intensity over the daughters' mean, or over the single
						// daughter's.
						if(firstDaughter2 != null && ((firstDaughter1.getIntensity() + firstDaughter2.getIntensity()) != 0))
							ratioIntensity = lastMom.getIntensity() / ((firstDaughter1.getIntensity() + firstDaughter2.getIntensity())/2);
						else
							ratioIntensity = firstDaughter1.getIntensity() != 0 ? lastMom.getIntensity() / firstDaughter1.getIntensity() : Double.NaN;
						validRatioIntensity = !Double.isNaN(ratioIntensity) && param.intensity.isNotMax() ? ratioIntensity >= param.intensity.min && ratioIntensity <= param.intensity.max : validRatioIntensity;
					}
										
					if(validRatioAreaSurf && validRatioIntensity)
						fitness = getScore(timeParticle1, distSlice, Double.NaN , Double.NaN, ratioAreaSurf, ratioIntensity, param);
				}				
			}
		}
		return fitness;
	}
	
	
	/**
	 * Root of the sum of squared mismatch terms; 0 is a perfect match. The distance term is
	 * distSlice over distance.max in pixels, replaced by 1 minus acceleration when one is given;
	 * area adds 1 minus the ratio folded to at most 1; angle adds angle over π; each additional
	 * property adds its relative difference. Example: distance 3 of 10 gives 0.09, area ratio 0.8
	 * gives 0.04, score √0.13 ≈ 0.36.
	 */
	public  double getScore(TimeParticle timeParticle, double distSlice, double acceleration, double angle, double ratioAreaSurf, double ratioIntensity, TrackingParameters param) {

		double fitness = 0; 
		double power = 2;

		double distCor = param.distance.max / param.calibration;
		if(!Double.isNaN(acceleration))
			fitness += Math.pow(1 - acceleration, power);
		else
			fitness += Math.pow(distSlice / distCor, power);

		if(!Double.isNaN(ratioAreaSurf))
			fitness += Math.pow(1 - (ratioAreaSurf > 1 ? 1 / ratioAreaSurf : ratioAreaSurf), power);
		if(!Double.isNaN(angle))
			fitness += Math.pow(angle / Math.PI, power);

		Property pl = getLast().getProperty();
		Property pf = timeParticle.getFirst().getProperty();
		// Additional properties count only when both particles hold a numeric value; needs
		// non-null first and last particles.
		for (String property : param.additionalProperies)
			if(pl.contains(property) && pf.contains(property) && !Double.isNaN(pl.getD(property)) && !Double.isNaN(pf.getD(property)))
				fitness += Math.pow(Math.abs(pl.getD(property) - pf.getD(property)) / 
						Math.max(pl.getD(property), pf.getD(property)), power);

		return Math.pow(fitness, 1 / power);
	}
	
	public double getAngle(int slice) {
		return getAngle(slice, -1, 1);
	}
	
	/**
	 * Angle at slice formed with the particles offSet1 and offSet2 non-null frames away; NaN if
	 * any is missing.
	 */
	public double getAngle(int slice, int offSet1, int offSet2) {
		return get(slice, offSet1) != null && get(slice) != null && get(slice, offSet2) != null ?
				get(slice, offSet1).getAngle(get(slice), get(slice, offSet2)) : Double.NaN;
	}
	
	// TOSTRING
	@Override
	public String toString() {
		Particle s = getFirst();
		Particle l = getLast();
		DecimalFormat format = new DecimalFormat("0.0");
		double c = getParameters().tracking.calibration;
		// Strips the package prefix from the superclass text; coordinates are shown calibrated
		// with one decimal, slice numbers 0-based.
		String toString = super.toString().replace("iu.ducret.MicrobeJ.", "") + " (" + name + ") : ";
		toString += sliceStart + (s != null
				? " [" + format.format(s.getX() * c) + ";" + format.format(s.getY() * c) + "] "
				: "[ ; ]");
		toString += " - ";
		toString += sliceEnd
				+ (l != null ? " [" + format.format(l.getX() * c) + ";" + format.format(l.getY() * c) + "] " : "[ ; ]");
		return toString;
	}

	// PERSISTENCE
	private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
		// subRun and lineageChilds are transient, so their contents are copied into serialized
		// arrays before default writing; the transient overlay caches are rebuilt lazily after
		// reading.
		subRunTemp = subRun.toArray(new TimeParticle[0]);
		childsTemp = lineageChilds.toArray(new TimeParticle[0]);
		objectOutputStream.defaultWriteObject();
	}

	private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
		objectInputStream.defaultReadObject();
		// Lists are rebuilt as new mutable ArrayLists from the arrays written by writeObject.
		subRun = new ArrayList<>(Arrays.asList(subRunTemp));
		lineageChilds = new ArrayList<>(Arrays.asList(childsTemp));
	}

	/**
	 * Title of the particle list from the superclass; getTitle is overridden to Trajectory, so
	 * this is the way to the particle kind.
	 */
	public String getParticleTitle() {
		return super.getTitle();
	}

	public String getParticleTitle(int nResult) {
		return super.getTitle(nResult);
	}

	@Override
	public String getTitle() {
		return "Trajectory";
	}

	@Override
	public String getTitle(int nResult) {
		return "Trajectory";
	}

	/**
	 * Loads an icon named after the lower-cased particle title plus .gif from the class's resource
	 * location.
	 */
	public Icon getParticleIcon() {
		return new ImageIcon(this.getClass().getResource(getParticleTitle().toLowerCase() + ".gif"));
	}

	@Override
	public Icon getIcon() {
		return new ImageIcon(this.getClass().getResource("TimeParticle.gif"));
	}

	// EDIT LIST ITEM
	public boolean isActive() {
		return active;
	}

	public boolean isItemActive() {
		return active;
	}

	@Override 
	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean setItemActive(boolean active) {
		this.active = active;
		return false;
	}

	public void setItemVisible(boolean visible) {
		this.visible = visible;
	}
	
	public boolean isItemVisible() {
		return visible;
	}

	// EDITABLE
	public String getIdParent() {
		return "";
	}

	/**
	 * Column keys shown in the list editor; getValueAt answers the same labels.
	 */
	public Set<String> keys() {
		Set<String> keys = new HashSet<String>();
		keys.add("NAME");
		keys.add("SLICE.start");
		keys.add("SLICE.end");
		keys.add("LIFESPAN");
		keys.add("PHASE");
		return keys;
	}

	public void setValueAt(int index, Object object) {
		// do nothing
	}

	/**
	 * Slices are shown 1-based; PHASE is the number of subruns, 0 before any are built. Unknown
	 * labels give null.
	 */
	public Object getValueAt(int column, Heading heading) {
		String indexString = heading.getLabel();

		if ("NAME".equals(indexString))
			return name;
		if ("LIFESPAN".equals(indexString))
			return lifeSpan;
		else if ("SLICE.start".equals(indexString))
			return sliceStart + 1;
		else if ("SLICE.end".equals(indexString))
			return sliceEnd + 1;
		else if ("PHASE".equals(indexString))
			return subRun.size();
		return null;
	}

	// SAVABLE
	@Override
	public ImPlus[] getImages() {
		// Images merged in by set(int, Particle).
		return properties.getImages();
	}

	// DRAWABLE
	public Overlay getItemOverlay() {
		// Trajectory only, without particle outlines: the cached overlay itself.
		return getOverlay(getParameters(), false);
	}

	public Overlay setItemToOverlay(Overlay overlay, boolean trajectory) {
		return setToOverlay(overlay, trajectory);
	}

	// SELECTABLE
	public boolean isItemSelected(int slice, DoublePolygon selection) {
		// Selection tests delegate to the overlap and point-containment checks below.
		return isOverlapped(selection, slice);
	}

	public boolean isItemSelected(int slice, double x, double y) {
		return contains(x, y, slice);
	}

	// INDEXABLE
	@Override
	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public int getIndex() {
		return index;
	}

	// SURFACE
	public boolean contains(ImPlus imPlus) {
		return properties.contains(imPlus);
	}

	public boolean contains(ImagePlus imagePlus) {
		return properties.contains(imagePlus);
	}

	/**
	 * With a slice: only when a particle exists there, true if it overlaps the polygon or the
	 * trajectory drawn up to that slice does. With a negative slice: true if any particle
	 * overlaps.
	 */
	public boolean isOverlapped(DoublePolygon polygon, int slice) {
		if (slice >= 0) {
			if (slice >= sliceStart && slice <= sliceEnd && get(slice) != null)
				if (!get(slice).isOverlapped(polygon))
					return polygon.overlaps(getTrajectory(sliceStart, slice));
				else
					return true;
		} else
			for (Particle particle : toArray(true))
				if (particle.isOverlapped(polygon))
					return true;
		return false;
	}

	/**
	 * Same pattern as isOverlapped, but the trajectory line is not tested.
	 */
	public boolean contains(double x, double y, int slice) {
		if (slice >= 0) {
			if (slice >= sliceStart && slice <= sliceEnd && get(slice) != null)
				return get(slice).contains(x, y);
		} else
			for (Particle particle : toArray(true))
				if (particle.contains(x, y))
					return true;
		return false;
	}

	// LINEAGE STRUCTURE
	public void correctLineage(ListOfTimeParticle timeParticles, int toMaxDelta, TrackingParameters param) {
		// Absorbs fragments that continue this track until nothing changes. Each pass looks at
		// tracks starting 1 to toMaxDelta slices after the current end. A continuous set of
		// candidates is merged; exactly two separate candidates end the search; three are handled
		// as a pair merged into one plus a later third. The loop stops after 1000 passes.
		boolean refresh = true; // loop again while the tree is modified
		int iter = 0;
		int maxIter = 1000; // stop criteria

		while (refresh) {
			Particle last = getLast();
			if (last != null) {
				// A candidate qualifies when the overlap covers at least 70 percent of one of the
				// areas returned by overlapArea, or when its division score is a number.
				double overlap = 0.7;
				int nSlice = 0;

				ArrayList<TimeParticle> division = new ArrayList<>();
				for (int delta = 1; delta <= toMaxDelta; delta++) {
					int n = 0;
					// Candidates stop being added once they have been found on two different
					// slices.
					if (nSlice < 2) // maximum daughters
						for (TimeParticle timeParticle : timeParticles.timeParticle)
							if (timeParticle != null && timeParticle.divisionActive
									&& timeParticle.sliceStart == sliceEnd + delta) {
								double[] area = last.overlapArea(timeParticle.getFirst());
								if (!Double.isNaN(area[0])) {
									if (Geometry.getRatio(area[0], area[1]) >= overlap
											|| Geometry.getRatio(area[0], area[2]) >= overlap
											|| !Double.isNaN(getDivisionCoefficientCorrelation(timeParticle, null, param))) {
										division.add(timeParticle);
										n++;
									}
								}
							}
					nSlice += n > 0 ? 1 : 0; // count slices with descendants
				}
				ListOfTimeParticle.sort(division);
				// After sorting, a continuous set is merged candidate by candidate; each merged
				// one is marked so it is not reused, and the loop restarts because the end has
				// moved. If none scores, the loop ends.
				if (division.size() > 0 && ListOfTimeParticle.isContinuous(division)) {

					refresh = false;
					for (TimeParticle candidate : division) { // add candidate if coefficient of correlation is valid
						if (!Double.isNaN(getDivisionCoefficientCorrelation(candidate, null, param))) {
							set(candidate);
							candidate.divisionActive = false;
							refresh = true; // restart
						}
					}
				} else if (division.size() == 2) { // stop criteria if two regions detected
					refresh = false; // end of loop
				} else if (division.size() == 3) { // reconstruction in case of daughters partially overlapped
					// t1 and t2 must score as a pair and t3 alone, with t3 starting after t1 ends;
					// then t1 and t2 are merged into one track, both it and t3 are appended, and
					// the loop runs again.
					TimeParticle t1 = division.get(0);
					TimeParticle t2 = division.get(1);
					TimeParticle t3 = division.get(2);
					if (!Double.isNaN(getDivisionCoefficientCorrelation(t1, t2, param))
							&& !Double.isNaN(getDivisionCoefficientCorrelation(t3, null, param))
							&& t3.sliceStart > t1.sliceEnd) {
						t1.divisionActive = false;
						t2.divisionActive = false;
						t3.divisionActive = false;
						set(timeParticles.merge(new TimeParticle[] { t1, t2 }, false));
						set(t3);
					}
				}
				else
					refresh = false;
				if (++iter > maxIter)
					refresh = false;
			}
		}
	}

	/**
	 * Pre-order list: this track, then each daughter's lineage in turn.
	 */
	public ArrayList<TimeParticle> getLineage() {
		ArrayList<TimeParticle> lineage = new ArrayList<>();
		lineage.add(this); // add mother
		for (TimeParticle daughter : lineageChilds) // add daughters
			if (daughter != null)
				lineage.addAll(daughter.getLineage());
		return lineage;
	}

	/**
	 * Rebuilds daughters of this track and, recursively, of each daughter; this track is marked so
	 * later calls do not take it as a daughter. With reset, candidates are active tracks starting
	 * on the slice right after this one ends whose first particle is close to any point of the
	 * mother's mid-quarter polygon: mode 0 by calibrated distance below distanceLineage, mode 1 by
	 * dx and dy inside their ranges. Always returns true.
	 */
	public boolean setLineage(ArrayList<TimeParticle> timeParticles, boolean reset) {
		Particle last = getLast();
		lineageActive = false;
		iu.ducret.MicrobeJ.Parameter param = getParameters();
		if (last != null) {

			if (reset) {
				DoublePolygon lastpole = last.getMidQuarterPosition();
				ArrayList<TimeParticle> child = new ArrayList<>();
				for (TimeParticle timeParticle : timeParticles)
					if (timeParticle != null && timeParticle.lineageActive && timeParticle.sliceStart == sliceEnd + 1) {
						Particle firstDaughter = timeParticle.getFirst();
						if (firstDaughter != null) {
							boolean valid = false;

							for (int i = 0; i < lastpole.npoints; i++) {
								switch (param.tracking.modeLineage) {
								case 0:
									valid = Geometry.getDist(lastpole.xpoints[i], lastpole.ypoints[i], firstDaughter.getX(),
											firstDaughter.getY())
											* param.tracking.calibration < param.tracking.distanceLineage;
									break;
								case 1:
									double dx = (firstDaughter.getX() - lastpole.xpoints[i]) * param.tracking.calibration;
									double dy = (firstDaughter.getY() - lastpole.ypoints[i]) * param.tracking.calibration;

									valid = param.tracking.deltaXLineage.contains(dx)
											&& param.tracking.deltaYLineage.contains(dy);
									break;
								}

								if (valid) {
									child.add(timeParticle);
									break;
								}
							}
						}
					}

				// check daughter
				clearChild();

				// One candidate becomes a daughter if its lone-daughter score is a number. With
				// more, the pair Geometry.minIndex picks from the joint scores is taken; if that
				// score is NaN, the single candidate picked from lone scores; if that is NaN too,
				// no daughter.
				TimeParticle[] particles = child.toArray(new TimeParticle[0]);
				int n = particles.length;
				if(n == 1) {
					double score1 = getDivisionCoefficientCorrelation(particles[0], particles[0], param.tracking);
					if(!Double.isNaN(score1))
						addChild(particles[0]);						
				} else if(n >= 2) {
					// Only cells above the diagonal are scored; the rest stay NaN.
					double[][] aDaughtersScore = new double[particles.length][particles.length];
					for (int i1 = 0; i1 < particles.length; i1++) {
						Arrays.fill(aDaughtersScore[i1], Double.NaN);
						for (int i2 = i1 + 1; i2 < particles.length; i2++) {
							double d = getDivisionCoefficientCorrelation(particles[i1], particles[i2], param.tracking);
							aDaughtersScore[i1][i2] = d;
						}
					}
					int[] index = Geometry.minIndex(aDaughtersScore);
					if (Double.isNaN(aDaughtersScore[index[0]][index[1]])) {
						double[] aDaughtersScore2 = new double[particles.length];
						Arrays.fill(aDaughtersScore2, Double.NaN);
						for (int i = 0; i < particles.length; i++) {
							double score2 = getDivisionCoefficientCorrelation(particles[i], particles[i], param.tracking);
							aDaughtersScore2[i] = score2;
						}
						
						int index2 = Geometry.minIndex(aDaughtersScore2);
						if(!Double.isNaN(aDaughtersScore2[index2]))
							index = new int[] { index2 };
						else
							index = new int[] {};
					} 
					
					for (int i : index) 
						if (particles[i] != null)
							addChild(particles[i]);					
				}
			}

			// Recursion runs even without reset, so existing daughters are revisited.
			for (TimeParticle daughter : lineageChilds)
				daughter.setLineage(timeParticles, reset);

		}
		return true;
	}

	/**
	 * Adds lineage marks for this track and all descendants. Two daughters: a line between their
	 * first positions on every slice from the earlier start to the earlier end. One daughter: a
	 * small square at its first position over the daughter's lifetime. Roi positions are 1-based.
	 */
	public Overlay setLineageToOverlay(Overlay display) {

		iu.ducret.MicrobeJ.Parameter parameter = getParameters();

		if (lineageChilds.size() == 2) {
			TimeParticle t1 = lineageChilds.get(0);
			TimeParticle t2 = lineageChilds.get(1);
			if (t1 != null && t2 != null) {
				Particle p1 = t1.getFirst();
				Particle p2 = t2.getFirst();
				if (p1 != null && p2 != null) {
					int sliceStart = Math.min(t1.sliceStart, t2.sliceStart);
					int sliceEnd = Math.min(t1.sliceEnd, t2.sliceEnd);
					Color color = parameter.tracking.lineageLinkerColor;
					for (int i = sliceStart; i <= sliceEnd; i++) {
						Roi roi = new Line(p1.getX(), p1.getY(), p2.getX(), p2.getY());
						roi.setPosition(i + 1);
						roi.setStrokeColor(color);
						display.add(roi);
					}
				}
			}
		} else if (lineageChilds.size() == 1) {
			TimeParticle timeParticle = lineageChilds.get(0);
			if (timeParticle != null) {
				Particle p = timeParticle.getFirst();
				if (p != null) {
					int sliceStart = timeParticle.sliceStart;
					int sliceEnd = timeParticle.sliceEnd;
					Color color = parameter.tracking.lineageLinkerColor;
					int drawRadius = 2;
					for (int i = sliceStart; i <= sliceEnd; i++) {
						// drawRadius / 2 is integer division, 1 here, so the 2-pixel square is
						// centred on the point.
						Roi roi = new Roi(p.getX() - drawRadius / 2, p.getY() - drawRadius / 2, drawRadius, drawRadius);
						roi.setPosition(i + 1);
						roi.setStrokeColor(color);
						display.add(roi);
					}
				}

			}

		}

		for (TimeParticle daughter : lineageChilds)
			daughter.setLineageToOverlay(display);
		return display;
	}

	/**
	 * Returns a new empty list on each call.
	 */
	public static ArrayList<String> getListProperty() {
		ArrayList<String> list = new ArrayList<>();
		return list;
	}

}
