/*
 * Wraps an ImageJ ImageProcessor with cached statistics, titles and a ROI list, and adds static
 * helpers for thresholding, local background removal, morphology, Voronoi splitting, line profiles
 * and straightening. The processor is transient: writeObject copies its pixel array into ipPixel,
 * and getProcessor rebuilds a processor of the matching type from that array after
 * deserialization. Thresholding goes from a method index to a method name to a ThresholdParameter.
 * The last step applies an optional filter, then either a per-pixel local method or a global
 * histogram threshold, then binarizes the result. Call setProcessor whenever pixels are replaced,
 * because it resets the cached statistics and both titles.
 */
package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.gui.PolygonRoi;
import ij.gui.ProfilePlot;
import ij.gui.Roi;
import ij.plugin.Straightener;
import ij.plugin.filter.EDM;
import ij.plugin.filter.GaussianBlur;
import ij.plugin.filter.RankFilters;
import ij.process.AutoThresholder;
import ij.process.Blitter;
import ij.process.ByteBlitter;
import ij.process.ByteProcessor;
import ij.process.ColorBlitter;
import ij.process.ColorProcessor;
import ij.process.FloatBlitter;
import ij.process.FloatProcessor;
import ij.process.FloodFiller;
import ij.process.ImageProcessor;
import ij.process.ShortBlitter;
import ij.process.ShortProcessor;
import ij.process.TypeConverter;

