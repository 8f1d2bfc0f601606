package iu.ducret.MicrobeJ;

import ij.process.ImageProcessor;

/**
 * One row of the mask calculator: builds a mask from the channel images (ips) or from the masks
 * of the earlier rows (masks, indexed by row from 0), or returns null when it cannot.
 */
public interface ImMaskAction
{
	/**
	 * When a row runs, masks of its own row and the rows after it are still null.
	 */
	public ImageProcessor getMask(ImageProcessor[] ips, ImageProcessor[] masks);
}
