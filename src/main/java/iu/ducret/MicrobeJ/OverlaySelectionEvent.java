package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.Roi;
import ij.gui.Toolbar;

import java.awt.event.MouseEvent;

/**
 * A click or a drag on the canvas of an image of an edit list, made by MicrobeJTable from the
 * press and the release of the mouse. It holds the image, its ROI and slice at the release, and
 * finds the rows of the table whose items lie under the ROI, or under the click when there is no
 * ROI. A listener that handles the gesture itself consumes it, and the table then leaves its
 * selection as it is.
 */
public class OverlaySelectionEvent {

    private final EditListTableModel model;
    private final MouseEvent pressedEvent;
    private final MouseEvent releasedEvent;
    private final ImageCanvas canvas;
    private final ImagePlus image;
    private final Roi roi;
    private final int slice;
    private int[] selectedIndex;
    private boolean consumed;

    /**
     * pressedEvent may be null when no press was seen; the release then stands for both.
     */
    public OverlaySelectionEvent(EditListTableModel model, MouseEvent pressedEvent, MouseEvent releasedEvent) {
        this.model = model;
        // With no press, the start is the release point, so isPoint is true.
        this.pressedEvent = pressedEvent != null ? pressedEvent : releasedEvent;
        this.releasedEvent = releasedEvent;
        // The release must come from an ImageCanvas; otherwise the cast throws ClassCastException.
        this.canvas = (ImageCanvas) releasedEvent.getComponent();
        this.image = canvas.getImage();
        // The ROI and slice are read once here. Later changes to the image do not change this
        // event.
        this.roi = image.getRoi();
        this.slice = ImPlus.getCurrentSlice(image);
    }

    public ImagePlus getImageSource() {
        return image;
    }

    /**
     * The ROI of the image at the release, or null.
     */
    public Roi getActiveRoi() {
        return roi;
    }

    /**
     * The slice shown at the release, 1-based.
     */
    public int getActiveSlice() {
        return slice;
    }

    /**
     * Where the mouse was pressed, in image coordinates.
     */
    public FloatPoint getStartPosition() {
        // offScreenXD and offScreenYD turn canvas pixels into image coordinates, taking zoom and
        // scrolling into account.
        return new FloatPoint(canvas.offScreenXD(pressedEvent.getX()), canvas.offScreenYD(pressedEvent.getY()));
    }

    /**
     * True when the name is that of ImageJ's current tool, e.g. "rectangle", "polyline", "zoom".
     */
    public boolean isTool(String name) {
        // The name is compared exactly, case included, and must not be null.
        return name.equals(Toolbar.getToolName());
    }

    /**
     * A click: the mouse was released where it was pressed.
     */
    public boolean isPoint() {
        // A one-pixel move between press and release makes it a drag, not a point.
        return pressedEvent.getX() == releasedEvent.getX() && pressedEvent.getY() == releasedEvent.getY();
    }

    public int getClickCount() {
        return releasedEvent.getClickCount();
    }

    public boolean isShiftDown() {
        return releasedEvent.isShiftDown();
    }

    public boolean isAltDown() {
        return releasedEvent.isAltDown();
    }

    /**
     * The rows whose items, on this slice, overlap the ROI or contain the click point when there
     * is no ROI. With Shift down, the rows already selected are kept too. Worked out once, from
     * the ROI held at the release, so it still holds after resetRoi.
     */
    public int[] getSelectedItemIndex() {
        // Worked out on the first call, then cached.
        if (selectedIndex == null) {
            DoublePolygon selection;
            if (roi != null) {
                selection = new DoublePolygon(roi);
            } else {
                FloatPoint p = getStartPosition();
                // A one-vertex POINT polygon stands for the click.
                selection = new DoublePolygon(new double[]{p.x}, new double[]{p.y}, DoublePolygon.POINT);
            }
            // The event holds a 1-based slice; the model takes it 0-based.
            selectedIndex = model.getRowsIndex(image, selection, slice - 1, isShiftDown());
        }
        return selectedIndex;
    }

    public Object[] getSelectedItem() {
        return model.getObject(getSelectedItemIndex());
    }

    public Object getSelectedItem(int i) {
        return getSelectedItem()[i];
    }

    public int getSelectedItemCount() {
        return getSelectedItemIndex().length;
    }

    public void consume() {
        // The table then leaves its selection as it is.
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }

    /**
     * Removes the ROI from the image.
     */
    public void resetRoi() {
        image.deleteRoi();
    }

    public void setRoi(Roi roi) {
        image.setRoi(roi);
    }

    /**
     * Shows the next slice (or frame) of the image, if there is one.
     */
    public void incrementSlice() {
        int[] dim = image.getDimensions();
        // In ImageJ's dimensions, index 3 holds slices and index 4 holds frames, so this steps
        // through either a z-stack or a time series. Counting starts from the slice held at
        // creation, so calling it twice still shows that same next slice.
        if (slice < Math.max(dim[3], dim[4])) {
            Im.setSlice(image, slice + 1);
        }
    }
}