import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class ImProcessor implements Serializable {

	/**
	 * Not serialized; after deserialization it stays null until getProcessor rebuilds it from
	 * ipPixel.
	 */
	public transient ImageProcessor ip;
	/**
	 * Cache filled by the first successful getImageStatistics call and cleared by setProcessor.
	 */
	public transient Statistics statistics;
	/**
	 * Filled only by writeObject just before default serialization, and read by getProcessor when
	 * ip is null.
	 */
	private Object ipPixel;
	/**
	 * Snapshot of ip.toString() taken in setProcessor and returned by toString; it is empty when
	 * there is no processor.
	 */
	private String stamp;
	/**
	 * Kept as serializable fields so getProcessor can size a new processor before restoring
	 * ipPixel.
	 */
	public int width, height;
	public ListOfRoi rois;
	/**
	 * Values stored under the "BACKGROUND" key of a Property; a missing key means AUTO_BACKGROUND.
	 */
	public static final int DARK_BACKGROUND = 0, LIGHT_BACKGROUND = 1, AUTO_BACKGROUND = 2;
	private String shortTitle, longTitle;

	/**
	 * Names of the per-pixel local methods; they are appended to getThresholdMethods and must
	 * match the string tests in getLocalAutoThresholdedMask.
	 */
	public static final String[] AUTO_LOCAL = { "Local MidGrey", "Local Bernsen", "Local Mean", "Local Median",
			"Local Niblack" };

	public ImProcessor(ImageProcessor ip) {
		setProcessor(ip);
		this.rois = new ListOfRoi();
	}

	/**
	 * Accepts null, giving a zero size and an empty stamp; any titles set earlier are cleared, so
	 * set them again after replacing the processor.
	 */
	public final void setProcessor(ImageProcessor ip) {
		this.ip = ip;
		statistics = null;
		stamp = this.ip != null ? this.ip.toString() : "";
		width = this.ip != null ? this.ip.getWidth() : 0;
		height = this.ip != null ? this.ip.getHeight() : 0;
		shortTitle = "";
		longTitle = "";
	}

	/**
	 * The array type picks the processor: short[] gives 16-bit, byte[] gives 8-bit, float[] gives
	 * 32-bit and int[] gives RGB.
	 */
	public ImageProcessor getProcessor() {
		if (ip == null && ipPixel != null) {
			if (ipPixel instanceof short[]) {
				ip = new ShortProcessor(width, height);
			} else if (ipPixel instanceof byte[]) {
				ip = new ByteProcessor(width, height);
			} else if (ipPixel instanceof float[]) {
				ip = new FloatProcessor(width, height);
			} else if (ipPixel instanceof int[]) {
				ip = new ColorProcessor(width, height);
			}
			ip.setPixels(ipPixel);
		}
		return ip;
	}

	public Statistics getImageStatistics() {
		return getImageStatistics(null);
	}

	/**
	 * Once cached, later calls return the same result whatever mask is passed. With no processor,
	 * a fresh empty Statistics is returned and nothing is cached.
	 */
	public Statistics getImageStatistics(ImageProcessor mask) {
		if (statistics != null) {
			return statistics;
		}
		if (getProcessor() != null) {
			statistics = ImStatistics.getStatistics(getProcessor(), mask);
			return statistics;
		}
		return new Statistics();
	}

	public void show() {
		show("");
	}
	
	public void show(String title) {
		if (getProcessor() != null) {
			new ImagePlus(title, getProcessor()).show();
		}
	}

	public static void show(String title, ImageProcessor ip) {
		show(title, ip, null);
	}

	public static void show(String title, ImageProcessor ip, Roi roi) {
		if (ip != null) {
			// Shows a duplicate and a cloned ROI, so edits in the window do not reach the caller's
			// processor or ROI.
			ImagePlus imp = new ImagePlus(title, ip.duplicate());
			imp.show();
			if (roi != null) {
				imp.setRoi((Roi) roi.clone());
			}
		}
	}

	public Image getImage() {
		return new ImagePlus("t", getProcessor()).getImage();
	}

	public boolean isDarkBackground() {
		return isDarkBackground(getProcessor(), getImageStatistics());
	}

	public static boolean isDarkBackground(ImageProcessor ip) {
		return isDarkBackground(ip, ip != null ? ImStatistics.getStatistics(ip) : null);
	}

	/**
	 * The background is considered dark when the auto-threshold is above the
	 * mode or above the mean of the image.
	 **/
	public static boolean isDarkBackground(ImageProcessor ip, Statistics statistics) {
		if (ip == null || statistics == null) {
			return false;
		}
		// On a 100x80 image the threshold is computed inside the 80x60 rectangle starting at
		// (10,10); images of 20 pixels or less on a side use the whole frame.
		if (ip.getWidth() > 20 && ip.getHeight() > 20) {
			// margin on the image border excluded from the autothreshold
			int coverage = 10;
			ip.setRoi(coverage, coverage, ip.getWidth() - 2 * coverage, ip.getHeight() - 2 * coverage);
		}
		double t = ip.getAutoThreshold();
		// setRoi changed the caller's processor, so the ROI is cleared before returning.
		ip.setRoi((Roi) null);
		return t > statistics.dmode || t > statistics.mean;
	}
	
	public boolean isDarkBackground(Property p) {
		return isDarkBackground(getProcessor(), p);
	}
	
	public static boolean isDarkBackground(ImageProcessor ip, Property p) {
		return isDarkBackground(ip, p.getI("BACKGROUND", ImProcessor.AUTO_BACKGROUND));
	}
	
	public static boolean isDarkBackground(ImageProcessor ip, int i) {
		// Any value other than AUTO_BACKGROUND or DARK_BACKGROUND, including LIGHT_BACKGROUND,
		// yields false.
		return i == ImProcessor.AUTO_BACKGROUND ? isDarkBackground(ip) : i == ImProcessor.DARK_BACKGROUND;
	}

	public ImProcessor getAutoThresholdedMask() {
		return getAutoThresholdedMask(0, 0, isDarkBackground());
	}

	public ImProcessor getAutoThresholdedMask(boolean darkBackground) {
		return getAutoThresholdedMask(0, 0, darkBackground);
	}

	public ImProcessor getAutoThresholdedMask(int index, int radius) {
		return getAutoThresholdedMask(index, radius, isDarkBackground());
	}

	public ImProcessor getAutoThresholdedMask(int index, int radius, String roi) {
		return getAutoThresholdedMask(index, radius, isDarkBackground(), roi);
	}

	public ImProcessor getAutoThresholdedMask(int index, int radius, boolean darkBackground) {
		return getAutoThresholdedMask(index, radius, darkBackground, "");
	}

	public ImProcessor getAutoThresholdedMask(int index, int radius, boolean darkBackground, String roi) {
		return getAutoThresholdedMask(getProcessor(), index, radius, darkBackground, roi);
	}

	public void setAutoThresholdedMask(int index, int radius, boolean darkBackground, String roi) {
		// Replaces this instance's pixels with the mask, which also drops the cached statistics
		// and the titles.
		setProcessor(getThresholdedMask(getProcessor(), index, radius, darkBackground, roi));
	}

	public static ImProcessor getAutoThresholdedMask(ImageProcessor ip, int index, int localRadius, boolean darkBackground, String roi) {
		return new ImProcessor(getThresholdedMask(ip, index, localRadius, darkBackground, roi));
	}

	public static ImageProcessor getThresholdedMask(ImageProcessor ip, int index, int localRadius, boolean darkBackground, String roi) {
		String[] methods = getThresholdMethods();
		// An out-of-range index falls back to entry 0, the first AutoThresholder method.
		String method = index >= 0 && index < methods.length ? methods[index] : methods[0];
		return getThresholdedMask(ip, method, localRadius, darkBackground, roi);
	}

	public static ImageProcessor getThresholdedMask(ImageProcessor ip, String method, int localRadius, boolean darkBackground, String roi) {
		return getThresholdedMask(ip, new ThresholdParameter(method, localRadius, darkBackground, roi));
	}

	public static ImageProcessor getThresholdedMask(ImageProcessor srcIp, ThresholdParameter th) {
		// Works on a duplicate so the caller's image is untouched; an empty treatment string
		// returns that duplicate as it is.
		ImageProcessor ip = applyTreatment(srcIp.duplicate(), th.treatment);
		String method = th.method;
		// An 8-bit image that is already binary is returned after the treatment without being
		// thresholded again.
		if (!(ip instanceof ByteProcessor) || !((ByteProcessor) ip).isBinary()) {
			if (th.autoLocal) {
				// The local methods cast the pixels to short[], so this path needs a 16-bit image.
				return getLocalAutoThresholdedMask(ip, th.method, th.localRadius, th.darkBackground, th.localParameter1,
						th.localParameter2);
			} else if (method.startsWith("Local")) {
				// For example "Local Otsu" becomes "Otsu", applied after background subtraction; a
				// radius of 0 or less is replaced by 40.
				method = method.replace("Local ", "");
				ip = removeLocalBackground(ip, th.localRadius <= 0 ? 40 : th.localRadius, th.darkBackground);
			}
			// threshold() sets pixels above the level to 255 and the rest to 0. On a light
			// background the result is inverted so objects stay 255. The inverted LUT is the
			// ImageJ convention for masks, and the radius-1 median removes isolated pixels.
			ip.threshold(getThreshold(ip, method, th.darkBackground) + th.offset);
			ip = ip.convertToByte(false);
			if (!th.darkBackground) {
				ip.invert();
			}
			ip.invertLut();
			new RankFilters().rank(ip, 1, RankFilters.MEDIAN);
		}
		return ip;
	}

	public static int getThreshold(ImageProcessor ip, String method, boolean darkBackground) {
		return getThreshold(ip, method, 2, darkBackground);
	}

	/**
	 * The histogram is cleaned by Geometry.removeOutliers, cut to the range [min, max) and
	 * rebinned to 256 bins. The bin index found there is mapped back to grey values. With min 100,
	 * max 1100 and bin 128, the result is 100 + 128/255*1000, which truncates to 601.
	 */
	public static int getThreshold(ImageProcessor ip, String method, double radRatio, boolean darkBackground) {
		AutoThresholder auto = new AutoThresholder();
		int[] hist = ip.getHistogram();
		hist = Geometry.removeOutliers(hist, radRatio, darkBackground);
		int min = Geometry.getHistoMinIndex(hist);
		int max = Geometry.getHistoMaxIndex(hist);
		hist = Arrays.copyOfRange(hist, min, max);
		hist = Geometry.getHisto(hist, 256);
		// valueOf throws IllegalArgumentException for names outside AutoThresholder.Method, so any
		// "Local " prefix must be removed before this call.
		int t = auto.getThreshold(AutoThresholder.Method.valueOf(method), hist);
		t = (int) (min + ((double) t / (double) 255) * ((double) max - (double) min));
		return t;
	}

	/**
	 * The order is the AutoThresholder methods, then "Local Default", then the five AUTO_LOCAL
	 * names, then "ROI Manager"; stored indices depend on this order.
	 */
	public static String[] getThresholdMethods() {
		ArrayList<String> methods = new ArrayList<String>(Arrays.asList(AutoThresholder.getMethods()));
		methods.add("Local Default");
		methods.addAll(Arrays.asList(AUTO_LOCAL));
		methods.add("ROI Manager");
		return methods.toArray(new String[] {});
	}

	/**
	 * "Local Default" maps to the index of "Default". A local name with no global counterpart,
	 * such as "Local MidGrey", maps to 0, and names without the prefix keep their index.
	 */
	public static int getNotLocalThresholdMethod(int methodIndex) {
		String[] methods = getThresholdMethods();
		if (methods[methodIndex].contains("Local ")) {
			String notLocalMethod = methods[methodIndex].replace("Local ", "");
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].equals(notLocalMethod)) {
					return i;
				}
			}
			return 0;
		}
		return methodIndex;
	}

	/**
	 * Each method compares every pixel with neighbourhood statistics from RankFilters at the given
	 * radius and writes 255 or 0 into a byte mask. Pixels are read as unsigned 16-bit through &
	 * 0xffff. A name matching none of the methods leaves the mask all zero.
	 */
	public static ImageProcessor getLocalAutoThresholdedMask(ImageProcessor ip, String autoLocalMethod, int radius,
			boolean darkBackground, double parameter1, double parameter2) {
		RankFilters rank = new RankFilters();
		short[] pix = (short[]) ip.getPixels();
		byte[] mask = new byte[pix.length];

		if ("Local MidGrey".equals(autoLocalMethod)) {
			ImageProcessor min = ip.duplicate();
			ImageProcessor max = ip.duplicate();
			rank.rank(min, radius, RankFilters.MIN);
			rank.rank(max, radius, RankFilters.MAX);
			short[] minPix = (short[]) min.getPixels();
			short[] maxPix = (short[]) max.getPixels();
			for (int x = 0; x < mask.length; x++) {
				// With local min 100, max 300 and parameter1 10, the level is 300/2 - 10 = 190; a
				// pixel of 150 gets 255 and a pixel of 250 gets 0.
				mask[x] = (byte) ((pix[x] & 0xffff) < ((minPix[x] & 0xffff) + (maxPix[x] & 0xffff)) / 2 - parameter1 ? 255 : 0);
			}
		} else if ("Local Bernsen".equals(autoLocalMethod)) {
			// The image-wide min and max decide low-contrast windows below.
			int max = (int) ip.getMax();
			int min = (int) ip.getMin();
			ImageProcessor aip = ip.duplicate();
			ImageProcessor bip = ip.duplicate();
			rank.rank(aip, radius, RankFilters.MAX);
			rank.rank(bip, radius, RankFilters.MIN);
			short[] apix = (short[]) aip.getPixels();
			short[] bpix = (short[]) bip.getPixels();
			for (int x = 0; x < mask.length; x++) {
				// When the local range is below parameter1, the window counts as uniform and is
				// classified by comparing its mid-level with the image-wide mid-level; otherwise
				// the pixel is compared with the local mid-level.
				if ((apix[x] & 0xffff) - (bpix[x] & 0xffff) < parameter1) {
					mask[x] = (byte) (((apix[x] & 0xffff) + (bpix[x] & 0xffff)) / 2 >= (max + min) / 2 ? 255 : 0);
				} else {
					mask[x] = (byte) ((pix[x] & 0xffff) >= ((apix[x] & 0xffff) + (bpix[x] & 0xffff)) / 2 ? 255 : 0);
				}
			}
		} else if ("Local Mean".equals(autoLocalMethod)) {
			ImageProcessor mean = ip.duplicate();
			rank.rank(mean, radius, RankFilters.MEAN);
			short[] meanPix = (short[]) mean.getPixels();
			for (int x = 0; x < mask.length; x++) {
				// With local mean 200 and parameter1 5, pixels above 195 get 255.
				mask[x] = (byte) ((pix[x] & 0xffff) > (meanPix[x] & 0xffff) - parameter1 ? 255 : 0);
			}
		} else if ("Local Median".equals(autoLocalMethod)) {
			ImageProcessor median = ip.duplicate();
			rank.rank(median, radius, RankFilters.MEDIAN);
			short[] medianPix = (short[]) median.getPixels();
			for (int x = 0; x < mask.length; x++) {
				mask[x] = (byte) ((pix[x] & 0xffff) > (medianPix[x] & 0xffff) - parameter1 ? 255 : 0);
			}
		} else if ("Local Niblack".equals(autoLocalMethod)) {
			// The variance is taken on a float copy so it keeps fractional values.
			ImageProcessor a = ip.convertToFloat();
			rank.rank(a, radius, RankFilters.VARIANCE);
			float[] variancePix = (float[]) a.getPixels();
			ImageProcessor b = ip.duplicate();
			rank.rank(b, radius, RankFilters.MEAN);
			short[] meanPix = (short[]) b.getPixels();
			for (int x = 0; x < mask.length; x++) {
				// With mean 200, variance 100 (sd 10), parameter1 -0.2 and parameter2 0, the level
				// is 198.
				mask[x] = (byte) ((pix[x] & 0xffff) > (meanPix[x] & 0xffff) + parameter1 * Math.sqrt(variancePix[x]) - parameter2 ? 255 : 0);
			}
		}
		int w = ip.getWidth();
		int h = ip.getHeight();
		// The mask array becomes the processor's pixel array directly.
		return new ByteProcessor(w, h, mask);
	}

	/**
	 * Builds a global AutoThresholder mask, dilates it by 1.5 times the radius, and XORs it with a
	 * mask of pixels darker than the blurred local min/max midpoint (m = 0.5). Holes in the result
	 * are then filled. With radius 10, the blur sigma is 5 and the dilation radius is 15.
	 */
	public static ImageProcessor getLocalAutoThresholdedMask2(ImageProcessor ip, int index, int localRadius,
			boolean darkBackground) {
		String[] methods = AutoThresholder.getMethods();
		String method = index >= 0 && index < methods.length ? methods[index] : methods[0];
		int w = ip.getWidth();
		int h = ip.getHeight();
		ImageProcessor min = ip.duplicate();
		ImageProcessor max = ip.duplicate();
		ImageProcessor bin = ip.duplicate();
		bin.setAutoThreshold(AutoThresholder.Method.valueOf(method), false);
		// Thresholds at the upper threshold level chosen by setAutoThreshold.
		bin.threshold((int) bin.getMaxThreshold());
		bin = bin.convertToByte(false);
		if (!darkBackground) {
			bin.invert();
		}
		RankFilters rank = new RankFilters();
		rank.rank(min, localRadius, RankFilters.MIN);
		rank.rank(max, localRadius, RankFilters.MAX);
		GaussianBlur gb = new GaussianBlur();
		gb.blurGaussian(min, localRadius / 2, localRadius / 2, 0.01);
		gb.blurGaussian(max, localRadius / 2, localRadius / 2, 0.01);
		dilate(bin, (int) (localRadius * 1.5));
		double m = 0.5;
		short[] pix = (short[]) ip.getPixels();
		short[] minPix = (short[]) min.getPixels();
		short[] maxPix = (short[]) max.getPixels();
		byte[] mask = new byte[pix.length];
		for (int x = 0; x < mask.length; x++) {
			mask[x] = (byte) (pix[x] < (minPix[x] + maxPix[x]) * m ? 255 : 0);
		}
		bin = applyMask(bin, new ByteProcessor(w, h, mask));
		bin.invertLut();
		fillHoles(bin, 255, 0);
		return bin;
	}

	/**
	 * Estimates the background with a mean filter followed by a Gaussian blur of sigma radius/2.
	 * On a dark background it subtracts the background from the image. On a light background it
	 * subtracts the image from the background and inverts the result. Processor types without a
	 * matching blitter return the unchanged duplicate.
	 */
	public static ImageProcessor removeLocalBackground(ImageProcessor ip, int radius, boolean darkBackground) {
		ImageProcessor aip = ip.duplicate();
		ImageProcessor bip = aip.duplicate();
		RankFilters rank = new RankFilters();
		rank.rank(bip, radius, RankFilters.MEAN);
		GaussianBlur gb = new GaussianBlur();
		gb.blurGaussian(bip, radius / 2, radius / 2, 0.01);
		ImageProcessor aref = darkBackground ? aip : bip;
		ImageProcessor bref = darkBackground ? bip : aip;
		Blitter blit = null;
		if (aref instanceof ShortProcessor) {
			blit = new ShortBlitter((ShortProcessor) aref);
		} else if (aref instanceof ByteProcessor) {
			blit = new ByteBlitter((ByteProcessor) aref);
		} else if (aref instanceof FloatProcessor) {
			blit = new FloatBlitter((FloatProcessor) aref);
		} else if (aref instanceof ColorProcessor) {
			blit = new ColorBlitter((ColorProcessor) aref);
		}
		if (blit != null) {
			blit.copyBits(bref, 0, 0, Blitter.SUBTRACT);
			if (!darkBackground) {
				aref.invert();
			}
			aip = aref;
		}
		return aip;
	}

	public static ImageProcessor applyTreatment(ImageProcessor ip, String imageFilter) {
		return applyTreatment(ip, null, imageFilter);
	}

	/**
	 * An empty filter string returns the same processor, not a copy; otherwise ImPlus filters a
	 * copy, with the cloned ROI attached to it.
	 */
	public static ImageProcessor applyTreatment(ImageProcessor ip, Roi roi, String imageFilter) {
		if (imageFilter.length() > 0) {
			ImagePlus imp = new ImagePlus("temp", ip.duplicate());
			if (roi != null) {
				imp.setRoi((Roi) roi.clone());
			}
			ImPlus.applyTreatment(imp, imageFilter);
			ip = imp.getProcessor();
			imp.flush();
		}
		return ip;
	}

	/**
	 * The iteration value is used as the radius of the max filter, not as a repeat count.
	 */
	public static void dilate(ImageProcessor mask, int iteration) {
		new RankFilters().rank(mask, iteration, RankFilters.MAX);
	}

	public static void erode(ImageProcessor mask, int iteration) {
		new RankFilters().rank(mask, iteration, RankFilters.MIN);
	}

	/**
	 * Fills the ROI as 255 in a blank mask the same size as ip, so the two pixel arrays line up
	 * index by index.
	 */
	public static ImageProcessor dilate(ImageProcessor ip, Roi roi, boolean checkSkeleton) {
		ByteProcessor mask = new ByteProcessor(ip.getWidth(), ip.getHeight());
		mask.setValue(255);
		mask.fill(roi);
		mask.invertLut();
		return dilate(ip, mask, checkSkeleton);
	}

	/**
	 * Keeps the nonzero pixels of ip that lie inside roi. Without the skeleton check it dilates
	 * once. With it, it dilates twice and then keeps only pixels inside roi that are off the
	 * skeleton of the inverted intersection. Non-byte input is returned unchanged.
	 */
	public static ImageProcessor dilate(ImageProcessor ip, ImageProcessor roi, boolean checkSkeleton) {
		if (ip instanceof ByteProcessor) {
			ByteProcessor mask = (ByteProcessor) ip.duplicate();
			byte[] pix = (byte[]) mask.getPixels();
			byte[] roiPix = (byte[]) roi.getPixels();
			for (int x = 0; x < pix.length; x++) {
				pix[x] = pix[x] != 0 && roiPix[x] != 0 ? (byte) 255 : (byte) 0;
			}
			mask.setPixels(pix);
			if (!checkSkeleton) {
				mask.dilate();
				return mask;
			}
			ByteProcessor skl = (ByteProcessor) mask.duplicate();
			skl.invert();
			skl.skeletonize();
			mask.dilate();
			mask.dilate();
			byte[] pix2 = (byte[]) mask.getPixels();
			byte[] skl2 = (byte[]) skl.getPixels();
			for (int x = 0; x < pix2.length; x++) {
				pix2[x] = pix2[x] != 0 && roiPix[x] != 0 && skl2[x] == 0 ? (byte) 255 : (byte) 0;
			}
			mask.setPixels(pix2);
			return mask;
		}
		return ip;
	}

	/**
	 * Starts from the XOR of bp and mp. Each dilation grows that result and masks it against bp
	 * again. The Voronoi lines of the undilated XOR are then cut out of the grown mask.
	 */
	public static ImageProcessor applyVoronoiD(ImageProcessor bp, ImageProcessor mp, int dilations) {
		ImageProcessor dist = applyMask(bp, mp);
		if (dilations > 0) {
			ImageProcessor tempDist = dist.duplicate();
			for (int i = 0; i < dilations; i++) {
				tempDist = dilateAndMask(bp, tempDist);
			}
			return applyVoronoi(tempDist, dist);
		}
		return dist;
	}

	public static ImageProcessor applyVoronoi(ImageProcessor bp, ImageProcessor mp) {
		bp = bp.duplicate();
		ImageProcessor voronoi = getVoronoi(mp);
		// A constant Voronoi image has no dividing lines, so the mask is only smoothed by a dilate
		// followed by an erode.
		if (voronoi.getMin() != voronoi.getMax()) {
			bp.copyBits(voronoi, 0, 0, Blitter.SUBTRACT);
		} else {
			bp.dilate();
			bp.erode();
		}
		return bp;
	}

	public static ImageProcessor applyMask(ImageProcessor ip, ImageProcessor mask) {
		ImageProcessor dist = mask.duplicate();
		// On 0/255 masks this keeps pixels set in exactly one input; 255 XOR 255 gives 0.
		dist.copyBits(ip, 0, 0, Blitter.XOR);
		return dist;
	}

	public static ImageProcessor dilateAndMask(ImageProcessor mask, ImageProcessor dist) {
		dist = dist.duplicate();
		dist.dilate();
		return applyMask(mask, dist);
	}

	public static ImageProcessor getVoronoi(ImageProcessor ip) {
		EDM edm = new EDM();
		ByteProcessor ip2 = (ByteProcessor) ip.duplicate().convertToByte(false);
		ImagePlus imp = new ImagePlus("temp", ip2);
		// EDM's "voronoi" output holds nonzero values on the lines between particles. threshold(0)
		// turns every positive value into 255, and skeletonize thins the lines to one pixel.
		edm.setup("voronoi", imp);
		edm.run(ip2);
		ip2.threshold(0);
		ip2.skeletonize();
		ByteProcessor ip3 = (ByteProcessor) ip2.duplicate();
		imp.flush();
		return ip3;
	}

	public String toString() {
		return stamp;
	}

	public ImageProcessor getImageProfile(Roi roi, int lineWidth) {
		ImageProcessor srcIp = getProcessor();
		return srcIp != null ? getImageProfile(srcIp, roi, lineWidth) : null;
	}

	public static ImageProcessor getImageProfile(ImageProcessor ip, Roi roi, int lineWidth, int offset) {
		return getImageProfile(ip, getRoiOffset(roi, offset), lineWidth);
	}

	/**
	 * A polyline is straightened across lineWidth; any other ROI type is cropped to its bounds.
	 * The result is converted back to the source bit depth. If straightening fails, a blank 1 x
	 * lineWidth processor of a matching type is returned.
	 */
	public static ImageProcessor getImageProfile(ImageProcessor srcIp, Roi roi, int lineWidth) {
		if (roi != null && srcIp != null) {
			ImageProcessor ip = srcIp.duplicate();
			if (roi.getType() == Roi.POLYLINE) {
				ImagePlus imp = new ImagePlus("", ip);
				imp.setRoi(roi);
				ip = new Straightener().straighten(imp, roi, lineWidth);
				imp.close();
				imp.flush();
			} else {
				ip.setRoi(roi);
				ip = ip.crop();
			}
			if (ip != null) {
				TypeConverter converter = new TypeConverter(ip, false);
				if (srcIp instanceof ShortProcessor) {
					ip = converter.convertToShort();
				} else if (srcIp instanceof ByteProcessor) {
					ip = converter.convertToByte();
				} else if (srcIp instanceof ColorProcessor) {
					ip = converter.convertToRGB();
				}
			} else {
				ip = getNewProcessor(srcIp, 1, lineWidth);
			}
			return ip;
		}
		return null;
	}

	public static double[] getProfil(Roi roi, ImageProcessor ip) {
		return getProfil(roi, ip, 1);
	}

	public static double[] getProfil(Roi roi, ImageProcessor ip, double strokeWidth) {
		ImagePlus imp = new ImagePlus("", ip);
		double[] profil = getProfil(roi, imp, strokeWidth);
		imp.flush();
		return profil;
	}

	public static double[] getProfil(Roi roi, ImagePlus imp) {
		return getProfil(roi, imp, 1);
	}

	public static double[] getProfil(Roi roi, ImagePlus imp, double strokeWidth) {
		if (roi instanceof PolygonRoi) {
			PolygonRoi proi = (PolygonRoi) roi.clone();
			// The ROI is refitted unless it is already spline-fit at about one point per pixel.
			// With length 100 and 120 coordinates, |1 - 0.83| = 0.17 < 0.5, so the fit is kept.
			// Fewer than 2 coordinates after fitting gives an empty array.
			if (!proi.isSplineFit() || !(Math.abs(1 - proi.getLength() / proi.getNCoordinates()) < 0.5)) {
				proi.fitSplineForStraightening();
			}
			if (proi.getNCoordinates() >= 2) {
				proi.setStrokeWidth(strokeWidth);
				imp.setRoi(proi);
				ProfilePlot profile = new ProfilePlot(imp, false);
				double[] y = profile.getProfile();
				// Removes the temporary ROI so the ImagePlus is left as it was received.
				imp.deleteRoi();
				return y;
			}
		}
		double[] p = new double[0];
		return p;
	}

	/**
	 * Always returns a clone. Only polylines with a nonzero offset are reshaped, through
	 * DoublePolygon.resize. Position 0 unbinds the ROI from any particular slice.
	 */
	public static Roi getRoiOffset(Roi roi, int offset) {
		Roi roiOffset = (Roi) roi.clone();
		if (roi.getType() == Roi.POLYLINE) {
			if (offset != 0) {
				DoublePolygon poly = new DoublePolygon(roi);
				poly.resize(3, offset);
				roiOffset = poly.getRoi();
			}
		}
		roiOffset.setPosition(0);
		return roiOffset;
	}

	public void resize(double stepRatio, int interpolation) {
		setProcessor(resize(getProcessor(), stepRatio, interpolation));
	}

	public static ImageProcessor resize(ImageProcessor srcIp, double stepRatio, int interpolation) {
		// Sets the interpolation on the caller's processor. The sizes are truncated, so a ratio of
		// 0.5 on a width of 101 gives 50.
		srcIp.setInterpolationMethod(interpolation);
		return srcIp.resize((int) (stepRatio * srcIp.getWidth()), (int) (stepRatio * srcIp.getHeight()));
	}

	/**
	 * Builds a float image with one column per line point and lineWidth rows sampled by
	 * interpolation. A virtual point is mirrored before the first point so that the first segment
	 * has a direction. For points (0,0) and (1,0), the previous point is (-1,0).
	 */
	public static ImageProcessor straightenLine(DoublePolygon line, ImageProcessor srcIp, int lineWidth) {
		ImageProcessor ip2;
		int length = line.npoints;
		if (length < 2) {
			return null;
		}
		int width = lineWidth;
		int nPoints = length;
		ip2 = new FloatProcessor(nPoints, width);
		/* draw lines from previousX,Y to currentX,Y */
		double x1, y1, x2, y2;
		double previousX = line.xpoints[0] - (line.xpoints[1] - line.xpoints[0]); // Center line on first point
		double previousY = line.ypoints[0] - (line.ypoints[1] - line.ypoints[0]);
		double nextX, nextY;
		double new_x, new_y, x_inc, y_inc;
		if (width == 1) {
			ip2.putPixelValue(0, 0, srcIp.getInterpolatedValue(previousX, previousY));
		}
		for (int i = 0; i < nPoints; i++) {
			x1 = previousX;
			y1 = previousY;
			x2 = nextX = line.xpoints[i];
			y2 = nextY = line.ypoints[i];
			if (width == 1) {
				ip2.putPixelValue(i, 0, srcIp.getInterpolatedValue(nextX, nextY));
			} else {
				double dx = x2 - x1;
				double dy = y1 - y2;
				double length2 = (float) Math.sqrt(dx * dx + dy * dy);
				// For a horizontal segment, dx = 1 and dy = 0, so nxu = 1 and nyu = 0. Sampling
				// then starts at y2 - width/2 and steps one pixel in y for each row.
				double nxu = dx / length2; // normalized x and y components
				double nyu = dy / length2;
				// sample across the line, perpendicular to the segment direction
				new_x = x2 - nyu * width / 2.0;
				new_y = y2 - nxu * width / 2.0;
				x_inc = nyu;
				y_inc = nxu;

				for (int y = 0; y < width; y++) {
					ip2.putPixelValue(i, y, srcIp.getInterpolatedValue(new_x, new_y));
					new_x += x_inc;
					new_y += y_inc;
				}
			}
			previousX = nextX;
			previousY = nextY;
		}
		return ip2;
	}

	public boolean isBinary() {
		return getProcessor() instanceof ByteProcessor && ((ByteProcessor) getProcessor()).isBinary();
	}

	public static boolean isBinary(ImageProcessor ip) {
		return ip instanceof ByteProcessor && ((ByteProcessor) ip).isBinary();
	}

	public void setTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

	public String getTitle() {
		return shortTitle;
	}

	public void setMetaData(String longTitle) {
		this.longTitle = longTitle;
	}

	public String getMetaData() {
		return longTitle;
	}
	
	public void setRoi() {
		rois = new ListOfRoi();
		// Rebuilds the ROI list from the current processor, replacing any previous list.
		rois.set(getProcessor());
	}
	
	/**
	 * Any type other than byte or float, RGB included, gets a 16-bit processor.
	 */
	public static ImageProcessor getNewProcessor(ImageProcessor srcIp, int width, int height) {
		if (srcIp instanceof ByteProcessor) {
			return new ByteProcessor(width, height);
		} else if (srcIp instanceof FloatProcessor) {
			return new FloatProcessor(width, height);
		} else {
			return new ShortProcessor(width, height);
		}
	}
	
	/**
	 * Works column by column, with zero pixels treated as missing (NaN). Type 0 copies the centred
	 * band of workingHeight rows; for h = 20 and workingHeight 6 that is rows 7 to 12. Types 1 to
	 * 4 fill a column of type2Height rows with the column's max, min, mean or median.
	 */
	public static ImageProcessor getSubProfile(ImageProcessor ip, int subAreaHeight, int type, int type2Height) {

		int h = ip.getHeight();
		int w = ip.getWidth();
		int workingHeight = Math.min(subAreaHeight, h);
		if (workingHeight <= 0) {
			return ip;
		}
		int resultWidth = w;
		int resultHeight = type == 0 ? workingHeight : type2Height;
		ImageProcessor subIp = getNewProcessor(ip, resultWidth, resultHeight);
		int start, stop;
		double[] p = new double[h];
		double[] sub = new double[resultHeight];
		for (int x = 0; x < resultWidth; x++) {
			// sub-area profil
			for (int y = 0; y < h; y++) {
				p[y] = ip.getPixelValue(x, y);
				p[y] = p[y] == 0 ? Double.NaN : p[y];
			}
			// 0: centered profile, 1: max, 2: min, 3: mean, 4: median
			switch (type) {
			case 0:
				start = h / 2 - workingHeight / 2;
				stop = start + workingHeight;
				sub = Arrays.copyOfRange(p, start, stop);
				break;
			case 1:
				Arrays.fill(sub, Geometry.max(p));
				break;
			case 2:
				Arrays.fill(sub, Geometry.min(p));
				break;
			case 3:
				Arrays.fill(sub, Geometry.mean(p));
				break;
			case 4:
				Arrays.fill(sub, Geometry.median(p));
				break;
			// Other type values leave sub as it is, so those columns are written from its current
			// contents.
			default:
				break;
			}
			for (int y = 0; y < resultHeight; y++) {
				subIp.putPixelValue(x, y, sub[y]);
			}
		}
		return subIp;
	}
	
	/**
	 * Flood-fills every background pixel reachable from the image border with 127. Pixels still
	 * not 127 become fg, so enclosed background holes turn into foreground, and the marked pixels
	 * return to bg. The processor must hold byte pixels, and fg and bg must not be 127.
	 */
	public static void fillHoles(ImageProcessor ip, int fg, int bg) {
		int w = ip.getWidth();
		int h = ip.getHeight();
		int border = 0;
		FloodFiller ff = new FloodFiller(ip);
		ip.setColor(127);
		for (int y = 0; y < h; y++) {
			if (ip.getPixel(border, y) == bg) {
				ff.fill(border, y);
			}
			if (ip.getPixel(w - (border + 1), y) == bg) {
				ff.fill(w - (border + 1), y);
			}
		}
		for (int x = 0; x < w; x++) {
			if (ip.getPixel(x, border) == bg) {
				ff.fill(x, border);
			}
			if (ip.getPixel(x, h - (border + 1)) == bg) {
				ff.fill(x, h - (border + 1));
			}
		}
		byte[] pixels = (byte[]) ip.getPixels();
		int size = w * h;
		for (int i = 0; i < size; i++) {
			if (pixels[i] == 127) {
				pixels[i] = (byte) bg;
			} else {
				pixels[i] = (byte) fg;
			}
		}
	}
	
	/**
	 * Adds a one-pixel border of value doublePad; shrink removes exactly that border again.
	 */
	public static ImageProcessor expand(ImageProcessor ip, int doublePad) {
		ImageProcessor ip2 = ip.createProcessor(ip.getWidth() + 2, ip.getHeight() + 2);
		ip2.setColor(doublePad);
		ip2.fill();
		ip2.insert(ip, 1, 1);
		return ip2;
	}
	
	public static ImageProcessor shrink(ImageProcessor ip) {
		int w = ip.getWidth() - 2;
		int h = ip.getHeight() - 2;
		ImageProcessor ip2 = ip.createProcessor(w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				ip2.putPixel(x, y, ip.getPixel(x + 1, y + 1));
			}
		}
		return ip2;
	}
	
	public static ImageProcessor getMask(Roi roi) {
		// Works on a clone moved to the origin, so the caller's ROI keeps its location. The mask
		// covers only the ROI's bounding box.
		roi = (Roi) roi.clone();
		Rectangle r = roi.getBounds();
		roi.setLocation(0, 0);
		ByteProcessor mask = new ByteProcessor(r.width, r.height);
		mask.setValue(255);
		mask.fill(roi);
		return mask;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// ip is transient, so its pixel array is copied into ipPixel for the default serialization
		// to write.
		ipPixel = ip != null ? ip.getPixels() : null;
		out.defaultWriteObject();
	}
	
	public static boolean isAutoLocal(String method) {
		for (String autoLocal : ImProcessor.AUTO_LOCAL) {
			if (autoLocal.equals(method)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Unknown names return 0, the same as "Local MidGrey", so isAutoLocal is needed to tell the
	 * two apart.
	 */
	public static int getAutoLocalIndex(String method) {
		int i = 0;
		for (String autoLocal : ImProcessor.AUTO_LOCAL) {
			if (autoLocal.equals(method)) {
				return i;
			}
			i++;
		}
		
		/* default */
		return 0;
	}
}
