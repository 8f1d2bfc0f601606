/*
 * Im wraps an ImageJ ImagePlus together with a Property set that records how to find or reopen it:
 * the opening mode, the file path or folder and filter, and the title, ID and stamp. The image,
 * processors and listener lists are transient, so after deserialization the image has to be found
 * again from these properties. getImagePlus(boolean) is the central path. It keeps the cached
 * image while its toString matches the stored STAMP, otherwise searches open windows by title, and
 * otherwise reloads by opening mode. After each fetch it refreshes the dimension fields through
 * setImageProperties. The display helpers (show, overlay, slice, mouse and key listeners) all go
 * through that path and act only when both a window and a canvas exist.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.io.FileInfo;
import ij.measure.Calibration;

import java.awt.Image;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class Im implements Serializable
{
	/** Number of slices */
	public int nbSlice = 0;
	/** Number of channels */
	public int nbChannel = 1;
	/** Number of frames */
	public int nbFrame = 1;
	/** Number of dimensions */
	public int nbDimension = 1;
	/**
	 * Set by setImageProperties when the image has several channels and no more slices than
	 * frames; setOverlay then moves ROI positions onto the frame axis.
	 */
	private boolean frameStack = false;
	public boolean isHyperstack = false;

	/**
	 * Cached image; null until it is loaded or found, and again after flush.
	 */
	private transient ImagePlus img;
	/**
	 * Filled on the first getProcessors call and reused afterwards.
	 */
	private transient ImProcessor[] processors;
	/**
	 * Listeners registered here are reattached to the canvas by loadMouseListener each time the
	 * image is shown.
	 */
	private transient ArrayList<MouseListener> aMouseListener;
	private transient ArrayList<KeyListener> aKeyListener;
	public Property properties;

	/**
	 * Stored under OPENING_MODE and chosen by getImagePlus(Property, boolean) when reloading;
	 * MODE_EMPTY has no case there, so reloading yields null.
	 */
	public static final int MODE_EMPTY = 0;
	public static final int MODE_IMAGEPLUS = 1;
	public static final int MODE_FILEPATH = 2;
	public static final int MODE_FILTER = 3;
	/**
	 * Copy of the image's toString taken in setImageProperties; equals and toString compare
	 * against it.
	 */
	public String stamp;

	public Im() {
		setIm(MODE_EMPTY);
	}

	/**
	 * The image is assigned before setIm so setImageProperties can record its title, stamp, file
	 * location and dimensions.
	 */
	public Im(ImagePlus img) {
		this.img = img;
		setIm(MODE_IMAGEPLUS);
	}

	/**
	 * The key is set after setIm because, with no image yet, setImageProperties replaces
	 * properties with a fresh empty set.
	 */
	public Im(String filePath) {
		setIm(MODE_FILEPATH);
		properties.set("FILEPATH", filePath);
	}

	public Im(final String[] filePaths) {
		setIm(MODE_FILEPATH);
		properties.set("FILEPATH", filePaths);
	}

	public Im(String directory, String filter) {
		setIm(MODE_FILTER);
		properties.set("FOLDER", directory);
		properties.set("FILTER", filter);
	}

	public Im(String directory, String[] filters) {
		setIm(MODE_FILTER);
		properties.set("FOLDER", directory);
		properties.set("FILTER", filters);
	}

	/**
	 * Order matters: properties are rebuilt first and the mode is written last, so the mode
	 * survives whichever branch setImageProperties takes.
	 */
	public final void setIm(int mode) {
		aMouseListener = new ArrayList<>();
		setImageProperties();
		properties.set("OPENING_MODE", mode);
	}

	/**
	 * Only the image (through ImagePlus.duplicate) and the properties are copied; the counts,
	 * stamp and listeners keep the values that new Im() gives.
	 */
	public Im duplicate() {
		Im i = new Im();
		i.img = img != null ? img.duplicate() : null;
		i.properties = properties.duplicate();
		return i;
	}

	public void setFolder(String folder) {
		properties.set("FOLDER", folder);
	}

	public void load() {
		img = getImagePlus(true);
	}

	/**
	 * Show image in ImageJ
	 */
	public void show() {
		// If showing leaves no canvas, the cache is dropped and the image is fetched and shown
		// once more; listeners are reattached afterwards because they belong to the new canvas and
		// window.
		img = getImagePlus(true);
		if (img != null) {
			img.show();
			if (img.getCanvas() == null) {
				img = null;
				img = getImagePlus(true);
				if (img != null) {
					img.show();
				}
			}
			loadMouseListener();
		}
	}

	/**
	 * Unlike close, this also releases the pixel data and drops the cache, so the next
	 * getImagePlus call has to find or reload the image.
	 */
	public void flush() {
		if (img != null) {
			img.close();
			img.flush();
			img = null;
		}
	}

	public void close() {
		if (img != null) {
			img.close();
		}
	}
	
	public void log() {
		properties.log();
	}

	/**
	 * Gets the image title.
	 * 
	 * @return the ImageJ title, or the file name if no image is loaded
	 */
	public String getTitle() {
		if (img != null) {
			return img.getTitle();
		}
		return properties.getS("FILENAME", "");
	}

	public boolean isMultiChannel(ImagePlus img) {
		if (img != null) {
			// Index 2 of getDimensions is the channel count.
			return img.getDimensions()[2] > 1;
		}
		return false;
	}

	/**
	 * With an image, its values are merged into the existing property set, so keys written earlier
	 * (mode, paths) are kept. Without one, the whole set is replaced by an empty one. Example: 2
	 * channels, 1 slice, 10 frames gives nbSlice 10, frameStack true (1 <= 10 and 2 > 1) and
	 * isHyperstack true.
	 */
	public void setImageProperties() {
		if (img != null) {
			nbSlice = img.getImageStackSize();
			properties = properties == null ? new Property() : properties;
			properties.set(getImageProperties(img));
			stamp = properties.getS("STAMP", "");
			int[] dim = getDimension(img);
			nbChannel = dim[2];
			nbSlice = dim[6];
			nbFrame = dim[4];
			frameStack = dim[3] <= nbFrame && nbChannel > 1;
			nbDimension = dim[5];
			isHyperstack = nbDimension > 1 || nbChannel > 1;
		} else {
			properties = new Property();
		}
	}

	/**
	 * Extends ImageJ's five entries (width, height, channels, slices, frames) to seven. Example: 3
	 * channels only gives dim[5]=1 and dim[6]=1. 20 slices only gives dim[5]=1 and dim[6]=20. All
	 * axes at 1 gives dim[5]=0 and dim[6]=1. A null image gives an all-zero array of length six.
	 */
	public static int[] getDimension(ImagePlus img) {
		if (img != null) {
			// 2-4: channels, slices, frames; 5: non-singleton dimension count; 6: stack size
			int[] dim = Arrays.copyOf(img.getDimensions(), 7);
			dim[5] = 0;
			int max = 0;
			for (int d = 2; d <= 4; d++) {
				max = Math.max(max, dim[d]);
				if (dim[d] > 1) {
					dim[5]++;
				}
			}
			// With two or three axes above one, dim[6] takes the larger of slices and frames.
			if (dim[5] >= 2) {
				dim[6] = Math.max(dim[3], dim[4]);
			} else if (dim[2] > 1) {
				dim[6] = 1;
			} else {
				dim[6] = max;
			}
			return dim;
		}
		return new int[6];
	}

	/**
	 * Matches on identity, on the other Im's image equalling this one's, or on equal property
	 * sets. An ImagePlus matches by equality with this image or by its toString equalling the
	 * stamp. getImagePlus here may search open windows.
	 */
	public boolean equals(Object o) {
		if (o instanceof Im) {
			Im i = (Im) o;
			if (super.equals(o)) {
				return true;
			}
			if (i.getImagePlus() != null) {
				if (i.getImagePlus().equals(getImagePlus())) {
					return true;
				}
			}
			if (((Im) o).properties.equals(properties)) {
				return true;
			}
		} else if (o instanceof ImagePlus) {
			return o.equals(getImagePlus()) || o.toString().equals(stamp);
		}
		return false;
	}

	/**
	 * STAMP, the image's toString, is what later calls use to tell whether a cached or found image
	 * is still the same one. FILENAME and DIRECTORY are recorded only when original file info
	 * exists.
	 */
	public static Property getImageProperties(ImagePlus img) {
		Property properties = new Property();
		properties.set("TITLE", img.getTitle());
		properties.set("ID", img.getID());
		properties.set("STAMP", img.toString());
		properties.set("WIDTH", img.getWidth());
		properties.set("HEIGHT", img.getHeight());
		properties.set("NBFRAME", img.getNFrames());
		properties.set("NBCHANNEL", img.getNChannels());
		FileInfo fileInfo = img.getOriginalFileInfo();
		if (fileInfo != null) {
			properties.set("FILENAME", fileInfo.fileName != null ? fileInfo.fileName : "");
			properties.set("DIRECTORY", fileInfo.directory != null ? fileInfo.directory : "");
		}
		return properties;
	}

	public ImagePlus getImagePlus() {
		return getImagePlus(false);
	}

	public Image getImage() {
		ImagePlus img = getImagePlus();
		if (img != null) {
			return img.getImage();
		}
		return null;
	}

	/**
	 * A new fetch happens when nothing is cached, or when a non-empty STAMP differs from the
	 * cached image's toString. With loadImage false, only open windows are searched.
	 */
	public ImagePlus getImagePlus(boolean loadImage) {
		if (img == null || (!(img.toString().equals(properties.getS("STAMP"))) && properties.getS("STAMP").length() > 0)) {
			img = getImagePlus(properties, loadImage);
			if (img != null) {
				setImageProperties();
			}
		}
		return img;
	}

	/**
	 * A window with the stored TITLE is accepted if its ID or its stamp matches. Otherwise, and
	 * only when loadImage is true, the image is reloaded by mode. A reloaded image is kept only if
	 * no STAMP is stored or the stamps match; otherwise it is flushed and null is returned.
	 */
	public ImagePlus getImagePlus(Property properties, boolean loadImage) {
		ImagePlus result;
		result = WindowManager.getImage(properties.getS("TITLE"));
		if (result != null && (result.getID() == properties.getI("ID") || result.toString().equals(properties.getS("STAMP")))) {
			return result;
		}
		if (loadImage) {
			switch (properties.getI("OPENING_MODE")) {
				case MODE_IMAGEPLUS:
					// Directory and file name are joined without adding a separator.
					result = ImPlus.loadImagePlus(properties.getS("DIRECTORY") + properties.getS("FILENAME"));
				break;
				case MODE_FILEPATH:
					// FILEPATH holds either a single path or an array of paths, depending on the
					// constructor used.
					Object filePath = properties.get("FILEPATH");
					if (filePath instanceof String) {
						result = ImPlus.loadImagePlus((String) filePath);
					} else if (filePath instanceof String[]) {
						result = ImPlus.loadImagePlus((String[]) filePath);
					}
				break;
				case MODE_FILTER:
					Object filter = properties.get("FILTER");
					String folder = properties.getS("FOLDER");
					if (filter instanceof String) {
						result = ImPlus.loadImagePlus(folder, (String) filter);
					} else if (filter instanceof String[]) {
						result = ImPlus.loadImagePlus(folder, (String[]) filter);
					}
				break;
			}
			if (result != null) {
				if (!properties.contains("STAMP") || result.toString().equals(properties.getS("STAMP"))) {
					return result;
				} else {
					result.flush();
				}
			}
		}
		return null;
	}

	/**
	 * The image is loaded if needed, but only on the first call.
	 */
	public ImProcessor[] getProcessors() {
		this.processors = this.processors != null ? this.processors : ImPlus.getProcessors(getImagePlus(true));
		return this.processors;
	}

	/**
	 * DIRECTORY is rewritten when it is non-empty and either the folder is missing or, unless a
	 * FILTER is also set, DIRECTORY plus FILENAME is missing. Example: "/old/data/" with oldPart
	 * "/old" and newPart "/new" becomes "/new/data/"; if oldPart is absent, the directory becomes
	 * newPart.
	 */
	public void updateDirectory(String oldPart, String newPart) {
		String dirTemp = properties.getS("DIRECTORY");
		boolean set = false;
		if (dirTemp.length() > 0) {
			if (!(new File(dirTemp)).exists()) {
				set = true;
			} else if (!(properties.getS("DIRECTORY").length() > 0 && properties.getS("FILTER").length() > 0)
					&& properties.getS("DIRECTORY").length() > 0 && properties.getS("FILENAME").length() > 0) {
				if (!(new File(properties.getS("DIRECTORY") + properties.getS("FILENAME"))).exists()) {
					set = true;
				}
			}
		}
		if (set) {
			if (dirTemp.contains(oldPart)) {
				dirTemp = dirTemp.replace(oldPart, newPart);
			} else {
				dirTemp = newPart;
			}
			properties.set("DIRECTORY", dirTemp);
		}
	}

	/**
	 * Acts only on a shown image. A null overlay clears the display by setting an empty Overlay.
	 */
	public void setOverlay(Overlay overlay) {
		if (isShowing()) {
			ImagePlus img = getImagePlus(false);
			if (img != null) {
				if (overlay != null) { // add
					if (frameStack) {
						final Overlay newOverlay = new Overlay();
						final Roi[] rois = overlay.toArray();
						for (Roi roi : rois) {
							roi = (Roi) roi.clone();
							// Each cloned ROI's single position becomes its frame, with channel
							// and slice 0, so it shows on every channel of that frame.
							roi.setPosition(0, 0, roi.getPosition());
							newOverlay.add(roi);
						}
						img.setOverlay(newOverlay);
					} else {
						img.setOverlay(overlay);
					}
				} else { // remove
					img.setOverlay(new Overlay());
				}
			}
		}
	}

	/**
	 * The index goes to the frame axis when frames outnumber slices, and to the slice axis
	 * otherwise; the current channel is kept. Example: 1 slice and 50 frames, slice 7, gives
	 * position (channel, 1, 7).
	 */
	public static void setSlice(ImagePlus img, int slice) {
		if (img != null) {
			int[] dim = img.getDimensions();
			if (dim[4] > dim[3]) { // frame
				 img.setPosition(img.getChannel(), 1, slice);
			} else { // slice
				img.setPosition(img.getChannel(), slice, 1);
			}
		}
	}

	public void setSlice(int slice) {
		setSlice(getImagePlus(true), slice);
	}

	public void applyTreatment(String filter) {
		img = ImPlus.applyTreatment(getImagePlus(true), filter);
	}

	/**
	 * Reattaches every registered mouse and key listener to the current window and canvas.
	 */
	public void loadMouseListener() {
		if (aMouseListener != null) {
			for (MouseListener mouseListener : aMouseListener) {
				setMouseListener(mouseListener);
			}
		}
		if (aKeyListener != null) {
			for (KeyListener keyListener : aKeyListener) {
				setKeyListener(keyListener);
			}
		}
	}

	public void updateAndDraw() {
		if (isShowing()) {
			ImagePlus img = getImagePlus();
			if (img != null) {
				img.updateAndDraw();
			}
		}
	}

	public boolean isShowing() {
		return isShowing(getImagePlus());
	}

	public static boolean isShowing(ImagePlus img) {
		return img != null && img.getWindow() != null && img.getCanvas() != null;
	}

	public void setMouseListener(MouseListener l) {
		if (l != null) {
			if (isShowing()) {
				ImageCanvas canvas = getCanvas(false);
				if (canvas != null) {
					// Removing before adding keeps the same listener from being attached twice.
					canvas.removeMouseListener(l);
					canvas.addMouseListener(l);
				}
			}
		}
	}

	public void addMouseListener(MouseListener l) {
		aMouseListener = aMouseListener == null ? new ArrayList<>() : aMouseListener;
		// Only the first registration attaches the listener; repeats are ignored.
		if (!aMouseListener.contains(l)) {
			aMouseListener.add(l);
			setMouseListener(l);
		}
	}

	public void removeMouseListener(MouseListener l) {
		aMouseListener = aMouseListener == null ? new ArrayList<>() : aMouseListener;
		aMouseListener.remove(l);
		if (l != null) {
			if (isShowing()) {
				ImageCanvas canvas = getCanvas(false);
				if (canvas != null) {
					canvas.removeMouseListener(l);
				}
			}
		}
	}

	/**
	 * Checks the registered list, not the canvas.
	 */
	public boolean containsMouseListener(MouseListener l) {
		return aMouseListener.contains(l);
	}

	public void addKeyListener(KeyListener l) {
		if (l != null) {
			aKeyListener = aKeyListener == null ? new ArrayList<>() : aKeyListener;
			if (!aKeyListener.contains(l)) {
				aKeyListener.add(l);
			}
			// Unlike the mouse version, the listener is attached even when it was already
			// registered; setKeyListener removes it first, so it is not doubled.
			setKeyListener(l);
		}
	}

	public void setKeyListener(KeyListener l) {
		if (l != null) {
			if (isShowing()) {
				ImageWindow win = getWindow(false);
				ImageCanvas canvas = getCanvas(false);
				if (win != null && canvas != null) {
					// ImageJ's own key handler is detached so it does not act on keys meant for l;
					// l is removed first so it is not added twice.
					win.removeKeyListener(IJ.getInstance());
					canvas.removeKeyListener(IJ.getInstance());
					win.removeKeyListener(l);
					canvas.removeKeyListener(l);
					win.addKeyListener(l);
					canvas.addKeyListener(l);
				}
			}
		}
	}

	public void removeKeyListener(KeyListener l) {
		if (aKeyListener != null) {
			aKeyListener.remove(l);
		}
		if (l != null) {
			if (isShowing()) {
				ImageWindow win = getWindow(false);
				ImageCanvas canvas = getCanvas(false);
				if (win != null && canvas != null) {
					win.removeKeyListener(l);
					canvas.removeKeyListener(l);
					// ImageJ's handler is removed before it is added back, so it ends up attached
					// exactly once.
					win.removeKeyListener(IJ.getInstance());
					canvas.removeKeyListener(IJ.getInstance());
					win.addKeyListener(IJ.getInstance());
					canvas.addKeyListener(IJ.getInstance());
				}
			}
		}
	}

	public static boolean containsKeyListener(KeyListener[] keyListener, KeyListener listener) {
		for (KeyListener k : keyListener) {
			if (k.equals(listener)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Strips every key listener from window and canvas and restores only ImageJ's. The registered
	 * list is left as it is, so loadMouseListener would attach those listeners again.
	 */
	public void resetKeyListener() {
		ImageWindow win = getWindow(false);
		ImageCanvas canvas = getCanvas(false);
		if (win != null && canvas != null) {
			for (KeyListener kl : win.getKeyListeners()) {
				win.removeKeyListener(kl);
			}
			for (KeyListener kl : canvas.getKeyListeners()) {
				canvas.removeKeyListener(kl);
			}
			win.addKeyListener(IJ.getInstance());
			canvas.addKeyListener(IJ.getInstance());
		}
	}

	public ImageWindow getWindow(boolean loadImage) {
		ImagePlus img = getImagePlus(loadImage);
		if (img != null) {
			return img.getWindow();
		}
		return null;
	}

	public ImageCanvas getCanvas(boolean loadImage) {
		ImagePlus img = getImagePlus(loadImage);
		if (img != null) {
			return img.getCanvas();
		}
		return null;
	}

	public int getCurrentSlice() {
		// Reads the cached field directly, without the lookup that getImagePlus performs.
		return ImPlus.getCurrentSlice(img);
	}

	public boolean isBinary() {
		if (getImagePlus() != null) {
			return ImProcessor.isBinary(getImagePlus().getProcessor());
		}
		return false;
	}

	public Calibration getCalibration() {
		ImagePlus img = getImagePlus(false);
		if (img != null) {
			return img.getCalibration();
		}
		// With no image, an uncalibrated default is returned instead of null.
		return new Calibration();
	}

	public Roi getRoi() {
		ImagePlus img = getImagePlus(false);
		if (img != null) {
			return img.getRoi();
		}
		return null;
	}

	public void setRoi(Roi roi) {
		ImagePlus img = getImagePlus(false);
		if (img != null) {
			img.setRoi(roi);
		}
	}

	public String getSliceLabel(int slice) {
		return getSliceLabel(slice, 0);
	}

	public String getSliceLabel(int slice, int channel) {
		return "";
	}

	public String toString()
	{
		// Falls back to Object's form until setImageProperties has run with an image.
		return stamp != null ? stamp : super.toString();
	}
}
