/*
 * Extends the ImageJ Overlay so that adding, removing or clearing ROIs, changing stroke or fill
 * colour, and translating all notify the registered listeners. Notification can be suspended with
 * setSilent: while silent, changes only set a pending flag, and switching back to noisy sends one
 * deferred notification if any change was missed. Static and instance helpers copy ROIs into
 * another overlay, either sharing the ROI objects or cloning them with a new stroke colour, alpha
 * or width.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;
import java.util.ArrayList;

public class ImOverlay extends Overlay
{
    /**
     * isSilent suppresses notification; fired records that at least one change happened while
     * notification was suppressed.
     */
    private boolean isSilent, fired;
    private ArrayList<OverlayListener> overlayListener = new ArrayList<OverlayListener>();

    public ImOverlay()
    {
	super();
    }


    public ImOverlay(Roi roi)
    {
	super(roi);
    }


    @Override
    public void add(Roi roi)
    {
	super.add(roi);
	fireOverlayChanged();
    }


    @Override
    public void addElement(Roi roi)
    {
	super.addElement(roi);
	fireOverlayChanged();
    }


    @Override
    public void remove(int index)
    {
	super.remove(index);
	fireOverlayChanged();
    }


    @Override
    public void remove(Roi roi)
    {
	super.remove(roi);
	fireOverlayChanged();
    }


    /**
     * Fires only when something was actually removed, so clearing an empty overlay sends no event.
     */
    @Override
    public void clear()
    {
	if (size() > 0)
	{
	    super.clear();
	    fireOverlayChanged();
	}
    }


    @Override
    public void setStrokeColor(Color color)
    {
	super.setStrokeColor(color);
	fireOverlayChanged();
    }


    @Override
    public void setFillColor(Color color)
    {
	super.setFillColor(color);
	fireOverlayChanged();
    }


    @Override
    public void translate(int dx, int dy)
    {
	super.translate(dx, dy);
	fireOverlayChanged();
    }


    /**
     * Adds the same ROI objects, not clones, so later edits to a ROI appear in both overlays.
     */
    public void copyToOverlay(Overlay overlay)
    {
	for (Roi roi : toArray())
	{
	    if (roi != null)
	    {
		overlay.add(roi);
	    }
	}
    }


    public void copyToOverlay(Overlay overlay, int alpha)
    {
	for (Roi roi : toArray())
	{
	    if (roi != null)
	    {
		// The clone carries the new alpha, so the source ROI keeps its colour; for example, an
		// opaque red stroke with alpha 128 becomes Color(255, 0, 0, 128), and a ROI with no stroke
		// colour is copied as it is.
		Roi newR = (Roi) roi.clone();
		Color strokeColor = roi.getStrokeColor();
		if (strokeColor != null)
		{
		    newR.setStrokeColor(new Color(strokeColor.getRed(), strokeColor.getGreen(), strokeColor.getBlue(), alpha));
		}
		overlay.add(newR);
	    }
	}
    }


    /**
     * Returns a plain Overlay sharing the source's ROI objects; a null source gives an empty
     * overlay.
     */
    public static Overlay copy(Overlay o_src)
    {
	Overlay overlay = new Overlay();
	if (o_src != null)
	{
	    for (Roi roi : o_src.toArray())
	    {
		if (roi != null)
		{
		    overlay.add(roi);
		}
	    }
	}
	return overlay;
    }

    public static void copyOverlay(Overlay dest, Overlay src, Color color, double stroke)
    {
	if (dest != null && src != null)
	{
	    for (Roi roi : src.toArray())
	    {
		if (roi != null)
		{
		    Roi newR = (Roi) roi.clone();
		    if (color != null)
		    {
			newR.setStrokeColor(color);
		    }
		    // NaN leaves each clone's own stroke width, just as a null colour leaves its own
		    // stroke colour.
		    if (!Double.isNaN(stroke))
		    {
			newR.setStrokeWidth(stroke);
		    }
		    dest.add(newR);
		}
	    }
	}
    }


    public void addOverlayListener(OverlayListener l)
    {
	overlayListener.add(l);
    }


    public void setSilent()
    {
	setSilent(true);
    }


    public void setNoisy()
    {
	setSilent(false);
    }


    public void setSilent(boolean isSilent)
    {
	this.isSilent = isSilent;
	// Leaving silent mode sends a single catch-up event only if a change was recorded while
	// silent.
	if (!isSilent && fired)
	{
	    fireOverlayChanged();
	}
    }


    public void fireOverlayChanged()
    {
	if (!isSilent)
	{
	    for (OverlayListener l : overlayListener)
	    {
		l.overlayChanged();
	    }
	    // Clearing the pending flag after notifying stops a later setNoisy from sending a
	    // duplicate event.
	    fired = false;
	}
	else
	{
	    fired = true;
	}
    }
}
