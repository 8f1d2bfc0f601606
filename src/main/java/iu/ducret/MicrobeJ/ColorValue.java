/*
 * Wraps a ColoredLabel as a Property, exposing its title and color, writing both as XML attributes
 * and rebuilding a new value from them. getS and getC read the stored label object directly each
 * time they are called.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ColorValue extends Property {

	private ColoredLabel cLabel;	
	
	public ColorValue(String title, Color color) {
		this(new ColoredLabel(title, color), null);
	}
	
	public ColorValue(String title, Color color, Property parent) {
		this(new ColoredLabel(title, color), parent);
	}
	
	public ColorValue(ColoredLabel cLabel) {
		this(cLabel, null);
	}
	
	public ColorValue(ColoredLabel cLabel, Property parent) {
		super(parent);	
		set(cLabel);
	}
	
	/**
	 * Also mirrors title and color into the inherited keyed values; a null label leaves those
	 * untouched.
	 */
	public final void set(ColoredLabel cLabel) {
		this.cLabel = cLabel;
		if (this.cLabel != null) {
			set("title", this.cLabel.title);
			set("color", this.cLabel.color);
		}
	}
	
	public String getS() {
		return cLabel != null ? cLabel.title : "";
	}
	
	public Color getC() {
		// Falls back to green when there is no label, as getS falls back to the empty string;
		// getElement writes these fallbacks.
		return cLabel != null ? cLabel.color : Color.GREEN;
	}
	
	@Override
	public Object get() {
		return cLabel;
	}
	
	/**
	 * @return the cLabel
	 */
	public ColoredLabel getColorLabel() {
		return cLabel;
	}

	@Override
	public Element getElement(Document document) {
		Element e = getPropertyElement(document, this);
    e.setAttribute("title", getS());
    e.setAttribute("color", Property.toString(getC()));
    return e;
	}

	@Override
	public ColorValue getObject(Element e) {
		String title = e.getAttribute("title");
    String color = e.getAttribute("color");
    Property parent = getPropertyObject(e);
    // The rebuilt label keeps only title and color; its index reverts to 0.
    return new ColorValue(title, Property.toColor(color), parent);
	}
	
	@Override
	public boolean equals(Object o) {
		// A value with no label equals nothing. Otherwise it matches a ColorValue or ColoredLabel
		// on both fields, a String by title, or a Color by color.
		if (cLabel != null) {
			if (o instanceof ColorValue) {
				ColorValue cv = (ColorValue) o;
				return this.cLabel.equals(cv.getColorLabel());
			}
			if (o instanceof ColoredLabel) {
				return this.cLabel.equals(((ColoredLabel) o));
			}
			if (o instanceof String) {
				return this.getS().equals(((String) o));
			}
			if (o instanceof Color) {
				return this.getC().equals(((Color) o));
			}
		}
		return false;
	}
	
	@Override
	public int compareTo(Object o) {
		if (o instanceof ColorValue) {
			ColorValue cv = (ColorValue) o;
			if (cLabel != null && cv.cLabel != null) {
				return cLabel.compareTo(cv.cLabel);
			}
		}
		// Returns -1 whenever either label is missing or o is not a ColorValue; otherwise the
		// order is by title.
		return -1;
	}
	
	@Override
	public String toString() {
		return getS();
	}
}
