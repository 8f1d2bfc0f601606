package iu.ducret.MicrobeJ;

import java.awt.Color;

import javax.swing.ImageIcon;

/**
 * One entry of the log: a type (0 status, 1 warning, 2 error) and its text, with the icon and the
 * text colour the log draws it with.
 */
public class Status {

    private static final int WARNING = 1;
    private static final int ERROR = 2;

    private final int type;
    private final String label;

    public Status(int type, String label) {
        this.type = type;
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public ImageIcon getIcon() {
        // Only 1 and 2 have their own icon. Type 0 and any unknown type show the done icon.
        switch (type) {
            case WARNING:
                return MJ.getIcon("warning_active");
            case ERROR:
                return MJ.getIcon("error");
            default:
                return MJ.getIcon("done");
        }
    }

    /**
     * Same rule as the icon: any type other than 1 or 2 is drawn dark grey.
     */
    public Color getColor() {
        switch (type) {
            case WARNING:
                return Color.orange;
            case ERROR:
                return Color.red;
            default:
                return Color.darkGray;
        }
    }
}
