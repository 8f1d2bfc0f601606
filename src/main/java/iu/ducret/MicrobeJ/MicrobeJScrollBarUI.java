/*
 * Restyles scroll bars: configureScrollBarColors sets the two colours that paintTrack and
 * paintThumb read, and both arrow-button factories return zero-size buttons so the track takes the
 * bar's whole length.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Flat scroll bar: a light grey thumb on a white track, without arrow buttons.
 */
public class MicrobeJScrollBarUI extends BasicScrollBarUI {

    @Override
    protected void configureScrollBarColors() {
        // super runs first so the other colours it installs stay; only thumb and track are
        // replaced.
        super.configureScrollBarColors();
        thumbColor = new Color(204, 204, 204);
        trackColor = Color.WHITE;
    }

    @Override
    protected JButton createDecreaseButton(int orientation) {
        return new EmptyButton();
    }

    @Override
    protected JButton createIncreaseButton(int orientation) {
        return new EmptyButton();
    }

    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
        g.setColor(trackColor);
        g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
    }

    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
        // An empty rectangle means there is nothing to scroll, and a disabled bar shows only its
        // track.
        if (!thumbBounds.isEmpty() && scrollbar.isEnabled()) {
            g.setColor(isDragging ? Color.GRAY : thumbColor);
            // The 2-pixel inset on each side leaves a white margin around the thumb; a 15-pixel
            // wide bar gives an 11-pixel wide thumb.
            g.fillRect(thumbBounds.x + 2, thumbBounds.y + 2, thumbBounds.width - 4, thumbBounds.height - 4);
        }
    }

    /**
     * Stands for an arrow button and takes no room.
     */
    private static class EmptyButton extends JButton {

        @Override
        public Dimension getPreferredSize() {
            // BasicScrollBarUI lays out its arrow buttons at their preferred size, so a zero size
            // gives them no room.
            return new Dimension(0, 0);
        }
    }
}
