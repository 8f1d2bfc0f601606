package iu.ducret.MicrobeJ;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Property holding one number, kept as a float like the numbers Property stores, with further
 * measurements as named properties. Written to and read from the XML attribute "value".
 */
public class Value extends Property {

    private float value;

    public Value(double value) {
        this(value, null);
    }

    public Value(double value, Property property) {
        super(property);
        setD(value);
    }

    public final void setD(double value) {
        // Precision is lost here: 16777217 is kept as 16777216, and 1e-50 becomes 0.
        this.value = (float) value;
    }

    public Float getF() {
        return this.value;
    }

    @Override
    public Object get() {
        // Returns a Float, not a Double, whatever was passed to the constructor.
        return getF();
    }

    @Override
    public Element getElement(Document document) {
        Element element = getPropertyElement(document, this);
        // NaN is written as "NaN", which Float.parseFloat reads back.
        element.setAttribute("value", Float.toString(value));
        return element;
    }

    @Override
    public Value getObject(Element element) {
        String text = element.getAttribute("value");
        Property property = getPropertyObject(element);
        // When the "value" attribute is missing, DOM gives an empty string, and Float.parseFloat
        // then throws NumberFormatException.
        return new Value(Float.parseFloat(text), property);
    }

    /**
     * Two values are equal when their numbers are, NaN included; the named properties are not
     * compared.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof Value)
            return getF().equals(((Value) object).getF());
        return false;
    }

    @Override
    public int compareTo(Object object) {
        if (object instanceof Value)
            return getF().compareTo(((Value) object).getF());
        // Any object other than a Value compares as less than this one.
        return -1;
    }

    @Override
    public int hashCode() {
        // Built from the same Float as equals, so equal values share a hash.
        return getF().hashCode();
    }

    @Override
    public String toString() {
        // Same text as a stored Float: two decimals, NaN as an empty string.
        return Property.toString(getF());
    }
}
