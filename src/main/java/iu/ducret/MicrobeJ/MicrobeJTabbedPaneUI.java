/*
 * Paints tabbed panes flat. installDefaults sets every shade colour and the focus colour to one
 * grey, so any edge BasicTabbedPaneUI still draws matches; the overrides replace the tab fill, the
 * tab frame, the focus mark and the content frame. paintContentBorder finds the content area by
 * taking the tab area off the side where the tabs sit.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Flat tabs: the selected tab white, the others light grey, framed in grey lines that join the
 * frame of the content, without focus rectangle.
 */
public class MicrobeJTabbedPaneUI extends BasicTabbedPaneUI {

    private static final Color LINE = new Color(204, 204, 204);
    private static final Color UNSELECTED = new Color(240, 240, 240);

    @Override
    protected void installDefaults() {
        super.installDefaults();
        highlight = LINE;
        lightHighlight = LINE;
        shadow = LINE;
        darkShadow = LINE;
        focus = LINE;
        // One-pixel insets leave room for exactly the single line of the content frame.
        contentBorderInsets = new Insets(1, 1, 1, 1);
    }

    @Override
    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
        g.setColor(isSelected ? Color.WHITE : UNSELECTED);
        g.fillRect(x, y, w, h);
    }

    @Override
    protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
        g.setColor(LINE);
        // w - 1 and h - 1 keep the right and bottom lines inside the tab's bounds.
        g.drawRect(x, y, w - 1, h - 1);
    }

    @Override
    protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
    }

    @Override
    protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
        // Starts from the whole pane inside its insets, then removes the tab area from one side.
        Insets insets = tabPane.getInsets();
        int x = insets.left;
        int y = insets.top;
        int w = tabPane.getWidth() - insets.right - insets.left;
        int h = tabPane.getHeight() - insets.top - insets.bottom;
        switch (tabPlacement) {
            case LEFT:
                // Tabs on the left move the frame's left edge past the tab area and shrink the
                // width by the same amount; e.g. a left inset of 0 and a 60-pixel tab area give x
                // = 60 and w reduced by 60.
                x += calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
                w -= (x - insets.left);
                break;
            case RIGHT:
                // Tabs on the right or at the bottom keep the origin and only shrink the size.
                w -= calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
                break;
            case BOTTOM:
                h -= calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
                break;
            default:
                // TOP and any other placement end here: the frame starts below the tab area.
                y += calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
                h -= (y - insets.top);
        }
        g.setColor(LINE);
        g.drawRect(x, y, w - 1, h - 1);
    }
}
