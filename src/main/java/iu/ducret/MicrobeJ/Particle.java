/*
 * Holds one detected object as a Boundary plus everything tied to it: a shape-filter category,
 * links to parent particles (aAssociation), lists of sub-particles, geometric features and spatial
 * neighbours, per-trajectory properties and a cached drawing. Every constructor chain ends by
 * calling setParticle after the Boundary constructor, so these lists exist before any other method
 * runs. The category set by setCategory decides isRelevant, toSegment and getSegmentation.
 * getProperties builds a duplicated Property for a given context (parent particle, association or
 * trajectory), and that set feeds labels, setToResult and fitCriterium. The overlay is built
 * lazily into overlayParticle, and each method that changes geometry, type, features or Z order
 * sets it back to null so the next draw rebuilds it.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * The EditListItem methods near the end map list actions onto the active and visible flags, onto
 * the overlay and onto hit tests, so the particle can appear as a row in an editable list.
 */
public class Particle extends Boundary implements EditListItem {

    /**
     * setParticle starts above, active and visible as true; isAbove falls back to above when no
     * association exists, and setToOverlay draws nothing while active is false.
     */
    protected boolean                above,
                                     active,
                                     visible,
                                     userAccepted,
                                     segmented;  // properties
    /**
     * Filled either directly or from a named property through setSortingValue(String), and read
     * back unchanged by getSortingValue.
     */
    public double                    sortingValue;
    protected int                    type,
                                     index;      // properties
    /**
     * The copy constructor shares this statistics object by reference with the source particle
     * instead of duplicating it.
     */
    protected ImStatistics           background; // measurements
    /**
     * removeSharedAssociation compares inside with its outside argument to decide whether to act;
     * interpolated is set on particles built by getInterpolated.
     */
    protected boolean                inside,
                                     interpolated = false,
                                     oriented = false;
    /**
     * setAssociated only ever raises this to n + 1, so setAssociated(3) followed by
     * setAssociated(1) leaves 4; getProperties adds sub-particle data only when it is above 0 and
     * passes it on as the count.
     */
    protected int                    associated = 0;
    // /////////// Associations //////////////////
    protected Association[]          aAssociation;
    /**
     * aSubParticle holds children attached through setInside/OutsideSubParticles; aSubFeature
     * holds one list per feature index (FEATURE_SEPTUM, FEATURE_BUDS).
     */
    public ListOfAssociation         aSubParticle,  // ASSOCIATIONS
                                     aSubFeature;   // GEOMETRIC
    public final static int          FEATURE_SEPTUM = 0,
                                     FEATURE_BUDS = 1;
    /**
     * Indexed by the feature constant; updateFeature stores the feature count under the
     * upper-cased name, such as "SEPTUM".
     */
    public final static String[]     FEATURE_NAME = { "Septum", "Buds" };
    /**
     * One neighbour list per spatial mode; setSpatialAssociation fills it on both particles of
     * each matching pair.
     */
    protected ListOfAssociation      aSpatial;
    public final static int          CONTACT = 0,
                                     VICINITY = 1,
                                     COLOCALIZE = 2;
    /**
     * Indexed by CONTACT, VICINITY and COLOCALIZE and upper-cased as a property key, so contact
     * counts land under "CONTACT" and vicinity counts under "DISTANCE".
     */
    public final static String[]     SPATIAL_NAME = { "Contact", "Distance", "Colocalize" };
    // //////////// Association ///////////////

    protected Particle               pParticle;
    /**
     * Compared with the segmentation filter's maxIteration in toSegment, which limits how often a
     * particle is sent back for splitting.
     */
    protected int                    segmentationIndex;

    /**
     * Lazily built cache of the boundary, feature and label drawing; transient, so it is rebuilt
     * after deserialisation and whenever a setter resets it to null.
     */
    protected transient Overlay      overlayParticle;

    /**
     * Keyed by TimeParticle id; getProperties exposes the matching entry as "TRAJECTORY", and
     * setProperty writes into an entry only if it already exists.
     */
    public Hashtable<String, Property>      timeProperties;

    public final static int          DEFAULT_RADIUS = 2;
    
    protected int category, morphology; // category: 0 refused, 1 accepted, 2 to segment
    /**
     * setParticle starts every particle at CATEGORY_UNDEFINED, and isRelevant treats that value
     * the same as CATEGORY_ACCEPTED.
     */
    public final static int CATEGORY_UNDEFINED = -1,
                            CATEGORY_REFUSED = 0,
                            CATEGORY_ACCEPTED = 1,
                            CATEGORY_TO_SEGMENT = 2,
                            CATEGORY_TO_SEGMENT_SEPTUM = 3;

    // bacterie
    public final static String[]   INSIDE_ASSOCIATION = { 
        "Cell",
        "Cell Center",
        "Cell Boundary", 
        "Pole Boundary", 
        "Pole", 
        "Pole Tip",
        "Pole Boundary 1",
        "Pole Boundary 2",
        "Pole 1", 
        "Pole 2",
        "Pole Tip 1",
        "Pole Tip 2" 
    };
    /**
     * The position here is the mode handled by getOutsideAssociation; index 2, "Pole Tip", selects
     * the nearest pole tip.
     */
    public final static String[] OUTSIDE_ASSOCIATION = { 
        "Cell Boundary",
        "Pole Boundary",  
        "Pole Tip",
        "Pole Boundary 1",
        "Pole Boundary 2",
        "Pole Tip 1",
        "Pole Tip 2"
    };
    /**
     * The key for sub-particle values, used both in getProperties and for the per-half and
     * per-side values written in setOrientation.
     */
    public final static String SUBPARTICLE_ABBREVIATION = "ASSOCIATIONS";
    
    /**
     * Labels for the septum state of a particle.
     */
    public final static int UNDEFINED_SEPTUM = -1, NO_SEPTUM = 0, NORMAL_SEPTUM = 1, SEGMENTATION_SEPTUM = 2;
    /**
     * Mode values read by getCoord(int, Particle); any other value falls through to absolute
     * coordinates.
     */
    public final static int ABSOLUTE_COORDINATE = 0,
            RELATIVE_COORDINATE = 1,
            ELEVATION_COORDINATE = 2;

    /**
     * The short constructors fill in an empty name, slice 0 and no parameters, then chain down to
     * the full constructor.
     */
    public Particle(double x, double y) {
        this("", x, y, 0, null);
    }

    public Particle(double x, double y, int slice) {
        this("", x, y, slice, null);
    }
    
    public Particle(String name, double x, double y, int slice) {
        this(name, x, y, slice, null);
    }
    
    public Particle(String name, double x, double y) {
        this(name, x, y, 0, null);
    }
    
    /**
     * With null parameters the calibration falls back to 1; otherwise the calibration stored in
     * the parameters is used.
     */
    public Particle(String name, double x, double y, int slice, Parameter parameters) {
        this(name, x, y, slice, (parameters != null) ? parameters.calibration : 1, parameters);
    }
    
    /**
     * setParticle must run after super, because it overwrites the association and list fields with
     * fresh empty ones.
     */
    public Particle(String name, double x, double y, int slice, double calibration, Parameter parameters) {
        super(name, x, y, slice, calibration, parameters);
        setParticle();
    }

    /**
     * ImageJ roi positions count from 1, so position 3 becomes slice 2 here; a null roi gives
     * slice 0.
     */
    public Particle(Roi roi) {
        this(roi, (roi != null) ? roi.getPosition() - 1 : 0, null);
    }

    public Particle(Roi roi, int slice, Parameter parameters) {
        this("", roi, slice, parameters);
    }

    public Particle(String name, Roi roi, int slice) {
        this(name, roi, slice, null);
    }

    public Particle(String name, Roi roi, int slice, Parameter parameters) {
        this(name, roi, slice, 1, parameters);
    }

    public Particle(String name, Roi roi, int slice, double calibration, Parameter parameters) {
        super(name, roi, slice, calibration, parameters);
        setParticle();
    }

    public Particle(int modeRoi, String name, Roi roi, int slice, double calibration, Parameter parameters) {
        super(modeRoi, name, roi, slice, calibration, parameters);
        setParticle();
    }

