/*
 * Keeps detected particles grouped by image slice, where each slice is a SliceList that also holds
 * that slice's background statistics. Detection starts in set(img, channel, parameters, offsetX,
 * offsetY), which merges the parameters, sizes the slice storage and runs the mask-based per-slice
 * set on each chosen slice, either in a loop or on worker threads. The per-slice set clears the
 * slice, extracts particles through the static get that matches the runtime subclass, records
 * background statistics and hands the particles to add. add runs put, which deduplicates and
 * assigns parameters, and then updateList, which recomputes category, signal, contact and vicinity
 * association, sub-list associations, orientation and type. Bulk operations call setSilent(true),
 * restore the previous flag and fire listeners once, and serialization moves the transient slice
 * lists through particleTemp.
 */
package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.plugin.filter.RankFilters;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;

import org.apache.commons.lang3.SerializationUtils;

/**
 * The particle store behind the tree, table and overlay views; listeners registered through
 * addListListener are told about content changes and overlay-only changes separately.
 */
public class ListOfParticle implements Serializable, PanelTreeList, EditList {

	/**
	 * The array index is the slice number. The array starts empty, grows only through
	 * ensureSliceCapacity and never shrinks, and because it is transient readObject rebuilds it
	 * from particleTemp.
	 */
	private transient SliceList[] particles = new SliceList[0];
	/**
	 * Filled only by writeObject as a serializable per-slice snapshot of the particle arrays, then
	 * read back by readObject.
	 */
	private Particle[][] particleTemp;

	/**
	 * One shared Parameter instance that put and updateParameters hand to every particle, so
	 * changing it affects all of them; setParameters makes sure it is never null after
	 * construction.
	 */
	protected Parameter parameters;
	public final ListOfTimeParticle timeParticle;
	public boolean tracked;
	public final ListOfSubParticle subListParticle;
	/**
	 * updateListAssociation forwards to this parent before doing its own work, and setTimeParticle
	 * reads the parent's TRACKING flag.
	 */
	private ListOfParticle parentParticles;

	/**
	 * Counter for particle names. It starts at 1, so the first newParticle on a fresh list is
	 * named "p2", while updateNames resets it to 0 and renumbers from 1; incrementAndGet is
	 * atomic, so concurrent calls never hand out the same value.
	 */
	protected AtomicInteger nParticle = new AtomicInteger(1);
	protected int channel;
	protected int index;
	protected boolean associated;
	/**
	 * Taken from the image's length calibration in set and passed to every particle that
	 * newParticle creates; defaults to 1.
	 */
	protected float calibration;

	protected transient EditListTableModel editModel;
	protected transient ArrayList<ListListener> listListener;
	/**
	 * Suppresses fireListChanged only; fireListOverlayChanged ignores it.
	 */
	protected boolean isSilent;
	protected transient ParameterPanel pParameters;

	/**
	 * Passing null makes setParameters substitute an empty Parameter.
	 */
	public ListOfParticle() {
		this(null);
	}

	/**
	 * The time-particle list must exist before setParameters runs, because updateParameters
	 * forwards to timeParticle; channel and index stay -1 until detection or setIndex assigns
	 * them.
	 */
	public ListOfParticle(final Property parameters) {
		subListParticle = new ListOfSubParticle(this);
		timeParticle = new ListOfTimeParticle(this);
		listListener = new ArrayList<ListListener>();

		channel = -1;
		index = -1;
		associated = false;
		calibration = 1f;
		isSilent = false;
		tracked = false;
		setParameters(parameters);
	}

	/**
	 * Sums every stored slice; indices stay in range, so no storage is added.
	 */
	public int size() {
		int size = 0;
		for (int i = 0; i < slice(); i++)
			size += size(i);
		return size;
	}

	/**
	 * Goes through toList, so asking about a slice beyond the current count adds empty slices up
	 * to it; the slice must not be negative.
	 */
	public int size(final int slice) {
		return toList(slice).size();
	}

	/**
	 * Counts only non-null particles that report isRelevant.
	 */
	public int sizeRelevant(final int slice) {
		int size = 0;
		for (final Particle particle : toArray(slice))
			if (particle != null && particle.isRelevant())
				size++;
		return size;
	}

	/**
	 * The number of allocated slices, i.e. the highest slice ever touched plus one, which can
	 * differ from the image's slice count.
	 */
	public int slice() {
		return particles.length;
	}

