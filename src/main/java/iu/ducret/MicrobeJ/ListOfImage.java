package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The images an object was measured on (settings, particle lists, results). An image is held once:
 * adding an image equal to one already held (Im.equals) adds nothing.
 */
public class ListOfImage implements Serializable
{
	private final ArrayList<ImPlus> images = new ArrayList<ImPlus>();

	public void add(ImPlus image)
	{
		// Nulls are ignored, and a duplicate is judged by ArrayList.contains, that is by equals.
		if (image != null && !contains(image))
		{
			images.add(image);
		}
	}

	public void addAll(ImPlus[] list)
	{
		if (list != null)
		{
			for (ImPlus image : list)
			{
				add(image);
			}
		}
	}

	public void addAll(ListOfImage list)
	{
		// Adding a list to itself is skipped; every image in it is already held.
		if (list != null && list != this)
		{
			addAll(list.toArray());
		}
	}

	public void clear()
	{
		images.clear();
	}

	public boolean remove(ImPlus image)
	{
		return images.remove(image);
	}

	public boolean contains(ImPlus image)
	{
		return images.contains(image);
	}

	public boolean contains(ImagePlus image)
	{
		if (image != null)
		{
			for (ImPlus i : images)
			{
				// An ImPlus is compared here with a plain ImagePlus through ImPlus.equals.
				if (i.equals(image))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The first image, or null when the list is empty.
	 */
	public ImPlus getImPlus()
	{
		return images.isEmpty() ? null : images.get(0);
	}

	public ImPlus[] toArray()
	{
		return images.toArray(new ImPlus[0]);
	}

	public int size()
	{
		return images.size();
	}

	public void show()
	{
		for (ImPlus image : toArray())
		{
			image.show();
		}
	}

	public void log()
	{
		for (int i = 0; i < images.size(); i++)
		{
			// Images are numbered from 1 in the log.
			IJ.log("image " + (i + 1) + ": " + images.get(i).getTitle());
			images.get(i).log();
		}
	}

	/**
	 * Points the images whose folder has moved to the new one (Im.updateDirectory).
	 */
	public void updateDirectory(String oldPart, String newPart)
	{
		for (ImPlus image : images)
		{
			image.updateDirectory(oldPart, newPart);
		}
	}

	public static void setOverlay(ImPlus[] images, Overlay overlay)
	{
		if (images != null)
		{
			for (ImPlus image : images)
			{
				if (image != null)
				{
					// The same Overlay object is set on every image; null entries are skipped.
					image.setOverlay(overlay);
				}
			}
		}
	}
}
