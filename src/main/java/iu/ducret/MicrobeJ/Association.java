package iu.ducret.MicrobeJ;

import ij.gui.Roi;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Link of a particle (a focus) to its parent particle (a cell): the anchor point on the parent,
 * the link line, and the particle's position in the frame of the parent's axis.
 *
 * x, y: anchor point on the parent (image coordinates). xR, yR: relative position along the axis
 * (1 at pole 0, -1 at pole 1) and across it (positive toward side 0). a, r, p: polar position,
 * angle and relative distance about the nearest pole centre, or about the axis in the cylindrical
 * part of the cell, with p the position along the short axis (+-1 in the pole caps). t, z:
 * elevation angle and height on the cell surface, negative when the particle lies below.
 */
public class Association implements Serializable {

    public final Particle parentParticle;
    private final Particle child;
    public double x, y, z, t, a, r, p, xR, yR;
    public double dist, distT;
    public boolean above, inside;
    public DoublePolygon link;
    public Roi linkRoi;
    public Property properties;
    public int type;
    public int indiceAxis, indicePole, indiceSide;
    private int localisation;
    private boolean polar;

    public static final String[] LOCALISATION_NAME = { "polar", "midcell", "lateral", "outside" };
    /**
     * These values index LOCALISATION_NAME, and getLocalisationTypeCount uses them as array
     * indices, so both must keep the same order.
     */
    private static final int POLAR = 0, MIDCELL = 1, LATERAL = 2, OUTSIDE = 3;
    /**
     * Half width of the midcell band in relative units: 0.2 keeps the central fifth of the length.
     */
    private static final double MIDCELL_RANGE = 0.2;

    /**
     * @param parent the parent particle
     * @param child the associated particle
     * @param x x of the anchor point on the parent
     * @param y y of the anchor point on the parent
     * @param xPole x of the pole centre behind a pole tip anchor, NaN otherwise
     * @param yPole y of the pole centre behind a pole tip anchor, NaN otherwise
     * @param inside whether the child lies inside the parent
     * @param center whether the link starts at the child's centre instead of its outline
     * @param bezier whether a tip link leaves the pole along the axis (Bezier curve)
     */
    public Association(Particle parent, Particle child, double x, double y, double xPole, double yPole, boolean inside, boolean center, boolean bezier) {
        this.parentParticle = parent;
        this.child = child;
        this.x = x;
        this.y = y;
        this.inside = inside;
        // A new association starts above, so t keeps the sign of the computed elevation until
        // setZPosition flips it.
        this.above = true;
        // NaN until tracking sets a score; until then getDistCorrelation falls back to dist.
        this.distT = Double.NaN;
        this.type = 0;
        // a Value, as SHAPE is, so that the tables list the ASSOCIATION column
        this.properties = new Value(1.0);
        // Measured to the child's centre even when the link starts at its outline. This is the
        // "dist" property, scaled by the parent's calibration.
        dist = Geometry.getDist(child.getX(), child.getY(), x, y);
        double xs = child.getX();
        double ys = child.getY();
        if (!center) {
            // {distance, x, y} of the child's outline point nearest the anchor
            double[] c = child.getMinimalDistWith(x, y);
            xs = c[1];
            ys = c[2];
        }
        // A straight link unless a pole centre is known: the Bezier control point then mirrors it
        // through the tip.
        link = (bezier && !Double.isNaN(xPole) && !Double.isNaN(yPole)) ? child.getLinkPolygon(xs, ys, x, y, xPole, yPole)
                : child.getLinkPolygon(xs, ys, x, y, x, y);
        // A child centred on the anchor gives a zero-length link and no Roi.
        linkRoi = dist > 0 ? link.getRoi() : null;
        // Must come last: it reads inside and above and needs child and parent set.
        setRelativePosition();
    }

