package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.io.Opener;
import ij.macro.Interpreter;
import ij.plugin.FolderOpener;
import ij.plugin.RGBStackMerge;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * The image a job works on: an Im (an open image, or the recipe to open it again from its files)
 * read by channel and slice, with the masks for detection, and the overlay layers that lists draw
 * on it. Its channels may also come from separate single-channel images (set).
 */
public class ImPlus extends Im implements OverlayListener
{
	public int width;
	public int height;
	/** The first channel that holds an image; its statistics are the image's own. */
	public int defaultChannel;
	/** What was last put on the image's overlay (setOverlay), or the sum of the layers. */
	public transient Overlay overlayTotal;
	/** Set by setTitle; the image's own title otherwise. */
	private String title;
	/** One image per channel when the channels come from separate images; null otherwise. */
	private ImPlus[] channels;
	/** One layer per list drawing on the image, by the list's id. */
	private transient LinkedHashMap<String, ImOverlay> overlays;
	/**
	 * Transient, like the layers: after reading from a stream nothing is selected and the overlay
	 * shows.
	 */
	private transient Overlay overlaySelected;
	private transient boolean overlayHidden;

	/**
	 * Only files Opener reports as one of these types count as images in containsImages.
	 */
	private static final int[] IMAGE_FILE_TYPES = { Opener.TIFF, Opener.DICOM, Opener.FITS, Opener.PGM, Opener.JPEG, Opener.GIF, Opener.BMP,
			Opener.PNG, Opener.TIFF_AND_DICOM, Opener.AVI };

	public ImPlus()
	{
		super();
	}

	public ImPlus(ImagePlus img)
	{
		super(img);
	}

	/**
	 * An image whose channel label is the given single-channel image.
	 */
	public ImPlus(int label, ImPlus image)
	{
		super();
		set(label, image);
	}

	/**
	 * Puts a single-channel image on channel label (0-based) and returns this image, which from then
	 * on reads its channels from the images put on them.
	 */
	public ImPlus set(int label, ImPlus image)
	{
		if (label >= 0 && image != null)
		{
			// Grows to label + 1 and keeps existing entries: length 2 and set(4, image) gives
			// length 5, with entries 2 and 3 null.
			channels = channels == null ? new ImPlus[label + 1] : (channels.length > label ? channels : Arrays.copyOf(channels, label + 1));
			channels[label] = image;
			setChannelProperties();
		}
		return this;
	}

	private void setChannelProperties()
	{
		// Null gaps count as channels, so channel numbers keep their positions.
		nbChannel = channels.length;
		nbSlice = 0;
		// The loop runs downward, so width, height and defaultChannel end up from the lowest
		// non-null channel; nbSlice is the largest of all.
		for (int c = channels.length - 1; c >= 0; c--)
		{
			if (channels[c] != null)
			{
				nbSlice = Math.max(nbSlice, channels[c].nbSlice);
				width = channels[c].width;
				height = channels[c].height;
				defaultChannel = c;
			}
		}
	}

	@Override
	public void setImageProperties()
	{
		super.setImageProperties();
		width = properties.getI("WIDTH", width);
		height = properties.getI("HEIGHT", height);
	}

	@Override
	public ImagePlus getImagePlus(boolean loadImage)
	{
		if (channels != null)
		{
			// Only the default channel's image stands for the whole.
			ImPlus image = channels[defaultChannel];
			return image != null ? image.getImagePlus(loadImage) : null;
		}
		return super.getImagePlus(loadImage);
	}

	public static ImPlus getImPlus(Object o)
	{
		if (o instanceof ImPlus)
		{
			return (ImPlus) o;
		}
		if (o instanceof ImagePlus)
		{
			return new ImPlus((ImagePlus) o);
		}
		return null;
	}

	/**
	 * A copy of the recipe, without the pixels: the copy opens its image when asked.
	 */
	@Override
	public ImPlus duplicate()
	{
		ImPlus copy = new ImPlus();
		copy.properties = properties.duplicate();
		copy.title = title;
		if (channels != null)
		{
			copy.channels = new ImPlus[channels.length];
			for (int c = 0; c < channels.length; c++)
			{
				copy.channels[c] = channels[c] != null ? channels[c].duplicate() : null;
			}
			copy.setChannelProperties();
		}
		return copy;
	}

