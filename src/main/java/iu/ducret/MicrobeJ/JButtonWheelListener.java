package iu.ducret.MicrobeJ;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Turns a button into a button with several modes: the mouse wheel over it cycles through the
 * modes, showing the icon (and tooltip) of the current one, and a click runs action with the
 * index of the current mode. The click listener is added here, so the button needs no other.
 */
public abstract class JButtonWheelListener implements MouseWheelListener {

    /**
     * The click listener reads this field when it fires, so a click runs the mode the icon
     * currently shows.
     */
    private final JButton button;
    private final ImageIcon[] icons;
    private final String[] tips;
    private int index;

    public JButtonWheelListener(JButton button, EditTool[] tools) {
        this(button, getIcons(tools), getTips(tools));
    }

    public JButtonWheelListener(JButton button, ImageIcon[] icons) {
        this(button, icons, null);
    }

    private JButtonWheelListener(JButton button, ImageIcon[] icons, String[] tips) {
        this.button = button;
        this.icons = icons;
        this.tips = tips;
        this.index = 0;
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The index is read at click time, not when the listener was added.
                action(index);
            }
        });
        setIndex(0);
    }

    private static ImageIcon[] getIcons(EditTool[] tools) {
        ImageIcon[] icons = new ImageIcon[tools.length];
        for (int i = 0; i < tools.length; i++) {
            icons[i] = tools[i].icon;
        }
        return icons;
    }

    private static String[] getTips(EditTool[] tools) {
        String[] tips = new String[tools.length];
        for (int i = 0; i < tools.length; i++) {
            tips[i] = tools[i].tip;
        }
        return tips;
    }

    /**
     * Runs the mode whose index is given, on a click on the button.
     */
    public abstract void action(int index);

    /**
     * Each notch moves to the next (down) or previous (up) mode, wrapping around at both ends.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // Java's % throws on a zero divisor, so with no icons the wheel does nothing.
        if (icons.length > 0) {
            int n = icons.length;
            // Java's % keeps the sign of the dividend, so n is added before the second %. For
            // example, index 0, rotation -1 and 3 modes give ((-1 % 3) + 3) % 3 = 2.
            setIndex(((index + e.getWheelRotation()) % n + n) % n);
        }
    }

    private void setIndex(int index) {
        this.index = index;
        // The index is always stored, but the button keeps its icon and tooltip when there is no
        // icon for it.
        if (index < icons.length) {
            button.setIcon(icons[index]);
            // Tips are null when the button was built from icons alone, so the tooltip set
            // elsewhere stays.
            if (tips != null) {
                button.setToolTipText(tips[index]);
            }
        }
    }
}
