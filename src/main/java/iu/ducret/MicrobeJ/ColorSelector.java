/*
 * Turns a button into a colour picker. The button shows the current colour as an icon, and a click
 * opens a popup swatch whose choice comes back through handleColor, which stores it, closes the
 * popup and notifies registered listeners. setEnabled and setColor both refresh the icon through
 * updateColor.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class ColorSelector implements ColorListener, ActionListener {

	private Color color;
	private final JButton button;
	private boolean enabled;
	private static final int WIDTH = 10;
	private JPopupMenu popup;
	private ArrayList<ColorSelectorListener> listeners = new ArrayList<>();

	public ColorSelector(JButton button) {
        this.button = button;
        this.color = Color.red;
        this.enabled = true;
        this.listeners = new ArrayList<>();
		this.button.setUI(new MicrobeJButtonUI());
		this.button.setHorizontalTextPosition(SwingConstants.LEFT);
		updateColor();
		this.button.setOpaque(false);
		this.button.addActionListener(this);
	}

	public void actionPerformed(ActionEvent e) {
		// A new popup and swatch are built on each click, starting from the current colour and
		// placed below the button.
		popup = new JPopupMenu();
		popup.setOpaque(false);
		ColorSwatch panel = new ColorSwatch(color);
		panel.addColorListener(this);
		popup.add(panel);
		popup.show(button, 0, button.getHeight());
	}

	public void handleColor(Color color) {
		// A null choice keeps the current colour but still closes the popup and is passed on to
		// listeners as null.
		if (color != null) {
			setColor(color);
		}
		if (popup != null) {
			popup.setVisible(false);
		}
        for (ColorSelectorListener listener : listeners) {
            listener.selectColor(color);
        }
	}

	public void addColorSelectorListener(ColorSelectorListener listener) {
		listeners.add(listener);
	}

	public void removeColorSelectorListener(ColorSelectorListener listener) {
		listeners.remove(listener);
	}

	public Color getColor() {
		return color;
	}

	public String getText() {
		return button.getText();
	}

	public ColoredLabel getColoredLabel() {
		return new ColoredLabel(button.getText(), color);
	}

	public void setEnabled(boolean b) {
		button.setEnabled(b);
        enabled = b;
		updateColor();
	}

	public void set(ColoredLabel coloredLabel) {
		if (coloredLabel != null) {
			setText(coloredLabel.getTitle());
			setColor(coloredLabel.getColor());
		}
	}

	public void setText(String s) {
		button.setText(s);
	}

	public void setColor(Color color) {
		this.color = color;
		updateColor();
	}

	public final void updateColor() {
		// While disabled the icon is grey with a white border whatever colour is stored, and
		// re-enabling shows the stored colour again.
		if (enabled) {
			button.setIcon(new ColorIcon(color, WIDTH, WIDTH));
		} else {
			button.setIcon(new ColorIcon(Color.GRAY, Color.WHITE, WIDTH, WIDTH));
		}
	}

	public JButton getButton() {
		return button;
	}
}