	public int totalRelevant() {
		int size = 0;
		for (int i = 0; i < slice(); i++)
			size += sizeRelevant(i);
		return size;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(final int index) {
		this.index = index;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(final int c) {
		channel = c;
	}

	public void setCategory(final int category) {
		for (final Particle p : toArray())
			p.setCategory(category);
	}

	/**
	 * Returns on the first loop pass, so the title comes from the first particle in slice order,
	 * or "Particle" when the list is empty.
	 */
	public String getTitle() {
		for (final Particle p : toArray())
			return p.getTitle();
		return "Particle";
	}

	/**
	 * Appends a 1-based slice suffix: slice 0 gives "Particle_1", while any negative slice, such
	 * as the default index of -1, gives the bare title.
	 */
	public String getTitle(final int slice) {
		return slice >= 0 ? getTitle() + "_" + (slice + 1) : getTitle();
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public void put(final Particle particle) {
		put(0, particle);
	}

	public void put(final int slice, final Particle particle) {
		put(slice, particle, true);
	}

	/**
	 * Null particles are ignored. Parameters are assigned before the duplicate check, so an equal
	 * particle already present still gets this list's parameters, but it is not added twice and no
	 * event fires.
	 */
	public void put(final int slice, final Particle particle, final boolean updateParameters) {
		if (particle == null)
			return;
		if (updateParameters)
			particle.setParameters(parameters);
		if (!toList(slice).contains(particle)) {
			toList(slice).add(particle);
			fireListChanged();
		}
	}

	public void put(final Particle[] particles) {
		put(0, particles);
	}

	/**
	 * The previous silent state is saved and restored, so when a caller has already silenced the
	 * list the final fireListChanged does nothing and the caller's own event covers it.
	 */
	public void put(final int slice, final Particle[] particles) {
		final boolean isSilent = setSilent(true);
		for (final Particle particle : particles)
			put(slice, particle);
		setSilent(isSilent);
		fireListChanged();
	}

	public void put(final ArrayList<Particle> particles) {
		put(0, particles);
	}

	public void put(final int slice, final ArrayList<Particle> particles) {
		final boolean isSilent = setSilent(true);
		for (final Particle particle : particles)
			put(slice, particle);
		setSilent(isSilent);
		fireListChanged();
	}

	/**
	 * Copies slice by slice, keeping slice numbers, without running updateList on the copied
	 * particles.
	 */
	public void put(final ListOfParticle particles) {
		final boolean isSilent = setSilent(true);
		for (int slice = 0; slice < particles.slice(); slice++)
			put(slice, particles.toArray(slice));
		setSilent(isSilent);
		fireListChanged();
	}

	/**
	 * Unlike put, every add path ends in updateList, so association, signal and type are
	 * recomputed for the new particles.
	 */
	public void add(final Particle particle) {
		add(0, particle);
	}

	public void add(final int slice, final Particle particle) {
		add(slice, new Particle[] { particle });
	}

	/**
	 * Creates a point particle whose name comes from the shared counter.
	 */
	public Particle add(final int slice, final double x, final double y) {
		final Particle particle = newParticle(x, y, slice);
		add(slice, particle);
		return particle;
	}

	/**
	 * A composite ShapeRoi is split and each part is added recursively, and the method then
	 * returns null; a point ROI adds one particle per point and returns the last one; any other
	 * type becomes a single particle.
	 */
	public Particle add(final int slice, final Roi roi) {
		Particle particle = null;
		switch (roi.getType()) {
		case Roi.COMPOSITE:
			if (roi instanceof ShapeRoi)
				for (final Roi shape : ((ShapeRoi) roi).getRois())
					add(slice, shape);
			break;
		case Roi.POINT:
			final DoublePolygon dp = new DoublePolygon(roi);
			for (int i = 0; i < dp.npoints; i++)
				particle = add(slice, dp.xpoints[i], dp.ypoints[i]);
			break;
		default:
			particle = newParticle(roi, slice);
			add(slice, particle);
		}
		return particle;
	}

	public void add(final int slice, final Particle[] particles) {
		add(slice, new ArrayList<Particle>(Arrays.asList(particles)));
	}

	/**
	 * put stores the particles first, so updateList can measure the new ones against the whole
	 * slice, including particles that were already there.
	 */
	public void add(final int slice, final ArrayList<Particle> particles) {
		final boolean isSilent = setSilent(true);
		put(slice, particles);
		updateList(slice, particles);
		setSilent(isSilent);
		fireListChanged();
	}

	/**
	 * Slice numbers are kept; each slice runs add separately, so a non-silent list fires once per
	 * slice.
	 */
	public void add(final ListOfParticle particles) {
		for (int i = 0; i < particles.slice(); i++)
			add(i, particles.toList(i));
	}

	public void updateList(final int slice) {
		updateList(slice, toList(slice));
	}

	/**
	 * Statistics are read from this slice's SliceList, so signal z-scores depend on
	 * setBackgroundStatistics having run for the slice. The two association modes use the full
	 * slice list as the set of candidate partners.
	 */
	public void updateList(final int slice, final ArrayList<Particle> particles) {
		setCategory(particles, parameters);
		setSignal(particles, parameters.getImage(), getBackgroundStatistics(slice));
		// 0: contact, 1: vicinity
		setSpatialAssociation(0, particles, toList(slice));
		setSpatialAssociation(1, particles, toList(slice));
		// Passes -1 as the second slice because only one slice is being updated here.
		updateListAssociation(slice, -1);
	}

	/**
	 * The parent is updated first and then the sub-lists; orientation and type are then recomputed
	 * over the full slice1 list, after associations are final.
	 */
	public void updateListAssociation(final int slice1, final int slice2) {
		if (parentParticles != null)
			parentParticles.updateListAssociation(slice1, slice2);
		subListParticle.updateAssociation(slice1, slice2);
		subListParticle.updateColocalization(slice1);
		setOrientation(toList(slice1));
		setType(toList(slice1), parameters);
	}

	/**
	 * Add sub particle list
	 * 
	 * @param parameter
	 *            Detection parameters of the sub particle list
	 */
	public void addSubParticles(final Parameter parameter) {
		// Appends after the existing sub-lists by using their current count as the index.
		addSubParticles(subListParticle.size(), parameter);
	}

	public void addSubParticles(final int index, final Parameter parameter) {
		// When EXCLUDE_BOUNDARY is set, BOUNDARY_MASK is built from this list's mask, which needs
		// IMG_WIDTH and IMG_HEIGHT from an earlier set; otherwise it is stored as null. The
		// sub-list is then detected from the parameter's image.
		parameter.set("BOUNDARY_MASK", parameter.getB("EXCLUDE_BOUNDARY") ? new ImPlus(getMask()) : null);
		addSubParticles(index, getParticles(parameter.getImage(), parameter));
	}

	/**
	 * Add sub particle list
	 * 
	 * @param particles
	 *            Sub particle list
	 */
	public void addSubParticles(final ListOfParticle particles) {
		addSubParticles(subListParticle.size(), particles);
	}

	public void addSubParticles(final int index, final ListOfParticle particles) {
		// Marks the sub-list as associated and registers it with its own parameters, not with this
		// list's.
		particles.setAssociated(true);
		subListParticle.set(index, particles, particles.parameters);
	}

	public void addSubParticles(final int index, final ListOfParticle particles, final boolean isInside, final double insideDist, final boolean isOutside,
			final double outsideDist) {
		// Writes the inside/outside association settings into the sub-list's own parameters before
		// registering it, so they travel with that list.
		particles.parameters.set("INSIDE_ASSOCIATION", isInside);
		particles.parameters.set("INSIDE_TOLERANCE", insideDist);
		particles.parameters.set("OUTSIDE_ASSOCIATION", isOutside);
		particles.parameters.set("OUTSIDE_DISTMAX", outsideDist);
		addSubParticles(index, particles);
	}

	/**
	 * Linear search in slice order that returns the first particle whose id equals the argument,
	 * or null; each particle's id must be non-null.
	 */
	public Particle getByID(final String id) {
		for (final Particle particle : toArray())
			if (particle.getId().equals(id))
				return particle;
		return null;
	}

	/**
	 * Renumbers every particle in slice order starting at 1; with three particles they become 1, 2
	 * and 3 and the counter ends at 3.
	 */
	public void updateNames() {
		nParticle.set(0);
		for (final Particle particle : toArray())
			particle.setName(nParticle.incrementAndGet());
	}

	/**
	 * Continues from the current counter value instead of restarting it.
	 */
	public void updateNames(final int slice) {
		for (final Particle particle : toArray(slice))
			particle.setName(nParticle.incrementAndGet());
	}

	public Particle get(final int index) {
		return get(0, index);
	}

	/**
	 * The slice() check comes first, so out-of-range requests return null without adding slices,
	 * unlike size(slice).
	 */
	public Particle get(final int slice, final int index) {
		if (slice >= 0 && slice < slice())
			if (index >= 0 && index < size(slice))
				return toList(slice).get(index);
		return null;
	}

	/**
	 * Replaces the slice's contents without running updateList and always reports true.
	 */
	public boolean set(final int slice, final Particle particle) {
		clear(slice);
		put(slice, particle);
		return true;
	}

	/**
	 * A null list leaves the slice untouched; the result is always true.
	 */
	public boolean set(final int slice, final ArrayList<Particle> particles) {
		if (particles != null) {
			clear(slice);
			put(slice, particles);
		}
		return true;
	}

	/**
	 * Set particles
	 * 
	 * @param imp
	 *            Source image
	 * @return True if particles were set. False otherwise.
	 */
	public boolean set(final Object imp) {
		return set(imp, parameters);
	}

	/**
	 * Set particles
	 * 
	 * @param img
	 *            Image source
	 * @param parameters
	 *            Parameters
	 * 
	 * @return True if particles were correctly set. False otherwise.
	 */
	public boolean set(final Object img, final Property parameters) {
		return set(img, parameters, 0, 0);
	}

	/**
	 * The channel comes from CHANNEL_INDEX, with 0 as the default.
	 */
	public boolean set(final Object img, final Property parameters, final int offsetX, final int offsetY) {
		return set(img, parameters.getI("CHANNEL_INDEX", 0), parameters, offsetX, offsetY);
	}

	public boolean set(final Object img, final int channel, final Property parameters) {
		return set(img, channel, parameters, 0, 0);
	}

	public boolean set(final Object img, final double tolerance) {
		return set(img, parameters.getI("CHANNEL_INDEX", 0), tolerance);
	}

	/**
	 * A fresh Property holding only TOLERANCE, which the main set merges into this list's
	 * parameters.
	 */
	public boolean set(final Object img, final int channel, final double tolerance) {
		final Property parameters = new Property();
		parameters.set("TOLERANCE", tolerance);
		return set(img, channel, parameters, 0, 0);
	}

	/**
	 * Always detects on channel 0 with edge exclusion and area limits as the only supplied
	 * settings.
	 */
	public boolean set(final Object img, final boolean excludeOnEdges, final double minParticleSize, final double maxParticleSize) {
		final Property parameters = new Property();
		parameters.set("EXCLUDE_ON_EDGE", excludeOnEdges);
		parameters.set("MIN_AREA", minParticleSize);
		parameters.set("MAX_AREA", maxParticleSize);
		return set(img, 0, parameters, 0, 0);
	}

	/**
	 * Returns false before any change when the image cannot be resolved or the channel is
	 * inactive. Otherwise it returns false only when a slice's detection fails or Escape stops it.
	 * With fewer than one slice, or with DETECTION false, nothing is detected but the parameters
	 * are still merged and the result is true.
	 */
	public boolean set(final Object img, final int channel, final Property parameters, final int offsetX, final int offsetY) {
		boolean particlesDetected = true;
		final ImPlus imp = ImPlus.getImPlus(img);
		if (imp == null || !imp.isChannelActive(channel))
			return false;
		// Silenced for the whole run so each per-slice add does not notify; a single event fires
		// at the end.
		final boolean isSilent = setSilent(true);
		final boolean detection = parameters.getB("DETECTION", true);
		// Allocates one slice list for every image slice before any worker thread touches the
		// array.
		ensureSliceCapacity(imp.nbSlice - 1);
		// The caller's parameters are merged into this list's own, and detection from here on uses
		// the merged this.parameters.
		this.parameters.add(parameters);
		this.parameters.setImage(imp);
		this.parameters.set("IMG_WIDTH", imp.width);
		this.parameters.set("IMG_HEIGHT", imp.height);
		calibration = (float) imp.getLengthCalibration();
		this.parameters.set("CALIBRATION", calibration);
		this.parameters.set("CHANNEL", channel);
		// Exposes this list through its parameters for the whole detection; it is removed again
		// just before renaming.
		this.parameters.set("LISTPARTICLE", this);
		this.channel = channel;
		final String title = getTitle();

		if (detection)
			if (imp.nbSlice > 1) {
				// SLICE_MIN and SLICE_MAX are 1-based and inclusive; subtracting 1 from the
				// minimum and using the maximum as an exclusive bound turns them into a 0-based
				// range. For example, 2 and 4 on a 10-slice image scan indices 1 to 3.
				int minSlice = 0;
				int maxSlice = imp.nbSlice;
				if (this.parameters.contains("SLICE_MIN"))
					minSlice = this.parameters.getI("SLICE_MIN") - 1;
				if (this.parameters.contains("SLICE_MAX"))
					maxSlice = this.parameters.getI("SLICE_MAX");
				// Clamps the range to the image, so out-of-range settings cannot index past the
				// stack.
				minSlice = minSlice < 0 ? 0 : minSlice;
				maxSlice = maxSlice > imp.nbSlice ? imp.nbSlice : maxSlice;
				// SLICE is a 0-based index, shown to the user as slice + 1, and it bypasses the
				// min/max range entirely.
				if (this.parameters.contains("SLICE")) {
					final int slice = this.parameters.getI("SLICE");
					MJ.showStatus(title + " detection on slice " + (slice + 1));
					particlesDetected = set(imp.getImMask(channel, slice, this.parameters, offsetX, offsetY), channel, slice, this.parameters);
				} else {
					if (this.parameters.getB("SLICE_MULTITHREAD", false)) {
						final MultiThread threads = new MultiThread();
						// Shared work counter: each getAndIncrement hands one slice index to
						// exactly one worker, starting at minSlice.
						final AtomicInteger detectedSlice = new AtomicInteger(minSlice);
						// Used only for the progress text, counting 1, 2, ... across all workers
						// whatever slice each one claims.
						final AtomicInteger finalSlice = new AtomicInteger(1);

						// Final copies so the anonymous thread class can capture these values.
						final int ch = channel;
						final int ox = offsetX;
						final int oy = offsetY;
						final int sliceMin = minSlice;
						final int sliceMax = maxSlice;
						final Parameter params = this.parameters;
						final ImPlus finalImp = imp;

						// One worker for each slot in the MultiThread's threads array.
						final int nbCPU = threads.threads.length;
						for (int cpu = 0; cpu < nbCPU; cpu++) {
							threads.threads[cpu] = new Thread() {
								{
									setPriority(Thread.NORM_PRIORITY);
								}

								public void run() {
									for (int detectSlice = detectedSlice.getAndIncrement(); detectSlice < sliceMax; detectSlice = detectedSlice
											.getAndIncrement()) {
										final int currentSlice = finalSlice.getAndIncrement();
										// Inactive slices still use up a counter value, so the
										// progress count includes them.
										if (!finalImp.isSliceActive(detectSlice))
											continue;
										MJ.showStatus(title + " detection (" + nbCPU + " CPUs) : " + currentSlice + "/" + (sliceMax - sliceMin));
										// Calls the per-slice mask overload, which clears and
										// refills only the slice claimed here; a failed slice or
										// Escape interrupts the pool, and this worker stops.
										if (!ListOfParticle.this.set(finalImp.getImMask(ch, detectSlice, params, ox, oy), ch, detectSlice, params) || MJ.escapePressed()) {
											threads.interrupt();
											return;
										}
									}
								}
							};
						}
						threads.startAndJoin();
						// The error is reported once, after all workers have joined.
						if (threads.isInterrupted()) {
							MJ.showError("The detection was aborted");
							particlesDetected = false;
						}
					} else
						for (int i = minSlice; i < maxSlice; i++) {
							if (!imp.isSliceActive(i))
								continue;
							MJ.showStatus(title + " detection : " + (i + 1) + "/" + (maxSlice - minSlice));
							if (!set(imp.getImMask(channel, i, this.parameters, offsetX, offsetY), channel, i, this.parameters) || MJ.escapePressed()) {
								MJ.showError("The detection was aborted");
								particlesDetected = false;
								break;
							}
						}
				}
			} else if (imp.nbSlice == 1) {
				MJ.showStatus(title + " detection");
				particlesDetected = set(imp.getImMask(channel, 0, this.parameters, offsetX, offsetY), channel, 0, this.parameters);
			}
		this.parameters.remove("LISTPARTICLE");
		// Renames every particle, across all slices, to 1..n now that detection is finished.
		updateNames();
		setSilent(isSilent);
		fireListChanged();
		return particlesDetected;
	}

	/**
	 * TOLERANCE is written to this list's parameters, while the new Parameter object is what the
	 * delegate reads THRESHOLD_SCALE from.
	 */
	public boolean set(final ImageProcessor ip, final int channel, final int slice, final double tolerance, final int minSize, final int maxSize) {
		final Parameter parameters = new Parameter();
		this.parameters.set("TOLERANCE", tolerance);
		return set(ip, channel, slice, parameters, minSize, maxSize);
	}

	public boolean set(final ImageProcessor ip, final int channel, final int slice, final Parameter parameters, final int minArea, final int maxArea) {
		// THRESHOLD_SCALE defaults to 1; the mask is built and detected with this list's merged
		// parameters.
		final ImMask immask = new ImMask(ip, 0, 0, parameters.getD("THRESHOLD_SCALE", 1), this.parameters);
		return set(immask, channel, slice, this.parameters);
	}

	/**
	 * The second processor replaces the mask computed from ip before detection, and the argument
	 * parameters are used throughout.
	 */
	public boolean set(final ImageProcessor ip, final ImageProcessor p, final int channel, final int slice, final Parameter parameters, final int minArea, final int maxArea) {
		final ImMask m = new ImMask(ip, 0, 0, parameters.getD("THRESHOLD_SCALE", 1), parameters);
		m.setMask(p);
		return set(m, channel, slice, parameters);
	}

	/**
	 * The slice is cleared first, so re-detection replaces its particles. A null mask leaves the
	 * slice empty and still returns true. A null from get means Escape was pressed; the slice
	 * stays cleared and the result is false.
	 */
	public boolean set(final ImMask mask, final int channel, final int slice, final Parameter parameters) {
		clear(slice);
		if (mask != null) {
			ArrayList<Particle> particles = new ArrayList<Particle>();
			if (this instanceof ListOfBacteria)
				particles = ListOfBacteria.get(mask, channel, slice, parameters);
			else if (this instanceof ListOfMaxima)
				particles = ListOfMaxima.get(mask, channel, slice, parameters);
			else if (this instanceof ListOfFilament)
				particles = ListOfFilament.get(mask, channel, slice, parameters);
			else
				particles = ListOfParticle.get(mask, channel, slice, parameters);

			if (particles == null)
				return false;
			// Background statistics are stored only when signal measurement is active, before add
			// runs updateList, which reads them.
			if (parameters.isSignalActive()) {
				setBackgroundStatistics(slice, parameters, mask);
			}
			add(slice, particles);
		}
		return true;
	}

	public static ArrayList<Particle> get(final ImMask mask, final Particle parent, final Parameter parameters) {
		return get(mask, parent.getChannel(), parent.getSlice(), parameters, parent);
	}

	public static ArrayList<Particle> get(final ImMask mask, final int channel, final int slice, final Parameter parameters) {
		return get(mask, channel, slice, parameters, null);
	}

	/**
	 * Builds one particle per non-null contour, all named "p" until updateNames renumbers them,
	 * each with the channel and the parameters' shape category. A null mask yields an empty list.
	 * Escape is checked after each contour, and null is returned so partial results are dropped.
	 */
	public static ArrayList<Particle> get(final ImMask mask, final int channel, final int slice, final Parameter parameters, final Particle parent) {
		final ArrayList<Particle> particles = new ArrayList<Particle>();
		if (mask == null)
			return particles;
		for (Contour c : mask.getContour(slice, parameters)) {
			if (c != null) {
				final Particle particle = new Particle("p", c, parameters);
				particle.setChannel(channel);
				particle.setCategory(parameters.shape);
				particles.add(particle);
			}
			if (MJ.escapePressed())
				return null;
		}
		return particles;
	}

	/**
	 * Set parent particle list
	 * 
	 * @param parent
	 *            Parent particle list
	 */
	public void setParent(final ListOfParticle parent) {
		parentParticles = parent;
	}

	public ListOfParticle getParent() {
		return parentParticles;
	}

	public void setTimeParticle() {
		setTimeParticle(parameters);
	}

	/**
	 * Builds the time-particle tracks only when there is no parent list or the parent's TRACKING
	 * flag is false; tracked becomes true only on that path.
	 */
	public void setTimeParticle(final Parameter parameters) {
		if (parentParticles == null || parentParticles == null || !parentParticles.getParameters().getB("TRACKING")) {
			tracked = true;
			timeParticle.set();
		}
	}

	/**
	 * return true if particle already tracked
	 */
	public boolean isTracked() {
		return tracked;
	}

	/**
	 * analyze time particle
	 */
	public void analyzeTimeParticle() {
		analyzeTimeParticle(parameters);
	}

	public void analyzeTimeParticle(final Parameter parameters) {
		timeParticle.analyzeTimeParticle(parameters);
	}

	/**
	 * Apply image filter
	 * 
	 * @param ip
	 *            Image process
	 * @param type
	 *            Filter type
	 * @param radius
	 *            Filter radius
	 */
	public static ImageProcessor applyImageFilter(final ImageProcessor ip, final int type, final double radius) {
		// Zero or a negative type returns the original processor uncopied. Types 1 to 5 apply
		// RankFilters with the radius to a duplicate, 6 and 7 smooth or sharpen it with the radius
		// ignored, and any other positive type returns an unfiltered duplicate.
		if (type > 0) {
			final ImageProcessor sub = ip.duplicate();
			final RankFilters rank = new RankFilters();
			switch (type) {
			case 1:
				rank.rank(sub, radius, RankFilters.MEDIAN);
				break;
			case 2:
				rank.rank(sub, radius, RankFilters.MEAN);
				break;
			case 3:
				rank.rank(sub, radius, RankFilters.MIN);
				break;
			case 4:
				rank.rank(sub, radius, RankFilters.MAX);
				break;
			case 5:
				rank.rank(sub, radius, RankFilters.VARIANCE);
				break;
			case 6:
				sub.smooth();
				break;
			case 7:
				sub.sharpen();
				break;
			}
			return sub;
		}
		return ip;
	}

	/**
	 * Empties every slice but keeps the slice count and the name counter; fires before clearing
	 * the time-particle list.
	 */
	public void clear() {
		for (int i = 0; i < slice(); i++)
			clear(i);
		fireListChanged();
		timeParticle.clear();
	}

	/**
	 * Neither notifies listeners nor removes associations, and it adds empty slices when given one
	 * beyond the current count.
	 */
	public void clear(final int slice) {
		toList(slice).clear();
	}

	public Particle[] toArray() {
		return toArray(false);
	}

	/**
	 * Returns a new array, so callers can add or remove particles while looping over it.
	 */
	public Particle[] toArray(final boolean relevantParticle) {
		if (!relevantParticle)
			return toList().toArray(new Particle[0]);
		final ArrayList<Particle> rParticles = new ArrayList<Particle>();
		for (final Particle particle : toList())
			if (particle != null && particle.isRelevant())
				rParticles.add(particle);
		return rParticles.toArray(new Particle[0]);
	}

	public Particle[] toArray(final int slice) {
		return toArray(slice, false);
	}

	public Particle[] toArray(final int slice, final boolean relevantParticle) {
		if (!relevantParticle)
			return toList(slice).toArray(new Particle[0]);
		final ArrayList<Particle> rParticles = new ArrayList<Particle>();
		for (final Particle particle : toList(slice))
			if (particle != null && particle.isRelevant())
				rParticles.add(particle);
		return rParticles.toArray(new Particle[0]);
	}

	/**
	 * Keeps only the Particle instances, so other objects and nulls in a mixed selection are
	 * dropped.
	 */
	public static Particle[] toArray(final Object[] particles) {
		final ArrayList<Particle> rParticles = new ArrayList<Particle>();
		for (final Object particle : particles)
			if (particle instanceof Particle)
				rParticles.add((Particle) particle);
		return rParticles.toArray(new Particle[0]);
	}

	/**
	 * Grows the array to slice + 1 entries and fills only the new ones with empty SliceLists. With
	 * length 2 and slice 4 the length becomes 5, with entries 2 to 4 new. A slice below the
	 * current length, including a negative one, changes nothing.
	 */
	public void ensureSliceCapacity(final int slice) {
		final int s = particles.length;
		if (slice >= s) {
			particles = Arrays.copyOf(particles, slice + 1);
			for (int i = s; i <= slice; i++)
				particles[i] = new SliceList();
		}
	}

	/**
	 * A new flat list in slice order, so changing it does not change the stored slices.
	 */
	public ArrayList<Particle> toList() {
		final ArrayList<Particle> list = new ArrayList<Particle>();
		for (int i = 0; i < slice(); i++)
			list.addAll(toList(i));
		return list;
	}

	/**
	 * Returns the live SliceList, so changes through it bypass put, updateList and listener
	 * events.
	 */
	public ArrayList<Particle> toList(final int slice) {
		ensureSliceCapacity(slice);
		return particles[slice];
	}

	/**
	 * The new list shares this list's Parameter object, and its particles are placed in slice 0
	 * whatever slice they came from; an out-of-range slice yields an empty list.
	 */
	public ListOfParticle getList(final int slice) {
		if (slice >= 0 && slice < slice()) {
			final ListOfParticle list = new ListOfParticle(parameters);
			list.put(toList(slice));
			return list;
		}
		return new ListOfParticle(parameters);
	}

	/**
	 * The index is looked up in slice 0 only.
	 */
	public boolean remove(final int index) {
		return remove(get(0, index));
	}

	public boolean remove(final int slice, final int index) {
		return remove(slice, get(slice, index));
	}

	/**
	 * Removes the particle from the first slice that contains it.
	 */
	public boolean remove(final Particle particle) {
		for (int i = 0; i < slice(); i++)
			if (toList(i).contains(particle))
				return remove(i, particle);
		return false;
	}

	/**
	 * Associations are detached and listeners notified only when the particle was actually
	 * present.
	 */
	public boolean remove(final int slice, final Particle particle) {
		final boolean removed = toList(slice).remove(particle);
		if (removed) {
			particle.removeAssociation();
			fireListChanged();
		}
		return removed;
	}

	public boolean removeAndUpdate(final Particle[] particles) {
		return remove(particles);
	}

	/**
	 * Remove particles
	 * 
	 * @param objProperties
	 *            Particles to remove
	 */
	public boolean remove(final Object[] objProperties) {
		boolean removed = false;
		final boolean isSilent = setSilent(true);
		for (int i = 0; i < slice(); i++) {
			boolean r = false;
			for (final Object objProperty : objProperties)
				if (objProperty instanceof Particle) {
					final Particle particle = (Particle) objProperty;
					if (particle.getSlice() == i)
						if (remove(i, particle))
							r = true;
				}
			removed = r || removed;
			if (r)
				updateList(i);
		}
		if (size() == 0)
			nParticle.set(0);
		setSilent(isSilent);
		if (removed)
			fireListChanged();
		return removed;
	}

	/**
	 * Particles with no associations at all in this slice.
	 */
	public ArrayList<Particle> getNonAssociated(final int slice) {
		final ArrayList<Particle> aParticles = new ArrayList<Particle>();
		for (final Particle particle : toList(slice))
			if (particle != null && particle.getAssociationCount() == 0)
				aParticles.add(particle);
		return aParticles;
	}

	public boolean contains(final Particle particle) {
		for (int i = 0; i < slice(); i++)
			if (contains(i, particle))
				return true;
		return false;
	}

	public boolean contains(final int slice, final Particle particle) {
		return toList(slice).contains(particle);
	}

	/**
	 * An empty list of the base type that shares this list's parameters; no particles are copied.
	 */
	public ListOfParticle copy() {
		return new ListOfParticle(parameters);
	}

	/**
	 * Set particle color
	 * 
	 * @param color
	 *            Particle color
	 */
	public void setColor(final Color color) {
		for (final Particle particle : toArray())
			particle.setColor(color);
	}

	/**
	 * Set property
	 * 
	 * @param rProperty
	 *            property
	 */
	public void setProperty(final Property rProperty) {
		for (final Particle particle : toArray())
			particle.setProperty(rProperty);
	}

	/**
	 * Set particles property
	 * 
	 * @param name
	 *            Property name
	 * @param value
	 *            Property value
	 */
	public void setProperty(final String name, final Object value) {
		setProperty(null, name, value);
	}

	/**
	 * Set particles property
	 * 
	 * @param channel
	 *            Particle channel
	 * @param name
	 *            Property name
	 * @param value
	 *            Property value
	 */
	public void setProperty(final Object channel, final String name, final Object value) {
		// When time tracks exist the property goes to them instead of to the individual particles.
		if (!timeParticle.isEmpty())
			timeParticle.setProperty(name, value);
		else
			for (final Particle particle : toArray())
				if (particle != null)
					particle.setProperty(channel, name, value);
	}

	public void setBackgroundStatistics(final int slice, final ImStatistics statistics) {
		// Allocates first, so the bounds test only filters out negative slices.
		ensureSliceCapacity(slice);
		if (slice >= 0 && slice < particles.length)
			particles[slice].setBackground(statistics);
	}

	public ImStatistics getBackgroundStatistics(final int slice) {
		// Does not allocate: slices outside the array give null.
		return slice >= 0 && slice < particles.length ? particles[slice].getBackground() : null;
	}

	public void setBackgroundStatistics(final int slice, final Parameter parameters, final ImMask m) {
		final ImPlus imp = parameters.getImage();
		if (imp != null) {
			// ImageJ's resize returns a new processor, so inverting it leaves the ImMask's own
			// mask unchanged; after inversion the measured region is the background around the
			// particles.
			final ImageProcessor mask = m.getMask().resize(imp.getWidth(), imp.getHeight());
			mask.invert();
			setBackgroundStatistics(slice, imp.getImStatistics(slice, mask));
		}
	}

	public void setImage(final ImPlus imp) {
		for (final Particle particle : toArray())
			particle.setImage(imp);
	}

	/**
	 * Matches by equals on each particle's parent, skipping particles that have none.
	 */
	public Particle[] getParticleFromSameClump(final int slice, final Particle parent) {
		final ArrayList<Particle> rParticles = new ArrayList<Particle>();
		for (final Particle particle : toArray(slice))
			if (particle != null && particle.getParent() != null)
				if (particle.getParent().equals(parent))
					rParticles.add(particle);
		return rParticles.toArray(new Particle[0]);
	}

	public void setType(final int slice, final Parameter parameters) {
		setType(toList(slice), parameters);
	}

	public static void setType(final ArrayList<Particle> particles, final Parameter parameters) {
		setType(particles, parameters, null);
	}

	public static void setType(final ArrayList<Particle> particles, final Parameter parameters, final Particle channel) {
		// Type titles, criteria and colors are parallel arrays that default to empty; only
		// relevant, non-null particles are classified.
		if (parameters.getB("TYPE_DETECTION", false)) {
			final String[] type = parameters.get("TYPE_TITLE", new String[0]);
			final String[] criterium = parameters.get("TYPE_CRITERIUM", new String[0]);
			final Color[] color = parameters.get("TYPE_COLOR", new Color[0]);
			for (final Particle particle : particles)
				if (particle != null && particle.isRelevant())
					particle.setType(type, criterium, color, channel);
		}
	}

	/**
	 * Set all particle type
	 * 
	 * @param particles
	 *            Particle list
	 * @param type
	 *            Particle type
	 */
	public Particle[] setType(final Particle[] particles, final int type) {
		for (final Particle particle : particles)
			particle.setType(type);
		fireListOverlayChanged();
		return particles;
	}

	/**
	 * Switch z position of selected particles
	 */
	public Particle[] switchZPosition(final Particle[] particles) {
		for (final Particle particle : particles)
			particle.switchZPosition();
		fireListOverlayChanged();
		return particles;
	}

	/**
	 * Switch position of selected particles
	 */
	public Particle[] flipPoles(final Particle[] particles) {
		for (final Particle particle : particles)
			particle.flipPoles();
		fireListOverlayChanged();
		return particles;
	}

	/**
	 * Switch lateral position of selected particles
	 */
	public Particle[] flipSides(final Particle[] particles) {
		for (final Particle particle : particles)
			particle.flipSides();
		fireListOverlayChanged();
		return particles;
	}

	/**
	 * Only particles whose shape filter enables orientation are reoriented, using that filter's
	 * lateral and longitudinal settings.
	 */
	public static void setOrientation(final ArrayList<Particle> particles) {
		for (final Particle particle : particles)
			if (particle != null) {
				final ShapeFilter filter = particle.getShapeFilter();
				if (filter.orientation)
					particle.setOrientation(filter.orientationLateral, filter.orientationLongitudinal);
			}
	}

	/**
	 * Mode 0 uses the contact threshold and mode 1 the vicinity threshold, each only when its
	 * filter flag is on; any other mode does nothing. The candidate list may include the particles
	 * themselves.
	 */
	public static void setSpatialAssociation(final int mode, final ArrayList<Particle> particles, final ArrayList<Particle> associatedList) {
		for (final Particle particle : particles)
			if (particle != null) {
				final ShapeFilter filter = particle.getShapeFilter();
				switch (mode) {
				case 0:
					if (filter.contact)
						particle.setSpatialAssociation(mode, associatedList, filter.contactThreshold);
					break;
				case 1:
					if (filter.vicinity)
						particle.setSpatialAssociation(mode, associatedList, filter.vicinityThreshold);
				}
			}
	}

	public void setSignal(final int slice) {
		setSignal(slice, parameters);
	}

	public void setSignal(final int slice, final Parameter parameters) {
		setSignal(toList(slice), parameters.getImage(), getBackgroundStatistics(slice));
	}

	/**
	 * With no image nothing happens; otherwise particles whose filter asks for signal are measured
	 * against the background statistics, and the rest only get the image attached.
	 */
	public static void setSignal(final ArrayList<Particle> particles, final ImPlus imp, final ImStatistics statistics) {
		if (imp != null)
			for (final Particle p : particles)
				if (p != null) {
					final ShapeFilter filter = p.getShapeFilter();
					if (filter.signal)
						p.setSignal(imp, statistics, filter.signalZscore);
					else
						p.setImage(imp);
				}
	}

	public void setOverlay() {
		// Places the same overlay on every image held by the parameters.
		ListOfImage.setOverlay(parameters.getImages(), setToOverlay());
	}

	public void setOverlayTo(final ImPlus imp) {
		imp.setOverlay(setToOverlay());
	}

	public void setOverlayTo(final int n, final ImPlus imp) {
		imp.setOverlay(n, setToOverlay());
	}

	public void setOverlayTo(final ImagePlus imp) {
		imp.setOverlay(setToOverlay());
	}

	public Overlay setToOverlay() {
		return setToOverlay(new Overlay(), null, true);
	}

	public Overlay setToOverlay(final boolean subRoi) {
		return setToOverlay(new Overlay(), null, subRoi);
	}

	public Overlay setToOverlay(final Overlay initialOverlay) {
		return setToOverlay(initialOverlay, null);
	}

	public Overlay setToOverlay(final Overlay initialOverlay, final Object img) {
		return setToOverlay(initialOverlay, img, true);
	}

	public Overlay setToOverlay(final Overlay initialOverlay, final Object img, final boolean subRoi) {
		// Copies into the given overlay, or into a new one when it is null.
		final Overlay overlay = initialOverlay != null ? initialOverlay : new Overlay();
		ListOfRoi.copyOverlay(overlay, getOverlay(img, subRoi));
		return overlay;
	}

	public Overlay getOverlay() {
		return getOverlay(null, true);
	}

	public Overlay getOverlay(final boolean subRoi) {
		return getOverlay(null, subRoi);
	}

	/**
	 * Builds a fresh overlay each time; the sub-lists' shapes are added after this list's own
	 * shapes when subRoi is true.
	 */
	public Overlay getOverlay(final Object img, final boolean subRoi) {
		final Overlay overlay = new Overlay();
		for (final Particle particle : toArray())
			particle.setToOverlay(overlay, img, subRoi);
		if (subRoi)
			subListParticle.setToOverlay(overlay, img);
		return overlay;
	}

	/**
	 * Only particles whose category is still -1 receive the default shape category.
	 */
	public static void setCategory(final ArrayList<Particle> particles, final Parameter parameters) {
		for (final Particle particle : particles)
			if (particle != null && particle.getCategory() == -1)
				particle.setCategory(parameters.shape);
	}

	/**
	 * Particles flagged for segmentation are replaced by their segments and the others are kept,
	 * preserving input order.
	 */
	public static ArrayList<Particle> getSegmentation(final ArrayList<Particle> particles, final ImageProcessor mask, final int volumeSlice,
			final Parameter parameters, final boolean firstSegmentation) {
		final ArrayList<Particle> all = new ArrayList<Particle>();
		for (final Particle particle : particles)
			if (particle.toSegment())
				all.addAll(particle.getSegmentation(mask, parameters, firstSegmentation));
			else
				all.add(particle);
		return all;
	}

	public Result setToResult(final Result rt) {
		return setToResult(rt, null);
	}

	public Result setToResult(final Result rt, final Object image) {
		rt.add(getResult(image));
		return rt;
	}

	public Result getResult() {
		return getResult(null);
	}

	public Result getResult(final Object image) {
		// When time tracks exist their result is returned instead of per-particle rows.
		if (!timeParticle.isEmpty())
			return timeParticle.getResult(true);
		final Result rt = new Result(getTitle(index), getIcon());
		for (final Particle particle : toArray())
			if (particle != null && particle.isRelevant(image))
				particle.setToResult(rt, image);
		return rt;
	}

	public void sort(final String pName) {
		sort(0, pName);
	}

	public void sort(final int slice, final String pName) {
		sort(toList(slice), pName);
	}

	/**
	 * Sorts in place and returns the same list; an empty property name leaves the order unchanged.
	 */
	public static ArrayList<Particle> sort(final ArrayList<Particle> particles, final String pName) {
		if (pName.length() > 0) {
			Collections.sort(particles, new Comparator<Particle>() {
				public int compare(final Particle p1, final Particle p2) {
					return Property.compare(p1.getProperty(pName), p2.getProperty(pName));
				}
			});
		}
		return particles;
	}

	public static void sort(final ArrayList<Particle> particles) {
		if (particles != null)
			Collections.sort(particles, new Comparator<Particle>() {
				public int compare(final Particle p1, final Particle p2) {
					if (p1 != null && p2 != null)
						return (new Double(p1.sortingValue)).compareTo(new Double(p2.sortingValue));
					return -1;
				}
			});
	}

	public void setColocalization(final ListOfParticle colocalizedList, final double displayRange) {
		setColocalization(this, colocalizedList, displayRange);
	}

	public static void setColocalization(final ListOfParticle list1, final ListOfParticle list2, final double displayRange) {
		// Walks up to the longer list's slice count; toArray on the shorter list adds empty slices
		// to it.
		final int s = Math.max(list1.slice(), list2.slice());
		for (int i = 0; i < s; i++)
			setColocalization(list1.toArray(i), list2.toArray(i), displayRange);
	}

	/**
	 * Greedy one-to-one pairing: pairs farther apart than displayRange are excluded as NaN (a
	 * distance equal to it is kept), and each round links the closest remaining pair. With A-X 1,
	 * A-Y 2, B-X 1.5, B-Y 4 and range 3, A pairs with X; clearing A's row and X's column leaves
	 * only B-Y, which is NaN, so B stays unpaired.
	 */
	public static void setColocalization(final Particle[] particles, final Particle[] colocalizedParticles, final double displayRange) {
		if (particles == null || particles.length <= 0)
			return;
		if (colocalizedParticles == null || colocalizedParticles.length <= 0)
			return;
		final double[][] d = new double[particles.length][colocalizedParticles.length];
		for (int i = 0; i < particles.length; i++)
			for (int j = 0; j < colocalizedParticles.length; j++) {
				final double dist = particles[i].getDistWith(colocalizedParticles[j]);
				d[i][j] = dist > displayRange ? Double.NaN : dist;
			}
		// pair the closest particles first, one partner per particle
		for (int l = 0; l < particles.length; l++) {
			// Double.MAX_VALUE as the start means any finite distance wins; if none is found, i
			// stays -1 and pairing ends.
			double min = Double.MAX_VALUE;
			int i = -1;
			int j = -1;
			for (int a = 0; a < particles.length; a++)
				for (int b = 0; b < colocalizedParticles.length; b++)
					if (!Double.isNaN(d[a][b]) && d[a][b] < min) {
						min = d[a][b];
						i = a;
						j = b;
					}
			if (i < 0 || j < 0)
				return;
			// 2: colocalization
			particles[i].addSpatialAssociation(2, colocalizedParticles[j]);
			colocalizedParticles[j].addSpatialAssociation(2, particles[i]);
			// Clearing the chosen column and row removes both partners from later rounds.
			for (int a = 0; a < particles.length; a++)
				d[a][j] = Double.NaN;
			for (int b = 0; b < colocalizedParticles.length; b++)
				d[i][b] = Double.NaN;
		}
	}

	public void updateAssociation(final Particle referenceParticle) {
		for (final Particle particle : toArray())
			particle.updateAssociation(referenceParticle);
	}

	public void removeAssociationWith(final Particle particle) {
		for (int slice = 0; slice < slice(); slice++)
			removeAssociationWith(slice, particle);
	}

	/**
	 * A negative slice means every slice; a slice at or beyond the count does nothing.
	 */
	public void removeAssociationWith(final int slice, final Particle particle) {
		if (slice >= 0 && slice < slice()) {
			final Particle[] particles = toArray(slice);
			for (final Particle p : particles)
				p.removeAssociationWith(particle);
		} else if (slice < 0)
			removeAssociationWith(particle);
	}

	/**
	 * isAssociated
	 */
	public boolean isAssociated() {
		return associated;
	}

	/**
	 * setAssociated
	 */
	public void setAssociated(final boolean association) {
		associated = association;
	}

	public boolean isInside(final double xc, final double yc, final double dist) {
		for (int slice = 0; slice < slice(); slice++)
			if (isInside(xc, yc, dist, slice))
				return true;
		return false;
	}

	/**
	 * A point counts when it lies inside a particle or within dist of its outline.
	 */
	public boolean isInside(final double xc, final double yc, final double dist, final int slice) {
		for (final Particle particle : toArray(slice))
			if (particle.contains(xc, yc) || particle.inContactWithRoi(xc, yc, dist))
				return true;
		return false;
	}

	public Particle[] getParticlesContaining(final double x, final double y) {
		return getParticlesContaining(x, y, -1);
	}

	/**
	 * A negative slice searches all slices.
	 */
	public Particle[] getParticlesContaining(final double x, final double y, final int slice) {
		final ArrayList<Particle> rParticles = new ArrayList<Particle>();
		for (final Particle particle : slice >= 0 ? toArray(slice) : toArray())
			if (particle != null && particle.contains(x, y))
				rParticles.add(particle);
		return rParticles.toArray(new Particle[0]);
	}

	public Particle[] getParticlesCloseTo(final double x, final double y, final double tolerance, final int slice) {
		final ArrayList<Particle> rParticles = new ArrayList<Particle>();
		for (final Particle particle : slice >= 0 ? toArray(slice) : toArray())
			if (particle != null && particle.getDistWith(x, y) < tolerance)
				rParticles.add(particle);
		return rParticles.toArray(new Particle[0]);
	}

	public Particle[] getParticlesOverlapping(final DoublePolygon roiOverlapping) {
		return getParticlesOverlapping(roiOverlapping, -1);
	}

	public Particle[] getParticlesOverlapping(final DoublePolygon roiOverlapping, final int slice) {
		final ArrayList<Particle> rParticles = new ArrayList<Particle>();
		for (final Particle particle : slice >= 0 ? toArray(slice) : toArray())
			if (particle != null && particle.isOverlapped(roiOverlapping))
				rParticles.add(particle);
		return rParticles.toArray(new Particle[0]);
	}

	public static ArrayList<Particle> removeOverlapping(final ArrayList<Particle> particles, final String pName) {
		return particles;
	}

	public Result getDistanceResult(final Particle particle) {
		return getDistanceResult(particle, 0);
	}

	public Result getDistanceResult(final Particle particle, final int slice) {
		return getDistanceResult(toArray(slice), particle);
	}

	/**
	 * One row per unordered pair of non-null particles, so three particles give three rows: 1-2,
	 * 1-3 and 2-3. DIST_ABS is scaled by the first particle's calibration and INDEX is 1-based. A
	 * reference particle adds its longitudinal, lateral and axis distances. Fewer than two
	 * particles give an empty result.
	 */
	public static Result getDistanceResult(final Particle[] particles, final Particle particle) {
		final Result rt = new Result("", MJ.getIcon("dist_mini"));
		if (particles.length <= 1)
			return rt;
		int count = 0;
		for (int i = 0; i < particles.length; i++) {
			if (particles[i] == null)
				continue;
			for (int j = i + 1; j < particles.length; j++) {
				if (particles[j] == null)
					continue;
				final Data c = new Data();
				c.set("SP_1", particles[i].getName());
				c.set("SP_2", particles[j].getName());
				c.set("DIST_ABS", particles[i].getDistWith(particles[j]) * particles[i].calibration);
				c.set("INDEX", count + 1);
				if (particle != null) {
					c.set("NAME", particle.getName());
					c.set("DIST_LONG", particle.getLongitudinalDistBetween(particles[i], particles[j]));
					c.set("DIST_LAT", particle.getLateralDistBetween(particles[i], particles[j]));
					c.set("DIST", particle.getDistBetween(particles[i], particles[j]));
				}
				rt.add(c);
				count++;
			}
		}
		return rt;
	}

	public float getCalibration() {
		return calibration;
	}

	public double[] getDistance(final Particle particle) {
		return getDistance(toArray(), particle);
	}

	public static double[] getDistance(final Particle[] particles, final Particle particle) {
		final int length = particles.length;
		// n * n slots bound the n(n-1)/2 pairs; with four particles the buffer holds 16, six are
		// filled, and the copy keeps only those.
		final double[] distances = new double[length * length];
		Arrays.fill(distances, Double.NaN);
		int count = 0;
		if (length > 1)
			for (int i = 0; i < particles.length - 1; i++) {
				if (particles[i] == null)
					continue;
				for (int j = i + 1; j < particles.length; j++) {
					if (particles[j] == null)
						continue;
					if (particle != null)
						distances[count] = particle.getDistBetween(particles[i], particles[j]);
					else
						distances[count] = particles[i].getDistWith(particles[j]);
					count++;
				}
			}
		return Arrays.copyOf(distances, count);
	}

	/**
	 * Store particle list to file
	 * 
	 * @param pathname
	 *            Pathname
	 */
	public void store(final String pathname) {
		// ".lp" is appended only when the path contains no dot anywhere, including directory
		// names; getWeight is passed to the serializer.
		final double start = System.currentTimeMillis();
		Serializer.writeObject(this, pathname + (!pathname.contains(".") ? ".lp" : ""), getWeight());
		MJ.showStatus(">List saved :" + Math.round((System.currentTimeMillis() - start) / 1000) + " s");
	}

	public static ListOfParticle load(final String pathname) {
		// Uses the same extension rule as store. A stored Parameter gives an empty list using
		// those parameters, and anything else gives an empty default list.
		final Object object = Serializer.readObject(pathname + (!pathname.contains(".") ? ".lp" : ""));
		if (object instanceof ListOfParticle)
			return (ListOfParticle) object;
		if (object instanceof Parameter)
			return new ListOfParticle((Parameter) object);
		return new ListOfParticle();
	}

	public long getWeight() {
		// Two units per particle, times 1.5 rounded up when time tracks exist: 7 particles give
		// 14, or 21 with tracks.
		final long weight = size() * 2;
		return !timeParticle.isEmpty() ? (long) Math.ceil(weight * 1.5) : weight;
	}

	public Particle newParticle(final double x, final double y, final int slice) {
		return new Particle("p" + nParticle.incrementAndGet(), x, y, slice, calibration, parameters);
	}

	public Particle newParticle(final Roi roi, final int slice) {
		return new Particle("p" + nParticle.incrementAndGet(), roi, slice, calibration, parameters);
	}

	public ImagePlus getMask() {
		// IMG_WIDTH and IMG_HEIGHT are recorded by set, so detection must have run first.
		return getMask(parameters.getI("IMG_WIDTH"), parameters.getI("IMG_HEIGHT"));
	}

	public ImagePlus getMask(final int width, final int height) {
		// One stack slice per stored slice, in slice order.
		final ImageStack s = new ImageStack(width, height);
		for (int slice = 0; slice < slice(); slice++)
			s.addSlice(getMask(slice, width, height));
		return new ImagePlus("Mask", s);
	}

	public ImageProcessor getMask(final int slice, final int width, final int height) {
		return getMask(toList(slice), width, height);
	}

	public static ImageProcessor getMask(final ArrayList<Particle> particles, final int width, final int height) {
		return getMask(particles, width, height, 1);
	}

	public static ImageProcessor getMask(final ArrayList<Particle> particles, final int width, final int height, final double scale) {
		return getMask(particles, width, height, scale, true);
	}

	public static ImageProcessor getMask(final ArrayList<Particle> particles, final int width, final int height, final double scale, final boolean relevantValues) {
		// Dimensions are scaled and truncated, e.g. 512 × 512 at scale 0.5 gives 256 × 256. At
		// scale 1 each particle's mask is added at its bounds, with 8-bit additions saturating at
		// 255; at other scales the scaled outline is filled with 255. invertLut changes only the
		// display table, not the pixel values.
		final ImageProcessor ip = new ByteProcessor((int) (width * scale), (int) (height * scale));
		ip.setValue(255);
		for (final Particle particle : particles) {
			if (particle == null)
				continue;
			if (!relevantValues || relevantValues && particle.isRelevant())
				if (scale == 1) {
					final Rectangle bounds = particle.getBounds();
					// 3: Blitter.ADD
					ip.copyBits(particle.getMask(), bounds.x, bounds.y, 3);
				} else
					ip.fill(ListOfRoi.getScaledRoi(particle.getRoi(), scale));
		}
		ip.invertLut();
		return ip;
	}

	public ListOfParticle newList() {
		return new ListOfParticle();
	}

	public static void log(final ArrayList<Particle> particles) {
		for (final Particle particle : particles)
			MJ.log(">" + particle);
	}

	public void log() {
		MJ.log(toString());
		for (int slice = 0; slice < slice(); slice++) {
			MJ.log(">slice " + slice + "  [" + size(slice) + "]");
			for (final Particle p : toArray(slice))
				MJ.log(" >" + p);
		}
	}

	public String toString() {
		// Drops the package prefix and appends the particle count, e.g. "ListOfParticle@1b6d3586
		// [12]".
		return super.toString().replace("iu.ducret.MicrobeJ.", "") + " [" + size() + "]";
	}

	private void writeObject(final ObjectOutputStream out) throws IOException {
		// particles is transient, so each slice is copied into particleTemp first; background
		// statistics held by the SliceLists are not part of the snapshot.
		particleTemp = new Particle[particles.length][];
		for (int i = 0; i < particles.length; i++)
			particleTemp[i] = toArray(i);
		out.defaultWriteObject();
	}

	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Listener list and slice storage are transient and rebuilt here; the table model is
		// recreated later by getModel.
		listListener = new ArrayList<ListListener>();
		particles = new SliceList[particleTemp.length];
		for (int i = 0; i < particles.length; i++) {
			particles[i] = new SliceList();
			particles[i].addAll(Arrays.asList(particleTemp[i]));
		}
	}

	public void edit() {
		new EditTreeFrame(this).setVisible(true);
	}

	public Particle[] segment(final Particle[] particles, final Roi[] rois) {
		return segment(particles, rois, false);
	}

	public Particle[] segment(final Particle[] particles, final Roi[] rois, final boolean bisect) {
		final boolean isSilent = setSilent(true);
		final ArrayList<Particle> segmentedParticle = new ArrayList<Particle>();
		for (final Particle particle : particles) {
			// The suffix starts at 'a' and resets for each particle, so "12" split into three
			// pieces becomes "12a", "12b" and "12c".
			char n = 97;
			if (particle == null)
				continue;
			final Particle[] segments = particle.segment(rois, bisect);
			// A particle that does not split into at least two pieces is left as it is.
			if (segments.length < 2)
				continue;
			for (final Particle segmented : segments) {
				segmented.setName(particle.getName() + Character.toString(n++));
				add(particle.getSlice(), segmented);
				segmentedParticle.add(segmented);
			}
			// The original is removed only after its segments have been added to the same slice.
			remove(particle.getSlice(), particle);
		}
		setSilent(isSilent);
		fireListChanged();
		return segmentedParticle.toArray(new Particle[0]);
	}

	/**
	 * Return minimal slice index
	 * 
	 * @param particles
	 *            Array of particles
	 * @return Minimal slice index (0 if no particles)
	 */
	public static int minSlice(final Particle[] particles) {
		int min = Integer.MAX_VALUE;
		for (final Particle particle : particles)
			if (particle != null)
				min = Math.min(min, particle.getSlice());
		return min < Integer.MAX_VALUE ? min : 0;
	}

	/**
	 * Return maximal slice index
	 * 
	 * @param particles
	 *            Array of particles
	 * @return Maximal slice index (0 if no particles)
	 */
	public static int maxSlice(final Particle[] particles) {
		// Starting at 0 means negative slices are never reported and an empty input gives 0.
		int max = 0;
		for (final Particle particle : particles)
			if (particle != null)
				max = Math.max(max, particle.getSlice());
		return max;
	}

	/**
	 * Return an array of particle in slice
	 * 
	 * @param particles
	 *            Array of particles
	 * @param i
	 *            Slice index
	 * @return Array of particles
	 */
	public Particle[] getParticleOnSlice(final Particle[] particles, final int i) {
		// A buffer sized for the worst case, trimmed to the matches.
		final Particle[] slicedParticles = new Particle[particles.length];
		int count = 0;
		for (final Particle particle : particles)
			if (particle != null && particle.getSlice() == i)
				slicedParticles[count++] = particle;
		return Arrays.copyOf(slicedParticles, count);
	}

	public Particle[] join(final Particle[] particles) {
		final ArrayList<Particle> joinedParticle = new ArrayList<Particle>();
		final int minSlice = minSlice(particles);
		final int maxSlice = maxSlice(particles);
		final boolean isSilent = setSilent(true);
		// Each slice between the lowest and highest selected slice is joined on its own; a slice
		// with no selected particles contributes a null entry.
		for (int i = minSlice; i <= maxSlice; i++)
			joinedParticle.add(join(i, getParticleOnSlice(particles, i)));
		setSilent(isSilent);
		fireListChanged();
		return joinedParticle.toArray(new Particle[0]);
	}

	public Particle join(final int slice, final Particle[] particles) {
		if (particles.length > 0) {
			// The first particle joins the whole group; on success the originals are removed,
			// updating their slices, and the merged ROI is added as a new particle; a null ROI
			// leaves everything in place.
			final Roi joinedRoi = particles[0].join(particles);
			if (joinedRoi != null) {
				removeAndUpdate(particles);
				return add(slice, joinedRoi);
			}
		}
		return null;
	}

	public Particle[] resetSegmentation(final Particle[] particles) {
		final ArrayList<Particle> parentParticles = new ArrayList<Particle>();
		final boolean isSilent = this.setSilent(true);
		for (final Particle particle : particles) {
			// Skips particles without a parent and parents already back in their slice, so
			// selecting several pieces of one clump restores the parent only once.
			if (particle == null || particle.getParent() == null || this.contains(particle.getParent().getSlice(), particle.getParent()))
				continue;
			parentParticles.add(particle.getParent());
			// The parent is added back first, then every piece that shares it on that slice is
			// removed.
			add(particle.getSlice(), particle.getParent());
			for (final Particle p : getParticleFromSameClump(particle.getSlice(), particle.getParent()))
				remove(p);
			remove(particle);
		}
		this.setSilent(isSilent);
		fireListChanged();
		return parentParticles.toArray(new Particle[0]);
	}

	public Icon getIcon() {
		// The icon name is the title in lower case.
		return MJ.getIcon(getTitle().toLowerCase());
	}

	public void updateParametersPanel() {
		// Copies the panel's current values into the shared parameters when a panel has been
		// built.
		if (pParameters != null)
			pParameters.getParameters(parameters);
		timeParticle.updateParametersPanel();
	}

	/**
	 * Update particle parameters
	 */
	private void updateParameters() {
		for (final Particle particle : toList())
			if (particle != null)
				particle.setParameters(parameters);
		timeParticle.updateParameters();
	}

	public Parameter getParameters() {
		return getParameters(false);
	}

	public Parameter getParameters(final boolean update) {
		if (update)
			updateParametersPanel();
		return parameters;
	}

	public final void addParameters(final Property parameters) {
		this.parameters.add(parameters);
	}

	public final void setParameters(final Property rParameters) {
		// Null becomes an empty Parameter, and a plain Property is wrapped, before everything is
		// pushed to the particles.
		final Property properties = rParameters != null ? rParameters : new Parameter();
		parameters = properties instanceof Parameter ? (Parameter) properties : new Parameter(properties);
		updateParameters();
	}

	public ParameterPanel getParametersPanel(final MicrobeJFrame f) {
		// The panel is kept so that updateParametersPanel can read it back later.
		pParameters = new ParticlePanel(f, parameters.getImage(), parameters.association.active);
		pParameters.setTrackingState(false);
		pParameters.setParameters(parameters);
		return pParameters;
	}

	public EditListPanel getEditPanel(final boolean treePopup) {
		return new EditListOfParticlePanel(this, treePopup);
	}

	public PanelTreeList open(final String pathname) {
		return load(pathname);
	}

	public void save(final String pathname) {
		store(pathname);
	}

	public PanelTreeNode getPanelTree() {
		return getPanelTree(true);
	}

	public PanelTreeNode getPanelTree(final boolean subParticles) {
		return getPanelTree(subParticles, true);
	}

	public PanelTreeNode getPanelTree(final boolean subParticles, final boolean timeParticle) {
		// Sub-lists are added without their own time nodes; when this list has time tracks, the
		// time node becomes the root and this node its child.
		final PanelTreeNode node = new PanelTreeNode(getTitle(index), getEditPanel(false), getIcon());
		if (subParticles)
			for (final ListOfParticle list : subListParticle.toArray())
				node.add(list.getPanelTree(subParticles, false));
		if (timeParticle && !this.timeParticle.isEmpty()) {
			final PanelTreeNode timeNode = this.timeParticle.getPanelTree();
			timeNode.add(node);
			return timeNode;
		}
		return node;
	}

	public ListOfImage getListImage() {
		return parameters.getListImage();
	}

	public ImPlus[] getImages() {
		return parameters.getImages();
	}

	public Overlay getImOverlay(final ImPlus imp, final boolean subRoi) {
		// An empty overlay is returned for images the parameters do not hold.
		return parameters.contains(imp) ? getOverlay(null, subRoi) : new Overlay();
	}

	public Object[] toObjectArray() {
		return toArray(false);
	}

	public Object[] toObjectArray(final int slice) {
		return toArray(slice, false);
	}

	public boolean removeAndUpdate(final Object[] properties) {
		return removeAndUpdate(toArray(properties));
	}

	/**
	 * Activate/Desactivate all particles
	 * 
	 * @param active
	 *            Active state
	 */
	public void setActive(final boolean active) {
		for (final Particle particle : toArray())
			if (particle != null)
				particle.setActive(active);
	}

	public void reset() {
		// Reads the panel first so re-detection uses the edited settings.
		updateParametersPanel();
		setParticles();
	}

	public ArrayList<? extends EditListItem> getListItem() {
		return toList();
	}

	public void updateChildList() {
	}

	public void addObject(final Object object) {
		if (object instanceof Roi) {
			final Roi roi = (Roi) object;
			// ROI positions are 1-based with 0 meaning unset, so position 3 goes to slice 2 and 0
			// or 1 go to slice 0.
			add(Math.max(roi.getPosition(), 1) - 1, roi);
		} else if (object instanceof Particle)
			add((Particle) object);
	}

	public void removeObject(final ArrayList<Object> rList) {
		remove(rList.toArray(new Object[0]));
	}

	public EditListTableModel getModel() {
		// Created lazily and registered as a listener only once.
		if (editModel == null) {
			editModel = new EditListTableModel(this);
			addListListener(editModel);
		}
		return editModel;
	}

	public void addListListener(final ListListener listener) {
		listListener.add(listener);
	}

	public void removeListListener(final ListListener listener) {
		listListener.remove(listener);
	}

	public void fireListChanged() {
		if (!isSilent)
			for (final ListListener listener : listListener)
				listener.listChanged();
	}

	public void fireListOverlayChanged() {
		for (final ListListener listener : listListener)
			listener.listOverlayChanged();
	}

	public boolean setSilent(final boolean silent) {
		// Returns the previous state so callers can restore it, which keeps nested silent sections
		// silent.
		final boolean isSilent = this.isSilent;
		this.isSilent = silent;
		return isSilent;
	}

	public boolean isSilent() {
		return isSilent;
	}

	public void setParticles() {
		setParticles(parameters.getImage(), parameters);
	}

	public void setParticles(final Object imp, final Parameter parameter) {
		// Clears everything and adds a fresh detection slice by slice, with a single event at the
		// end.
		final boolean isSilent = setSilent(true);
		clear();
		add(getParticles(imp, parameter));
		setSilent(isSilent);
		fireListChanged();
	}

	public static ListOfParticle getParticles(final int detectionMode, final Object imp, final int channel, final Property parameters) {
		// Writes the mode and channel into the caller's parameters before detecting.
		parameters.set("MODE_DETECTION", detectionMode);
		parameters.set("CHANNEL_INDEX", channel);
		return getParticles(imp, parameters);
	}

	public static ListOfParticle getParticles(final Object imp, final Property parameters) {
		final ListOfParticle list;
		// 1: maxima, 2: filament, 3: bacteria
		switch (parameters.getI("MODE_DETECTION", 0)) {
		case 1:
			list = new ListOfMaxima(parameters);
			break;
		case 2:
			list = new ListOfFilament(parameters);
			break;
		case 3:
			list = new ListOfBacteria(parameters);
			break;
		// Any mode other than 1, 2 or 3, including the default 0, also uses maxima detection.
		default:
			list = new ListOfMaxima(parameters);
		}
		list.set(imp, parameters);
		return list;
	}

	public ListOfParticle duplicate() {
		// A deep copy made by serializing and deserializing, so it goes through writeObject and
		// readObject.
		return SerializationUtils.clone(this);
	}

	public void updateColor() {
		setColor(parameters);
	}

	public void setColor(final Parameter parameter) {
		for (final Particle particle : toList())
			if (particle != null)
				particle.setColor(parameter);
	}

	public int getIncrement() {
		// Advances the shared name counter and returns the new value.
		return nParticle.incrementAndGet();
	}

	/**
	 * A particle list for one slice that also carries the background statistics measured for that
	 * slice.
	 */
	class SliceList extends ArrayList<Particle> {
		ImStatistics background;

		public void setBackground(final ImStatistics background) {
			this.background = background;
		}

		public ImStatistics getBackground() {
			return background;
		}
	}

}
