/*
 * Wraps one boolean as a Property so it can be saved to XML and compared. getElement writes it
 * next to the inherited property content, getObject builds a new instance from such an element,
 * and equals, hashCode and compareTo look only at the boolean.
 */
package iu.ducret.MicrobeJ;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Property holding one boolean, with further flags as named properties. Written to and read from
 * the XML attribute "value".
 */
public class BooleanValue extends Property {

    private boolean value;

    public BooleanValue(boolean value) {
        this(value, null);
    }

    public BooleanValue(boolean value, Property property) {
        super(property);
        this.value = value;
    }

    public boolean getB() {
        return this.value;
    }

    @Override
    public Object get() {
        // Returned boxed as a Boolean.
        return this.value;
    }

    @Override
    public Element getElement(Document document) {
        Element element = getPropertyElement(document, this);
        element.setAttribute("value", Boolean.toString(value));
        return element;
    }

    @Override
    public BooleanValue getObject(Element element) {
        String text = element.getAttribute("value");
        Property property = getPropertyObject(element);
        // Boolean.parseBoolean reads any text other than "true", in any case, as false.
        return new BooleanValue(Boolean.parseBoolean(text), property);
    }

    /**
     * Equal when the booleans are; the named properties are not compared.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof BooleanValue)
            return value == ((BooleanValue) object).value;
        return false;
    }

    @Override
    public int compareTo(Object object) {
        // false sorts before true, since Boolean.compare(false, true) is negative.
        if (object instanceof BooleanValue)
            return Boolean.compare(value, ((BooleanValue) object).value);
        // Any other object makes this one sort first.
        return -1;
    }

    @Override
    public int hashCode() {
        // Hashes only the boolean, as equals compares, so equal values share a hash.
        return Boolean.hashCode(value);
    }

    @Override
    public String toString() {
        return Boolean.toString(value);
    }
}
