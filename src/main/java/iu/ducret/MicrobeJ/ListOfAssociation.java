/*
 * Groups the particles associated with one parent particle into numbered slots, each a
 * ParticleList that also keeps the Parameter used to fill it. The set, setInside and setOutside
 * methods test candidate particles against the parent's geometry, attach an Association to each
 * accepted particle and put it in a slot. filterAssociation then trims a slot to a maximum count
 * after sorting. put, remove(index, particle) and clear(index) call fireListChanged, which drops
 * the cached properties and overlay; getProperties and getOverlay rebuild them lazily. The static
 * overloads run the same steps over a list of parents and a list of candidates.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.gui.Overlay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Icon;

public class ListOfAssociation implements Serializable {
	/**
	 * Slot i holds the particles for association index i. Entries stay null until get(i) creates
	 * them, and the array may be longer than the number of slots in use.
	 */
	private ParticleList[] associations;
	private Particle parent;
	private boolean colocalization;
	private double colocalizationThreshold;
	/**
	 * Transient caches. They are null after deserialization or fireListChanged and are rebuilt on
	 * the next read.
	 */
	private transient Property properties;
	private transient Overlay overlay;
	/**
	 * Set to true by fireListChanged; nothing in this class resets it.
	 */
	private boolean active;
	/**
	 * Sentinel for getList(int) that merges every slot.
	 */
	public final static int ALL_INDEX = -1;

	public ListOfAssociation() {
		this(null);
	}

	public ListOfAssociation(Particle parent) {
		this.parent = parent;
		this.associations = new ParticleList[0];
		this.colocalization = false;
		this.colocalizationThreshold = 0;
	}

	public void setParent(Particle parent) {
		this.parent = parent;
	}

	/**
	 * Merges the slots in slot order into a new list, so callers can change it without touching
	 * the slots. A particle held in two slots appears twice.
	 */
	public ArrayList<Particle> getList() {
		ArrayList<Particle> list = new ArrayList<Particle>();
		for (ParticleList l : associations) {
			if (l != null)
				list.addAll(l);
		}
		return list;
	}

	public ArrayList<Particle> getList(int index) {
		if (index == ALL_INDEX)
			return getList();
		else {
			ArrayList<Particle> list = new ArrayList<Particle>();
			// get(index) creates the slot if it is missing, so reading an unused index grows the
			// array. Any negative index other than ALL_INDEX throws.
			list.addAll(get(index));
			return list;
		}
	}

	/**
	 * Keeps only particles strictly closer than distMax to the point (x, y).
	 */
	public ArrayList<Particle> getList(int index, double x, double y, double distMax) {
		ArrayList<Particle> list = new ArrayList<Particle>();
		for (Particle particle : get(index)) {
			if ((particle != null) && (particle.getDistWith(x, y) < distMax))
				list.add(particle);
		}
		return list;
	}

	// grows the array and creates the list on demand
	private ParticleList get(int index) {
		// For example, with length 0 and index 2, the array is copied to length 7, and only slot 2
		// is created.
		if (index >= associations.length)
			associations = Arrays.copyOf(associations, index + 5);
		if (associations[index] == null) {
			associations[index] = new ParticleList();
			// The stored index is one-based, so slot 0 is titled, for example, "Spot1" by
			// getTitleIndex.
			associations[index].setIndex(index + 1);
		}
		return associations[index];
	}
	
	private Parameter getFilter(int index){
		return get(index).getFilter();
	}
	
	private void setFilter(int index, Parameter filter) {
		get(index).setFilter(filter);
	}

	/**
	 * Returns the array length, which counts null and padding slots. count() counts only the
	 * non-empty slots.
	 */
	public int size() {
		return associations.length;
	}

	public int count() {
		int count = 0;
		for (ParticleList list : associations) {
			if (list != null && list.size() > 0)
				count++;
		}
		return count;
	}

	public int size(int index) {
		// isNotNull is checked first, so asking for the size of an unused slot never grows the
		// array.
		return isNotNull(index) ? get(index).size() : 0;
	}

	private boolean isNotNull(int index) {
		return (index >= 0) && (index < associations.length) && (associations[index] != null);
	}

	public boolean isActive() {
		return active;
	}

	public boolean isEmpty() {
		for (ParticleList list : associations) {
			if (list != null && list.size() > 0)
				return false;
		}
		return true;
	}

	/**
	 * No duplicate check is made: adding the same particle twice stores it twice.
	 */
	public void put(int index, Particle particle) {
		get(index).add(particle);
		fireListChanged();
	}

	public void put(int index, Particle[] particle) {
		get(index).addAll(Arrays.asList(particle));
		fireListChanged();
	}

	public void put(int index, ArrayList<Particle> list) {
		get(index).addAll(list);
		fireListChanged();
	}

	/**
	 * Copies slot by slot. getList(i) on the source creates any empty slots there as a side
	 * effect.
	 */
	public void put(ListOfAssociation listOfAssociation) {
		for (int i = 0; i < listOfAssociation.size(); i++)
			put(i, listOfAssociation.getList(i));
		fireListChanged();
	}

	public boolean remove(int index, Particle particle) {
		boolean success = get(index).remove(particle);
		fireListChanged();
		return success;
	}

	/**
	 * Removes the particle from every slot and returns true if any slot held it.
	 */
	public boolean remove(Particle particle) {
		boolean success = false;
		for (ParticleList list : associations) {
			if (list != null)
				success |= list.remove(particle);
		}
		return success;
	}

	public void clear() {
		for (int i = 0; i < size(); i++)
			clear(i);
	}

	public void clear(int index) {
		if (isNotNull(index)) {
			// Removes the parent from each particle's association records before emptying the
			// slot, so the particles no longer refer to this parent.
			removeAssociationWith(getList(index), parent);
			get(index).clear();
			fireListChanged();
		}
	}

	public void set(int index, ArrayList<Particle> list, Parameter params) {
		for (Particle particle : list) {
			if (particle != null) {
				// The tolerance is divided by the parent's calibration before the inside test. The
				// result selects the inside or outside mode and distance limit, and it sets the
				// outside flag passed to getAssociation.
				boolean inSegment = parent.isInside(particle, params.association.insideTolerance / parent.getCalibration());
				double[] dists = parent.getAssociation(inSegment ? params.association.insideMode
						: params.association.outsideMode, !inSegment, particle, inSegment ? params.association.insideDistMax
						.floatValue()
						/ parent.getCalibration() : params.association.outsideDistMax / parent.getCalibration(), params);
				particle.setInside(inSegment);
				// dists[2] equal to 1 marks an accepted association. dists[0], [1], [4] and [5]
				// become the Association's measurements.
				if ((dists[2] == 1) && particle.adjustAssociation(index, parent, inSegment, params)) {
					Association association = particle.getAssociation(parent, "", inSegment, dists[0], dists[1], dists[4],
							dists[5], params.association.center, params.association.bezierLinker);
					if (particle.fitCriterium(params.association.insideFilter, association)) {
						particle.addAssociation(association);
						put(index, particle);
					}
				}
			}
		}
		// Stores params on the slot so that filterAssociation(index) can later reapply the same
		// settings.
		setFilter(index, params);
	}

	public void setInside(int index, int associationIndex, Particle particle, Parameter params) {
		if (particle != null)
			setInside(index, associationIndex, particle.getArrayList(), params);
	}

	public void setInside(int index, int associationIndex, ArrayList<Particle> list, Parameter params) {
		for (Particle particle : list) {
			if ((particle != null) && particle.isRelevant()) {
				if (parent.isInside(particle, params.association.insideTolerance / parent.getCalibration(),
						params.association.insideOverlap)) {
					// The inside flag is set before the distance test, so a particle inside the
					// parent is flagged even when it is not associated. setOutside reads this
					// flag.
					particle.setInside(true);
					double[] dists = particle.getAssociation(params.association.insideMode, false, parent,
							params.association.insideDistMax.floatValue() / parent.getCalibration(), params);
					if (dists[2] == 1) {
						if (particle.adjustAssociation(associationIndex, parent, true)) {
							Association association = particle.getAssociation(parent, "", true, dists[0], dists[1], dists[4],
									dists[5], params.association.center, params.association.bezierLinker);
							if (particle.fitCriterium(params.association.insideFilter, association)) {
								particle.addAssociation(association);
								put(index, particle);
							}
						} else {
							// When adjustAssociation rejects the particle, its category is reset
							// to 0.
							particle.setCategory(0);
						}
					}
				}
			}
		}
		setFilter(index, params);
	}

	/**
	 * list1 holds the parents and list2 the candidates. A parent of category 2 is processed even
	 * when it is not relevant.
	 */
	public static void setInside(int index, int associationIndex, ArrayList<Particle> list1, ArrayList<Particle> list2,
			Parameter params) {
		for (Particle particle : list1) {
			if (particle != null) {
				particle.setAssociated(index);
				if (particle.isRelevant() || (particle.getCategory() == 2))
					particle.setInsideSubParticles(index, associationIndex, list2, params);
			}
		}
		// Runs only after every parent has claimed its candidates, so removeSharedAssociation can
		// see every claim on a particle.
		if (params.association.insideExclusive) {
			for (Particle particle : list2) {
				if (particle != null)
					particle.removeSharedAssociation(index, true, params);
			}
		}
	}

	public void setOutside(int index, int associationIndex, Particle particle, Parameter params) {
		if (particle != null)
			setOutside(index, associationIndex, particle.getArrayList(), params);
	}

	public void setOutside(int index, int associationIndex, ArrayList<Particle> list, Parameter params) {
		// When the division gives NaN, no particle is tested, but the filter is still stored.
		double distMax = params.association.outsideDistMax / parent.getCalibration();
		if (!Double.isNaN(distMax)) {
			double tolerance = 0;
			for (Particle particle : list) {
				// A candidate must be relevant and must not be inside this parent with zero
				// tolerance. When insideExclusive is on, it must also not be flagged inside
				// already. parent.around is a coarse check at 1.5 times the limit: a limit of 10
				// gives 15.
				if ((particle != null) && particle.isRelevant()
						&& (!particle.isInside() || !params.association.insideExclusive)
						&& !parent.isInside(particle, tolerance, params.association.insideOverlap)
						&& parent.around(particle, distMax * 1.50)) {
					double[] dists = particle.getAssociation(params.association.outsideMode, true, parent, distMax, params);
					if (dists[2] == 1) {
						Association association = particle.getAssociation(parent, "", false, dists[0], dists[1], dists[4],
								dists[5], params.association.center, params.association.bezierLinker);
						if (particle.fitCriterium(params.association.outsideFilter, association)) {
							particle.addAssociation(association);
							put(index, particle);
						}
					}
				}
			}
		}
		setFilter(index, params);
	}

	/**
	 * Works like the static setInside. Exclusivity and overlap are resolved over list2 only after
	 * every parent in list1 has claimed its outside particles.
	 */
	public static void setOutside(int index, int associationIndex, ArrayList<Particle> list1, ArrayList<Particle> list2,
			Parameter params) {
		for (Particle particle : list1) {
			if (particle != null) {
				particle.setAssociated(index);
				if (particle.isRelevant())
					particle.setOutsideSubParticles(index, associationIndex, list2, params);
			}
		}
		boolean outsideExclusiveParity = params.association.outsideExclusive;
		boolean outsideOverlapParity = params.association.outsideOverlap;
		if (outsideExclusiveParity || !outsideOverlapParity) {
			for (Particle particle : list2) {
				if (particle != null) {
					if (outsideExclusiveParity)
						particle.removeSharedAssociation(index, false, params);
					if (!outsideOverlapParity)
						particle.removeOverlappingAssociation(index, list1);
				}
			}
		}
	}

	/**
	 * The index is ignored; every pair of slots is recomputed.
	 */
	public void updateColocalization(int index) {
		if (colocalization)
			setColocalization(colocalizationThreshold);
	}

	public void updateAssociation() {
		for (ParticleList list : associations) {
			if (list != null)
				for (Particle particle : list)
					particle.updateAssociation(parent);
		}
	}

	/**
	 * The inside pass runs first so that the inside flags exist when setOutside skips exclusive
	 * particles. Filtering runs only when tracking is off or the tracking settings contain SLICE.
	 * settleAssociation is always called last on each candidate.
	 */
	public static void setAssociation(int index, int associationIndex, ArrayList<Particle> list1,
			ArrayList<Particle> list2, Parameter params, Parameter trackingParams) {
		if (params.association.inside)
			setInside(index, associationIndex, list1, list2, params);
		if (params.association.outside)
			setOutside(index, associationIndex, list1, list2, params);
		if (params.association.filter && (!trackingParams.getB("TRACKING") || trackingParams.contains("SLICE")))
			filterAssociation(index, list1, params);
		for (Particle particle : list2) {
			if (particle != null)
				particle.settleAssociation();
		}

	}

	public static void filterAssociation(int index, ArrayList<Particle> list, Parameter params) {
		for (Particle particle : list) {
			if (particle != null)
				particle.filterAssociation(index, params);
		}
	}

	public void filterAssociation(int index, Parameter params) {
		if (parent != null && params != null) {
			int associationFilterMode = params.association.filterMode;
			int associationFilterMaxCount = params.association.filterMaxCount;
			String associationFilterProperty = params.association.filterProperty;
			ArrayList<Particle> list = getList(index);
			// The mode falls back to 0, which means no filtering, when filterMode is not positive
			// or the parent has no axis.
			int mode = (associationFilterMode > 0) && (parent.getAxisCount() > 0) ? associationFilterMode : 0;
			if (mode > 0) {
				int count;
				// A non-empty property name makes that property the sort key; otherwise the
				// association's distance correlation is used.
				boolean useProperty = associationFilterProperty.length() > 0;
				switch (mode) {
				case 1:
					// Mode 1 keeps the first filterMaxCount particles after sorting. With a
					// maximum of 2 and 5 particles, the last 3 are removed from the slot and their
					// association with the parent is dropped.
					if (list.size() > associationFilterMaxCount) {
						for (Particle particle : list) {
							if (particle != null) {
								Association association = particle.getAssociation(parent);
								if (association != null) {
									if (useProperty)
										particle.setSortingValue(associationFilterProperty);
									else
										particle.setSortingValue(association.getDistCorrelation());
								}
							}
						}
						ListOfParticle.sort(list);
						count = 0;
						// list is a copy made by getList(index), so removing from the slot does
						// not disturb this loop.
						for (Particle particle : list.toArray(new Particle[0])) {
							if (count >= associationFilterMaxCount) {
								particle.removeAssociationWith(parent);
								remove(index, particle);
							}
							// count rises for removed particles too, so exactly the first
							// filterMaxCount particles survive.
							count++;
						}
					}
					break;
				// Mode 2 first drops every non-polar association, then keeps at most
				// filterMaxCount particles per pole.
				case 2:
					ArrayList<Particle> poleList = new ArrayList<Particle>();
					for (Particle particle : list) {
						Association association = particle.getAssociation(parent);
						if ((association == null) || !association.isPolar()) {
							particle.removeAssociationWith(parent);
							remove(index, particle);
						} else {
							if (useProperty)
								particle.setSortingValue(associationFilterProperty);
							else
								particle.setSortingValue(association.getDistCorrelation());
							poleList.add(particle);
						}
					}
					// If the total does not exceed the maximum, no pole can exceed it either, so
					// trimming is skipped.
					if (poleList.size() > associationFilterMaxCount) {
						ListOfParticle.sort(poleList);
						for (int i = 0; i < parent.getPoleCount(); i++) {
							count = 0;
							for (Particle particle : poleList) {
								Association association = particle.getAssociation(parent);
								if ((association != null) && (association.indicePole == i)) {
									if (count >= associationFilterMaxCount) {
										particle.removeAssociationWith(parent);
										remove(index, particle);
									}
									count++;
								}
							}
						}
					}
					break;
				// Mode 3 applies the same per-group limit to the two sides, indices 0 and 1.
				case 3:
					ArrayList<Particle> sideList = new ArrayList<Particle>();
					for (Particle particle : list) {
						if (particle != null) {
							Association association = particle.getAssociation(parent);
							if (association != null) {
								if (useProperty)
									particle.setSortingValue(associationFilterProperty);
								else
									particle.setSortingValue(association.getDistCorrelation());
								sideList.add(particle);
							}
						}
					}
					if (sideList.size() > associationFilterMaxCount) {
						ListOfParticle.sort(sideList);
						for (int i = 0; i < 2; i++) {
							count = 0;
							for (Particle particle : sideList) {
								Association association = particle.getAssociation(parent);
								if ((association != null) && (association.indiceSide == i)) {
									if (count >= associationFilterMaxCount) {
										particle.removeAssociationWith(parent);
										remove(index, particle);
									}
									count++;
								}
							}
						}
					}
					break;
				}
			}
		}
	}

	public void filterAssociation() {
		for (int i = 0; i < size(); i++)
			filterAssociation(i);
	}

	public void filterAssociation(int index) {
		// Reuses the Parameter stored by a set method. For a slot never filled that way, the
		// filter is null and nothing changes.
		filterAssociation(index, getFilter(index));
	}

	public ArrayList<Association> toAssociation(int index) {
		ArrayList<Association> list = new ArrayList<Association>();
		for (Particle particle : getList(index)) {
			if (particle != null) {
				Association association = particle.getAssociation(parent);
				if (association != null)
					list.add(association);
			}
		}
		return list;
	}

	public Particle[] toArray(int index) {
		return get(index).toArray(new Particle[0]);
	}

	public void setProperty(String property, Object value) {
		for (ParticleList list : associations) {
			if (list != null)
				for (Particle particle : list)
					particle.setProperty(parent, property, value);
		}
	}

	public Result getResult() {
		return setToResult(new Result(), false);
	}

	/**
	 * Adds one Result per non-empty slot, named after its title index. Only particles relevant to
	 * the parent are written. When setDist is true, a distance table is added under the title
	 * index plus "_dist".
	 */
	public Result setToResult(Result r, boolean setDist) {
		for (ParticleList list : associations) {
			if ((list != null) && (list.size() > 0)) {
				Result result = new Result(list.getTitleIndex(), list.getIcon());
				for (Particle particle : list) {
					if ((particle != null) && particle.isRelevant(parent))
						particle.setToResult(result, parent);
				}
				r.put(result.getName(), result);
				if (setDist)
					r.put(list.getTitleIndex() + "_dist", ListOfParticle.getDistanceResult(list.toArray(), parent));
			}
		}
		return r;
	}

	public Overlay setToOverlay(Overlay overlay) {
		ListOfRoi.copyOverlay(overlay, getOverlay());
		return overlay;
	}

	/**
	 * Built once from every slot and reused until fireListChanged clears it.
	 */
	public Overlay getOverlay() {
		if (overlay == null) {
			overlay = new Overlay();
			for (ParticleList list : associations) {
				if (list != null)
					for (Particle particle : list)
						particle.setToOverlay(overlay, parent, false);
			}
		}
		return overlay;
	}

	/**
	 * Compares each pair of slots once. Three slots give the pairs (0,1), (0,2) and (1,2).
	 */
	public void setColocalization(double threshold) {
		int size = size();
		if (size > 1) {
			for (int i = 0; i < size - 1; i++) {
				for (int j = i + 1; j < size; j++)
					ListOfParticle.setColocalization(toArray(i), toArray(j), threshold);
			}
		}
	}

	public static void removeAssociationWith(ArrayList<Particle> list, Particle parent) {
		for (Particle particle : list) {
			if (particle != null)
				particle.removeAssociationWith(parent);
		}
	}

	public void log() {
		IJ.log(this + " [" + size() + "]");
	}

	@Override
	public String toString() {
		return super.toString().replace("iu.ducret.MicrobeJ.", "");
	}

	/**
	 * Adds to a plain particle list its stored filter and a one-based display index.
	 */
	class ParticleList extends ArrayList<Particle> {
		private Parameter filter;
		private int index;

		public void setFilter(Parameter filter) {
			this.filter = filter;
		}

		public Parameter getFilter() {
			return filter;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public int getIndex(int shift) {
			return index;
		}

		@Override
		public Particle[] toArray() {
			return toArray(new Particle[0]);
		}

		/**
		 * Takes the title from the first non-null particle, or "Particle" when there is none.
		 */
		public String getTitle() {
			for (Particle particle : toArray()) {
				if (particle != null)
					return particle.getTitle();
			}
			return "Particle";
		}

		public String getTitleIndex() {
			return getTitle() + "" + index;
		}

		public Icon getIcon() {
			return MJ.getIcon(getTitle().toLowerCase());
		}
	}

	/**
	 * Called after every content change made through put, remove(index, particle) and
	 * clear(index), so the next read rebuilds the caches.
	 */
	public void fireListChanged() {
		this.properties = null;
		this.overlay = null;
		this.active = true;
	}

	public Property getProperties() {
		return getProperties(count());
	}

	/**
	 * The result is cached, so the argument only matters on the first call after the cache is
	 * cleared. When there is more than one outer list, slots 0 to outerListCount-1 also get their
	 * own entries, keyed by their lowercase title index.
	 */
	public Property getProperties(int outerListCount) {
		if (properties == null) {
			properties = parent.getAssociationProperties(getList(ALL_INDEX));
			if (outerListCount > 1) {
				for (int i = 0; i < outerListCount; i++) {
					ParticleList list = get(i);
					properties.set(list.getTitleIndex().toLowerCase(), parent.getAssociationProperties(list));
				}
			}
		}
		return properties;
	}

	/**
	 * Index 0 and 1 hold the pole counts, and 2 and 3 the side counts, as built by getHalvesCount.
	 * The result is computed on each call and is not cached.
	 */
	public Property[] getHalvesProperties(int outerListCount, int association) {
		Property[] properties = new Property[4];
		if (outerListCount > 1) {
			int[] halvesCount = getHalvesCount(getList(ALL_INDEX), association);
			for (int i = 0; i < 4; i++) {
				properties[i] = new Value(halvesCount[i]);
				properties[i].set("total", halvesCount[i]);
			}
			for (int j = 0; j < outerListCount; j++) {
				ParticleList list = get(j);
				halvesCount = getHalvesCount(list, association);
				for (int i = 0; i < 4; i++) {
					Property property = new Value(halvesCount[i]);
					property.set("count", halvesCount[i]);
					property.set("total", halvesCount[i]);
					properties[i].set(list.getTitleIndex().toLowerCase(), property);
				}
			}
		} else {
			int[] halvesCount = getHalvesCount(getList(ALL_INDEX), association);
			for (int i = 0; i < 4; i++) {
				properties[i] = new Value(halvesCount[i]);
				properties[i].set("total", halvesCount[i]);
			}
		}
		return properties;
	}

	/**
	 * Only associations on the given axis are counted. For example, one association at pole 1 and
	 * side 0 gives [0, 1, 1, 0].
	 */
	public int[] getHalvesCount(ArrayList<Particle> list, int association) {
		int[] halvesCount = new int[4];
		Arrays.fill(halvesCount, 0);
		for (Particle particle : list) {
			Association a = particle.getAssociation(parent);
			if ((a != null) && (a.indiceAxis == association)) {
				halvesCount[a.indicePole]++;
				halvesCount[2 + a.indiceSide]++;
			}
		}
		return halvesCount;
	}
}
