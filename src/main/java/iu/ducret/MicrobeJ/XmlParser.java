package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Writes settings to XML and reads them back. Each value of a Property becomes one child element
 * whose "id" attribute is its key: Xmlable values (Property and its value classes, ColoredLabel,
 * the mask actions) write their own element; booleans, numbers, strings and colours become
 * &lt;boolean&gt;, &lt;int&gt;, &lt;long&gt;, &lt;float&gt;, &lt;double&gt;, &lt;string&gt; or
 * &lt;color&gt; with a "value" attribute; an array becomes &lt;array&gt; whose "class" attribute
 * names its element type and whose children are its elements in order (&lt;null&gt; for a null
 * element), so arrays come back with their own type (ImMaskAction[], String[], int[]...). Values of
 * other types are not written.
 */
public class XmlParser {

    private final Document document;

    public XmlParser() {
        document = newDocumentBuilder().newDocument();
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Writes the document, indented, in UTF-8.
     */
    public void write(String path) throws IOException {
        // Opened before the try, so the finally closes only a stream that exists. A path that
        // cannot be opened throws FileNotFoundException, which is an IOException.
        OutputStream out = new FileOutputStream(path);
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Namespaced output property; a transformer that does not know it keeps its own indent
            // width.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(document), new StreamResult(out));
        } catch (TransformerException e) {
            // Wrapped so callers deal with one exception type.
            throw new IOException(e);
        } finally {
            out.close();
        }
    }

    /**
     * A file that is not well-formed XML fails as an IOException.
     */
    public static Document read(String path) throws IOException {
        try {
            // A missing or unreadable file throws its own IOException from parse.
            return newDocumentBuilder().parse(new File(path));
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

    private static DocumentBuilder newDocumentBuilder() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // the default factory with no feature set always has a builder
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first element inside the root element, or null.
     */
    public static Element getFirstChildElement(Document document) {
        Element root = document.getDocumentElement();
        // A document without a root gives null rather than an exception.
        ArrayList<Element> children = root != null ? getChildElements(root) : new ArrayList<Element>();
        return children.isEmpty() ? null : children.get(0);
    }

    private static ArrayList<Element> getChildElements(Element parent) {
        ArrayList<Element> children = new ArrayList<Element>();
        NodeList nodeList = parent.getChildNodes();
        // Only element nodes are kept, so whitespace text from the indented output of write is
        // skipped.
        for (int i = 0, nl = nodeList.getLength(); i < nl; i++)
            if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE)
                children.add((Element) nodeList.item(i));
        return children;
    }

    /**
     * Appends value under parent as an element with id=key; a value of a type not written is
     * skipped.
     */
    public static void appendChild(Document document, Element parent, String key, Object value) {
        Element element = getElement(document, value);
        if (element != null) {
            // Set after the element is built, so this id replaces any id the value wrote itself.
            // Array items get no id.
            element.setAttribute("id", key);
            parent.appendChild(element);
        }
    }

    private static Element getElement(Document document, Object value) {
        // Checked first, so classes that are Xmlable always choose their own element.
        if (value instanceof Xmlable)
            return ((Xmlable) value).getElement(document);
        if (value != null && value.getClass().isArray()) {
            Element element = document.createElement("array");
            // The class name of the element type: int[] gives "int", String[] gives
            // "java.lang.String", and int[][] gives "[I".
            element.setAttribute("class", value.getClass().getComponentType().getName());
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                Element item = getElement(document, Array.get(value, i));
                // A <null> placeholder keeps every item at its index. Items of an unwritten type
                // also become <null>.
                element.appendChild(item != null ? item : document.createElement("null"));
            }
            return element;
        }
        String type;
        String text;
        if (value instanceof Boolean || value instanceof String) {
            type = value instanceof Boolean ? "boolean" : "string";
            text = value.toString();
        } else if (value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double) {
            type = value instanceof Integer ? "int" : value instanceof Long ? "long" : value instanceof Float ? "float" : "double";
            // Float and Double print the shortest text that parses back to the same number.
            text = value.toString();
        } else if (value instanceof Color) {
            type = "color";
            text = toString((Color) value);
        } else
            return null;
        Element element = document.createElement(type);
        element.setAttribute("value", text);
        return element;
    }

