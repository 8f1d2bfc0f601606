/*
 * Holds a tree of named settings and measurements: a map from string keys to mixed values
 * (numbers, text, colours, image processors, nested Property objects), plus an optional list of
 * images. Typed getters such as getD, getS, getB and getC read through get(key, ifNull). That
 * method first looks the key up, and otherwise treats it as a literal, criterion, template,
 * arithmetic expression or dotted path; most getters then convert the result with the static to*
 * helpers. Most setters go through set(key, value), which drops empty keys and null values and
 * renames a nested Property after its key, so dotted paths and menu paths match. load and store
 * persist the tree either as XML via XmlParser or by Java serialization, where the transient map
 * travels in two parallel arrays and reading accepts only listed class name prefixes.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import com.fathzer.soft.javaluator.DoubleEvaluator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Equality and hashing stay those of Object, so two instances are equal only when they are the
 * same object; isIdentical is the content comparison, and compareTo orders by name.
 */
public class Property implements Serializable, Comparable, Xmlable {

    /**
     * Display and path name; set(key, Property) overwrites it with the key under which the object
     * is stored, and toString, the XML "name" attribute and the menus read it.
     */
    protected String name;
    /**
     * A fresh random UUID per constructed instance, so copy, duplicate and XML loading all yield a
     * new id, while Java deserialization restores the stored one because the field is not
     * transient.
     */
    protected String id;
    /**
     * Every constructor creates it and readObject rebuilds it, since default serialization skips
     * it.
     */
    protected transient Map<String, Object> properties;
    /**
     * Parallel to tempValue: writeObject fills both at the same index for each entry just before
     * default serialization, and readObject pairs them back by index; outside that they only hold
     * the last snapshot.
     */
    private String[] tempKeys;
    private Object[] tempValue;
    /**
     * Stays null until an image is added; getters treat null as no image, and addImage and
     * setImage create the list on first use.
     */
    protected ListOfImage images;
    protected boolean active;
    /**
     * Passed as copyAll, it makes add copy every entry, nested Property values included, by
     * putting the same value objects into the new map.
     */
    public final static boolean COPY_ALL = true;

    /**
     * Creates an empty, active property with an empty name, so toString falls back to the class
     * text.
     */
    public Property() {
        this("", null, COPY_ALL);
    }

    public Property(String name) {
        this(name, null, COPY_ALL);
    }

    /**
     * Because the name argument is empty, the new object takes the source's name as well as all of
     * its entries and images.
     */
    public Property(Property property) {
        this("", property, COPY_ALL);
    }

    /**
     * name must not be null because its length is read; an empty name with a non-null source takes
     * the source's name. add then merges the source's images and entries, with copyAll deciding
     * whether nested Property values are included.
     */
    public Property(String name, Property source, boolean copyAll) {
        this.name = name.length() == 0 && source != null ? source.name : name;
        this.properties = new HashMap<String, Object>();
        this.id = UUID.randomUUID().toString();
        this.active = true;
        add(source, copyAll);
    }

    public String getId(){
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    /**
     * A path containing ".xml" anywhere is read as XML, any other path as a serialized object.
     * Every IOException and ClassNotFoundException, including a rejected class, yields a new empty
     * Property instead of an error.
     */
    public static Property load(String path) {
        Property property;
        try {
            if (path.contains(".xml")) {
               Document document = XmlParser.read(path);

               property = getPropertyObject(XmlParser.getFirstChildElement(document));
            }
            else {
                FileInputStream fileIn = new FileInputStream(path);
                ObjectInputStream in = new ObjectInputStream(fileIn) {
                    // Each class named in the stream is checked before it is loaded, so the object
                    // graph can only be built from the classes isSettingsClass accepts.
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // InvalidClassException is an IOException, so a rejected class ends in the
                        // catch below and load returns an empty Property.
                        if (!isSettingsClass(desc.getName()))
                            throw new InvalidClassException(desc.getName(), "unexpected class in settings file");
                        return super.resolveClass(desc);
                    }
                };

                property = (Property) in.readObject();
                in.close();
                fileIn.close();
            }

        } catch (IOException | ClassNotFoundException e) {
            property = new Property();
        }
        return property;
    }
    /**
     * Array descriptors are unwrapped first: leading '[' are stripped, and a single remaining
     * letter is a primitive array such as "[I", which passes. "[Ljava.lang.String;" is reduced to
     * "java.lang.String". The remaining name passes only when it starts with this class's package
     * or one of the listed prefixes, each ending in a dot.
     */
    private static boolean isSettingsClass(String className) {
        String name = className;
        if (name.startsWith("[")) {
            while (name.startsWith("["))
                name = name.substring(1);
            if (name.length() == 1)
                return true;
            if (name.startsWith("L") && name.endsWith(";"))
                name = name.substring(1, name.length() - 1);
        }
        return name.startsWith(Property.class.getPackage().getName() + ".")
                || name.startsWith("java.lang.")
                || name.startsWith("java.util.")
                || name.startsWith("java.awt.")
                // a template's charts keep their axes (with their number formats) in the settings
                || name.startsWith("java.math.") || name.startsWith("java.text.") || name.startsWith("org.jfree.")
                || name.startsWith("ij.");
    }
    /**
     * Unlike duplicate, the copy starts with an empty name and a new id, then receives all entries
     * and images of this object; nested Property values are the same objects in both.
     */
    public Property copy(){
        Property property = new Property();
        property.add(this);
        return property;
    }
    /**
     * For XML, the property element is wrapped in a "settings" root element; otherwise the object
     * is written with Java serialization. An IOException ends the call without any report to the
     * caller.
     */
    public void store(String path) {
        try {
            if (path.contains(".xml")) {

                XmlParser parser = new XmlParser();
                Document document = parser.getDocument();

                Element settings = document.createElement("settings");
                document.appendChild(settings);

                Element prop = getElement(document);
                settings.appendChild(prop);

                parser.write(path);
            } else {

                FileOutputStream fileOut = new FileOutputStream(path);
                ObjectOutputStream out = new ObjectOutputStream(fileOut);
                out.writeObject(this);
                out.close();
                fileOut.close();
            }
        } catch (IOException i) {
        }
    }
    // the map is transient, so its entries are serialized through the two arrays
    private void writeObject(ObjectOutputStream oos) throws IOException {

        // Snapshots the map into the two arrays in iteration order; defaultWriteObject below then
        // writes them with name, id, images and active. Every key must be a String because of the
        // cast.
        Set set = properties.entrySet();
        this.tempKeys = new String[set.size()];
        this.tempValue = new Object[set.size()];
        int i=0;
        for (Iterator<Map.Entry> it = set.iterator(); it.hasNext( ); ) {
            Map.Entry entry = it.next();
            tempKeys[i] = (String)entry.getKey();
            tempValue[i] = entry.getValue();
            i++;
        }
        // Must come after the arrays are filled, otherwise the stream would carry the previous
        // snapshot or null.
        oos.defaultWriteObject();
    }

