/*
 * Filament particles are made on two paths: get turns each contour of one slice of a mask into a
 * particle categorized by the shape filters, while newParticle builds one from a ROI given later,
 * named "f" plus the list's increment.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;

import java.util.ArrayList;

/**
 * List of filaments: outlines taken from a mask and built in filament mode, whose axis follows the
 * skeleton of each outline (Boundary.MODE_FILAMENT).
 */
public class ListOfFilament extends ListOfParticle {

    public ListOfFilament(Property prop) {
        super(prop);
    }

    @Override
    public String getTitle() {
        return "Filament";
    }

    public static ArrayList<Particle> get(ImMask mask, int channel, int slice, Parameter p) {
        ArrayList<Particle> particles = new ArrayList<Particle>();
        // A missing mask gives an empty list, not null.
        if (mask == null)
            return particles;
        for (Contour c : mask.getContour(slice, p)) {
            if (c != null) {
                Particle particle = new Particle(Boundary.MODE_FILAMENT, "f", c, p);
                particle.setChannel(channel);
                particle.setCategory(p.shape);
                particles.add(particle);
            }
            // Escape abandons the whole slice and returns null, so callers must tell null from
            // empty.
            if (MJ.escapePressed())
                return null;
        }
        return particles;
    }

    @Override
    public Particle newParticle(Roi roi, int slice) {
        return new Particle(Boundary.MODE_FILAMENT, "f" + getIncrement(), roi, slice, getCalibration(), getParameters());
    }
}
