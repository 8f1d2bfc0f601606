package iu.ducret.MicrobeJ;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object that writes itself as an XML element and builds an equal object back from such an
 * element (XmlParser calls both).
 */
public interface Xmlable {

    Element getElement(Document document);

    /**
     * Builds an object from an element in the form getElement writes.
     */
    Object getObject(Element element);
}
