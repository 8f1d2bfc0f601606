package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.Wand;
import ij.io.RoiDecoder;
import ij.io.RoiEncoder;
import ij.plugin.RoiScaler;
import ij.process.ByteProcessor;
import ij.process.FloodFiller;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A list of ROIs that can be saved with the objects holding it, and the ROI helpers: tracing a
 * mask into ROIs, scaling ROIs, copying overlays. An Overlay itself cannot be serialized, so the
 * ROIs are written in ImageJ's ROI file format.
 */
public class ListOfRoi extends Overlay implements Serializable
{
	public ListOfRoi()
	{
		super();
	}

	public ListOfRoi(Roi[] rois)
	{
		super();
		if (rois != null)
		{
			for (Roi roi : rois)
			{
				if (roi != null)
				{
					add(roi);
				}
			}
		}
	}

	public ListOfRoi(Overlay overlay)
	{
		super();
		// This copies src's ROI objects, not clones of them, skipping any that appear twice.
		copyOverlay(this, overlay);
	}

	/**
	 * Replaces the content with the objects of a binary image (foreground: pixels other than 0).
	 */
	public void set(ImageProcessor ip)
	{
		clear();
		if (ip != null)
		{
			// Frame -1 leaves positions unset; offset 0 and scale 1 keep pixel coordinates.
			for (Roi roi : getRoi(ip, -1, 0, 0, 1, false))
			{
				add(roi);
			}
		}
	}

	public static Roi[] getRoi(ImageProcessor ip, int frame, int dx, int dy, double scale, boolean excludeOnEdges)
	{
		return getRoi(ip, frame, dx, dy, scale, excludeOnEdges, false);
	}

	/**
	 * Traces the 8-connected objects of a mask (pixels other than 0) inside the mask's ROI, in the
	 * order of their top-left pixel. The mask may be larger than the image by scale: the outlines
	 * are divided by scale, then moved by dx, dy. Objects touching the border of the traced area are
	 * left out with excludeOnEdges. With includeHoles an object also takes in the objects lying in
	 * its holes; without, those are traced on their own. A frame of 0 or more is set as the ROI's
	 * position (frame + 1).
	 */
	public static Roi[] getRoi(ImageProcessor ip, int frame, int dx, int dy, double scale, boolean excludeOnEdges, boolean includeHoles)
	{
		ArrayList<Roi> rois = new ArrayList<Roi>();
		if (ip == null)
		{
			return new Roi[0];
		}
		// The ROI is the whole image when none is set; its mask is null for a plain rectangle.
		Rectangle area = ip.getRoi();
		ImageProcessor areaMask = ip.getMask();
		int w = ip.getWidth();
		int h = ip.getHeight();
		// Working copy: 255 for the object pixels inside the area, 0 elsewhere; traced objects are
		// cleared from it.
		ByteProcessor work = new ByteProcessor(w, h);
		for (int y = area.y; y < area.y + area.height; y++)
		{
			for (int x = area.x; x < area.x + area.width; x++)
			{
				// Any non-zero value counts, whatever the bit depth. The area mask has the area's
				// size, hence the offset by area.x, area.y.
				if (ip.getPixelValue(x, y) != 0 && (areaMask == null || areaMask.get(x - area.x, y - area.y) != 0))
				{
					work.set(x, y, 255);
				}
			}
		}
		// Filling with 0 erases each traced object, so the scan never starts on it again.
		work.setColor(0);
		FloodFiller filler = new FloodFiller(work);
		Wand wand = new Wand(work);
		for (int y = area.y; y < area.y + area.height; y++)
		{
			for (int x = area.x; x < area.x + area.width; x++)
			{
				// Row-by-row scanning meets each object first at its top-left pixel, which sets
				// both the output order and where the wand starts.
				if (work.get(x, y) == 0)
				{
					continue;
				}
				// With both thresholds at 255 on the 0/255 copy, the wand takes exactly the object
				// pixels and follows the object's outer edge.
				wand.autoOutline(x, y, 255.0, 255.0, Wand.EIGHT_CONNECTED);
				// Only the first npoints entries are valid, and the wand's arrays are reused at
				// the next call.
				int[] xpoints = Arrays.copyOf(wand.xpoints, wand.npoints);
				int[] ypoints = Arrays.copyOf(wand.ypoints, wand.npoints);
				// PolygonRoi keeps the arrays it is given and makes them relative to its bounds.
				PolygonRoi traced = new PolygonRoi(Arrays.copyOf(xpoints, xpoints.length), Arrays.copyOf(ypoints, ypoints.length), xpoints.length, Roi.TRACED_ROI);
				if (includeHoles)
				{
					// Erasing the whole polygon also removes the objects lying in its holes, so
					// they are never traced on their own.
					work.fill(traced);
				}
				else
				{
					// Only the 8-connected pixels are erased, so objects inside holes stay and are
					// traced later.
					filler.fill8(x, y);
				}
				Rectangle r = traced.getBounds();
				// The object is already erased, so an excluded object is not met again. For
				// example, an object in the area's first column has r.x equal to area.x.
				if (excludeOnEdges && (r.x <= area.x || r.y <= area.y || r.x + r.width >= area.x + area.width || r.y + r.height >= area.y + area.height))
				{
					continue;
				}
				Roi roi = getRoi(xpoints, ypoints, xpoints.length, dx, dy, scale);
				if (frame >= 0)
				{
					// ROI positions count from 1 and frames from 0.
					roi.setPosition(frame + 1);
				}
				rois.add(roi);
			}
		}
		return rois.toArray(new Roi[0]);
	}