    /**
     * defaultReadObject restores the arrays written by writeObject, and the transient map is
     * rebuilt from them pair by pair. writeObject always allocates both arrays, even for an empty
     * map, so a stream it wrote rebuilds without a null check.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        properties = new HashMap<>();
        for (int i=0; i<tempValue.length; i++)
            properties.put(tempKeys[i], tempValue[i]);
    }

    public boolean isIdentical(Object o){
        return isIdentical(o, null);
    }

    /**
     * Compares content rather than identity. The same object is identical at once; otherwise the
     * top-level keys, minus the names in exept, must match in number, and each key of this object
     * must have an equal value in o according to equals(key, p). Name, id, active and images are
     * not compared. Keys {x, y, t} and {x, y, u} with exept {t, u} leave two keys each, so only x
     * and y are compared.
     */
    public boolean isIdentical(Object o, String [] exept){

        if (!(o instanceof Property))
            return false;

        Property p = (Property) o;

        if (equals(p))
            return true;

        // Copied into lists because keys() returns the map's live key set, and removing the
        // excluded names from it would delete those entries from the map.
        ArrayList<String> keysA = new ArrayList<>(keys());
        ArrayList<String> keysB = new ArrayList<>(p.keys());

        if (exept != null) {
            for (String k1 : exept) {
                keysA.remove(k1);
                keysB.remove(k1);
            }
        }

        if (keysA.size() != keysB.size())
            return false;

        for (String key: keysA) {
            if (!equals(key, p))
                return false;
        }
        return true;
    }

    /**
     * Object arrays compare element by element with Arrays.equals, nested Property values
     * recursively with isIdentical, and anything else with its own equals. A null value on this
     * side is never equal, even when p's value is null too. Boxed types must match, so Integer 1
     * and Float 1.0 differ.
     */
    public boolean equals(String key, Property p){
        Object a = get(key);
        Object b = p.get(key);

        if (a instanceof Object[] && b instanceof Object[])
            return Arrays.equals((Object[])a, (Object[])b);

        if (a instanceof Property && b instanceof Property)
            return ((Property)a).isIdentical(b);

        if (a != null)
            return a.equals(b);

        return false;
    }
    /**
     * Prints both key lists sorted side by side, one pair per line, padding the shorter list with
     * empty text.
     */
    public static void log(ArrayList<String> a, ArrayList<String> b){
        IJ.log(">>>"+a.size()+" / "+b.size());
        String [] a2 = a.toArray(new String[0]);
        String [] b2 = b.toArray(new String[0]);
        Arrays.sort(a2);
        Arrays.sort(b2);

        for (int i=0; i<Math.max(a2.length, b2.length); i++){
            IJ.log(i+">"+(i<a2.length?a2[i]:"")+" / "+(i<b2.length?b2[i]:""));
        }
    }
    /**
     * An empty criterion always fits; otherwise Criterium.eval judges it against this property's
     * values.
     */
    public boolean fitCriterium(String criterium){
        return criterium.length()>0?Criterium.eval(criterium, this):true;
    }

    public void setName(String name){
        this.name = name;
    }

    public boolean isEmpty() {
        return this.properties.isEmpty();
    }

    public ArrayList<String> sortedKeys(){
        return sortedKeys(false);
    }

    public ArrayList<String> sortedKeys(boolean recursive){
        ArrayList<String> keys = new ArrayList<>(keys(recursive));
        Collections.sort(keys);

        return keys;
    }

    /**
     * A live view of the top-level keys: removing from it removes entries, and entries added to
     * the map show up in it.
     */
    public Set<String> keys() {
        return this.properties.keySet();
    }

    public Set<String> keys(boolean recursive){
        return keys("", false);
    }

    /**
     * With recursive set, returns a new set of full dotted paths, descending into each nested
     * Property with its key as prefix; for {a: 1, b: {c: 2}} and prefix "", the result is {"a",
     * "b", "b.c"}. Without it, the live top-level key set is returned and prefix is unused.
     */
    public Set<String> keys(String prefix, boolean recursive) {

        if (recursive) {

            Set<String> keys = new HashSet<>();

            prefix = prefix.length()>0? prefix+".":"";
            for (String key : this.properties.keySet()) {

                Object o = get(key);
                keys.add(prefix + key);
                if (o instanceof Property){
                    keys.addAll(((Property) o).keys(prefix + key, true));
                }
            }
            return keys;
        }
        return this.properties.keySet();
    }

    /**
     * The empty key is never contained, matching set(), which refuses to store it.
     */
    public boolean contains(String key) {
        return !key.equals("") && this.properties.containsKey(key);
    }

    /**
     * Indexed keys join key and index with an underscore, so contains("area", 2) looks up "area_2"
     * and contains(2, "area") looks up "2_area"; the indexed setters and getters use the same
     * forms.
     */
    public boolean contains(String key, int i) {
        return contains(key + "_" + i);
    }

    public boolean contains(int i, String key) {
        return contains(i + "_" + key);
    }

    public boolean contains(ImPlus s) {
        return this.images != null && this.images.contains(s);
    }
    public boolean contains(ImagePlus image) {
        return this.images != null && this.images.contains(image);
    }

    /**
     * A key containing ';' is a list: "a;b" removes both entries and returns null. Otherwise the
     * removed value is returned, or null when the key was absent.
     */
    public Object remove(String key) {
        if (key.contains(";")) {
            for (String k : key.split(";"))
                this.properties.remove(k);
            return null;
        }
        return this.properties.remove(key);
    }

