package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.plugin.frame.RoiManager;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The Class ImMask.
 */
public class ImMask extends ImProcessor implements Serializable {
	/** The scale. */
	public double scale;
	/** The resolution. */
	public double resolution;
	/** The delta X. */
	public int deltaX;
	/** The delta Y. */
	public int deltaY;
	/** The parameters. */
	private Parameter parameters;
	/** The user defined mask. */
	public ImProcessor userDefinedMask;
	/** The mask */
	private transient ImageProcessor mask;
	/** The active roi. */
	public transient Roi activeRoi;
	/** Whether ROIs are taken from the RoiManager. */
	private boolean useRoiManager;

	/**
	 * Instantiates a new ImMask.
	 *
	 * @param mask
	 *            the mask
	 */
	public ImMask(ImageProcessor mask) {
		// Scale 1 and no Parameter; with no user mask, getMask then dereferences null parameters.
		this(mask, 0, 0, 1, null);
	}

	/**
	 * Instantiates a new ImMask.
	 *
	 * @param mask
	 *            the mask
	 * @param deltaX
	 *            the delta X
	 * @param deltaY
	 *            the delta Y
	 */
	public ImMask(ImageProcessor mask, int deltaX, int deltaY) {
		this(mask, deltaX, deltaY, 1, null);
	}

	/**
	 * Instantiates a new ImMask.
	 *
	 * @param ip
	 *            the ip
	 * @param deltaX
	 *            the delta X
	 * @param deltaY
	 *            the delta Y
	 * @param scale
	 *            the scale
	 */
	public ImMask(ImageProcessor ip, int deltaX, int deltaY, double scale) {
		this(ip, deltaX, deltaY, scale, null);
	}

	/**
	 * Instantiates a new ImMask.
	 *
	 * @param im
	 *            the im
	 * @param deltaX
	 *            the delta X
	 * @param deltaY
	 *            the delta Y
	 * @param scale
	 *            the scale
	 * @param p
	 *            the p
	 */
	public ImMask(ImProcessor im, int deltaX, int deltaY, double scale, Parameter p) {
		this(im != null ? im.getProcessor() : null, deltaX, deltaY, scale, p);
		if (im != null) {
			setTitle(im.getTitle());
		}
	}

	/**
	 * Instantiates a new ImMask.
	 *
	 * @param ip
	 *            the ip
	 * @param deltaX
	 *            the delta X
	 * @param deltaY
	 *            the delta Y
	 * @param scale
	 *            the scale
	 * @param p
	 *            the p
	 */
	public ImMask(ImageProcessor ip, int deltaX, int deltaY, double scale, Parameter p) {
		super(ip);
		this.deltaX = deltaX;
		this.deltaY = deltaY;
		this.scale = scale;
		parameters = p;
		// With no Parameter the ROI manager is off.
		useRoiManager = p != null && p.threshold.useRoiManager;
	}

	/**
	 * Sets the mask.
	 *
	 * @param m
	 *            the new mask
	 */
	public void setMask(ImageProcessor m) {
		setMask(m, false);
	}

	/**
	 * Sets the mask.
	 *
	 * @param mask
	 *            the mask
	 * @param resize
	 *            resize mask
	 */
	public void setMask(ImageProcessor mask, boolean resize) {
		// Any previous user mask is discarded even when mask is null.
		userDefinedMask = null;
		this.mask = null;
		if (mask != null) {
			// Duplicated so later edits by the caller do not change this mask.
			mask = mask.duplicate();
			if (scale != 1 && resize) { // resize
				mask.setInterpolationMethod(ImageProcessor.NONE);
				// Nearest-neighbour keeps the resized mask binary; scale 0.5 turns 200x100 into
				// 100x50.
				userDefinedMask = new ImProcessor(mask.resize((int) (mask.getWidth() * scale), (int) (mask.getHeight() * scale)));
			} else { // dont resize
				userDefinedMask = new ImProcessor(mask);
			}
		}
	}

	/**
	 * Sets the mask.
	 *
	 * @param Particles
	 *            the new mask
	 */
	public void setMask(ArrayList<Particle> Particles) {
		setMask(ListOfParticle.getMask(Particles, width, height));
	}

	/**
	 * Checks if there is a mask.
	 *
	 * @return true, if is mask empty
	 */
	public boolean isMaskEmpty() {
		return userDefinedMask == null || userDefinedMask.getProcessor() == null;
	}

	/**
	 * Gets the mask processor.
	 *
	 * @return the mask processor
	 */
	public ImageProcessor getMask() {
		if (!isMaskEmpty()) {
			mask = userDefinedMask.getProcessor();
		} else {
			// A computed threshold mask is cached; a user mask always takes precedence and
			// overwrites the cache.
			mask = mask != null ? mask : getMask(parameters.threshold);
		}
		return mask;
	}

	/**
	 * Gets the mask processor.
	 *
	 * @return the mask processor
	 */
	public ImageProcessor getMaskProcessor() {
		if (!isMaskEmpty()) {
			return userDefinedMask.getProcessor();
		}
		return null;
	}

