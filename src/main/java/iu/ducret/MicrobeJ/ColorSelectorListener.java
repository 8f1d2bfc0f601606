package iu.ducret.MicrobeJ;

import java.awt.Color;

/**
 * Told when a ColorSelector takes a new colour.
 */
public interface ColorSelectorListener {

    /**
     * color is the colour the selector now holds.
     */
    void selectColor(Color color);
}