    public Property duplicate() {
        return duplicate(COPY_ALL);
    }
    /**
     * Keeps the name and the images; with recursive false, nested Property values are left out and
     * only the other top-level entries are copied.
     */
    public Property duplicate(boolean recursive) {
        return new Property(this.name, this, recursive);
    }
    public final void add(Property property) {
        add(property, true);
    }
    /**
     * Images from property are always appended. With copyAll, the whole map is merged with putAll,
     * sharing the value objects; otherwise each top-level value that is not a Property goes
     * through set(). Existing keys are overwritten in both cases, and a null property changes
     * nothing.
     */
    public final void add(Property property, boolean copyAll) {
        if (property != null) {
            addImage(property.getImages());
            if (copyAll)
                this.properties.putAll(property.properties);
            else {
                Set<String> sortedKeys = property.keys(false);
                for (String key : sortedKeys) {
                    Object o = property.get(key);
                    if (!(o instanceof Property))
                       set(key, o);
                }
            }
        }
    }

    public void set(Property property) {
        add(property);
    }

    /**
     * Copies every top-level entry under its key followed by infix, e.g. "area" with infix "_1"
     * becomes "area_1". Through set(), a nested Property is renamed to the new key, and since it
     * is the same object, the source sees the new name too.
     */
    public void set(Property property, String infix) {
        for (String key : property.keys())
            set(key + infix, property.get(key));
    }

    /**
     * Goes straight into the map, so it skips set()'s checks on empty keys and null values.
     */
    public void set(Map<String, String> data) {
        this.properties.putAll(data);
    }

    /**
     * Writes directly into the map under prefix plus key, bypassing set(), so a nested Property
     * keeps its former name rather than the prefixed key.
     */
    public void setWithPrefix(String prefix, Property property) {
        for (String key : property.keys())
            this.properties.put(prefix + key, property.properties.get(key));
    }

    /**
     * Range.toRange splits the text into two parts; the first is stored under key1 and the second
     * under key2.
     */
    public void setRange(String key1, String key2, String s) {
        String[] range = Range.toRange(s);
        set(key1, range[0]);
        set(key2, range[1]);
    }

    public void set(String key, int value) {
        set(key, new Integer(value));
    }

    /**
     * Doubles are stored as Float, so precision narrows: 0.1 is kept as 0.1f and getD returns
     * 0.10000000149011612.
     */
    public void set(String key, double value) {
        set(key, new Float(value));
    }

    public void set(String key, float value) {
        set(key, new Float(value));
    }

    /**
     * The index-prefixed and index-suffixed forms build keys such as "2_x" and "x_2"; the double
     * forms still end up stored as Float.
     */
    public void set(int i, String key, double value) {
        set(i + "_" + key, value);
    }

    public void set(String key, int i, double value) {
        set(key + "_" + i, value);
    }

    public void set(int i, String key, Object value) {
        set(i + "_" + key, value);
    }

    public void set(String key, int i, Object value) {
        set(key + "_" + i, value);
    }

    /**
     * An empty key or a null value stores nothing, and a null value leaves any previous entry in
     * place. ImageProcessor values are wrapped in ImProcessor, which getImageProcessor unwraps. A
     * Property value is renamed to its key, so its name matches the dotted path that reaches it.
     */
    public void set(String key, Object value) {
        if (key.length() > 0) {
            if (value instanceof ImageProcessor) {
                this.properties.put(key, new ImProcessor((ImageProcessor) value));
            }
            else if (value instanceof Property) {
                this.properties.put(key, value);
                ((Property)value).setName(key);
            }
            else if (value != null) {
                this.properties.put(key, value);
            }
        }
    }

    /**
     * Stores a ColoredLabel only when the label is non-empty and the colour is non-null; otherwise
     * any previous value stays.
     */
    public void set(String key, String label, Color color) {
        if (label != null && label.length() > 0 && color != null)
            set(key, new ColoredLabel(label, color));
    }

    /**
     * NaN is not stored and leaves any previous value for the key unchanged.
     */
    public void setNotNaN(String key, float value) {
        if (!Float.isNaN(value))
            set(key, value);
    }

    public void setNotNaN(String key, double value) {
        if (!Double.isNaN(value))
            set(key, value);
    }

