/*
 * Property that carries one string, exposed by get, getS and toString. getElement writes the base
 * property data through getPropertyElement and adds the string as a value attribute, and getObject
 * reads both back into a new TextValue. Equality, ordering and hashing use only the string and
 * accept either another TextValue or a plain String.
 */
package iu.ducret.MicrobeJ;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TextValue extends Property {
    
    public String               value;

    public TextValue() {
        this("");
    }
    
    public TextValue(String value) {
        this(value, null);
    }
    
    /**
     * The given Property goes to the superclass; the shorter constructors pass null, and the empty
     * one also passes an empty string.
     */
    public TextValue(String value, Property property) {
        super(property);
        setS(value);
    }

    public final void setS(String value) {
        this.value = value;
    }
    public String getS(){
        return this.value;
    }
    @Override
    public Object get(){
        return this.value;
    }

    @Override
    public Element getElement(Document document){
        Element element  = getPropertyElement(document, this);
        element.setAttribute("value", value);
        return element;
    }

    @Override
    public TextValue  getObject(Element element){
        String     text     = element.getAttribute("value");
        Property property   = getPropertyObject(element);
        return new TextValue(text, property);
    }
    
    @Override
    public boolean equals(Object object){
        if(object instanceof TextValue){
            TextValue value   = (TextValue)object;
            return this.value!=null && value.value!=null ? (this.value.equals(value.value)) : false;
        }
        else if(object instanceof String){
            return this.value!=null ? (this.value.equals((String)object)) : false;
        }
        return false;
    }

    @Override
    public int compareTo(Object object){
        if(object instanceof TextValue){
            TextValue value   = (TextValue)object;
            return this.value!=null && value.value!=null ? (this.value.compareTo(value.value)) : -1;
        }
        else if(object instanceof String){
            return this.value!=null ? (this.value.compareTo((String)object)) : -1;
        }
        return -1;
    }

    @Override
    public int hashCode() {
        return this.value != null ? this.value.hashCode() : 0;
    }

    @Override
    public String toString() {
        return this.value != null ? this.value : "";
    }
}
