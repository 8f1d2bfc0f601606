package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * Immutable snapshot of how the particles of one list are associated with the particles of their
 * parent list (ListOfAssociation), read once from a Property. Distances are in calibrated units.
 */
public class AssociationParameter implements Serializable {

    public final boolean active, result, inside, outside, filter, center, bezierLinker,
            insideExclusive, outsideExclusive, insideOverlap, outsideOverlap;
    public final double insideTolerance, outsideDistMax, insideZscore;
    public final Double insideDistMax;
    // inside and outside modes index Particle.INSIDE_ASSOCIATION and OUTSIDE_ASSOCIATION
    public final int insideMode, outsideMode, filterMode, filterMaxCount;
    public final String insideFilter, outsideFilter, filterProperty;
    public final Range insideAngle, outsideAngle;

    public AssociationParameter(Property property) {
        // A null property yields every default below.
        Property p = property == null ? new Property() : property;

        // Association is off unless the property turns it on, while its results are on by default.
        active = p.getB("ASSOCIATION", false);
        result = p.getB("ASSOCIATION_RESULT", true);

        inside = p.getB("INSIDE_ASSOCIATION", true);
        insideMode = p.getI("INSIDE_MODE", 0);
        insideTolerance = p.getD("INSIDE_TOLERANCE", 0);
        // By default there is no limit on the inside distance.
        insideDistMax = p.getD("INSIDE_DISTMAX", Double.MAX_VALUE);
        insideZscore = p.getD("INSIDE_ZSCORE", 0);
        insideExclusive = p.getB("INSIDE_EXCLUSIVE", false);
        insideOverlap = p.getB("INSIDE_OVERLAP", false);
        insideFilter = p.getS("INSIDE_FILTER", "");
        // A range whose min equals its max accepts every angle.
        insideAngle = p.getRange("INSIDE_ANGLE_MIN", "INSIDE_ANGLE_MAX", 0d, 0d);

        outside = p.getB("OUTSIDE_ASSOCIATION", false);
        outsideMode = p.getI("OUTSIDE_MODE", 0);
        // A missing maximum distance reads as NaN, which turns outside association off.
        outsideDistMax = p.getD("OUTSIDE_DISTMAX", Double.NaN);
        outsideExclusive = p.getB("OUTSIDE_EXCLUSIVE", false);
        // Unlike insideOverlap, outside overlap is on by default.
        outsideOverlap = p.getB("OUTSIDE_OVERLAP", true);
        outsideFilter = p.getS("OUTSIDE_FILTER", "");
        outsideAngle = p.getRange("OUTSIDE_ANGLE_MIN", "OUTSIDE_ANGLE_MAX", 0d, 0d);

        filter = p.getB("ASSOCIATION_FILTER", false);
        filterMode = p.getI("ASSOCIATION_FILTER_MODE", 0);
        filterMaxCount = p.getI("ASSOCIATION_FILTER_COUNT", 1);
        filterProperty = p.getS("ASSOCIATION_FILTER_PROPERTY", "");

        center = p.getB("ASSOCIATION_CENTER", false);
        bezierLinker = p.getB("ASSOCIATION_BEZIER", false);
    }
}