    /**
     * Replaces the images with this one; an existing list is cleared and reused rather than
     * replaced.
     */
    public void setImage(ImPlus image){
        if (this.images == null) {
            this.images = new ListOfImage();
        }
        else {
            this.images.clear();
        }
        this.images.add(image);
    }
    public void addImage(ImPlus image){
        addImage(new ImPlus[]{image});
    }
    /**
     * A null or empty array changes nothing; otherwise the list is created on first use and the
     * images are appended.
     */
    public void addImage(ImPlus[] ip){
        if (ip != null && ip.length > 0) {
            this.images = this.images!=null? this.images: new ListOfImage();
            this.images.addAll(ip);
        }
    }
    public void addImage(ListOfImage l){
        if (l != null && l.size() > 0) {
            this.images = this.images!=null? this.images: new ListOfImage();
            this.images.addAll(l);
        }
    }
    public ImPlus getImage(){
        return this.images != null ? this.images.getImPlus(): null;
    }
    /**
     * image must be non-null. A multi-channel image is used as it is. Otherwise, a new ImPlus is
     * built from label and image when none is held, or the held one is updated with im.set. The
     * result then becomes the only image held.
     */
    public ImPlus getImage(int label, ImPlus image){

        ImPlus im = getImage();
        if (im==null)
            im = image.nbChannel>1? image:new ImPlus(label, image);

        else
            im = image.nbChannel>1? image: im.set(label, image);

        setImage(im);
        return im;
    }
    public ListOfImage getListImage() {
        return this.images;
    }
    /**
     * Returns an empty array rather than null when no image list exists.
     */
    public ImPlus[] getImages() {
        return this.images != null ? this.images.toArray(): new ImPlus[0];
    }
    public double getMean(String key, Property p) {
        return getMean(key, p, .5);
    }
    /**
     * Weighted blend of the same key in both properties: with this value 2, p's value 6 and ratio
     * .25, the result is 2*.25 + 6*.75 = 5. A missing or non-numeric value on either side gives
     * NaN.
     */
    public double getMean(String key, Property p, double ratio) {
        return getD(key)*ratio+p.getD(key)*(1-ratio);
    }
    /**
     * Goes through get, so besides stored keys it resolves literals, expressions and dotted paths:
     * getD("3") gives 3.0, and getD("b.c") reads c of the nested b. Unresolved keys give NaN.
     */
    public double getD(String key) {
        Object o = get(key);
        return toDouble(o);
    }
    /**
     * ifNull applies only when get finds nothing; a value that is present but not numeric still
     * gives NaN.
     */
    public double getD(String key, double ifNull) {
        Object o = get(key);
        return o != null ? toDouble(o) : ifNull;
    }
    public float getF(String key) {
        return toFloat(get(key));
    }
    public float getF(String key, float ifNull) {
        Object o = get(key);
        return o != null ? toFloat(o) : ifNull;
    }
    public int getI(String key) {
        return getI(key, 0);
    }
    public int getI(String key, int ifNull) {
        Object o = get(key);
        return o != null ? toInt(o) : ifNull;
    }
    public String getS(int id, String key) {
        return getS(id + "_" + key);
    }
    public String getS(String key, int id) {
        return getS(key + "_" + id);
    }
    /**
     * Missing keys give the empty string, since toString(null) returns "".
     */
    public String getS(String key) {
        return toString(get(key));
    }
    public String getS(String key, String ifNull) {
        Object o = get(key);
        return o != null ? toString(o) : ifNull;
    }
    public boolean getB(int id, String key) {
        return getB(id + "_" + key);
    }
    public boolean getB(String key, int id) {
        return getB(key + "_" + id);
    }
    /**
     * Missing keys give false.
     */
    public boolean getB(String key) {
        return toBoolean(get(key));
    }
    public boolean getB(String key, boolean ifNull) {
        Object o = get(key);
        return o != null ? toBoolean(o) : ifNull;
    }
    /**
     * set() stores ImageProcessor values wrapped in ImProcessor, which the second test unwraps; a
     * raw processor in the map is returned as it is.
     */
    public ImageProcessor getImageProcessor(String key) {
        Object o = get(key);
        if (o instanceof ImageProcessor)
            return (ImageProcessor)o;

        if (o instanceof ImProcessor)
                return((ImProcessor)o).getProcessor();

        return null;
    }
    public ImPlus getImPlus(String key) {
        Object o = get(key);
        if (o instanceof ImPlus)
            return (ImPlus)o;

        return null;
    }
    /**
     * Builds a temporary ImagePlus titled "t" around the processor to obtain its AWT image.
     */
    public Image getIm(String key) {
        ImageProcessor ip = getImageProcessor(key);
        if (ip != null)
            return new ImagePlus("t", ip).getImage();

        return null;
    }
    public String getRange(String key1, String key2) {
        return getRange(key1, key2, "0", "max");
    }
    /**
     * Joins the two values with '-', falling back to the given defaults: key1 holding Integer 2
     * with key2 missing gives "2-max" under the defaults of the overload above.
     */
    public String getRange(String key1, String key2, String ifNull1, String ifNull2) {
        String minEval = getS(key1, ifNull1);
        String maxEval = getS(key2, ifNull2);
        return minEval + "-" + maxEval;
    }
    public Range getRange(String key1, String key2, double ifNull1, double ifNull2) {
        double minEval = getD(key1, ifNull1);
        double maxEval = getD(key2, ifNull2);
        return new Range(minEval, maxEval);
    }
    public Value getV(String key) {
        Object o = get(key);
        if(o instanceof Value)
            return (Value)o;

        return null;
    }
    public TextValue getT(String key) {
        Object o = get(key);
        if(o instanceof TextValue)
            return (TextValue)o;

        return null;
    }
    /**
     * Returns a stored Property. When nothing resolves for the key, a new empty Property named
     * after it is created and stored, so this getter can add an entry. A non-Property value gives
     * null and is left untouched.
     */
    public Property getP(String key) {
        Object o = get(key);
        if(o instanceof Property)
            return (Property)o;

        Property p = null;
        if (o==null) {
            p = new Property(key);
            set(key, p);
        }
        return p;
    }
    public boolean isColorActive(String key) {
        return isColorActive(key, false);
    }
    /**
     * A Color counts as active when its alpha or red is non-zero, so the transparent red
     * random-colour marker is active, while new Color(0, 255, 0, 0) is not. A Boolean is returned
     * as it is, and any other value gives ifNull.
     */
    public boolean isColorActive(String key, boolean ifNull) {
        Object o = get(key);
        if (o instanceof Color) {
            Color c = (Color) o;
            return c.getAlpha() != 0 || c.getRed() != 0;
        }
        if (o instanceof Boolean)
            return (boolean)o;

        return ifNull;
    }
    /**
     * An inactive entry is overwritten with Boolean true, replacing any stored Color, so getC
     * afterwards returns the fallback colour at full opacity.
     */
    public void setColorActive(String key) {
        if(!isColorActive(key))
            set(key, true);
    }
    // a fully transparent pure red marks a random colour
    public boolean isRandomColor(String key){
        Object o = get(key);
        if (o instanceof Color){
            Color c = (Color)o;
            if (c.getAlpha()==0 && c.getRed() == 255)
                return true;
        }
        return false;
    }
    public DisplayColor getDC(String key1, Color c, boolean active) {
        return new DisplayColor(getC(key1, c), isColorActive(key1, active));
    }
    public Color getC(String key) {
        return getC(key, Color.green);
    }
    public Color getC(String key, Color ifNull) {
        return getC(key, ifNull, -1);
    }
    /**
     * A stored Color is returned with its alpha replaced unless alpha is negative, and the
     * random-colour marker becomes a new random colour on every call. A Boolean gives ifNull's RGB
     * with alpha 255 for true and 0 for false. A ColoredLabel gives its colour, and anything else
     * gives ifNull; in these three cases, the alpha argument is ignored.
     */
    public Color getC(String key, Color ifNull, int alpha) {
        Object o = get(key);
        if (o instanceof Color) {
            Color c = (Color)o;

            if (c.getAlpha()==0 && c.getRed() == 255)
                c = getRandomColor();

            return alpha<0? c: new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
        }
        else if (o instanceof Boolean)
                return new Color(ifNull.getRed(), ifNull.getGreen(), ifNull.getBlue(), (boolean) o ? 255 : 0);

        else if (o instanceof ColoredLabel)
                return ((ColoredLabel)o).color;

        return ifNull;
    }
    /**
     * Unlike getC(key, ifNull, alpha), the alpha is applied to whatever colour results, including
     * the green fallback.
     */
    public Color getC(String key, int alpha) {
        Color c = getC(key);
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }
    /**
     * Hue is uniform over [0, 1), saturation over [0.5, 1) and brightness over [0.75, 1); a new
     * generator is created on each call.
     */
    public static Color getRandomColor(){
        Random generator = new Random();
        return Color.getHSBColor(generator.nextFloat(), 0.5f + generator.nextFloat()/2, 0.75f + generator.nextFloat()/4);
    }
    /**
     * Plain map lookup, without any of the fallbacks get applies.
     */
    public Object g(String key){
        return properties.get(key);
    }
    public Object get(String key) {
        return get(key, (Object) null);
    }
    /**
     * An array stored under key comes back as Strings (toString), elements of any type included;
     * anything else gives ifNull.
     */
    public String[] get(String key, String[] ifNull) {
        Object o = get(key);
        return o instanceof Object[] ? toString((Object[]) o) : ifNull;
    }
    /**
     * An array stored under key comes back as Colours (toColor); anything else gives ifNull.
     */
    public Color[] get(String key, Color[] ifNull) {
        Object o = get(key);
        return o instanceof Object[] ? toColor((Object[]) o) : ifNull;
    }
    // resolves a key, a number, a criterion, a quoted template, an equation or a dotted path into a sub-property
    public Object get(String key, Object ifNull) {
        // Order decides the meaning: a stored key wins over every interpretation, then come a
        // number, a criterion, a quoted template, an arithmetic expression, a dotted path and
        // finally a keyword. Unresolved keys and the empty key return ifNull.
        if (key.length() > 0) {
            if (contains(key))
                return g(key);
            else if (isNumeric(key) && !isEquation(key)) {
                return key;
            }
            else if (key.contains(">") || key.contains("<") || key.contains("=") || key.contains("&") || key.contains("|")) {
                return fitCriterium(key);
            }
            else if (key.startsWith("'")) {
                String method = key.replace("'", "");
                String [] piece = method.split("[^A-Za-z0-9_.]");
                for (String p : piece) {
                    String s = getS(p);
                    if (s != null && s.length()>0)
                        method = method.replaceFirst(p, s);
                }
                return method;
            }
            else if (key.contains("+") || key.contains("-") || key.contains("*") || key.contains("/")) {

                // The '-' leads the character class so it is literal; pieces split at '+', ',',
                // '-', '/', '*' and brackets, so a decimal such as "1.5" or a dotted name
                // arrives here whole.
                String [] piece = key.split("[-+,/\\*()]");
                // Numeric and empty pieces stay as written, and a stored key is replaced by its
                // text. Any other piece is resolved through getD, so dotted paths and keywords
                // work. With area holding Float 2.5, "area*2" becomes "2.50*2" and evaluates to
                // 5.0, and "pi*2" becomes "3.141592653589793*2". Any piece that resolves to NaN
                // makes the whole result NaN.
                for (String p : piece) {
                    if (isNumeric(p) || p.length()==0)
                        continue;
                    if (properties.containsKey(p))
                        key = key.replaceFirst(p, getS(p));
                    else {
                        if (Double.isNaN(getD(p)))
                            return Double.NaN;

                        key = key.replace(p, getD(p)+"");
                    }
                }
                return key.length()>0? (double)new DoubleEvaluator().evaluate(key): Double.NaN;
            }
            else if (key.contains(".") && key.matches("[\\w]+\\.[\\w]+.*")){
                String a = key.substring(0, key.indexOf("."));
                String b = key.substring(key.indexOf(".")+1, key.length());
                if (properties.containsKey(a)) {
                    Object o = get(a);
                    if (o != null && o instanceof Property)
                        return ((Property)o).get(b);
                }
            }
            else {
                // Only keywords give a number here: "max" and "last" give Double.MAX_VALUE, "min"
                // 0, "pi" Math.PI and "true" 1. "nan" and any other text give NaN and thus ifNull.
                double d =  toDouble(key);
                if (!Double.isNaN(d))
                    return d;
            }
        }
        return ifNull;
    }