    /**
     * Contour-based particles are built with mode -1 unless a mode is given.
     */
    public Particle(String name, Contour contour) {
        this(-1, name, contour, null);
    }

    public Particle(String name, Contour contour, Parameter parameters) {
        this(-1, name, contour, parameters);
    }

    public Particle(int mode, String name, Contour contour, Parameter parameters) {
        super(mode, name, contour, parameters);
        setParticle();
    }

    public Particle(String name, Particle p) {
        this(p.getMode(), name, p);
    }

    public Particle(int mode, String name, Particle p) {
        this(mode, name, p, p.getParameters());
    }

    /**
     * Copies the outline through the Contour constructor, whose setParticle creates empty lists,
     * then puts the source's sub-particles, features and neighbours into those lists and copies
     * the association array; p.aAssociation must not be null.
     */
    public Particle(int mode, String name, Particle p, Parameter parameters)
    {
        this(mode, name, (Contour) p, parameters);
        setChannel(p.getChannel());
        // Arrays.copyOf gives a new array, but the Association objects in it are the same ones the
        // source particle holds.
        this.aAssociation = Arrays.copyOf(p.aAssociation, p.aAssociation.length);
        this.aSubParticle.put(p.aSubParticle);
        this.aSubFeature.put(p.aSubFeature);
        this.aSpatial.put(p.aSpatial);
        this.background = p.background;
    }

    /*
     * methods
     */
    public final void setParticle() {
        this.above = true;
        this.active = true;
        this.visible = true;
        this.segmentationIndex = 0;
        this.aAssociation = new Association[0];
        this.morphology = 0;
        this.aSubParticle = new ListOfAssociation(this);
        this.aSubFeature = new ListOfAssociation(this);
        this.aSpatial = new ListOfAssociation(this);
        this.timeProperties = new Hashtable<String, Property>();
        this.category = Particle.CATEGORY_UNDEFINED;
    }


    /**
     * Converts the polygon to a roi at the 1-based ImageJ position getSlice() + 1, drawn in the
     * boundary display colour.
     */
    public void updateBoundary(DoublePolygon polygon) {
        if (polygon != null)
            updateBoundary(polygon.getRoi("", getSlice() + 1, getDisplayFilter().boundary.color));
    }
    
    /**
     * Replaces the outline, then clears sub-particles and features and the cached overlay before
     * classifying again against all shape filters; the parent associations and spatial neighbours
     * stay as they are.
     */
    public void updateBoundary(Roi roi) {
        if (roi != null) {
            updateRoi(roi);
            aSubParticle.clear();
            aSubFeature.clear();
            this.overlayParticle = null;
            setCategory(getShapeFilters());
        }
    }

    public boolean isAccepted() {
        return category == CATEGORY_ACCEPTED;
    }

    public boolean isUserAccepted() {
        return userAccepted;
    }

    /**
     * Stores the flag, drops the cached drawing and sets the category to ACCEPTED whatever flag
     * value is passed.
     */
    public void setUserAccepted(boolean userAccepted) {
        this.userAccepted = userAccepted;
        this.overlayParticle = null;
        setCategory(CATEGORY_ACCEPTED);
    }

    public boolean isRelevant() {
        return isRelevant(null);
    }

    /**
     * User acceptance wins outright; otherwise the category must be ACCEPTED or UNDEFINED and the
     * filter criteria must fit the properties seen through association a, so a TO_SEGMENT particle
     * is not relevant unless user-accepted.
     */
    public boolean isRelevant(Object o) {
        Association a = getAssociation(o);
        return isUserAccepted() || (((category == CATEGORY_ACCEPTED) || (category == CATEGORY_UNDEFINED)) &&
                fitCriterium(getShapeFilter().criteria, a) &&
                isAssociationRelevant((a))
        );
    }

    private boolean isAssociationRelevant(Association a) {
        return true;
    }

    /**
     * Uses the Z flag stored on the association for context o (its first association when o is
     * null), falling back to the particle's own flag.
     */
    public boolean isAbove(Object o) {
        Association a = getAssociation(o);
        return (a != null) ? a.above : above;
    }