    /**
     * The value an element holds, of the type it was written from; null for a &lt;null&gt; or an
     * unknown element. A &lt;property&gt; comes back as the value class named by its "class"
     * attribute (Value, BooleanValue, TextValue, ColorValue; subclasses of Value come back as
     * Value), any other as a plain Property.
     */
    public static Object getObject(Element element) {
        String type = element.getNodeName();
        String text = element.getAttribute("value");
        switch (type) {
            case "boolean":
                // Any text other than "true", ignoring case, reads as false.
                return Boolean.valueOf(text);
            case "string":
                return text;
            case "int":
                // A malformed number throws NumberFormatException.
                return Integer.valueOf(text);
            case "long":
                return Long.valueOf(text);
            case "float":
                return Float.valueOf(text);
            case "double":
                return Double.valueOf(text);
            case "color":
                return toColor(text);
            case "array":
                ArrayList<Element> items = getChildElements(element);
                // An unknown class name builds an Object[]. Array.set unwraps items into a
                // primitive array and throws IllegalArgumentException when an item does not fit
                // the type.
                Object array = Array.newInstance(getComponentType(element.getAttribute("class")), items.size());
                for (int i = 0; i < items.size(); i++) {
                    Object item = getObject(items.get(i));
                    // A null item leaves the array's default in place: null, 0 or false.
                    if (item != null)
                        Array.set(array, i, item);
                }
                return array;
            case "property":
                Class<?> c = findClass(element.getAttribute("class"));
                // Value is tested first, so its subclasses come back as Value. The Value made here
                // only serves to call getObject; its 0 is not returned.
                if (c != null && Value.class.isAssignableFrom(c))
                    return new Value(0).getObject(element);
                if (c != null && BooleanValue.class.isAssignableFrom(c))
                    return new BooleanValue(false).getObject(element);
                if (c != null && TextValue.class.isAssignableFrom(c))
                    return new TextValue().getObject(element);
                if (c != null && ColorValue.class.isAssignableFrom(c))
                    return new ColorValue("", Color.GREEN).getObject(element);
                // A missing or unknown class gives a plain Property.
                return Property.getPropertyObject(element);
            case "coloredLabel":
                return new ColoredLabel().getObject(element);
            case "ImMaskActionThreshold":
                return new ImMaskActionThreshold(0, 0, 0, 0).getObject(element);
            case "ImMaskActionProcess":
                return new ImMaskActionProcess(0, 0, 0).getObject(element);
            case "ImMaskActionOperation":
                return new ImMaskActionOperation(0, 0, 0).getObject(element);
            default:
                return null;
        }
    }

    private static Class<?> getComponentType(String name) {
        // Class.forName does not accept primitive names such as "int", so they are mapped here.
        switch (name) {
            case "boolean":
                return boolean.class;
            case "byte":
                return byte.class;
            case "char":
                return char.class;
            case "short":
                return short.class;
            case "int":
                return int.class;
            case "long":
                return long.class;
            case "float":
                return float.class;
            case "double":
                return double.class;
            default:
                Class<?> c = findClass(name);
                // An unknown class falls back to Object, so an array can still be built.
                return c != null ? c : Object.class;
        }
    }

    /**
     * The class is only looked up, not initialised; an unknown name gives null.
     */
    private static Class<?> findClass(String name) {
        try {
            // initialize is false, so no static initialiser runs for a name read from a file.
            return Class.forName(name, false, XmlParser.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * "r;g;b;a", as Property writes colours.
     */
    public static String toString(Color color) {
        return Property.toString(color);
    }

    public static Color toColor(String s) {
        return Property.toColor(s);
    }
}