    /**
     * Doubles and numeric text are truncated toward zero, and the cast turns NaN into 0, so text
     * that passes isNumeric but does not parse, such as "1-2", gives 0. "max" and "last" give
     * Integer.MAX_VALUE and "pi" gives 3. Null or any unhandled type gives 0.
     */
    public static int toInt(Object o) {
        if (o instanceof Double)
            return (int) ((double)o);

        else if (o instanceof Integer)
            return (int) o;

        else if (o instanceof Float)
            return ((Float) o).intValue();

        else if (o instanceof String) {
            String s = (String) o;
            if (s.length() > 0) {
                if (isNumeric(s))
                    return (int) toDouble(s);
                else if (s.equals("nan"))
                    return 0;
                else if (s.equals("true"))
                    return 1;
                else if (s.equals("max") || s.equals("last"))
                    return Integer.MAX_VALUE;
                else if (s.equals("min"))
                    return 0;
                else if (s.equals("pi"))
                    return 3;
            }
        }
        else if (o instanceof Boolean)
            return (boolean) o ? 1 : 0;

        else if  (o instanceof Value)
                return ((Value)o).getF().intValue();

        return 0;
    }

    /**
     * Numeric text that fails to parse, such as "1-2" or ".", gives NaN, as do null and any
     * unhandled type; Booleans give 1 or 0, and the keywords map as in get.
     */
    public static double toDouble(Object o) {
        if (o instanceof Double)
            return (double) o;

        else if (o instanceof Integer)
                return ((Integer) o).doubleValue();

        else if (o instanceof Float)
                return ((Float) o).doubleValue();

        else if (o instanceof String) {
            String s = (String) o;
            if (s.length() > 0) {
                if (isNumeric(s)) {
                    try {
                        return Double.parseDouble(s);
                    } catch (NumberFormatException e) {
                        return Double.NaN;
                    }
                }
                else if (s.equals("nan"))
                    return Double.NaN;
                else if (s.equals("true"))
                    return 1;
                else if (s.equals("max") || s.equals("last"))
                    return Double.MAX_VALUE;
                else if (s.equals("min"))
                    return 0;
                else if (s.equals("pi"))
                    return Math.PI;
            }
        }
        else if (o instanceof Boolean)
            return (boolean) o ? 1 : 0;

        else if  (o instanceof Value)
                return (double)((Value)o).getF();

        return Double.NaN;
    }

