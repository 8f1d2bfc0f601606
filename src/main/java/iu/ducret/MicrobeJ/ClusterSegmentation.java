/*
 * Splits a clustered region into separate particles by building several candidate binary masks and
 * keeping the one whose objects best fit the particle's shape filter. getSegmentedParticle drives
 * the path. getSegmentedMask builds one candidate per active method: a watershed of the boundary
 * for modes below 2, otherwise filtered and thresholded images, plus user treatments and an
 * optional precomputed mask. getMostLikelyMask then scores every ROI of each candidate and picks
 * one, and if no candidate holds enough objects the superclass segmentation is used instead.
 * particleMode and sFilter are fixed at construction, while scale, boundary and the images come
 * from inherited state.
 */
package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.plugin.filter.GaussianBlur;
import ij.plugin.filter.UnsharpMask;
import ij.process.AutoThresholder;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class ClusterSegmentation extends Segmentation {

	public static final int NB_MODE = 5;
	
	public final int particleMode;
	private final ShapeFilter sFilter;
	
	/**
	 * Indices match the filter codes handled in getMask: 0 leaves the image as it is, 1 applies
	 * getShapeIndex and 2 applies getSharpen.
	 */
	public static final String[] FILTER_NAME = {"*none*", "ShapeIndex", "Sharpen"};

	
	public ClusterSegmentation(Roi boundary, int id, ImageProcessor processor, Parameter p, boolean debug) {
		this(new Particle("p", boundary, id), processor, p, debug);
	}
	
	public ClusterSegmentation(Particle particle, ImageProcessor processor, Parameter p, boolean debug) {
		super(particle, processor, p, debug);	
		// Without a particle the mode defaults to 0, which getSegmentedMask treats as the simple
		// watershed path, and a default ShapeFilter supplies the limits.
		particleMode = particle != null ? particle.getMode() : 0;
		sFilter = particle != null ? particle.getShapeFilter() : new ShapeFilter();
		
	}
	
	public ImProcessor getMostLikelyMask(ImProcessor[] iProc, int bestChoise, int nbPart) {
		ImProcessor best = null;
		double calibration = particle != null ? particle.getCalibration() : 1;
		// Filter limits are in calibrated units, so they are converted to pixels of the scaled
		// image, with areas using the square of both factors. For example, area.min 1 with scale 2
		// and calibration 0.1 gives 4 * 1 / 0.01 = 400 pixels.
		double areaMin = Math.pow(scale, 2) * sFilter.area.min / Math.pow(calibration, 2);
		double areaMax = Math.pow(scale, 2) * sFilter.area.max / Math.pow(calibration, 2);
		
		double lengthMin = scale * sFilter.length.min / calibration;
		double lengthMax = scale * sFilter.length.max / calibration;
		double widthMin = scale * sFilter.width.min / calibration;
		double widthMax = scale * sFilter.width.max / calibration;
		double circMin = sFilter.circularity.min;
		double circMax = sFilter.circularity.max;
		// Expected width, weighted 70% toward the minimum, used only to derive a length from the
		// perimeter.
		double estW = widthMin * 0.7 + widthMax * 0.3;
		
		double tolerance = 1.0;
		
		/* 0:N    1:Accepted    2:Rejected    3:Area */
		double[][] score = new double[iProc.length][4];
		Overlay[] info = new Overlay[iProc.length + 1];
		
		if (sFilter.segmentation.debug) {
		}
		
		for (int i = 0; i < iProc.length; i++) {
			// Null slots stay null in the result array, so they are skipped here and in every
			// later loop.
			if (iProc[i] == null || iProc[i].rois == null) { continue; }

			Arrays.fill(score[i], 0);
			
			if (sFilter.segmentation.debug) { info[i] = new Overlay(); }
			
			for (Roi r : iProc[i].rois.toArray()) {
				DoublePolygon p = new DoublePolygon(r);
				// Area is measured before smoothing, while perimeter and circularity below come
				// from the smoothed outline.
				double a = p.getArea();
				p.smooth(1);
				
				boolean isAccepted = false;
				double c = Double.NaN;
				double w = Double.NaN;
				double l = Double.NaN;
				double pe = Double.NaN;
				// Objects of 2 pixels or less are ignored entirely and do not count toward the
				// total in column 0.
				if (a > 2) { 
					score[i][0] += 1; 

					if (particleMode >= 2) {
						pe = p.getPerimeter();
						// Treats the outline as a rod: half the perimeter, minus the rounded caps
						// of width estW, plus 0.8 estW. With perimeter 40 and estW 4, l = 20 -
						// 6.28 + 3.2 = 16.92, and the width is then the area divided by that
						// length.
						l = pe / 2 - estW * Math.PI / 2 + estW * 0.8;
						w = p.getArea() / l;
						
						if (a >= areaMin && a <= areaMax && l >= lengthMin * tolerance && l <= lengthMax && w >= widthMin * tolerance && w <= widthMax) {
							score[i][1] += 1;
							score[i][3] += a;
							isAccepted = true;
						} else if (a < areaMin && a > areaMin / 10) {
							score[i][2] += 1;
						}
					} else {
						c = p.getCircularity();
						if (a >= areaMin && a <= areaMax && c >= circMin && c <= circMax) {
							score[i][1] += 1;
							score[i][3] += a;
							isAccepted = true;
						} else if (a < areaMin && a > areaMin / 10) {
							score[i][2] += 1;
						}
					}
				}
				
				if (sFilter.segmentation.debug) {
					FloatPoint cen = p.getCentroid();
					DecimalFormat df = new DecimalFormat("0.00");
					String str = "";
					str += Double.isNaN(a) ? "" : "Area:" + df.format(Math.pow(calibration, 2) * a / Math.pow(scale, 2)) + " \r";
					str += Double.isNaN(l) ? "" : "Length:" + df.format(l * calibration / scale) + " \r";
					str += Double.isNaN(w) ? "" : "Width:" + df.format(w * calibration / scale) + " \r";
					str += Double.isNaN(pe) ? "" : "Perimeter:" + df.format(pe * calibration / scale) + " \r";
					str += Double.isNaN(c) ? "" : "Circularity:" + df.format(c) + " \r";
					
					Color col = isAccepted ? Color.green : Color.red;
					// The ROI is cloned before colouring so the candidate mask's own ROI keeps its
					// stroke.
					r = (Roi) r.clone();
					r.setStrokeColor(col);
					info[i].add(r);
					info[i].add(Boundary.getLabelRoi(str, cen.x, cen.y, i, 0, 1, col));
				}
			}			
			
			if (sFilter.segmentation.debug) {
				String str = "";
				str += "Accepted: " + score[i][1] + " / " + score[i][0] + " \r";
				str += "Refused: " + score[i][2] + " \r";
				str += "Area: " + score[i][3] + " \r";
				
				info[i].add(Boundary.getLabelRoi(str, 0, 0, i, 0, 2, Color.ORANGE));
			}
		}

		// Each pass applies a looser rule, and a pass runs only while no mask has been chosen, so
		// a later rule is used only when all earlier ones found nothing. Within a pass the last
		// candidate that meets the rule wins, since max, prop and area are updated after each
		// accept.
		for (int n = 0; n < bestChoise; n++) {
			double max = nbPart;
			double area = 0;
			double prop = 0;
			
			if (best == null) {
				for (int i = 0; i < iProc.length; i++) {
					if (iProc[i] == null) { continue; }
		
					boolean accept = false;
					// With no counted objects this is 0/0, which is NaN and fails every comparison
					// in case 1, but case 2 still accepts such a mask because 0 equals 0.
					double p = score[i][1] / score[i][0];
					
					switch (n) {
					case 0:
						// best single estimation
						accept = score[i][2] == 0 && score[i][0] == score[i][1] && (score[i][1] >= max || score[i][1]>0 && score[i][1] == max) && score[i][3] > area;
						break;
					case 1:
						// best estimation accross method
						accept = score[i][2] == 0 && (p > prop || p == prop && score[i][3] > area);
						break;
					case 2:
						// any mask without refused particles where every particle is accepted
						accept = score[i][2] == 0 && score[i][0] == score[i][1];
						break;
					}
					
					if (accept) {
						max = score[i][1];
						prop = p;
						area = score[i][3];
						best = iProc[i];
					}
				}
			}
		}
		
		// Shows the original image followed by one slice per candidate, each overlaid with its
		// scored ROIs through the slice offset.
		if (sFilter.segmentation.debug && processor != null && particle != null) {
			ImageStack stack = new ImageStack(processor.getWidth(), processor.getHeight());
			stack.addSlice("Original", processor.duplicate());
			Overlay o = new Overlay();
			Roi r = (Roi) boundary.clone();
			r.setPosition(1);
			o.add(r);
			
			int offset = 2;
			for (int i = 0; i < iProc.length; i++) {
				if (iProc[i] == null) { continue; }
				stack.addSlice("Method " + (i+1), processor.duplicate());
				if (info[i] != null) {
					ListOfRoi.copyOverlayPosition(o, info[i], offset);
				}
				offset++;
			}
			
			ImagePlus plus = new ImagePlus(particle.getName(), stack);
			plus.updateAndDraw();
			plus.show();
			plus.setOverlay(o);
		}
		
		return best;
	}
	
	
	
	
	
	public ImProcessor[] getSegmentedMask(Roi boundary, ImageProcessor iProc, ImageProcessor cMask, ImageProcessor pMask, double scale) {
		ImageProcessor dMask;
		// One slot per built-in method, one per user method and a final slot for pMask; built-in
		// method i uses slot i and user method i uses slot offset + i.
		ImageProcessor[] iTab = new ImageProcessor[sFilter.segmentation.methodActive.length + sFilter.segmentation.userMethodActive.length + 1];
		if (particleMode < 2) {
			// Modes below 2 produce only this single candidate among the built-in slots, but user
			// methods and pMask are still added below.
			iTab[0] = getSimpleMask(boundary, iProc);
		} else {
			for (int i = 0; i < sFilter.segmentation.methodActive.length; i++) {
				if (!sFilter.segmentation.methodActive[i]) { continue; }
				dMask = getMask(
						boundary, iProc, cMask, 
						sFilter.segmentation.filter[i], sFilter.segmentation.filterSize[i], sFilter.segmentation.filterSmooth[i],
						sFilter.segmentation.thresholdMethod[i], sFilter.segmentation.thresholdMask[i]);
				iTab[i] = dMask;
			}
		}

		int offset = sFilter.segmentation.methodActive.length;
		
		for (int i = 0; i < sFilter.segmentation.userMethodActive.length; i++) {
			if (!sFilter.segmentation.userMethodActive[i] || sFilter.segmentation.userMethod[i].length() <= 0) { continue; }
			iTab[offset + i] = ImProcessor.applyTreatment(iProc, boundary, sFilter.segmentation.userMethod[i]);
			// Non-binary results are thresholded at the source image's maximum threshold and
			// converted to 8-bit, so every candidate is a binary mask.
			if (!(iTab[offset + i] instanceof ByteProcessor) || !((ByteProcessor) iTab[offset + i]).isBinary()) {
				iTab[offset + i].threshold((int) iProc.getMaxThreshold());
				iTab[offset + i] = iTab[offset + i].convertToByte(false);
			}
			if (sFilter.segmentation.userMethodMask[i]) {
				iTab[offset + i] = ImProcessor.applyVoronoi(cMask, iTab[offset + i]);
			}
		}

		if (pMask != null) {
			iTab[iTab.length - 1] = ImProcessor.applyVoronoi(cMask, pMask);
		}
		
		
		ImProcessor[] iProcTab = new ImProcessor[iTab.length];
		
		for (int i = 0; i < iTab.length; i++) {
			if (iTab[i] == null) { continue; }
			// Each candidate is wrapped around a copy, and setRoi prepares the ROI list that
			// getMostLikelyMask reads.
			iProcTab[i] = new ImProcessor(iTab[i].duplicate());
			iProcTab[i].setRoi();
		}
		
		return iProcTab;
	}
	
	public ImageProcessor getSimpleMask(Roi boundary, ImageProcessor iProc) {
		ImageProcessor mask = new ByteProcessor(iProc.getWidth(), iProc.getHeight());
		mask.setValue(255);
		mask.fill(boundary);
		// The filled boundary is cut by a distance-map watershed, so touching lobes become
		// separate objects.
		new ij.plugin.filter.EDM().toWatershed(mask);
		return mask;
	}
	
	public ImageProcessor getMask(Roi boundary, ImageProcessor pProc, ImageProcessor cMask, int filter, double filterSize, boolean highSmooth, int threshold, boolean threshMethod) {
		ImageProcessor pSource = pProc.duplicate();
		// Filter size is given in unscaled pixels, so it is multiplied by scale.
		double filterS = filterSize * scale;
		boolean restricted = false;
		if (darkBackground) { pSource.invert(); }		
		
		switch (filter) {
		case 1:
			pSource = getShapeIndex(pSource, filterS, highSmooth);
			break;
		case 2:
			pSource = getSharpen(pSource, filterS, 0.5);
			break;
		default:
			break;
		}

		
		ImageProcessor mask;
		// The restricting mask is either the cluster mask itself or a thresholded copy of the
		// source, limited to cMask and grown within it.
		if (threshMethod) {
			mask = cMask.duplicate();
		} else {
			mask = pSource.duplicate();
			mask.setRoi(boundary);
			mask.setAutoThreshold(AutoThresholder.Method.valueOf(AutoThresholder.getMethods()[defaultAutoThresholdMethod]), false);
			mask.threshold((int) mask.getMaxThreshold());
			mask = mask.convertToByte(false);
			mask.invert();
			mask.invertLut();
			mask = ImProcessor.applyMask(cMask, mask);

			// Runs ceil(scale) times, so a scale of 1.5 dilates twice, and each dilation is
			// clipped to cMask.
			for (int s = 0; s < scale; s++) {
				mask = ImProcessor.dilateAndMask(cMask, mask);
			}
		}
		
		pSource.setRoi(boundary);
		// The threshold method is chosen by its index in AutoThresholder's method list and
		// computed only inside the boundary ROI.
		pSource.setAutoThreshold(AutoThresholder.Method.valueOf(AutoThresholder.getMethods()[threshold]), false);
		if (!(pSource instanceof ByteProcessor) || !((ByteProcessor) pSource).isBinary()) {
			pSource.threshold((int) pSource.getMaxThreshold());
			pSource = pSource.convertToByte(false);
		}
		pSource.invert();
		pSource.invertLut();
		
		// The thresholded objects are combined with the restricting mask through ImProcessor's
		// Voronoi step.
		return restricted ? 
				ImProcessor.applyVoronoiD(mask, pSource, (int) scale) : 
				ImProcessor.applyVoronoi(mask, pSource);
	}
	
	
	public static ImageProcessor getShapeIndex(ImageProcessor iProc, double size, boolean toSmooth) {
		FloatProcessor iResult = (FloatProcessor) iProc.duplicate().convertToFloat();
		
		GaussianBlur blur = new GaussianBlur();
		// Gaussian blur with sigma size and accuracy 0.02 before the shape index is computed, so
		// the index reflects structures of about that size.
		blur.blurFloat(iResult, size, size, 0.02);
		
		iProc = Shape_Index_Map.getShapeIndex(iResult);
		// Shifts the map by one pixel up and to the left.
		iProc.translate(-1, -1);
		
		if (toSmooth) {
			blur.blurFloat((FloatProcessor) iProc, size, size, 0.02);
		}
		// Converting with scaling stretches the index range into 16-bit values so it can be
		// auto-thresholded.
		iProc = iProc.convertToShort(true);

		return iProc;
	}
	
	public static ImageProcessor getSharpen(ImageProcessor iProc, double size, double factor) {
		UnsharpMask sharpen = new UnsharpMask();
		FloatProcessor iResult = (FloatProcessor) iProc.convertToFloat();
		// sharpenFloat blurs the image in place and takes the unblurred values from the snapshot,
		// so the snapshot must be filled first.
		iResult.setSnapshotPixels(iResult.getPixelsCopy());
		sharpen.sharpenFloat(iResult, (float) size, (float) factor);
		iProc = iResult.convertToShort(true);
		return iProc;
	}
	
	@Override
	public ArrayList<Particle> getSegmentedParticle(int nbObject) {
		// The expected count is the number of particles already found, or nbObject when there are
		// none.
		int nb = pParticle.size() > 0 ? pParticle.size() : nbObject;
		ImProcessor[] iTab = getSegmentedMask(boundary, processor, mask, pMask, scale);
		ImProcessor i = getMostLikelyMask(iTab, 3, nb);
		// A mask with fewer objects than expected is discarded and the superclass method is used
		// instead.
		if ((i != null && i.rois.size() >= nb)) {
			return getParticles(i, false);
		}
		
		return super.getSegmentedParticle(nbObject);
	}

}
