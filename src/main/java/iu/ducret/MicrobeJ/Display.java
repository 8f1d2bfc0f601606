package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.io.Serializable;

/**
 * Which overlay parts of a particle are drawn and in what colour, read once from its settings.
 * Each part has a colour key read as TrackingParameters reads its colours: false, or a fully
 * transparent colour without red, turns the part off; true turns it on in the default colour.
 */
public class Display implements Serializable {

    /**
     * Fixed at construction; new settings need a new Display.
     */
    public final DisplayColor boundary, accessory, rejected, link;
    public final DisplayColor rawBoundary, longAxis, shortAxis, side1, side2, longSubAxis, transAxis, mainAxis, pole1, pole2;
    public final Label label;

    public Display(Property property) {
        // A null property reads every key with its default.
        Property p = property == null ? new Property() : property;

        boundary = p.getDC("COLOR_BOUNDARY", Color.green, true);
        // Points, crosses and other accessory ROIs default to the boundary colour.
        accessory = p.getDC("COLOR_ACCESSORY", boundary.color, true);
        // Rejected particles are drawn in red, and only when asked for.
        rejected = new DisplayColor(Color.red, p.getB("SHOW_REJECTED", false));
        // Links default to the accessory colour and are drawn only when set.
        link = p.getDC("COLOR_LINK", accessory.color, false);

        rawBoundary = p.getDC("COLOR_RAW_BOUNDARY", Color.gray, false);
        longAxis = p.getDC("COLOR_LONG_AXIS", Color.yellow, true);
        shortAxis = p.getDC("COLOR_SHORT_AXIS", Color.orange, false);
        side1 = p.getDC("COLOR_SIDE_1", Color.cyan, false);
        side2 = p.getDC("COLOR_SIDE_2", Color.magenta, false);
        longSubAxis = p.getDC("COLOR_LONG_SUB_AXIS", Color.pink, false);
        transAxis = p.getDC("COLOR_TRANSVERSAL_AXIS", Color.orange, false);
        mainAxis = p.getDC("COLOR_MAIN_AXIS", Color.yellow, false);
        pole1 = p.getDC("COLOR_POLE_1", Color.red, false);
        pole2 = p.getDC("COLOR_POLE_2", Color.blue, false);

        // A label is drawn only when its colour is active and its text is not empty.
        String name = p.getS("LABEL", "");
        // The label colour falls back to the boundary colour; offset 2 and size 4 pixels when
        // unset.
        label = new Label(name, p.getI("LABEL_OFFSET", 2), p.getI("LABEL_SIZE", 4), p.getC("LABEL_COLOR", boundary.color),
                p.isColorActive("LABEL_COLOR", false) && name.length() > 0);
    }

    /**
     * The text label: name lists the properties shown (see Boundary.getLabelRoi), offset and size
     * are in pixels.
     */
    public static class Label extends DisplayColor {

        public final String name;
        public final int offset, size;

        public Label(String name, int offset, int size, Color color, boolean active) {
            super(color, active);
            this.name = name;
            this.offset = offset;
            this.size = size;
        }
    }
}
