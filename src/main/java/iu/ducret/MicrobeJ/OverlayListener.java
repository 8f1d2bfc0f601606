package iu.ducret.MicrobeJ;

/**
 * Told by an ImOverlay each time its content changes (or once, when it stops being silent after
 * changes).
 */
public interface OverlayListener
{
	/**
	 * No argument is passed; the listener reads the overlay's new content itself.
	 */
	public void overlayChanged();
}