    public void setCategory() {
        setCategory(getShapeFilters());
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setCategory(Parameter p) {
        setCategory(p.shape);
    }

    /**
     * Tries the active filters in array order and stops at the first one that accepts; with filter
     * 0 inactive, filter 1 refusing and filter 2 accepting, the category is ACCEPTED with
     * morphology 2. If none accepts, the category from the last active filter tried remains.
     */
    public void setCategory(ShapeFilter[] filters) {
        for (int i = 0; i < filters.length; i++)
            if (filters[i] != null && filters[i].active) {
                if (setCategory(i, filters))
                    return;
            }
    }

    /**
     * Stores the category for filter i and, on acceptance, records i as the morphology, so
     * morphology always names the accepting filter.
     */
    public boolean setCategory(int i, ShapeFilter[] filters) {
        category = getCategory(filters[i]);
        if (category == CATEGORY_ACCEPTED) {
            setMorphology(i);
            return true;
        }
        return false;
    }

    public int getCategory() {
        return category;
    }

    /**
     * A null filter, or one with modeDetection below 1, accepts everything. With a minimum area of
     * 50, area 120 failing only the circularity range gives TO_SEGMENT, because 120 >= 100, while
     * area 80 gives REFUSED.
     */
    public int getCategory(ShapeFilter filters) {
        if (filters != null && filters.modeDetection >= 1) {
            if (filters.area.contains(area)
                    && filters.circularity.contains(circularity)) {
                return CATEGORY_ACCEPTED;
            } else if (area >= (filters.area.min * 2)) {
                return CATEGORY_TO_SEGMENT;
            }
            return CATEGORY_REFUSED;
        }
        return CATEGORY_ACCEPTED;
    }


    public void setSortingValue(double value) {
        sortingValue = value;
    }

    /**
     * Looks up the value under the given abbreviation in the particle's own properties.
     */
    public void setSortingValue(String abbreviation) {
        sortingValue = getProperty().getD(abbreviation);
    }

    public double getSortingValue() {
        return sortingValue;
    }

    @Override
    public void updateSignalProperties() {
        ShapeFilter shape = getShapeFilter();
        if (shape.signalRatio) {
        }
        if (shape.signalCorrelation) {
        }
    }

    /**
     * Works on a duplicate so the added entries never change the stored properties; o picks the
     * context: a Particle selects the association with that parent, an Association is used
     * directly, and a TimeParticle selects the first association plus its trajectory entry.
     */
    public Property getProperties(Object o) {
        Property p = getProperty().duplicate();
        if (o != null) {
            Association a = null;
            TimeParticle t = null;
            if (o instanceof Particle) {
                Particle p2 = (Particle) o;
                a = getAssociation(p2);
                if (p2.timeProperties.size() > 0) {
                    String[] keys = p2.timeProperties.keySet().toArray(new String[0]);
                    if (keys.length > 0) {
                        Property time = p2.timeProperties.get(keys[0]);
                    }
                }
            } else if (o instanceof Association) {
                a = (Association) o;
            } else if (o instanceof TimeParticle) {
                t = (TimeParticle) o;
                a = this.getAssociation();
            }
            if (a != null) {
                p.set("ASSOCIATION", a.properties);
            }
            if (t != null) {
                if (timeProperties.containsKey(t.id)) {
                    p.set("TRAJECTORY", timeProperties.get(t.id));
                }
            }
        }
        // Sub-particle properties are added only after setAssociated has recorded at least one
        // channel.
        if (associated > 0) {
            p.set(SUBPARTICLE_ABBREVIATION, aSubParticle.getProperties(associated));
        }
        
        // Contact, vicinity and intensity groups are added only when the active shape filter asks
        // for them.
        ShapeFilter shape = getShapeFilter();
        if (shape.contact) {
            setSpatialAssociationToProperty(CONTACT, p);
        }
        if (shape.vicinity) {
            setSpatialAssociationToProperty(VICINITY, p);
        }
        if (shape.signal) {
            p.set("INTENSITY", getIntensityValue());
        }
        return p;
    }

    /**
     * Counts the neighbours in one spatial list: total counts non-null ones, active counts those
     * that are relevant, and morphologyN counts relevant ones per accepting filter. Three
     * neighbours, two relevant with morphologies 0 and 1, give total 3, active 2, morphology1 1
     * and morphology2 1.
     */
    public void setSpatialAssociationToProperty(int spatial, Property p) {
        // There is one slot per shape filter, because morphology is the index of the filter that
        // accepted the neighbour; out-of-range morphologies are left uncounted.
        int[] o = new int[parameters.shape.length];
        int included = 0, n = 0;
        Arrays.fill(o, 0);
        for (Particle a : aSpatial.getList(spatial)) {
            if (a != null) {
                if (a.isRelevant()) {
                    n++;
                    if ((a.morphology >= 0) && (a.morphology < o.length)) {
                        o[a.morphology]++;
                    }
                }
                included++;
            }
        }
        Value found = new Value(n);
        found.set("total", included);
        found.set("active", n);
        for (int i = 0; i < o.length; i++) {
            found.set("morphology" + (i + 1), o[i]);
        }
        p.set(SPATIAL_NAME[spatial].toUpperCase(), found);
    }

    public Result getResult() {
        return setToResult(new Result(getTitle()));
    }
    
    public Result setToResult(Result result) {
        return setToResult(result, null);
    }
    
    /**
     * Gathers the optional detail tables (raw pixels, width profile, contact and vicinity
     * distances, sub-particle and feature distances, profiles) and one data row built from
     * getProperties(o).
     */
    public Result setToResult(Result result, Object o) {
        Result detail = new Result();
        ShapeFilter shape = getShapeFilter();
        if (shape.signal && shape.resultRawPixel)
            detail.put("Pixel", getRawPixelData());
        if (shape.resultWidthVariation)
            detail.put("Width", getResultWidthProfile(getName()));
        if (shape.contact && shape.contactDistances)
            detail.put("Contact", getContactDistanceData(CONTACT, false));
        if (shape.distance && shape.vicinity)
            detail.put("Distance", getContactDistanceData(VICINITY));
        aSubParticle.setToResult(detail, shape.distanceSubParticle);
        aSubFeature.setToResult(detail, shape.distanceSubParticle);
        Data data = new Data(getProperties(o));
        // SHAPE and INTENSITY groups are removed from the row when the filter switches them off.
        if (!shape.shape) {
            data.remove("SHAPE");
        }
        if (!shape.signal) {
            data.remove("INTENSITY");
        }
        // Works out the parent for context o so that the stored overlay draws the link to that
        // parent only; other object types leave it null.
        Particle parent = null;
        if (o instanceof Particle) {
            parent = (Particle) o;
        } else if (o instanceof Association) {
            parent = ((Association) o).parentParticle;
        } else if (o instanceof TimeParticle) {
            Association a = getAssociation();
            parent = (a != null) ? a.parentParticle : null;
        }
        // Sub-particles are left out of the row overlay (addSubParticle false).
        data.setOverlay(setToOverlay(new Overlay(), parent, false));
        if (shape.profile)
            for (ProfileParameters p : shape.profiles)
                if (p.active) {
                    // type: 0 image, 1 profile, 2 both
                    if (p.type == 1 || p.type == 2)
                        detail.put("Profil_" + p.title, getResultProfile(p));
                    // Profile type 0 adds an image, 1 a table and 2 both, so type 2 passes both
                    // tests.
                    if (p.type == 0 || p.type == 2)
                        data.add(getImageProfile(p));
                }
        result.add(data, detail);
        return result;
    }

    /**
     * Writes to the particle when o is null or of another type, to the association with that
     * parent when o is a Particle (nothing when unlinked), and to an existing trajectory entry
     * when o is a TimeParticle.
     */
    public void setProperty(Object o, String title, Object value) {
        if (o == null)
            setProperty(title, value);
        else if (o instanceof Particle) {
            Association a = getAssociation(o);
            if (a != null)
                a.setProperty(title, value);
        } else if (o instanceof TimeParticle) {
            String id = ((TimeParticle) o).id;
            Property p = timeProperties.containsKey(id) ? timeProperties.get(id) : null;
            if (p != null)
                p.set(title, value);
        } else
            setProperty(title, value);
    }

    public void setPropertyToAssociation(String title, Object value) {
        this.aSubParticle.setProperty(title, value);
    }

    @Override
    public void setToOverlay(Overlay overlay) {
        setToOverlay(overlay, true);
    }
    
    @Override
    public void setToOverlay(Overlay overlay, boolean addSubParticle) {
        // Copies the full drawing, with its link rois, into the caller's overlay.
        ListOfRoi.copyOverlay(overlay, getOverlay(addSubParticle));
    }

    public Overlay setToOverlay(Overlay overlay, Object o) {
        return setToOverlay(overlay, o, true);
    }
    
    /**
     * Inactive particles add nothing; a null overlay is replaced by a new one and returned, and
     * the particle's relevance in context o decides both the boundary style and whether
     * sub-particles are drawn.
     */
    public Overlay setToOverlay(Overlay overlay, Object o, boolean addSubParticle) {
        if (active) {
            overlay = (overlay != null) ? overlay : new Overlay();
            boolean assignOverlay = isRelevant(o);            
            ListOfRoi.copyOverlay(overlay, getOverlay(assignOverlay, false, o));
            if (addSubParticle) {
                if (assignOverlay) {
                    ListOfRoi.copyOverlay(overlay, aSubParticle.getOverlay());
                }
            }
        }
        return overlay;
    }
    
    @Override
    public Overlay getOverlay() {
        return getOverlay(true);
    }
    
    private Overlay getOverlay(boolean assign) {
        return getOverlay(assign, false, null);
    }
    
    private Overlay getOverlay(boolean assign, boolean all) {
        return getOverlay(assign, all, null);
    }
    
    /**
     * The boundary, features and label are cached with the assign, top and context of the first
     * call after a reset, and later calls reuse them whatever they pass; only the link rois are
     * rebuilt each call.
     */
    private Overlay getOverlay(boolean assign, boolean all, Object o) {
        Overlay o2 = new Overlay();
        Display display = getDisplayFilter();
        if (overlayParticle == null) {
            // The boundary is drawn on top when all is set or when the particle is not marked
            // above for context o.
            boolean top = all || !this.isAbove(o);
            overlayParticle = getOverlayBoundary(assign, top);
            aSubFeature.setToOverlay(overlayParticle);
            if (display.label.active) {
                overlayParticle.add(getLabelRoi(o, display));
            }
        }
        ListOfRoi.copyOverlay(o2, overlayParticle);
        ListOfRoi.copyOverlay(o2, getLinkerOverlay(display, o));
        return o2;
    }

    /**
     * A Particle context draws only the link to that parent, a TimeParticle context draws none,
     * and any other context draws the links of all associations whose parent is relevant; the
     * stroke colour is set on the association's own roi object.
     */
    private Overlay getLinkerOverlay(Display display, Object o) {
        Overlay f0 = new Overlay();
        if (display.link.active && aAssociation.length > 0) {
            if (o instanceof Particle) {
                Association asso = getAssociation(o);
                if (display.link.active && asso != null && asso.linkRoi != null) {
                    asso.linkRoi.setStrokeColor(display.link.color);
                    f0.add(asso.linkRoi);
                }
            } else if (!(o instanceof TimeParticle)) {
                for (Association a : aAssociation) {
                    if (a != null && a.parentParticle.isRelevant() && a.linkRoi != null) {
                        a.linkRoi.setStrokeColor(display.link.color);
                        f0.add(a.linkRoi);
                    }
                }
            }
        }
        return f0;
    }

    public Roi getLabelRoi(Object o, Display display) {
        return getLabelRoi(getProperties(o), display);
    }

    public DoublePolygon getLinkPolygon(double xR, double yR) {
        return getLinkPolygon(xR, yR, xR, yR);
    }

    /**
     * Starts the link at this particle's centre; the two-argument overload passes the same point
     * twice, which makes xb == xa and so a straight link.
     */
    public DoublePolygon getLinkPolygon(double xR, double yR, double px, double py) {
        return getLinkPolygon(getX(), getY(), xR, yR, px, py);
    }

    /**
     * When (xa, ya) shares an x or y value with (xb, yb) the link is a straight segment; otherwise
     * the Bezier control point is (xb, yb) mirrored away from (xa, ya), so xb = 10 and xa = 6 give
     * 14.
     */
    public DoublePolygon getLinkPolygon(double px, double py, double xb, double yb, double xa, double ya) {
        DoublePolygon p = new DoublePolygon(6);
        p.addPoint(xb, yb);
        if (xb == xa || yb == ya) {
            p.addPoint(px, py);
        } else {
            p.addBezierPoint(2 * xb - xa, 2 * yb - ya, px, py, px, py);
        }
        // Reversing makes the polygon start at (px, py) and end at (xb, yb).
        p.reverse();
        p.setSlice(getSlice());
        return p;
    }

    public void setZ(boolean above) {
        setZ(above, null);
    }

    /**
     * Sets the particle's flag and the flag on the association with parent (the first association
     * when parent is null), then drops the cached drawing so the new order is redrawn.
     */
    public void setZ(boolean above, Particle parent) {
        this.above = above;
        Association a = getAssociation(parent);
        if (a != null) {
            a.setZPosition(above);
        }
        overlayParticle = null;
    }

    public void switchZPosition() {
        switchZPosition(null);
    }

    /**
     * Toggles both the particle's flag and the association's flag, so the two stay in step only if
     * they matched before.
     */
    public void switchZPosition(Particle parent) {
        Association a = getAssociation(parent);
        this.above = !above;
        if (a != null) {
            a.switchZPosition();
        }
        overlayParticle = null;
    }

    public void setInsideSubParticles(int mode, int channel, ArrayList<Particle> list) {
        setInsideSubParticles(mode, channel, list, getParameters());
    }

    public void setInsideSubParticles(int mode, int channel, ArrayList<Particle> list, Parameter parameters) {
        aSubParticle.setInside(mode, channel, list, parameters);
    }

    public void setOutsideSubParticles(int mode, int channel, ArrayList<Particle> list, Parameter parameters) {
        aSubParticle.setOutside(mode, channel, list, parameters);
    }

    /**
     * Wraps a single feature particle in a list; a null particle adds nothing.
     */
    public void addFeature(int feature, Particle p, Parameter parameter) {
        if (p != null) {
            ArrayList<Particle> list = new ArrayList<Particle>();
            list.add(p);
            addFeature(feature, list, parameter);
        }
    }

    /**
     * Both removal and addition end in updateFeature, so the count property and the drawing follow
     * the feature list.
     */
    public void removeFeature(int feature, Particle p) {
        aSubFeature.remove(feature, p);
        updateFeature(feature);
    }

    public void addFeature(int feature, ArrayList<Particle> list, Parameter parameter) {
        aSubFeature.set(feature, list, parameter);
        updateFeature(feature);
    }

    /**
     * With two septa in the list, the property SEPTUM becomes 2.
     */
    public void updateFeature(int feature) {
        setProperty(FEATURE_NAME[feature].toUpperCase(), aSubFeature.size(feature));
        overlayParticle = null;
    }

    public Particle[] getFeature(int feature) {
        return aSubFeature.toArray(feature);
    }

    public Particle[] getFeature(int feature, double max, double step, double factor) {
        return aSubFeature.getList(feature, max, step, factor).toArray(new Particle[0]);
    }

    /**
     * Maps the association with parent (which must exist) onto heat-map pixels using angle a,
     * radius r and position p; the mirror flags negate a or p. Square maps place the point in
     * polar form around the centre: w = h = 100, m = 10, a = π/2, r = 1 give (110, 60).
     */
    public double[] getCoordHeatMap(Particle parent, int w, int h, int m, boolean mirrorA, boolean mirrorP) {
        double[] c = new double[] { Double.NaN, Double.NaN };
        double sin = 1;
        double a = (mirrorA) ? -getAssociation(parent).a : getAssociation(parent).a;
        double p = (mirrorP) ? -getAssociation(parent).p : getAssociation(parent).p;
        double r = getAssociation(parent).r;
        if (a < 0) {
            sin = -1;
        }
        if (h == w) {
            c[0] = (w + 2 * m) / 2 + sin * (r * (w / 2)) * Math.sin(Math.PI - Math.abs(a));
            c[1] = (h + 2 * m) / 2 + (r * (w / 2)) * Math.cos(Math.PI - Math.abs(a));
        } else {
            c[0] = (w + 2 * m) / 2;
            c[1] = (h + 2 * m) / 2 + p * ((h - w) / 2d);

            if (Math.abs(a) <= Math.PI / 2) {
                c[0] += a >= 0 ? (r * (w / 2)) * Math.cos(Math.PI / 2 - Math.abs(a))
                        : -(r * (w / 2)) * Math.cos(Math.PI / 2 - Math.abs(a));
                c[1] += p < 0 ? -(r * (w / 2)) * Math.sin(Math.PI / 2 - Math.abs(a))
                        : (r * (w / 2)) * Math.sin(Math.PI / 2 - Math.abs(a));

            } else {
                c[0] += a >= 0 ? (r * (w / 2)) : -(r * (w / 2));
            }
        }
        return c;
    }

    public Result getContactDistanceData(int mode) {
        return getContactDistanceData(mode, true);
    }

    /**
     * Builds one row per non-null neighbour in the mode's list, with INDEX counting rows from 0;
     * DIST is the centre distance or the minimal boundary distance, multiplied by the calibration.
     */
    public Result getContactDistanceData(int mode, boolean fromCenter) {
        int n = 0;
        Result data = new Result("Distance", MJ.getIcon("dist_mini"));
        for (Particle p : aSpatial.getList(mode)) {
            if (p != null) {
                Data o = new Data();
                o.set("NAME", getNameLabel());
                o.set("NAME_PAIR", (p != null) ? p.getNameLabel() : "");
                o.set("SLICE", getSlice());
                o.set("INDEX", n++);
                o.set("DIST", (fromCenter) ? getDistWith(p) * calibration : getMinimalDistWith(p) * calibration);
                data.add(o);
            }
        }
        return data;
    }

    public void settleAssociation() {
    }

    /**
     * Recomputes the relative position stored on this particle's association with parent p.
     */
    public void updateAssociation(Particle p) {
        if (p != null && aAssociation.length > 0) {
            Association a = getAssociation(p);
            if (a != null) {
                a.setRelativePosition();
            }
        }
    }

    /**
     * Recomputes the stored relative positions of every sub-particle and feature after this
     * particle's geometry or orientation has changed.
     */
    public void updateAssociation() {
        aSubParticle.updateAssociation();
        aSubFeature.updateAssociation();
    }

    /**
     * count is the list size; connected reports whether any listed particle is also tied to
     * another parent; distance statistics are added only when the filter enables sub-particle
     * distances.
     */
    public Value getAssociationProperties(ArrayList<Particle> list) {
        int n = list.size();
        Value association = new Value(n);
        association.set("count", n);
        association.set("connected", isConnected(list));
        if (getShapeFilter().distanceSubParticle) {
            association.set("distance", new StatValue(getDistSubParticles(list)));
        }
        return association;
    }

    public double[] getDistSubParticles(ArrayList<Particle> list) {
        double[] res = ListOfParticle.getDistance(list.toArray(new Particle[0]), this);
        // An empty distance array is replaced by a single 0 so the statistics always have a value.
        return (res.length == 0) ? new double[] { 0 } : res;
    }

    // return index of the particle (association) or 0 (if not part of a set)
    public int getIndiceAssociation(Particle parent) {
        // Matches parents by reference, unlike getAssociation(Object), which uses equals.
        if (aAssociation.length > 0) {
            for (int i = 0; i < aAssociation.length; i++) {
                if (aAssociation[i].parentParticle == parent) {
                    return i;
                }
            }
        }
        return 0;
    }

    public Particle getParentParticle() {
        Association a = getAssociation();
        return (a != null) ? a.parentParticle : null;
    }

    public Association[] getAssociations() {
        return aAssociation != null ? aAssociation : new Association[0];
    }

    public int getAssociationCount() {
        return getAssociations().length;
    }

    public Association getAssociation() {
        return getAssociation(null);
    }

    /**
     * A Particle argument returns the association with that parent, or null when there is none; an
     * Association is returned as is; any other value, null included, gives the first association
     * or null.
     */
    public Association getAssociation(Object o) {
        if (o instanceof Particle) {
            for (Association a : aAssociation) {
                if (a.parentParticle != null && a.parentParticle.equals((Particle) o)) {
                    return a;
                }
            }
            return null;
        } else if (o instanceof Association) {
            return (Association) o;
        } else {
            return aAssociation.length > 0 ? aAssociation[0] : null;
        }
    }

    /**
     * Grows the array by one each call, so insertion order is kept and the first association added
     * stays the default one.
     */
    public void addAssociation(Association a) {
        aAssociation = Arrays.copyOf(aAssociation, aAssociation.length + 1);
        aAssociation[aAssociation.length - 1] = a;
    }

    /**
     * The for-each loop keeps the array it started with, so every original association is visited
     * even though removeAssociation(a) replaces the field.
     */
    public void removeAssociation() {
        for (Association a : aAssociation) {
            removeAssociation(a);
        }
        aSubParticle.clear();
    }

    /**
     * Rebuilds the array without the entries equal to a, also removes this particle from the
     * parent's sub-particle list, then calls the settleAssociation hook; the array must hold no
     * null entries.
     */
    public void removeAssociation(Association a) {
        if (a != null) {
            Association[] remove = new Association[aAssociation.length];
            int i = 0;
            for (Association b : aAssociation) {
                if (!b.equals(a)) {
                    remove[i++] = b;
                }
            }
            if (a.parentParticle != null) {
                a.parentParticle.removeSubParticle(this);
            }
            aAssociation = Arrays.copyOf(remove, i);
            settleAssociation();
        }
    }

    public boolean removeSubParticle(Particle p) {
        if (aSubParticle.remove(p)) {
            return true;
        }
        return false;
    }

    public void removeAssociationWith(Particle parent) {
        Association a = getAssociation(parent);
        removeAssociation(a);
    }

    // keeps only the closest parent association
    public void removeSharedAssociation(int mode, boolean outside, Parameter parameters) {
        // Goes on only when isInside() equals outside; then, with more than one parent, it keeps
        // the association with the smallest dist and removes this particle from the mode lists of
        // the other parents.
        if (!(isInside() && outside || !isInside() && !outside))
            return;
        if (getAssociationCount() > 1) {
            double min = Double.MAX_VALUE;
            Particle parent = null;
            Association minAssociation = null;
            ArrayList<Particle> parents = new ArrayList<Particle>();
            for (Association a : aAssociation) {
                parents.add(a.parentParticle);
                boolean ok = true;
                // The strict comparison keeps the first of tied distances, so distances 5, 3, 3
                // keep the second association.
                if (ok && a.dist < min) {
                    minAssociation = a;
                    parent = a.parentParticle;
                    min = a.dist;
                }
            }
            for (Particle a : parents) {
                if (a != parent) {
                    a.aSubParticle.remove(mode, this);
                }
            }
            if (minAssociation != null) {
                aAssociation = new Association[1];
                aAssociation[0] = minAssociation;
            }
        }
    }

    /**
     * An outside association is dropped when its link line crosses the polygon of any listed
     * particle other than its own parent; matches are collected first so the array is not changed
     * during the scan.
     */
    public void removeOverlappingAssociation(int mode, ArrayList<Particle> pParticle) {
        if (aAssociation.length > 0) {
            ArrayList<Association> removedAssociation = new ArrayList<Association>();
            for (Association a : aAssociation) if (a != null && !a.inside && a.linkRoi != null) {
                for (Particle p : pParticle) if (p != null && !p.equals(a.parentParticle) && p.getPolygon().cross(a.link)) {
                    removedAssociation.add(a);
                    break;
                }
            }
            for (Association a : removedAssociation) {
                a.parentParticle.aSubParticle.remove(mode, this);
                removeAssociation(a);
            }
        }
    }
    
    /**
     * Builds a link from parent to this particle but does not store it; the caller adds it with
     * addAssociation.
     */
    public Association getAssociation(Particle parent, String idParent, boolean zPosition, double xA, double yA, double dist, double p, boolean inside, boolean intpol) {
        Association a = new Association(parent, this, xA, yA, dist, p, zPosition, inside, intpol);
        return a;
    }
    
    /**
     * Asks the candidate parent p to measure this particle's centre against its inside or outside
     * targets; a null p gives an all-zero array, so the linked slot is 0.
     */
    public double[] getAssociation(int mode, boolean outside, Particle p, double distMax, Parameter parameters) {
        if (p != null) {
            return (outside)? p.getOutsideAssociation(mode, getX(), getY(), distMax, parameters) : p.getInsideAssociation(mode, getX(), getY(), distMax, parameters);
        } else
            return new double[6];
    }

    // return : x, y, linked, dist, NaN, NaN
    public double[] getInsideAssociation(int mode, double xA, double yA, double distMax, Parameter parameters) {
        return getInsideAssociation(mode, getRoi(), xA, yA, distMax, parameters);
    }
        
    // mode: index in INSIDE_ASSOCIATION
    public double[] getInsideAssociation(int mode, Roi roi, double xA, double yA, double distMax, Parameter parameters) {
        // Layout: [0, 1] target point, [2] linked flag (1 or 0), [3] distance, [4, 5] NaN for
        // inside modes.
        double[] asso = new double[6];
        // Modes 3 and above refer to poles, so they need at least one axis; without one the mode
        // falls back to 0, the plain boundary.
        mode = (mode <= 2 || getAxisCount() > 0) ? mode : 0;
        switch (mode) {
            case 1:
                asso[0] = this.getX();
                asso[1] = this.getY();
                asso[3] = Geometry.getDist(getX(), getY(), xA, yA);
                asso[2] = (asso[3] < distMax) ? 1 : 0;
                break;
            case 2: {
                double[] coord = getMinimalDistWith(new DoublePolygon(roi), xA, yA);
                asso[0] = coord[1];
                asso[1] = coord[2];
                asso[2] = (coord[0] < distMax) ? 1 : 0;
                asso[3] = coord[0];
                break;
            }
            // Mode 3 uses the nearest pole, while modes 6 and 7 pick pole 0 or 1 by mode − 6; a
            // missing pole or pole polygon leaves the array at zeros.
            case 3:
            case 6:
            case 7: {
                Pole pole = (mode == 3) ? 
                        getNearestPole(xA, yA) :
                        getPole(mode - 6);
                if (pole != null && pole.getPolygon() != null) {
                    double[] coord = getMinimalDistWith(pole.getPolygon(), xA, yA);
                    asso[0] = coord[1];
                    asso[1] = coord[2];
                    asso[2] = (coord[0] < distMax) ? 1 : 0;
                    asso[3] = coord[0];
                }
                break;
            }
            case 4:
            case 8:
            case 9: {
                Pole pole = (mode == 4) ? 
                        getNearestPole(xA, yA) :
                        getPole(mode - 8);
                if (pole != null) {
                    asso[0] = pole.x;
                    asso[1] = pole.y;
                    asso[2] = 0;
                    asso[3] = pole.getCenterDistWith(xA, yA);
                    // Within distMax the link also needs the angle at the pole, measured from base
                    // through centre to the point, to lie in the insideAngle range; min equal to
                    // max turns the angle test off. With the range 0..90, an angle of 120 is not
                    // linked.
                    if (asso[3] < distMax) {                        
                        double a = Geometry.getAngle(pole.xBase, pole.yBase, pole.x, pole.y, xA, yA);
                        asso[2] = ((a >= parameters.association.insideAngle.min && a <= parameters.association.insideAngle.max) || 
                                    (parameters.association.insideAngle.min == parameters.association.insideAngle.max)) ? 
                                1 : 
                                0;
                    }
                }
                
                break;
            }
            case 5:
            case 10:
            case 11: {
                Pole pole = (mode == 5) ? 
                        getNearestPole(xA, yA) :
                        getPole(mode - 10);
                if (pole != null) {
                    asso[0] = pole.xTip;
                    asso[1] = pole.yTip;
                    asso[2] = 0;
                    asso[3] = pole.getTipDistWith(xA, yA);
                    if (asso[3] < distMax) {                        
                        double a = Geometry.getAngle(pole.x, pole.y, pole.xTip, pole.yTip, xA, yA);
                        asso[2] = ((a >= parameters.association.insideAngle.min && a <= parameters.association.insideAngle.max) || 
                                    (parameters.association.insideAngle.min == parameters.association.insideAngle.max)) ? 
                                1 : 
                                0;
                    }
                }
                break;
            }
            // Mode 0, and any value not listed above, links unconditionally whatever distMax is,
            // with the distance taken from the nearest boundary point.
            default: {
                double[] coord = getMinimalDistWith(new DoublePolygon(roi), xA, yA);
                asso[0] = coord[1];
                asso[1] = coord[2];
                asso[2] = 1;
                asso[3] = Geometry.getDist(coord[1], coord[2], xA, yA);
                break;
            }
        }
        asso[4] = Double.NaN;
        asso[5] = Double.NaN;
        return asso;
    }

    // return : x, y, linked, dist, x pole, y pole
    public double[] getOutsideAssociation(int mode, double xA, double yA, double distMax, Parameter parameters) {
        return getOutsideAssociation(mode, getRoi(), xA, yA, distMax, parameters);
    }

    // mode: index in OUTSIDE_ASSOCIATION
    public double[] getOutsideAssociation(int mode, Roi roi, double xA, double yA, double distMax, Parameter parameters) {
        // Same layout as the inside case, except that tip modes put the pole centre in [4, 5];
        // pole modes need an axis, otherwise, or for mode 0 and below, the plain boundary is used.
        double[] asso = new double[6];
        mode = (mode > 0 && getAxisCount() > 0) ? mode : 0;
        switch (mode) {
            default:
            case 0: {
                double[] coord = getMinimalDistWith(new DoublePolygon(roi), xA, yA);
                asso[0] = coord[1];
                asso[1] = coord[2];
                asso[2] = (coord[0] < distMax) ? 1 : 0;
                asso[3] = coord[0];
                asso[4] = Double.NaN;
                asso[5] = Double.NaN;
                break;
            }
            case 1:
            case 3:
            case 4: {
                // Mode 1 uses the nearest pole boundary, while modes 3 and 4 pick pole 0 or 1 by
                // mode − 3; a missing pole leaves zeros in every slot.
                Pole pole = (mode == 1) ? 
                        getNearestPole(xA, yA) :
                        getPole(mode - 3);
                if (pole != null && pole.getPolygon() != null) {
                    double[] coord = getMinimalDistWith(pole.getPolygon(), xA, yA);
                    asso[0] = coord[1];
                    asso[1] = coord[2];
                    asso[2] = (coord[0] < distMax) ? 1 : 0;
                    asso[3] = coord[0];
                    asso[4] = Double.NaN;
                    asso[5] = Double.NaN;
                }
                break;
            }
            case 2:
            case 5:
            case 6: {
                // Mode 2 uses the nearest tip, while modes 5 and 6 pick pole 0 or 1 by mode − 5;
                // the outsideAngle range applies here, with min equal to max again turning the
                // test off.
                Pole pole = (mode == 2) ? 
                        getNearestPole(xA, yA) :
                        getPole(mode - 5);
                if (pole != null) {
                    asso[0] = pole.xTip;
                    asso[1] = pole.yTip;
                    asso[2] = 0;
                    asso[3] = pole.getTipDistWith(xA, yA);
                    if (asso[3] < distMax) {
                        double a = Geometry.getAngle(pole.x, pole.y, pole.xTip, pole.yTip, xA, yA);
                        asso[2] = ((a >= parameters.association.outsideAngle.min && a <= parameters.association.outsideAngle.max) || 
                                    (parameters.association.outsideAngle.min == parameters.association.outsideAngle.max)) ? 
                                1 : 
                                0;
                    }
                    asso[4] = pole.x;
                    asso[5] = pole.y;
                }
                break;
            }
        }

        return asso;
    }

    public void filterAssociation(int mode) {
        aSubParticle.filterAssociation(mode);
    }

    public void filterAssociation(int mode, Parameter parameters) {
        aSubParticle.filterAssociation(mode, parameters);
    }

    public boolean adjustAssociation(int mode, Particle p, boolean inside) {
        return adjustAssociation(mode, p, inside, getParameters());
    }

    public boolean adjustAssociation(int mode, Particle p, boolean inside, Parameter parameters) {
        return true;
    }

    public boolean isInterpolated() {
        return interpolated;
    }
    
    public void setInterpolated(boolean intrpld) {
        interpolated = intrpld;
    }
    
    /**
     * Stores the highest channel index seen plus one, so getProperties knows how many channel
     * entries to ask for.
     */
    public void setAssociated(int n) {
        associated = Math.max(associated, n + 1);
    }
    
    public boolean isOriented() {
        return oriented;
    }
    
    public void setOriented(boolean oriented) {
        this.oriented = oriented;
    }
    
    public boolean isSegmented() {
        return segmented;
    }
    
    public void setSegmented(boolean segmented) {
        this.segmented = segmented;
    }
    
    public boolean isInside() {
        return inside;
    }

    public void setInside(boolean inside) {
        this.inside = inside;
    }

    public boolean isAssociated() {
        return (aAssociation != null && aAssociation.length > 0);
    }

    /**
     * Only mode 0 collects candidates; other modes return null.
     */
    public Particle getTheClosestParticle(int mode, ListOfParticle all, Parameter param) {
        ArrayList<Particle> closest = new ArrayList<Particle>();
        ArrayList<Double>   closestDist = new ArrayList<Double>();
        for (int i = 0; i < all.size(); i++) if (all.get(i) != null) {
            switch (mode) {
                case 0: // tracking
                    double distWithParentCurrentParticle = getDistWith(all.get(i), param.getI("TRACKING_MODE"));
                    // A candidate is kept when this particle contains it or its tracking distance
                    // is within DIST_MAX; a NaN distance fails the test unless the candidate is
                    // contained.
                    if (!contains(all.get(i)) && !(distWithParentCurrentParticle <= param.getD("DIST_MAX"))) continue;
                    closest.add(all.get(i));
                    closestDist.add(new Double(distWithParentCurrentParticle));
                    break;
                default:
                    break;
            }
        }
        double dist = Double.MAX_VALUE;
        int found = -1;
        // The first candidate with the smallest distance wins ties.
        for (int i = 0 ; i < closestDist.size() ; i++) {
            if ((closestDist.get(i)).doubleValue() < dist) {
                found = i;
                dist = (closestDist.get(i)).doubleValue();
            }
        }
        if (found >= 0) {
            return closest.get(found);
        } else {
            return null;
        }
    }

    public int getSegmentationIndex() {
        return segmentationIndex;
    }

    public void setSegmentationIndex(int segmentationIndex) {
        this.segmentationIndex = segmentationIndex;
    }
    
    /**
     * A linked particle reports its first association's type; an unlinked one reports its own
     * field.
     */
    public int getType() {
        return (aAssociation.length > 0) ? aAssociation[0].type : type;
    }
    
    public int getType(Particle child) {
        // When associations exist, child must be one of the parents, otherwise getAssociation
        // returns null and the call fails.
        return (aAssociation.length > 0  && child != null) ? getAssociation(child).type : type;
    }

    public int setType(String[] types, String[] filter, Color[] colors) {
        return setType(types, filter, colors, null);
    }
    
    /**
     * fit starts at 1 and each non-empty filter that matches sets it to i + 1, so the last match
     * wins: filters "", "a>1" and "b<2" with both matching give 3. types and colors must have an
     * entry at index fit − 1.
     */
    public int setType(String[] types, String[] filter, Color[] colors, Particle p) {
        int fit = 1;
        Association a = (aAssociation.length > 0) ? getAssociation(p) : null;
        Property prop = getProperties(a);
        for (int i = 0; i < filter.length; i++) {
            if (filter[i] != null && filter[i].length() > 0) {
                if (prop.fitCriterium(filter[i])) {
                    fit = i + 1;
                }
            }
        }
        setType(fit, types[fit-1], colors[fit-1]);
        if (a != null) {
            a.setType(fit, types[fit-1], colors[fit-1]);
        }
        return fit;
    }
    
    /**
     * Titles and colours come from the parameters; a type outside 1..titles.length changes nothing
     * but still drops the cached drawing. colors must be at least as long as titles.
     */
    public void setType(int type) {
        String[] titles = getParameters().get("TYPE_TITLE", new String[0]);
        Color[] colors = getParameters().get("TYPE_COLOR", new Color[0]);
        if (titles.length > 0 && (type -1 >= 0) && (type - 1 < titles.length)) {
            setType(type, titles[type - 1], colors[type - 1]);
        }
        overlayParticle = null;
    }
    
    /**
     * Stores the TYPE property, the type number and the drawing colour together.
     */
    public void setType(int type, String title, Color color) {
        setProperty("TYPE", getTypeValue(type, title, color));
        this.type = type;
        setColor(color);
    }
    
    public static ColorValue getTypeValue(int value, String title, Color color) {
        // An empty title falls back to the type number, so type 2 with title "" shows "2".
        ColorValue typeValue = new ColorValue(title.length() > 0 ? title : Integer.toString(value), color);
        typeValue.set("index", value);
        return typeValue;
    }
    
    public boolean fitCriterium(String filter) {
        return fitCriterium(filter, getAssociation());
    }

    /**
     * A null or empty filter counts as a match; otherwise the properties in context o are tested.
     */
    public boolean fitCriterium(String filter, Object o) {
        if (filter != null && filter.length() > 0)
            return getProperties(o).fitCriterium(filter);
        else
            return true;
    }

    /**
     * Particles that pass the quick around test are measured by minimal boundary distance
     * (CONTACT) or centre distance (VICINITY); other modes leave NaN and are never linked. Each
     * match is recorded on both particles.
     */
    public void setSpatialAssociation(int mode, ArrayList<Particle> l, double max) {
        ArrayList<Particle> l2 = new ArrayList<Particle>();
        for (Particle p : l)
            if (p != null && !this.equals(p) && around(p, max)) {
                double dist = Double.NaN;
                switch (mode) {
                    case Particle.CONTACT:
                         dist = getMinimalDistWith(p);
                         break;
                    case Particle.VICINITY:
                        dist = getDistWith(p);
                        break;
                }
                if (!Double.isNaN(dist) && dist <= max) {
                    l2.add(p);
                    addSpatialAssociation(mode, p);
                    p.addSpatialAssociation(mode, this);
                }
            }
    }

    public void addSpatialAssociation(int mode, Particle p) {
        aSpatial.put(mode, p);
    }
    
    /**
     * Returns every other particle in the list that this outline contains or overlaps; a null list
     * gives an empty result.
     */
    public ArrayList<Particle> getOverlappingParticle(ArrayList<Particle> list) {
        ArrayList<Particle> result = new ArrayList<Particle>();
        if (list != null)
            for (Particle p : list)
                if (p != null && !p.equals(this) &&
                    (this.contains(p) ||
                    this.overlaps(p))) {
                    result.add(p);
                }
        return result;
    }
    
    /**
     * True when any listed particle is also tied to a parent other than this one; each
     * association's parent must be non-null.
     */
    public boolean isConnected(ArrayList<Particle> connected) {
        for (Particle p : connected)
            if (p != null && p.aAssociation.length > 0)
                for (Association a : p.aAssociation)
                    if (a != null && !a.parentParticle.equals(this))
                        return true;
        return false;
    }

    @Override
    public Coordinate getCoord() {
        return getCoord(ABSOLUTE_COORDINATE);
    }
    
    @Override
    public Coordinate getCoord(int n) {
        return getCoord(n, null);
    }

    /**
     * Relative and elevation modes read the association with child (the first one when child is
     * null); with no association the result is an empty Coordinate. The parent field is set to
     * this in every case.
     */
    public Coordinate getCoord(int mode, Particle child) {
        Coordinate c = new Coordinate();
        Association a;
        switch (mode) {
            default:
            case ABSOLUTE_COORDINATE:
                c = new Coordinate(getX(), getY());
                break;
            case RELATIVE_COORDINATE:
                a = getAssociation(child);
                if (a != null) {
                    c = new Coordinate(a.xR, a.yR, getX(), getY());
                }
                break;
            case ELEVATION_COORDINATE:
                a = getAssociation(child);
                if (a != null) {
                    c = new Coordinate(a.x, a.y, a.z, a.t, a.a, a.r, a.p, getX(), getY());
                }
                break;
        }
        c.parent = this;
        return c;
    }

    /**
     * TO_SEGMENT particles go to cluster splitting when it is enabled, TO_SEGMENT_SEPTUM particles
     * go to septum splitting along the septum features, and anything else comes back as a
     * one-element list holding this particle.
     */
    public ArrayList<Particle> getSegmentation(ImageProcessor ip, Parameter param, boolean localThreshold) {
        ArrayList<Particle> l = new ArrayList<Particle>();
        ShapeFilter shape = getShapeFilter();
        if (this.category == CATEGORY_TO_SEGMENT && shape.segmentation.active) {
            ClusterSegmentation align = new ClusterSegmentation(this, ip, param, localThreshold);
            l.addAll(align.getSegmentedParticle(shape.segmentation.minCount));
        } else if (this.category == CATEGORY_TO_SEGMENT_SEPTUM && shape.septumSegmentation) {
            SeptumSegmentation align = new SeptumSegmentation(this, aSubFeature.getList(FEATURE_SEPTUM), ip, param, localThreshold);
            l.addAll(align.getSegmentedParticle());
        } else {
            l.add(this);
        }
        return l;
    }
    
    public Particle getInterpolated(Particle p, double k) {
        // k is the fraction of the way toward p, so slices 10 and 14 with k = 0.5 give s = 12. s is
        // an absolute slice.
        int s = this.getSlice() + (int) Math.round((p.getSlice() - this.getSlice()) * k);
        // Position is averaged with the same fraction k that sets the slice.
        return getInterpolated(Geometry.mean(this.getX(), p.getX(), k), Geometry.mean(this.getY(), p.getY(), k), s, p, k);
    }
    
    public Particle getInterpolated(double x, double y, int s, Particle p, double k) {
        // The interpolated particle takes this particle's prefix with "_i" added, shares its
        // parameters and is marked interpolated.
        Particle i = new Particle(getParticlePrefix() + "_i", x, y, s, getParameters());
        i.setInterpolated(true);
        if (aAssociation.length > 0 && p.aAssociation.length > 0 && aAssociation.length == 1 && p.aAssociation.length == 1) {
        }
        return i;
    }
    
    public boolean setOrientation(Particle p) {
        // Only when the Boundary orientation actually changes are the drawing and the children's
        // relative positions refreshed.
        if (super.setOrientation(p)) {
            overlayParticle = null;
            updateAssociation();
            return true;
        } 
        return false;
    }
    
    @Override
    public void setOrientation(String northString, String southString) {
        this.oriented = true;
        if (getAxisCount() > 0) {
            Axis[] axis = this.getAxis();
            Boundary[] b = new Boundary[4];
            for (int i = 0; i < axis.length; i++) {
                if (axis[i] != null && axis[i].getHalf(0) != null && axis[i].getHalf(1) != null && axis[i].getSide(0) != null && axis[i].getSide(1) != null) {
                    Property[] props = aSubParticle.getHalvesProperties(associated, i);
                    b[0] = axis[i].getHalf(0);
                    b[1] = axis[i].getHalf(1);
                    b[2] = axis[i].getSide(0);
                    b[3] = axis[i].getSide(1);
                    for (int j = 0; j < b.length; j++) {
                        b[j].setProperty(SUBPARTICLE_ABBREVIATION, props[j]);
                    }
                }
            }
        }
        super.setOrientation(northString, southString);
        updateAssociation();
    }
    
    @Override
    public void flipPoles() {
        // Flipping poles or sides changes what the stored relative positions refer to, so they are
        // recomputed and the drawing is rebuilt.
        super.flipPoles();
        overlayParticle = null;
        updateAssociation();
    }
    
    @Override
    public void flipSides() {
        super.flipSides();
        overlayParticle = null;
        updateAssociation();
    }
    
    /**
     * The list helpers below build their list through newList.
     */
    public ListOfParticle newList() {
        return new ListOfParticle();
    }
    
    public ArrayList<Particle> get(ImMask imageMask, int n, int ch, Parameter p) {  
        return ListOfParticle.get(imageMask, n, ch, p);
    }
    
    public ArrayList<Particle> get(ImMask imageMask, Parameter p) {     
        return ListOfParticle.get(imageMask, this, p);
    }
        
    public ListOfParticle getList() {
        ListOfParticle list = newList();
        list.put(this);
        return list;
    }
    
    public ArrayList<Particle> getArrayList() {
        ArrayList<Particle> l = new ArrayList<Particle>();
        l.add(this);
        return l;
    }
       
    /**
     * The smallest boundary gap between any two non-null particles chooses the method; with fewer
     * than two particles it stays at MAX_VALUE and the hull path is taken.
     */
    public Roi join(Particle[] particle) {
        double minDist = Double.MAX_VALUE;
        if (particle.length > 1)
            for (int i = 0 ; i < particle.length - 1 ; i++)
                if (particle[i] != null)
                    for (int j = i + 1 ; j < particle.length ; j++)
                        if (particle[j] != null)
                            minDist = Math.min(minDist, (particle[i].getMinimalDistWith(particle[j])));
        // Close particles are drawn into a mask scaled by f, sized to their combined bounds plus
        // 10, then dilated and eroded by ceil(max(1, gap)·4)·2: a gap of 2.3 gives 20, and a gap
        // of 0.5 gives 8. The result is a roi only when exactly one region remains.
        if (minDist < 5) {
            double f = 4.0;
            int w = 0, h = 0;
            for (Particle p : particle)
                if (p != null) {
                    Rectangle r = p.getBounds();
                    w = Math.max(w, r.x + r.width);
                    h = Math.max(h, r.y + r.height);
                }
            ImageProcessor filledMask = ListOfParticle.getMask(new ArrayList(Arrays.asList(particle)), w + 10, h + 10, f, false);
            int dist = (int) Math.ceil(Math.max(1, minDist) * f) * 2;
            ImProcessor.dilate(filledMask, dist);
            ImProcessor.erode(filledMask, dist);
            Roi[] rois = ListOfRoi.getRoi(filledMask, getSlice(), 0, 0, f, true, false);
            return rois.length == 1 ? rois[0] : null;
        } else {
            // Far-apart particles are joined by the convex hull of copies of their polygons.
            DoublePolygon[] p = new DoublePolygon[particle.length];
            for (int i = 0; i < particle.length; i++)
                if (particle[i] != null)
                    p[i] = particle[i].getPolygon().duplicate();
            return DoublePolygon.getConvexHull(p, 1).getRoi();
        }
    }


    public Particle[] segment(Roi[] roi, boolean localThreshold) {
        // The processor comes from the parameters' image at this channel and slice and is null
        // when no image is set; the rois give the cut lines for LineSegmentation.
        ImPlus imp = getParameters().getImage();
        ImageProcessor ip = (imp != null) ? imp.getProcessor(getChannel(), getSlice()) : null;
        return new LineSegmentation(this, roi, ip, getParameters(), false)
                .getSegmentedParticle(localThreshold)
                .toArray(new Particle[0]);
    }

    public boolean isActive() {
        return active;
    }

    public boolean isItemActive() {
        return active;
    }

    public void setItemVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isItemVisible() {
        return visible;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
    
    /**
     * Sets the flag and returns false for every call.
     */
    public boolean setItemActive(boolean active) {
        this.active = active;
        return false;
    }

    public Overlay getItemOverlay() {
        return getOverlay();
    }

    public Overlay setItemToOverlay(Overlay overlay, boolean addSubParticle) {
        return setToOverlay(overlay, null, addSubParticle);
    }

    /**
     * Selection counts a polygon overlap or a point inside the outline at the given frame.
     */
    public boolean isItemSelected(int frame, DoublePolygon p) {
        return isOverlapped(p, frame);
    }
    
    public boolean isItemSelected(int frame, double xSelection, double ySelection) {
        return contains(xSelection, ySelection, frame);
    }

    /**
     * Column keys matched by getValueAt.
     */
    public Set<String> keys() {
        Set<String> keys = new HashSet<String>();
        keys.add("NAME");
        keys.add("SLICE");
        keys.add("X");
        keys.add("Y");
        return keys;
    }

    public void setValueAt(int row, Object editedValue) {
    }

    public Object getValueAt(int row, Heading header) {
        String key = header.getLabel();
        if ("NAME".equals(key)) {
            return getName();
        } else if ("SLICE".equals(key)) {
            // Slices are shown counting from 1; an unknown header returns null.
            return getSlice() + 1;
        } else if ("X".equals(key)) {
            return getX();
        } else if ("Y".equals(key)) {
            return getY();
        }
        return null;
    }
    
    public void setIndex(int i) {
        this.index = i;
    }

    public int getIndex() {
        return index;
    }

    public String getIdParent() {
        return "";
    }
    
    /**
     * Stores the 0-based filter index and writes it as 1-based into the shape value, so filter 0
     * shows as morphology 1.
     */
    public void setMorphology(int morphology) {
        this.morphology = morphology;
        Value shape = getShapeValue();
        shape.setD(morphology + 1);
        shape.set("morphology", morphology + 1);
    }
    
    public boolean toSegment() {
        ShapeFilter shape = getShapeFilter();
        // Needs segmentation active and segmentationIndex below maxIteration (index 3 with a
        // maximum of 3 fails), plus either the septum category or TO_SEGMENT with area at least
        // segmentationArea.
        return shape.isSegmentationActive() && 
                segmentationIndex < shape.segmentation.maxIteration && 
                (category == Particle.CATEGORY_TO_SEGMENT_SEPTUM || 
                (category == Particle.CATEGORY_TO_SEGMENT && getArea() >= shape.segmentationArea));
    }
    
    @Override
    public String getTitle() {
        return "Particle";
    }

    public static ArrayList<String> getListProperty() {
        ArrayList<String> values = new ArrayList<String>();
        values.addAll(Boundary.getListProperty());
        values.addAll(Axis.getListProperty());        
        values.addAll(Association.getListProperty());
        String[] prop = new String[] {
            "mean",
            "stdv",
            "max",
            "min",
            "mode",
            "median",
            "skewness",
            "kurtosis",
            "signal",
            "mean_c",
            "mean_b",
            "max_b",
            "min_b",
            "median_b",
            "snr"
        };
        // Fifteen intensity statistics for each of channels 1 to 4 give 60 keys.
        for (int ch = 1; ch <= 4; ch++)
            for (String p : prop)
                values.add("INTENSITY" + ".ch" + ch + "." + p);
        values.add("TYPE");
        prop = new String[] {
            "connected",
            "bundle",
            "connected",
            "bipolar",
            "unipolar",
            "p",
            "p1",
            "p2",
            "type"
        };
        // Channel 0 keys carry an "_0" suffix after the abbreviation; channels 1 to 4 each append
        // the bare abbreviation with the same names.
        for (int channel = 0; channel <= 4; channel++)
            for (String p : prop)
                if (channel == 0)
                    values.add(SUBPARTICLE_ABBREVIATION + "_" + channel + "." + p);
                else
                    values.add(SUBPARTICLE_ABBREVIATION + "." + p);
        return values;
    }
    
}
