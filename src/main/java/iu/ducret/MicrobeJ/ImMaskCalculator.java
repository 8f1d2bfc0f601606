package iu.ducret.MicrobeJ;

import ij.process.ImageProcessor;

/**
 * Runs the mask calculator's rows in order on the channels of one slice. Each row's output is kept
 * under its row number, so later rows can read it ("Mask 1" is the output of row 1).
 */
public class ImMaskCalculator
{
	/**
	 * Returns the output of the 1-based row, or null when that row gives none. The channels are
	 * enlarged by scale first, so the masks match a detection thresholded at that scale.
	 */
	public static ImageProcessor getMask(int row, int scale, ImageProcessor[] channels, ImMaskAction[] actions)
	{
		if (channels == null || actions == null)
		{
			return null;
		}
		ImageProcessor[] ips = new ImageProcessor[channels.length];
		for (int c = 0; c < channels.length; c++)
		{
			// Resizing works on a copy, so the caller's processors are not passed to resize; at
			// scale 1 or less the same processors are used.
			ips[c] = channels[c] != null && scale > 1 ? ImProcessor.resize(channels[c].duplicate(), scale, ImageProcessor.BILINEAR) : channels[c];
		}
		ImageProcessor[] masks = new ImageProcessor[actions.length];
		// A row only needs the rows above it, so the loop stops at the row asked for.
		for (int i = 0; i < actions.length && i < row; i++)
		{
			// A null action leaves its row null, which later rows read as a missing mask.
			masks[i] = actions[i] != null ? actions[i].getMask(ips, masks) : null;
		}
		// Row 0, a negative row or one past the actions gives null: row 3 with 2 actions gives
		// null.
		return row >= 1 && row <= masks.length ? masks[row - 1] : null;
	}
}