	/**
	 * A traced outline mapped back to image coordinates: x / scale + dx. At scale 1 it stays a
	 * traced (pixel edge) outline, otherwise it becomes a sub-pixel polygon.
	 */
	private static Roi getRoi(int[] xpoints, int[] ypoints, int n, int dx, int dy, double scale)
	{
		// Only an exact scale of 1 keeps integer pixel-edge coordinates.
		if (scale == 1)
		{
			int[] x = new int[n];
			int[] y = new int[n];
			for (int i = 0; i < n; i++)
			{
				x[i] = xpoints[i] + dx;
				y[i] = ypoints[i] + dy;
			}
			return new PolygonRoi(x, y, n, Roi.TRACED_ROI);
		}
		float[] x = new float[n];
		float[] y = new float[n];
		for (int i = 0; i < n; i++)
		{
			// For example, xpoint 21 at scale 2 with dx 5 gives 21 / 2 + 5 = 15.5.
			x[i] = (float) (xpoints[i] / scale + dx);
			y[i] = (float) (ypoints[i] / scale + dy);
		}
		return new PolygonRoi(x, y, n, Roi.POLYGON);
	}

	/**
	 * The ROI in the coordinates of an image enlarged by scale (ROI at x=10 with scale 2 lands at
	 * x=20). The given ROI is left unchanged.
	 */
	public static Roi getScaledRoi(Roi roi, double scale)
	{
		if (roi == null)
		{
			return null;
		}
		// The ROI is cloned even at scale 1, so the caller's ROI is never the one returned.
		Roi scaled = scale == 1 ? (Roi) roi.clone() : RoiScaler.scale(roi, scale, scale, false);
		// The position is copied over so the scaled ROI stays on the slice of the original.
		scaled.setPosition(roi.getPosition());
		return scaled;
	}

	/**
	 * The ROI in the coordinates of a crop of the image: the crop starts offsetX, offsetY pixels
	 * before the bounds' corner and is then enlarged by scale. For example bounds at x=10, offsetX 2
	 * and scale 2 take x=10 to (10 - 10 + 2) * 2 = 4.
	 */
	public static Roi getScaledRoi(Roi roi, Rectangle bounds, int offsetX, int offsetY, double scale)
	{
		if (roi == null)
		{
			return null;
		}
		Roi moved = (Roi) roi.clone();
		// Only the clone is moved.
		moved.translate(offsetX - bounds.x, offsetY - bounds.y);
		return getScaledRoi(moved, scale);
	}

	/**
	 * Adds to dest the ROIs of src that dest does not hold yet (the same objects, not copies). A
	 * null src adds nothing.
	 */
	public static void copyOverlay(Overlay dest, Overlay src)
	{
		if (dest != null && src != null)
		{
			Set<Roi> present = getRoiSet(dest);
			for (Roi roi : src.toArray())
			{
				// Set.add is false for a ROI already held, which also drops a ROI listed twice in
				// src.
				if (roi != null && present.add(roi))
				{
					dest.add(roi);
				}
			}
		}
	}

	/**
	 * Adds the ROIs of src to dest on the given position. A ROI on another position is added as a
	 * copy moved to that position, so src keeps its own.
	 */
	public static void copyOverlayPosition(Overlay dest, Overlay src, int position)
	{
		if (dest != null && src != null)
		{
			Set<Roi> present = getRoiSet(dest);
			for (Roi roi : src.toArray())
			{
				if (roi != null)
				{
					if (roi.getPosition() != position)
					{
						// The copy is moved, so src's ROI keeps its own position.
						roi = (Roi) roi.clone();
						roi.setPosition(position);
					}
					// A clone is always new to the identity set, so it is added even when dest
					// already holds an equal copy from an earlier call.
					if (present.add(roi))
					{
						dest.add(roi);
					}
				}
			}
		}
	}

	/**
	 * The ROIs of an overlay compared by identity: Roi.equals takes two ROIs of the same shape on
	 * different slices for one.
	 */
	private static Set<Roi> getRoiSet(Overlay overlay)
	{
		Set<Roi> set = Collections.newSetFromMap(new IdentityHashMap<Roi, Boolean>());
		for (Roi roi : overlay.toArray())
		{
			set.add(roi);
		}
		return set;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		ArrayList<byte[]> encoded = new ArrayList<byte[]>();
		for (Roi roi : toArray())
		{
			// A ROI the encoder returns no bytes for is left out of the saved list.
			byte[] bytes = roi != null ? RoiEncoder.saveAsByteArray(roi) : null;
			if (bytes != null)
			{
				encoded.add(bytes);
			}
		}
		// Written as one byte[][] that readObject casts back.
		out.writeObject(encoded.toArray(new byte[0][]));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Overlay is not Serializable, so its no-argument constructor has run and the list starts
		// empty; the ROIs are added back in their saved order.
		in.defaultReadObject();
		for (byte[] bytes : (byte[][]) in.readObject())
		{
			Roi roi = RoiDecoder.openFromByteArray(bytes);
			if (roi != null)
			{
				add(roi);
			}
		}
	}
}