	@Override
	public void load()
	{
		if (channels != null)
		{
			for (ImPlus image : channels)
			{
				if (image != null)
				{
					image.load();
				}
			}
			setChannelProperties();
		}
		else
		{
			super.load();
		}
	}

	@Override
	public void flush()
	{
		if (channels != null)
		{
			for (ImPlus image : channels)
			{
				if (image != null)
				{
					image.flush();
				}
			}
		}
		super.flush();
		// The next access opens the image again, as another ImagePlus whose stamp differs from the
		// one of the image flushed.
		properties.remove("STAMP");
	}

	/**
	 * Opens the images of another folder from now on. An image opened from a file or from ImageJ
	 * takes the images of the folder with the same extension (all of them without an extension).
	 */
	@Override
	public void setFolder(String folder)
	{
		if (channels != null)
		{
			for (ImPlus image : channels)
			{
				if (image != null)
				{
					image.setFolder(folder);
				}
			}
			return;
		}
		super.setFolder(folder);
		if (properties.getI("OPENING_MODE") != MODE_FILTER)
		{
			String name = properties.getS("FILENAME", "");
			// FILENAME "cell.tif" gives the filter ".tif"; a name with no dot, or only a leading
			// one, gives "", which takes every image.
			properties.set("FILTER", name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : "");
			properties.set("OPENING_MODE", MODE_FILTER);
		}
		// The image open in ImageJ is the one of the former folder.
		properties.remove("ID;STAMP");
	}

	public String getFolder()
	{
		if (channels != null)
		{
			// A null default channel gives "" rather than failing.
			return channels[defaultChannel] != null ? channels[defaultChannel].getFolder() : "";
		}
		return properties.getS("FOLDER", properties.getS("DIRECTORY", ""));
	}

