package iu.ducret.MicrobeJ;

import javax.swing.ImageIcon;

/**
 * A tool of an edit panel or a mode of a wheel button: its icon, its tooltip and the key that
 * runs it (empty for none).
 */
public class EditTool {

    /**
     * Public and not final, so a tool's icon, tip and key can be replaced after it is built.
     */
    public ImageIcon icon;
    public String tip;
    public String key;

    public EditTool(ImageIcon icon, String tip, String key) {
        this.icon = icon;
        this.tip = tip;
        this.key = key;
    }

    /**
     * The icon is the one MJ.getIcon gives for that name.
     */
    public EditTool(String iconName, String tip, String key) {
        this(MJ.getIcon(iconName), tip, key);
    }
}