    public static float toFloat(Object o) {
        if (o instanceof Double)
            return ((Double) o).floatValue();

        else if (o instanceof Integer)
                return ((Integer) o).floatValue();

        else if (o instanceof Float)
                return (float) o;

        else if (o instanceof String) {
            String s = (String) o;
            if (s.length() > 0) {
                if (isNumeric(s))
                    return Float.parseFloat(s);
                else if (s.equals("nan"))
                    return Float.NaN;
                else if (s.equals("true"))
                    return 1;
                else if (s.equals("max") || s.equals("last"))
                    return Float.MAX_VALUE;
                else if (s.equals("min"))
                    return 0;
                else if (s.equals("pi"))
                    return (float) Math.PI;
            }
        }
        else if (o instanceof Boolean)
            return (boolean) o ? 1 : 0;

        else if  (o instanceof Value)
                return (float)((Value)o).getF();

        return Float.NaN;
    }

    /**
     * Checks characters only, not format: digits, '.', '-' and 'e' pass in any order. So "1-2" and
     * "e" count as numeric, while "1e+5", " 3" and null do not.
     */
    public static boolean isNumeric(String s) {
        if (s !=null && s.length()>0) {
            char[] range = {'0', '9', '.', '-', 'e'};
            for (int i = 0; i < s.length(); i++) {
                char inputChar = s.charAt(i);
                if (((inputChar < range[0] || inputChar > range[1]) && inputChar != range[2] && inputChar != range[3] && inputChar != range[4]))
                    return false;
            }
            return true;
        }
        return false;
    }
    /**
     * A null array is not numeric, an empty array is, and null elements are skipped.
     */
    public static boolean isNumeric(Object[] v) {
        if (v!=null){
            for (Object vi: v) {
                String s;
                // a Number is one, whatever its text (4.1E-5)
                if(vi!=null && !(vi instanceof Number) && !isNumeric(s=vi.toString()))
                    return false;
            }
            return true;
        }
        return false;
    }
    /**
     * Only ASCII letters, digits and '_' pass; null and empty text do not.
     */
    public static boolean isAlphaNumeric(String s) {
        if (s !=null && s.length()>0){
            char [] range = {'0', '9', 'a', 'z', 'A', 'Z', '_'};
            for (int i = 0; i < s.length(); i++) {
                char inputChar = s.charAt(i);
                if (((inputChar < range[0] || inputChar > range[1])
                        && (inputChar < range[2] || inputChar > range[3])
                        && (inputChar < range[4] || inputChar > range[5])
                        && inputChar != range[6])
                        )
                    return false;
            }
            return true;
        }
        return false;
    }
    /**
     * NaN is never an integer; any other value whose floor equals itself is.
     */
    public static boolean isInteger(double v) {
        return !Double.isNaN(v) && Math.floor(v)==v;
    }
    public static boolean isInteger(Object[] v){
        if (v!=null){
            for (Object vi: v)
                if(vi != null && !isInteger(toDouble(vi)))
                    return false;
            return true;
        }
        return false;
    }

    /**
     * Any '+', '/' or '*' marks an equation; otherwise only a subtraction matching the pattern
     * does, such as "10-2". "-5" and "1e-3" do not match, which lets get treat them as plain
     * numbers.
     */
    public static boolean isEquation(String s){
        if (s !=null && s.length()>0){
            char [] range = {'+', '/', '*'};
            for (int i = 0; i < s.length(); i++) {
                char inputChar = s.charAt(i);
                for(int j=0; j<range.length; j++)
                    if (inputChar==range[j])
                        return true;
            }
            return s.matches("[0-9-.]+-\\d+");
        }
        return false;
    }
    /**
     * True as soon as any of the comparison or logical signs appears anywhere in the text.
     */
    public static boolean isCriterium(String s){
        if (s !=null && s.length()>0){
            char [] range = {'>', '<', '=', '&', '|'};
            for (int i = 0; i < s.length(); i++) {
                char inputChar = s.charAt(i);
                for(int j=0; j<range.length; j++)
                    if (inputChar==range[j])
                        return true;
            }
        }
        return false;
    }
    public static boolean isColor(Object[] v){
        if (v!=null){
            for (Object vi: v)
                if(vi!= null && !isColor(vi))
                    return false;
            return true;
        }
        return false;
    }

    /**
     * Text counts when it has the "r;g;b;a" form with the alpha optional but the last ';'
     * required: "255;0;0;" passes and "255;0;0" does not. Text also counts when it equals a name
     * in MJ.COLOR_NAME exactly, case included.
     */
    public static boolean isColor(Object o){
        if (o!=null) {
            if (o instanceof Color || o instanceof ColoredLabel || o instanceof ColorValue) {
                return true;
            }
            if (o instanceof String){
                if (((String) o).matches("\\d+;\\d+;\\d+;\\d*"))
                    return true;
                for (String color : MJ.COLOR_NAME)
                    if (color.equals(o))
                        return true;
            }
        }
        return false;
    }

        public static double[] toDouble(Object[] o) {
        if (o != null) {
            double[] values = new double[o.length];
            for (int i=0; i<values.length; i++)
                values[i]=toDouble(o[i]);
            return values;
        }
        return new double[0];
    }
    /**
     * The width of every row is taken from the first row; null or empty input gives a 0-by-0
     * array.
     */
    public static double[][] toDouble(Object[][] o) {
        if (o != null && o.length>0) {
            double[][] values = new double[o.length][o[0].length];
            for (int i=0; i<o.length; i++)
                for (int j=0; j<o[i].length; j++)
                    values[i][j]=toDouble(o[i][j]);
            return values;
        }
        return new double[0][0];
    }
    public static boolean[] toBoolean(Object[] o) {
        if (o != null) {
            boolean[] values = new boolean[o.length];
            for (int i=0; i<values.length; i++)
                values[i]=toBoolean(o[i]);
            return values;
        }
        return new boolean[0];
    }
    /**
     * Boxes each value into a Double; null gives an empty array.
     */
    public static Double[] toPrimitive(double[] o) {
        if (o != null) {
            Double[] values = new Double[o.length];
            for (int i=0; i<values.length; i++)
                values[i]=new Double(o[i]);
            return values;
        }
        return new Double[0];
    }
    public static String[] toString(Object[] o) {
        if (o != null) {
            String[] values = new String[o.length];
            for (int i=0; i<values.length; i++)
                values[i]=toString(o[i]);
            return values;
        }
        return new String[0];
    }