	@Override
	public void updateDirectory(String oldPart, String newPart)
	{
		if (channels != null)
		{
			for (ImPlus image : channels)
			{
				if (image != null)
				{
					image.updateDirectory(oldPart, newPart);
				}
			}
		}
		else
		{
			super.updateDirectory(oldPart, newPart);
		}
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	@Override
	public String getTitle()
	{
		if (title != null)
		{
			return title;
		}
		if (channels != null)
		{
			return channels[defaultChannel] != null ? channels[defaultChannel].getTitle() : "";
		}
		return super.getTitle();
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public boolean isChannelActive(int channel)
	{
		if (channels != null)
		{
			return channel >= 0 && channel < channels.length && channels[channel] != null;
		}
		return channel >= 0 && channel < nbChannel;
	}

	public boolean isSliceActive(int slice)
	{
		return slice >= 0 && slice < nbSlice;
	}

	/**
	 * The image of one channel on one slice (both 0-based), opening the image if needed, or null.
	 * The slice runs along the frames when there are more frames than slices, as setSlice does. The
	 * processor shares the image's pixels.
	 */
	public ImageProcessor getProcessor(int channel, int slice)
	{
		if (channels != null)
		{
			// Each channel's image holds a single channel, so channel 0 is read from it.
			return isChannelActive(channel) ? channels[channel].getProcessor(0, slice) : null;
		}
		ImagePlus img = getImagePlus(true);
		int index = getStackIndex(img, channel, slice);
		// Index 0 means no image or a channel out of range.
		return index > 0 ? img.getStack().getProcessor(index) : null;
	}

	/**
	 * The stack index (1-based) of a channel and slice (0-based), 0 when there is none.
	 */
	private static int getStackIndex(ImagePlus img, int channel, int slice)
	{
		if (img != null && channel >= 0 && channel < img.getNChannels() && slice >= 0)
		{
			int[] dim = img.getDimensions();
			// getDimensions gives channels, slices and frames at 2, 3 and 4. With 1 slice and 10
			// frames, slice 4 reads frame 5.
			return dim[4] > dim[3] ? img.getStackIndex(channel + 1, 1, slice + 1) : img.getStackIndex(channel + 1, slice + 1, 1);
		}
		return 0;
	}

	/**
	 * The label of the image of a channel on a slice (the file it was read from, for the images of a
	 * folder), or "".
	 */
	@Override
	public String getSliceLabel(int slice, int channel)
	{
		if (channels != null)
		{
			return isChannelActive(channel) ? channels[channel].getSliceLabel(slice, 0) : "";
		}
		ImagePlus img = getImagePlus(false);
		int index = getStackIndex(img, channel, slice);
		String label = index > 0 ? img.getStack().getShortSliceLabel(index) : null;
		return label != null ? label : "";
	}

	/**
	 * The channels of one slice, null for an inactive channel.
	 */
	public ImageProcessor[] getChannelProcessors(int slice)
	{
		// Positions match channel numbers, including null gaps, so calculator rows address
		// channels by index.
		ImageProcessor[] ips = new ImageProcessor[nbChannel];
		for (int c = 0; c < nbChannel; c++)
		{
			ips[c] = isChannelActive(c) ? getProcessor(c, slice) : null;
		}
		return ips;
	}

	/**
	 * One ImProcessor per image of the stack, in stack order; null without an image.
	 */
	public static ImProcessor[] getProcessors(ImagePlus img)
	{
		if (img == null)
		{
			return null;
		}
		ImageStack stack = img.getStack();
		ImProcessor[] processors = new ImProcessor[stack.getSize()];
		for (int i = 0; i < processors.length; i++)
		{
			processors[i] = new ImProcessor(stack.getProcessor(i + 1));
		}
		return processors;
	}

	/**
	 * The mask to detect objects on one channel and slice: the channel thresholded with the settings
	 * (ImMask), at the threshold scale, within the area selected on the image. When the mask
	 * calculator has rows (THRESHOLD_CALCULATOR_ACTIONS), its last row gives the mask instead. The
	 * objects are moved by offsetX, offsetY.
	 */
	public ImMask getImMask(int channel, int slice, Parameter parameters, int offsetX, int offsetY)
	{
		ImageProcessor ip = getProcessor(channel, slice);
		if (ip == null)
		{
			return null;
		}
		ImMask mask = new ImMask(ip, offsetX, offsetY, parameters.thresholdScale, parameters);
		mask.setTitle(getTitle());
		Roi roi = getRoi();
		// Only an area selection limits detection; a line or point selection is ignored.
		mask.activeRoi = roi != null && roi.isArea() ? roi : null;
		Object actions = parameters.get("THRESHOLD_CALCULATOR_ACTIONS");
		if (actions instanceof ImMaskAction[] && ((ImMaskAction[]) actions).length > 0)
		{
			ImMaskAction[] rows = (ImMaskAction[]) actions;
			// Asking for the last row makes every row run; the same threshold scale keeps the
			// calculator's mask the size of the thresholded one.
			mask.setMask(ImMaskCalculator.getMask(rows.length, parameters.thresholdScale, getChannelProcessors(slice), rows));
		}
		return mask;
	}

	public ImStatistics getImStatistics(int slice, ImageProcessor mask)
	{
		return new ImStatistics(this, slice, mask);
	}

	/**
	 * The values of the pixels inside the ROI, row by row.
	 */
	public double[] getPixelList(Roi roi, int channel, int slice)
	{
		ImageProcessor ip = getProcessor(channel, slice);
		if (ip == null || roi == null)
		{
			return new double[0];
		}
		ip.setRoi(roi);
		Rectangle bounds = ip.getRoi();
		ImageProcessor mask = ip.getMask();
		// Sized for the whole bounding box, then trimmed: a 10×10 box around an oval keeps only
		// the pixels inside it.
		double[] values = new double[bounds.width * bounds.height];
		int n = 0;
		for (int y = bounds.y; y < bounds.y + bounds.height; y++)
		{
			for (int x = bounds.x; x < bounds.x + bounds.width; x++)
			{
				// The ROI mask is indexed from the box's corner; without a mask every pixel of the
				// box counts.
				if (mask == null || mask.getPixel(x - bounds.x, y - bounds.y) != 0)
				{
					values[n++] = ip.getPixelValue(x, y);
				}
			}
		}
		// The processor shares the image's pixels, so the ROI is cleared before others read it.
		ip.resetRoi();
		return Arrays.copyOf(values, n);
	}

	/**
	 * The image an object was measured on, as shown in the tables: its title, with the label of the
	 * channel's image on that slice when it has one.
	 */
	public TextValue getValue(int slice, int channel)
	{
		TextValue value = new TextValue(getTitle());
		String label = getSliceLabel(slice, channel);
		if (label.length() > 0)
		{
			value.set("label", label);
		}
		return value;
	}

	/**
	 * The size of a pixel, in the length unit (1 for an image that is not calibrated).
	 */
	public double getLengthCalibration()
	{
		return getCalibration().pixelWidth;
	}

	/**
	 * The length unit in short: "p" for pixels, "µm" for microns.
	 */
	public String getShortLengthUnit()
	{
		String unit = getCalibration().getUnit();
		// Only these spellings are shortened; any other unit comes back as it is.
		if (unit.equals("pixel") || unit.equals("pixels"))
		{
			return "p";
		}
		if (unit.equals("micron") || unit.equals("microns") || unit.equals("um"))
		{
			return IJ.micronSymbol + "m";
		}
		return unit;
	}

	public String getTimeUnit()
	{
		return getCalibration().getTimeUnit();
	}

	@Override
	public int getCurrentSlice()
	{
		return getCurrentSlice(getImagePlus(false));
	}

	/**
	 * The position (1-based) along the axis that setSlice moves: the frames when there are more
	 * frames than slices, else the slices. 1 without an image.
	 */
	public static int getCurrentSlice(ImagePlus img)
	{
		if (img != null)
		{
			int[] dim = img.getDimensions();
			// Same axis choice as getStackIndex, so the two agree on what a slice is.
			return dim[4] > dim[3] ? img.getFrame() : img.getSlice();
		}
		return 1;
	}

	// OVERLAYS

	/**
	 * The layer of the list with this id, drawn on the image as soon as it changes.
	 */
	public ImOverlay getOverlay(String id)
	{
		return getOverlay(id, false);
	}

	/**
	 * The layer of the list with this id. A silent layer is filled without being drawn; it is drawn
	 * once it is asked for again without silent, if it changed meanwhile.
	 */
	public ImOverlay getOverlay(String id, boolean silent)
	{
		// The layers are transient, so after reading from a stream the map is created again on
		// first use.
		overlays = overlays != null ? overlays : new LinkedHashMap<String, ImOverlay>();
		ImOverlay layer = overlays.get(id);
		if (layer == null)
		{
			layer = new ImOverlay();
			// Every change to the layer comes back through overlayChanged and redraws the image.
			layer.addOverlayListener(this);
			overlays.put(id, layer);
		}
		layer.setSilent(silent);
		return layer;
	}

	@Override
	public void overlayChanged()
	{
		updateOverlay();
	}

	/**
	 * Shows this overlay on the image in place of the layers.
	 */
	@Override
	public void setOverlay(Overlay overlay)
	{
		overlayTotal = overlay;
		super.setOverlay(overlay);
	}

	/**
	 * Puts the overlay on layer n, in place of what layer n held.
	 */
	public void setOverlay(int n, Overlay overlay)
	{
		// Silent while cleared and refilled, so the layer is not drawn half-filled.
		ImOverlay layer = getOverlay(String.valueOf(n), true);
		layer.clear();
		ListOfRoi.copyOverlay(layer, overlay);
		layer.setSilent(false);
	}

	/**
	 * The selected objects, drawn over the layers in the complementary colour.
	 */
	public void setOverlaySelected(Overlay overlay)
	{
		overlaySelected = overlay;
		updateOverlay();
	}

	/**
	 * Hides the layers and the selection, or shows them again.
	 */
	public void toggleOverlay()
	{
		overlayHidden = !overlayHidden;
		updateOverlay();
	}

	private void updateOverlay()
	{
		// Rebuilt from nothing each time: layers in the order first asked for, the selection last
		// so it lies on top.
		Overlay total = new Overlay();
		if (!overlayHidden)
		{
			if (overlays != null)
			{
				for (ImOverlay layer : overlays.values())
				{
					layer.copyToOverlay(total);
				}
			}
			if (overlaySelected != null)
			{
				for (Roi roi : overlaySelected.toArray())
				{
					if (roi != null)
					{
						// A clone, so recolouring does not change the selection's own ROIs. Red
						// (255,0,0) turns cyan (0,255,255); a ROI with no stroke colour keeps the
						// default.
						Roi selected = (Roi) roi.clone();
						Color c = roi.getStrokeColor();
						if (c != null)
						{
							selected.setStrokeColor(new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue()));
						}
						total.add(selected);
					}
				}
			}
		}
		// Through setOverlay, so overlayTotal holds the sum; while hidden it is an empty overlay.
		setOverlay(total);
	}

	// FILES

	/**
	 * Applies a treatment, ImageJ macro code, to the image in batch mode, and returns the image
	 * active when the macro ends (the given one, changed, unless the macro made another). An empty
	 * treatment leaves the image as it is.
	 */
	public static ImagePlus applyTreatment(ImagePlus img, String filter)
	{
		if (img != null && filter != null && filter.length() > 0)
		{
			ImagePlus result = new Interpreter().runBatchMacro(filter, img);
			// With no image from the macro, the given one is returned.
			return result != null ? result : img;
		}
		return img;
	}

	/**
	 * Whether the folder itself holds a file ImageJ opens as an image.
	 */
	public static boolean containsImages(File folder)
	{
		File[] files = folder != null ? folder.listFiles() : null;
		if (files != null)
		{
			Opener opener = new Opener();
			for (File file : files)
			{
				// Hidden files and subfolders are skipped; only the folder's own files are looked
				// at.
				if (file.isFile() && !file.isHidden())
				{
					int type = opener.getFileType(file.getPath());
					for (int imageType : IMAGE_FILE_TYPES)
					{
						if (type == imageType)
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Opens an image file without showing it; null when there is no such file.
	 */
	public static ImagePlus loadImagePlus(String path)
	{
		return path != null && new File(path).isFile() ? IJ.openImage(path) : null;
	}

	/**
	 * Opens the files as the channels of one image, in the given order.
	 */
	public static ImagePlus loadImagePlus(String[] paths)
	{
		ImagePlus[] images = new ImagePlus[paths.length];
		for (int i = 0; i < paths.length; i++)
		{
			images[i] = loadImagePlus(paths[i]);
		}
		return mergeChannels(images);
	}

	/**
	 * Opens the images of the folder whose name contains the filter (all of them with an empty
	 * filter) as one stack, in the order of their names; null when none matches.
	 */
	public static ImagePlus loadImagePlus(String folder, String filter)
	{
		if (folder == null || !new File(folder).isDirectory())
		{
			return null;
		}
		String[] names = new File(folder).list();
		// Checked first, so a folder with no match gives null instead of going to FolderOpener.
		String[] matching = names != null ? FolderOpener.getFilteredList(names, filter, null) : null;
		if (matching == null || matching.length == 0)
		{
			return null;
		}
		// An empty filter passes no option, so every image of the folder is opened.
		return FolderOpener.open(folder, filter != null && filter.length() > 0 ? "filter=" + filter : "");
	}

	/**
	 * Opens one stack per filter and takes them as the channels of one image.
	 */
	public static ImagePlus loadImagePlus(String folder, String[] filters)
	{
		ImagePlus[] images = new ImagePlus[filters.length];
		for (int i = 0; i < filters.length; i++)
		{
			images[i] = loadImagePlus(folder, filters[i]);
		}
		return mergeChannels(images);
	}

	/**
	 * One image made of the given images as channels (the image itself when there is one); null
	 * when one is missing or they cannot be merged.
	 */
	private static ImagePlus mergeChannels(ImagePlus[] images)
	{
		// One missing file or stack makes the whole result null, since the channel order would
		// shift.
		for (ImagePlus image : images)
		{
			if (image == null)
			{
				return null;
			}
		}
		if (images.length == 1)
		{
			return images[0];
		}
		// An empty array gives null.
		return images.length > 1 ? RGBStackMerge.mergeChannels(images, false) : null;
	}

	/**
	 * A stamp read from a file belongs to an ImagePlus of another session: the image is opened
	 * again from the recipe.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// The stream may hold no properties.
		if (properties != null)
		{
			properties.remove("STAMP");
		}
	}
}