	/**
	 * Gets a binary mask.
	 *
	 * @param threshold
	 *            the threshold
	 * @return the mask
	 */
	public ImageProcessor getMask(ThresholdParameter threshold) {
		// Works on a copy; a binary ByteProcessor is returned unchanged with no crop or scale.
		ImageProcessor ip = this.getProcessor().duplicate();
		if (!(ip instanceof ByteProcessor) || !((ByteProcessor) ip).isBinary()) {
			Rectangle r = null;
			int w = ip.getWidth();
			int h = ip.getHeight();
			if (activeRoi != null) {// crop image
				r = activeRoi.getBounds();
				ip.setRoi(r.x, r.y, r.width, r.height);
				ip = ip.crop();
			}
			if (scale != 1) {// rescale image
				ip = resize(ip, scale, threshold.interpolationMethod);
			}
			if (!isBinary(ip)) {
				ip = getThresholdedMask(ip, threshold);
			}
			if (r != null) {
				// Cropped result is pasted back at scaled offset into a full-size blank canvas;
				// ROI at x=10 with scale 2 lands at x=20.
				ByteProcessor bp = new ByteProcessor((int) (w * scale), (int) (h * scale));
				bp.invertLut();
				bp.copyBits(ip, (int) (r.x * scale), (int) (r.y * scale), Blitter.ADD);
				return bp;
			}
		}
		return ip;
	}

	/**
	 * Gets the contour.
	 *
	 * @param stack
	 *            the stack
	 * @param p
	 *            the p
	 * @return the contour
	 */
	public Contour[] getContour(int stack, Parameter p) {
		return getContour(stack, false, p.excludeOnEdges, p.minArea, p.maxArea, p.calibration);
	}

	/**
	 * Gets the contour.
	 *
	 * @param stack
	 *            the stack
	 * @param processContour
	 *            process contour
	 * @param excludeOnEdges
	 *            the exclude on edges
	 * @param minArea
	 *            the min area
	 * @param maxArea
	 *            the max area
	 * @param calibration
	 *            the calibration
	 * @return the contour
	 */
	public Contour[] getContour(int stack, boolean processContour, boolean excludeOnEdges, int minArea, int maxArea, double calibration) {
		Roi[] roi = getRoi(stack, excludeOnEdges);
		// Per-ROI masks only at scale 1 and when requested; otherwise contours get null.
		ImageProcessor[] ip = scale == 1 && processContour ? getRoiMask(roi) : null;
		
		ArrayList<Contour> listContour = new ArrayList<Contour>();
		for (int c = 0; c < roi.length; c++) {
			if (roi[c] != null) {
				Contour contour = new Contour(roi[c], stack, calibration, ip != null && c < ip.length ? ip[c] : null);
				// Both area bounds are inclusive.
				if (contour.getArea() >= minArea && contour.getArea() <= maxArea) {
					listContour.add(contour);
				}
			}
		}
		return listContour.toArray(new Contour[0]);
	}

	/**
	 * Gets the roi.
	 *
	 * @param frame
	 *            the frame
	 * @param excludeOnEdges
	 *            the exclude on edges
	 * @return the roi
	 */
	public Roi[] getRoi(int frame, boolean excludeOnEdges) {
		if (useRoiManager) {
			return getRoiFromROIManager(frame);
		} else {
			ImageProcessor mask = getMask();
			if (mask != null) {
				mask.setRoi(scale == 1 ? activeRoi : getScaledRoi(activeRoi, scale));
				return ListOfRoi.getRoi(mask, frame, deltaX, deltaY, scale, excludeOnEdges);
			}
		}
		return new Roi[0];
	}

	/**
	 * Gets the ROIManager active ROIs for a given Frame
	 * @param frame
	 *            the frame
	 * @return copies of the matching ROIs, positioned on the frame
	 */
	public Roi[] getRoiFromROIManager(int frame) {
		RoiManager rm = RoiManager.getInstance();
		ArrayList<Roi> activeRois = new ArrayList<Roi>();
		if (rm != null) {
			for (Roi r : rm.getRoisAsArray()) {
				if (r != null) {
					// ROI manager positions are 1-based while frame is 0-based; position 0 means
					// any frame.
					if (r.getPosition() == 0 || r.getPosition() == frame+1) { 
						// has no position or corresponds to the right frame
						r = (Roi) r.clone(); 
						r.setPosition(frame+1);
						activeRois.add(r);
					}
				}
			}
		}
		return activeRois.toArray(new Roi[0]);
	}

	/**
	 * Gets the scaled ROI.
	 *
	 * @param roi
	 *            the roi
	 * @param scale
	 *            the scale
	 * @return the scaled ROI
	 */
	private Roi getScaledRoi(Roi roi, double scale) {
		if (roi != null) {
			Rectangle r = roi.getBounds();
			return new Roi(r.x * scale, r.y * scale, r.width * scale, r.height * scale);
		}
		return null;
	}

	/**
	 * Gets the mask.
	 *
	 * @param roi
	 *            the roi
	 * @return the mask
	 */
	public ImageProcessor[] getRoiMask(Roi[] roi) {
		ImageProcessor mask = getMask().duplicate();
		if (mask != null) {
			ImageProcessor[] ip = new ImageProcessor[roi.length];
			if (scale == 1) {
				for (int n = 0; n < roi.length; n++) {
					Roi r = (Roi) roi[n].clone();
					Rectangle bounds = r.getBounds();
					// ROIs carry the deltaX/deltaY offset; it is removed before cropping the mask.
					r.setLocation(bounds.x - deltaX, bounds.y - deltaY);
					mask.setRoi(r);
					ip[n] = applyMask(r.getMask(), mask.crop());
				}
				return ip;
			}
		}
		// Any scale other than 1 yields an empty array.
		return new ImageProcessor[0];
	}

	/**
	 * Sets the rois.
	 *
	 * @param frame
	 *            the frame
	 * @param excludeOnEdges
	 *            the exclude on edges
	 */
	public void setRoi(int frame, boolean excludeOnEdges) {
		rois = new ListOfRoi(getRoi(frame, excludeOnEdges));
	}

	public void setRoiManagerActive(boolean use) {
		useRoiManager = use;
	}
	
	public boolean isRoiManagerActive() {
		return useRoiManager;
	}
}