    /**
     * Each element becomes its String form, so ordering is textual: "10" sorts before "9".
     */
    public static Comparable[] toComparable(Object[] o) {
        if (o != null) {
            Comparable[] values = new Comparable[o.length];
            for (int i=0; i<values.length; i++)
                values[i]= (Comparable)toString(o[i]);
            return values;
        }
        return new Comparable[0];
    }

    public static int[] toInt(Object[] o) {
        if (o != null) {
            int[] values = new int[o.length];
            for (int i=0; i<values.length; i++)
                values[i]=toInt(o[i]);
            return values;
        }
        return new int[0];
    }
    public static Color[] toColor(Object[] o) {
        if (o != null) {
            Color[] colors = new Color[o.length];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = toColor(o[i]);
            }
            return colors;
        }
        return new Color[0];
    }

    /**
     * Colours, coloured labels and colour values give their colour. Text with three or four
     * ';'-separated parts is read through toInt, so "255;128;0" gives new Color(255, 128, 0), and
     * the output of toString(Color) reads back. Other text is matched in lower case against
     * MJ.COLOR_NAME, taking the MJ.COLOR_VALUE at the same index. Everything else, including
     * "null", falls back to green.
     */
    public static Color toColor(Object o) {

        if (o instanceof Color)
            return (Color)o;
        if (o instanceof ColoredLabel)
            return ((ColoredLabel)o).color;
        if (o instanceof ColorValue) {
            return ((ColorValue) o).getC();
        }
        if (o instanceof String) {

            String s = (String)o;

            if ("null".equals(s)){
                return Color.GREEN;
            }
            else if (s.contains(";")){
                String [] color = s.split(";");
                if (color.length==3)
                    return new Color(toInt(color[0]), toInt(color[1]), toInt(color[2]));
                else if (color.length==4)
                    return new Color(toInt(color[0]), toInt(color[1]), toInt(color[2]), toInt(color[3]));
            }
            else {
                String color = s.toLowerCase();

                for (int i=0; i<MJ.COLOR_NAME.length; i++) {
                    if (MJ.COLOR_NAME[i].equals(color))
                        return MJ.COLOR_VALUE[i];
                }
            }
        }
        return Color.GREEN;
    }

    /**
     * Doubles and Floats print with two decimals in US format and a ".00" ending removed: 3.0
     * gives "3", 2.5 gives "2.50", 1234.5 gives "1234.50". Values at or above the type's maximum,
     * positive infinity included, print as "max", while NaN falls through to "". Value objects
     * print the same way without the "max" rule, Colors as "r;g;b;a", and null as "".
     */
    public static String toString(Object o) {

        if (o instanceof String)
            return (String)o;
        else if (o instanceof TextValue)
            return ((TextValue)o).getS();
        else if (o instanceof ColorValue)
            return ((ColorValue)o).getS();
        else if (o instanceof Double){
            Double val = (Double) o;
            if (!val.isNaN()) {
                if (val >= Double.MAX_VALUE)
                    return "max";
                try {
                    return new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format(val).replace(".00", "");
                } catch (NumberFormatException e){

                }
            }
        }
        else if (o instanceof Float) {
            Float val = (Float) o;
            if (!val.isNaN()) {
                if (val >= Float.MAX_VALUE)
                    return "max";

                try {
                    return new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format(val).replace(".00", "");
                } catch (NumberFormatException e){

                }
            }
        }
        else if (o instanceof Value){
            Float val = ((Value)o).getF();
            if (!val.isNaN()) {
                try {
                    return new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format(val).replace(".00", "");
                } catch (NumberFormatException e){

                }
            }
        }
        else if (o instanceof Color){
            Color c = (Color) o;
            return c.getRed()+";"+c.getGreen()+";"+c.getBlue()+";"+c.getAlpha();
        }
        else if (o!=null)
            return o.toString();

        return "";
    }

    /**
     * Text is true only for "true" in any letter case, and a Double is true when non-zero, NaN
     * included; any other type, Integer and Float among them, gives false.
     */
    public static Boolean toBoolean(Object o) {

        if (o instanceof Boolean)
            return (Boolean)o;

        if (o instanceof String)
            return Boolean.parseBoolean((String)o);

        if (o instanceof BooleanValue)
            return ((BooleanValue)o).getB();

        if (o instanceof TextValue)
            return Boolean.parseBoolean(((TextValue)o).toString());

        if (o instanceof Double)
            return toDouble(o)!=0?true:false;

        return false;
    }

    /**
     * "hELLO" gives "Hello"; text of one character is returned unchanged, even in lower case, and
     * empty text stays empty.
     */
    public static String getFirstLetterUpperCase(String s){
        String subString = s.length()>1? s.substring(1): "";
        return s.length()>1? Character.toString(s.charAt(0)).toUpperCase() + subString.toLowerCase(): s;
    }

    /**
     * Keeps the keys whose text form converts to a number, storing that text. A Float 2.5 is kept
     * as "2.50", a missing key gives "" and is left out, and a value printing as "max" is kept
     * because it converts.
     */
    public Map<String, String> get(Set<String> measurements) {

        Map<String, String> measure = new HashMap<>();
        for (String key: measurements) {
            String m = getS(key);
            double d = toDouble(m);
            if (!Double.isNaN(d))
                measure.put(key, m);
        }
        return measure;
    }
    public void log(){
        log("");
    }
    /**
     * Prints the name line, then each key in sorted order; a nested Property is printed
     * recursively with its dotted prefix, so c inside b appears as "b.c: 2".
     */
    public void log(String base){
        IJ.log(">"+toString());
        ArrayList<String> keys = new ArrayList<>(keys());
        Collections.sort(keys);
        for (String key: keys) {
            Object m = properties.get(key);
            if (m instanceof Property)
                ((Property)m).log(base+key+".");
            else
                IJ.log(base+key+": "+m);
        }
        if (this.images != null && this.images.size()>0)
            this.images.log();
    }
    public void logClassName(){
        Set<String> names = new HashSet<>();
        logClassName(names);

        for (String s: names)
            IJ.log(">"+s);
    }
    /**
     * Gathers the class names of all leaf values across the tree into names, a set, so duplicates
     * collapse.
     */
    public void logClassName(Set<String> names){
        for (String key: keys()) {
            Object m = properties.get(key);
            if (m instanceof Property)
                ((Property)m).logClassName(names);
            else
                names.add(m.getClass().getName());
        }
    }

    /**
     * Orders only pairs of the same supported type: Double, String, Boolean, ColoredLabel, and
     * ImProcessor by width. Mixed or other types, Float and Integer among them, compare as 0; null
     * sorts before any value, and two nulls are equal.
     */
    @SuppressWarnings("unchecked")
    public static int compare(Object a, Object b) {

        if (a != null && b != null) {
            if(a instanceof Double && b instanceof Double)
               return ((Double) a).compareTo((Double) b);

            else if (a instanceof String && b instanceof String)
                    return ((String) a).compareTo((String) b);

            else if (a instanceof ImProcessor && b instanceof ImProcessor)
                    return (new Double(((ImProcessor)a).width)).compareTo((new Double(((ImProcessor) b).width)));

            else if (a instanceof Boolean && b instanceof Boolean)
                    return ((Boolean)a).compareTo((Boolean)b);

            else if (a instanceof ColoredLabel && b instanceof ColoredLabel)
                    return ((ColoredLabel)a).compareTo((ColoredLabel)b);

        } else if (a == null && b != null)
                return -1;

        else if (a != null && b == null)
                return 1;

        return 0;
    }
    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean state) {
        this.active = state;
    }

    public boolean isInsideRange(String key, Range range) {
        return isInsideRange(key, range.min, range.max);
    }

    /**
     * Bounds are inclusive, so 5 is inside [5, 10]; a missing or non-numeric value is never
     * inside.
     */
    public boolean isInsideRange(String key, double min, double max) {
        double val = getD(key, Double.NaN);
        return !Double.isNaN(val) && val >= min && val <= max;
    }

    public Object get(){
        return this.name;
    }

    /**
     * Builds a popup titled by the name, with one submenu per nested Property and one item per
     * other key, in sorted key order; this object's name is the path given to each child.
     */
    public JPopupMenu getJPopupMenu(ActionListener al) {
        JPopupMenu jPopupMenu = new JPopupMenu(this.name);

        ArrayList<String> keys = sortedKeys();
        for (String key : keys) {
            Object object = get(key);
            if(object instanceof Property){
                Property property = (Property)object;
                jPopupMenu.add(property.getJMenu(property.name, this.name, al));
            }
            else {
                jPopupMenu.add(new JHeaderItem(key, getTypeIcon(object), this.name, al));
            }
        }
        return jPopupMenu;
    }
    /**
     * path is the parent's dotted path, and each child gets path plus this menu's name. For root
     * "cell" with child "shape" holding "area", the "area" item receives "cell.shape". Submenus
     * use the child's name, which set() keeps equal to its key.
     */
    public JMenu getJMenu(String name, String path, ActionListener al){

        path = path.length()>0? path+".":"";

        JHeaderMenu jHeaderMenu = new JHeaderMenu(name, getTypeIcon(this), path, al);

        ArrayList<String> keys = sortedKeys();
        for (String key : keys) {
            Object object = get(key);
            if(object instanceof Property){
                Property property = (Property)object;
                jHeaderMenu.add(property.getJMenu(property.name, path+name, al));
            }
            else {
                jHeaderMenu.add(new JHeaderItem(key, getTypeIcon(object), path+name, al));
            }
        }
        return jHeaderMenu;
    }
    /**
     * Nested properties share the text icon; types not listed get no icon.
     */
    public static ImageIcon getTypeIcon(Object object){

        if (object instanceof String || object instanceof TextValue)
            return MJ.getIcon("type_string");

        if (object instanceof Double || object instanceof Float || object instanceof Integer || object instanceof Value)
            return MJ.getIcon("type_number");

        if (object instanceof Boolean || object instanceof BooleanValue)
            return MJ.getIcon("type_boolean");

        if (object instanceof Color || object instanceof ColorValue)
            return MJ.getIcon("type_color");

        if (object instanceof Property)
            return MJ.getIcon("type_string");

        return null;
    }

    /**
     * Lists every dotted key of the whole tree, sorted, one per line under the bold name.
     */
    public String getToolTip(){
        String tip = "<html><b>"+name+".</b><br/>";

        ArrayList<String> keys = new ArrayList<>(keys("", true));
        Collections.sort(keys);

        for (String key : keys)
            tip+=key+"<br/>";

        return tip+"</html>";
    }

    /**
     * Orders by name; a non-Property argument or a null name on either side gives -1.
     */
    @Override
    public int compareTo(Object o) {
        if (o instanceof Property) {
            Property comp = (Property) o;
            if (this.name != null && comp.name != null)
                return this.name.compareTo(comp.name);

        }
        return -1;
    }
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
    @Override
    public Element getElement(Document document){
        return getPropertyElement(document, this);
    }

    /**
     * Writes only the name, the runtime class name and the entries, each through
     * XmlParser.appendChild. Images, id and active are not written, so reading the element back
     * gives a property with no images, a new id and active set to true.
     */
    public static Element getPropertyElement(Document document, Property property){
        Element prop = document.createElement("property");
        prop.setAttribute("name", property.name);
        prop.setAttribute("class", property.getClass().getName());

        for (String key: property.keys())
            XmlParser.appendChild(document, prop, key, property.get(key));

        return prop;
    }
    @Override
    public Property getObject(Element element){
        return getPropertyObject(element);
    }
    /**
     * Returns null unless element is a "property" element. The result is always a plain Property
     * with a new id, whatever the "class" attribute says. Each element child's "id" attribute
     * becomes the key and null values are skipped; values pass through set(), so nested properties
     * are renamed to their keys.
     */
    public static Property getPropertyObject(Element element){

        if (element != null && element.getNodeName().equals("property")) {
            Property property = new Property(element.getAttribute("name"));
            NodeList nodeList = element.getChildNodes();

            for (int i=0, nl=nodeList.getLength(); i<nl; i++) {
                if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element param = ((Element)nodeList.item(i));
                    Object value = XmlParser.getObject(param);
                    if (value != null)
                        property.set(param.getAttribute("id"), value);
                }
            }
            return property;
        }
        return null;
    }

    /**
     * An empty name falls back to Object's text without the package prefix, e.g. "Property@" and
     * the hex hash code for this class.
     */
    @Override
    public String toString() {
        return name.length()>0? name: super.toString().replace("iu.ducret.MicrobeJ.", "");
    }
}
