/*
 * Computes intensity statistics for images and regions with ImageJ ImageStatistics, wrapped in
 * Statistics objects. The constructor measures every channel of an ImPlus at one slice, cropping
 * each channel and the optional mask to the image ROI first, and stores one Statistics per
 * channel. getImageStatistics returns a stored entry or an empty Statistics. Static helpers
 * measure a processor over the whole image, a ROI (optionally rescaled), a separate mask, or the
 * background left after inverting a thresholded mask. getValue collects every channel's values
 * into a Property on first call and caches it.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.measure.Calibration;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Rectangle;
import java.io.Serializable;

public class ImStatistics implements Serializable
{
	private Statistics[] channels;
	private ImPlus image;
	/**
	 * Passed as the measurement options to every ImageStatistics.getStatistics call in this class.
	 */
	private final static int OPTIONS = 196638;
	/**
	 * Built on the first getValue call and reused afterward; channels are only set in the
	 * constructor.
	 */
	private Property value;

	public ImStatistics()
	{
		this(null, 0, null);
	}

	public ImStatistics(ImPlus image)
	{
		this(image, 0, null);
	}

	public ImStatistics(ImPlus image, int slice)
	{
		this(image, slice, null);
	}

	public ImStatistics(ImPlus image, int slice, ImageProcessor mask)
	{
		this.image = image;
		if (image != null)
		{
			Roi roi = image.getRoi();
			channels = new Statistics[image.nbChannel];
			for (int ch = 0; ch < image.nbChannel; ch++)
			{
				ImageProcessor ip = image.getProcessor(ch, slice);
				ImageProcessor mp = mask;
				// The mask is cropped with the same ROI so it stays pixel-aligned with the cropped
				// channel; setRoi changes the ROI on the caller's processor and mask.
				if (roi != null)
				{
					ip.setRoi(roi);
					ip = ip.crop();
					if (mp != null)
					{
						mp.setRoi(roi);
						mp = mp.crop();
					}
				}
				channels[ch] = getStatistics(ip, mp);
			}
		}
	}

	public Statistics getImageStatistics()
	{
		return image != null ? getImageStatistics(image.defaultChannel) : new Statistics();
	}

	public Statistics getImageStatistics(int ch)
	{
		// Any index out of range or unfilled slot gives a fresh empty Statistics, never null.
		return (channels != null && ch >= 0 && ch < channels.length && channels[ch] != null) ? channels[ch] : new Statistics();
	}

	public static Statistics getStatistics(ImageProcessor ip)
	{
		return getStatistics(ip, (Roi) null);
	}

	public static Statistics getStatistics(ImageProcessor ip, Roi roi)
	{
		return getStatistics(ip, roi, 1d);
	}

	public static Statistics getStatistics(ImageProcessor ip, Roi roi, double scale)
	{
		return new Statistics(getImStatistics(ip, roi, scale));
	}

	public static ImageStatistics getImStatistics(ImageProcessor ip, Roi roi, double scale)
	{
		if (roi != null)
		{
			if (scale == 1d)
			{
				// resetRoi afterward leaves ip without a ROI, so later calls on the same processor
				// measure the whole image again.
				ip.setRoi((Roi) roi.clone());
				ImageStatistics s = ImageStatistics.getStatistics(ip, OPTIONS, new Calibration());
				ip.resetRoi();
				return s;
			}
			else
			{
				// crop around the roi with a margin, rescale, then measure through a filled mask
				Rectangle b = roi.getBounds();
				// Example: ROI bounds at (10, 20), size 30x40, give a crop rectangle at (6, 16),
				// size 38x48; with scale 2 the crop is resized to 76x96 and the polygon is shifted
				// by (-6, -16) and then doubled.
				int margin = 4;
				ip.setRoi((int) b.getX() - margin, (int) b.getY() - margin, (int) b.getWidth() + 2 * margin, (int) b.getHeight() + 2 * margin);
				// getRoi returns the rectangle after clipping to the image, so the polygon is
				// shifted by the real crop origin even near an edge.
				Rectangle cr = ip.getRoi();
				ip = ip.crop();
				// Nearest-neighbour resizing copies pixel values instead of blending them, so the
				// measured values stay those of the source.
				ip.setInterpolationMethod(ImageProcessor.NONE);
				ip = ip.resize((int) (ip.getWidth() * scale), (int) (ip.getHeight() * scale));
				DoublePolygon rp = new DoublePolygon(roi);
				rp.translate(-cr.x, -cr.y);
				rp.scale(scale);
				roi = rp.getRoi();
				// The new byte mask is 0 outside the rescaled ROI and 255 inside it, and is the
				// same size as the resized crop.
				ImageProcessor mp = new ByteProcessor(ip.getWidth(), ip.getHeight());
				mp.setValue(255d);
				mp.fill(roi);
				return getMaskStatistics(ip, mp);
			}
		}
		else
		{
			return ImageStatistics.getStatistics(ip, OPTIONS, new Calibration());
		}
	}

	public static Statistics getStatistics(ImageProcessor ip, ImageProcessor mp)
	{
		// A null mask falls back to whole-image statistics.
		return mp != null ? new Statistics(getMaskStatistics(ip, mp)) : getStatistics(ip);
	}

	public static Statistics getBackgroundStatistics(ImageProcessor ip, boolean darkBackground)
	{
		return getBackgroundStatistics(ip, darkBackground, "Default");
	}

	public static Statistics getBackgroundStatistics(ImageProcessor ip, boolean darkBackground, String method)
	{
		Statistics bgStat = new Statistics();
		if (ip != null)
		{
			ImageProcessor mp = ImProcessor.getThresholdedMask(ip, method, 0, darkBackground, "");
			// The thresholded mask marks the foreground; inverting it makes the background the
			// measured region.
			mp.invert();
			return new Statistics(getMaskStatistics(ip, mp));
		}
		return bgStat;
	}

	public static ImageStatistics getMaskStatistics(ImageProcessor ip, ImageProcessor mp)
	{
		if (ip != null)
		{
			// Clearing the ROI makes the mask apply to the whole image, so mp must be the same
			// size as ip; the previous mask is restored after measuring.
			mp = mp.convertToByte(false);
			ImageProcessor mask = ip.getMask();
			ip.setRoi((Roi) null);
			ip.setMask(mp);
			ImageStatistics stat = ImageStatistics.getStatistics(ip, OPTIONS, new Calibration());
			ip.setMask(mask);
			return stat;
		}
		else
		{
			return new ImageStatistics();
		}
	}

	/**
	 * Returns the mean pixel value inside shape, or NaN when no pixel is inside; a rectangular
	 * shape has no mask, so every pixel in its bounds counts, and the ROI stays set on fp
	 * afterward.
	 */
	public static double getIntensity(ImageProcessor fp, Roi shape)
	{
		Rectangle bounds;
		double sum = 0d;
		double count = 0d;
		fp.setRoi(shape);
		bounds = fp.getRoi();
		ImageProcessor mask = fp.getMask();
		for (int r = bounds.y; r < bounds.y + bounds.height; r++)
		{
			for (int c = bounds.x; c < bounds.x + bounds.width; c++)
			{
				if (mask == null || mask.getPixel(c - bounds.x, r - bounds.y) != 0)
				{
					sum += fp.getf(c, r);
					count++;
				}
			}
		}
		return count > 0 ? sum / count : Double.NaN;
	}

	public Property getValue()
	{
		if (value == null)
		{
			value = new Property();
			for (int c = 0; channels != null && c < channels.length; c++)
			{
				if (channels[c] != null)
				{
					// Keys are one-based, so channel 0 is stored as "ch1".
					value.set("ch" + (c + 1), channels[c].getValue());
				}
			}
		}
		return value;
	}
}
