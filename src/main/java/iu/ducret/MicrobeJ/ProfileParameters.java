/*
 * Holds one profile's settings as final fields, read once from a Property by using the keys that
 * ProfilePanel writes, with a default for each missing key; it is serializable so the settings can
 * be stored with other data.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;

public class ProfileParameters implements Serializable {

    public final boolean active;
    public final String title;
    public final String name;
    public final int index;
    public final int type;
    public final int mode;
    public final int width;
    public final int offset;
    public final int shape;

    public ProfileParameters(final Property f) {
        this.name = f.getS("NAME", "LONGITUDINAL");
        // Short tag from the first three letters, e.g. "LONGITUDINAL" gives "lon"; a name shorter
        // than three characters makes substring throw.
        this.title = name.substring(0, 3).toLowerCase();
        this.active = f.getB("ACTIVE", true);
        // Width and offset are saved as text by the panel and read back here as integers.
        this.width = f.getI("WIDTH", 20);
        this.offset = f.getI("OFFSET", 0);
        this.index = f.getI("INDEX", 0);
        this.type = f.getI("TYPE", 0);
        this.mode = f.getI("MODE", 0);
        this.shape = f.getI("SHAPE", 0);
    }

    public ProfileParameters() {
        this(new Property());
    }

    @Override
    public String toString() {
        return name + "[" + active + ";" + type + ";" + mode + ";" + width + ";" + offset + ";" + shape + "]";
    }
}
