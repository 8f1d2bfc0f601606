package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.io.Serializable;

/**
 * One overlay part: the colour it is drawn in and whether it is drawn at all.
 */
public class DisplayColor implements Serializable {

    public final Color color;
    /**
     * When false the part is not drawn, whatever its colour.
     */
    public final boolean active;

    public DisplayColor(Color color, boolean active) {
        this.color = color;
        this.active = active;
    }
}
