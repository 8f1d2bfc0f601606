package iu.ducret.MicrobeJ;

import java.awt.Color;

/**
 * Told when a colour is picked in a ColorSwatch.
 */
public interface ColorListener {

    /**
     * color is the colour just picked in the swatch.
     */
    void handleColor(Color color);
}
