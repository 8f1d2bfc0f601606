/*
 * Holds a mutable title, color and index, compares by title, and tests equality against labels,
 * strings or colors. It converts to and from a coloredLabel XML element through XmlParser.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ColoredLabel implements Serializable, java.lang.Cloneable, java.lang.Comparable, Xmlable {

	public String title;
	public Color color;
	/**
	 * Both constructors set this to 0; only setIndex and getObject change it.
	 */
	public int index;
	
	public ColoredLabel() {
		this.title = "";
		this.color = Color.WHITE;
		index = 0;
	}
	
	public ColoredLabel(String title, Color color) {
		this.title = title;
		this.color = color;
		index = 0;
	}
	
	
	public Color getColor() {
		return color;
	}
	
	public String getTitle() {
		return title;
	}

	public int getIndex() {
		return index;
	}
	
	public void setColor(Color color) {
		this.color = color;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof ColoredLabel) {
			ColoredLabel cl = (ColoredLabel) o;
			// Null-safe on each field: two null titles, or two null colors, count as equal.
			return 	(title != null && title.equals(cl.title) || 
							title == null && cl.title == null) &&
							(color != null && color.equals(cl.color) ||
							color == null && cl.color == null);
		}
		if (o instanceof String) {
			return 	title != null && title.equals((String) o);
		}
		if (o instanceof Color) {
			return color != null && color.equals((Color) o);
		}
		return false;
	}
	
	@Override
	public int compareTo(Object o) {
		// Orders by title only, returning -1 when either title is null or o is another type.
		if (o instanceof ColoredLabel) {
			ColoredLabel cl = (ColoredLabel) o;
			if (title != null && cl.title != null) {
				return title.compareTo(cl.title);
			}
		}
		return -1;
	}
	
	@Override
	public String toString() {
		// Strips the class name from Color.toString, so a label titled red reads red
		// [r=255,g=0,b=0].
		return color != null ? title + " " + color.toString().replace("java.awt.Color", "") : title + " [null]";		
	}

	@Override
	public Element getElement(Document document) {
		Element e = document.createElement("coloredLabel");
		e.setAttribute("title", title);
		e.setAttribute("index", Integer.toString(index));
		e.setAttribute("color", XmlParser.toString(color));
		return e;
	}

	@Override
	public Object getObject(Element e) {
		// A null element yields null rather than an exception.
		if (e != null) {
			ColoredLabel cl = new ColoredLabel(e.getAttribute("title"), XmlParser.toColor(e.getAttribute("color")));
			// An absent index attribute reads as an empty string, which Integer.parseInt rejects
			// with a NumberFormatException.
			cl.setIndex(Integer.parseInt(e.getAttribute("index")));
			return cl;
		}
		return null;
	}
	
}