    /**
     * Recomputes the position of the child in the parent's frame, after either has moved or the
     * parent's poles or sides were flipped.
     */
    public final void setRelativePosition() {
        double xc = child.getX();
        double yc = child.getY();
        // [0] xR, [1] yR, [4] elevation angle, [7] axis index
        double[] coord = parentParticle.getRelative3DCoord(xc, yc, false);
        // [0] angle, [1] relative distance, [2] position along the short axis
        double[] polarCoord = parentParticle.getRelativePolarCoord(xc, yc, false);
        xR = coord[0];
        yR = coord[1];
        indiceAxis = (int) coord[7];
        a = polarCoord[0];
        r = polarCoord[1];
        p = polarCoord[2];
        // Below the surface the angle is mirrored: t = 0.5 gives z ≈ 0.48 above and -0.48 below.
        t = above ? coord[4] : -coord[4];
        z = Math.sin(t);
        // Pole 0 lies at the start of the axis (xR = 1), side 0 toward positive yR.
        indicePole = xR >= 0 ? 0 : 1;
        indiceSide = yR >= 0 ? 0 : 1;
        Axis axis = parentParticle.getAxis(indiceAxis);
        // The pole must exist on that axis; |p| >= 1 alone does not make the particle polar.
        polar = Math.abs(p) >= 1 && axis != null && axis.getPole(indicePole) != null;
        // Order matters: outside wins over polar, and polar over midcell. With an axis, xR = 0.15
        // is midcell and xR = 0.25 is lateral.
        if (!inside)
            localisation = OUTSIDE;
        else if (polar)
            localisation = POLAR;
        else if (parentParticle.getAxisCount() > 0 && Math.abs(xR) <= MIDCELL_RANGE)
            localisation = MIDCELL;
        else
            localisation = LATERAL;
        setProperties();
    }

    private void setProperties() {
        properties.set("parent", parentParticle.getName());
        properties.set("inside", Boolean.valueOf(inside));
        properties.set("localization", LOCALISATION_NAME[localisation]);
        properties.set("dist", dist * parentParticle.getCalibration());
        properties.set("x", xR);
        properties.set("y", yR);
        properties.set("z", z);
        properties.set("angle", a);
        properties.set("radius", r);
        properties.set("position", p);
        // 0 marks a non-polar particle; a polar one reports pole 1 or 2.
        properties.set("pole", polar ? indicePole + 1 : 0);
        properties.set("side", indiceSide + 1);
        properties.set("axis", indiceAxis + 1);
    }

    public boolean isPolar() {
        return polar;
    }

    /**
     * Rank of this association among its parent's: the tracking score when the associations were
     * matched over time (TimeParticle.setAssociation), the link length otherwise. Lower is better.
     */
    public double getDistCorrelation() {
        return Double.isNaN(distT) ? dist : distT;
    }

    /**
     * Distance to another association of the same kind: between the relative positions in the
     * parent's frame, or between the particles in the image.
     */
    public double getDist(Association association, boolean relative) {
        if (relative)
            return Geometry.getDist(xR, yR, association.xR, association.yR);
        return Geometry.getDist(child.getX(), child.getY(), association.child.getX(), association.child.getY());
    }

    public void setType(int type, String title, Color color) {
        this.type = type;
        properties.set("TYPE", Particle.getTypeValue(type, title, color));
    }

    public void setProperty(String title, Object value) {
        properties.set(title, value);
    }

    public void setZPosition(boolean above) {
        // Nothing is done for the same state, so calling twice never flips t back.
        if (this.above != above) {
            this.above = above;
            t = -t;
            z = Math.sin(t);
            properties.set("z", z);
        }
    }

    public void switchZPosition() {
        setZPosition(!above);
    }

    /**
     * Counts, per LOCALISATION_NAME entry, the particles associated with the parent.
     */
    public static int[] getLocalisationTypeCount(ArrayList<Particle> particles, Bacteria parent) {
        int[] count = new int[LOCALISATION_NAME.length];
        for (Particle particle : particles) {
            if (particle != null) {
                Association association = particle.getAssociation(parent);
                if (association != null)
                    count[association.localisation]++;
            }
        }
        return count;
    }

    public static ArrayList<String> getListProperty() {
        // Must match the keys set in setProperties, plus TYPE from setType.
        String[] prop = new String[] { "parent", "inside", "localization", "dist", "x", "y", "z", "angle", "radius", "position", "pole", "side", "axis", "TYPE" };
        ArrayList<String> list = new ArrayList<String>();
        for (String s : prop)
            list.add("ASSOCIATION." + s);
        return list;
    }
}
