/*
 * Splits a particle by drawing cut lines into its mask at double resolution and then detecting
 * particles again. The constructor sets the mask's drawing value to 0, so each supplied line is
 * scaled into mask coordinates and drawn as background across the shape. getSegmentedParticle then
 * extracts particles from the cut mask.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.util.ArrayList;

public class LineSegmentation extends Segmentation {

    public Roi[] lines;
    
    public static final int SCALE = 2;
    
    public LineSegmentation(Particle particle, ImageProcessor ip, Parameter parameters, boolean erode) {
        this(particle, null, ip, parameters, erode);
    }
    
    public LineSegmentation(Particle particle, Roi[] lines, ImageProcessor ip, Parameter parameters, boolean erode) {
        super(particle, ip, parameters, erode, SCALE);
        this.mask.setValue(0);
        this.lines = lines;
        
        double strokeWidth = (this.scale > 1) ? 1 : 1.5;

        if (this.lines != null) {
            for (Roi l : this.lines) {
                Roi roi = ListOfRoi.getScaledRoi(l, this.bounds, this.offsetX, this.offsetY, this.scale);
                roi.setStrokeWidth(strokeWidth);
                this.mask.draw(roi);
            }
        }
    }
    
    public ArrayList<Particle> getSegmentedParticle() {
        return getSegmentedParticle(false);
    }
    
    public ArrayList<Particle> getSegmentedParticle(boolean f) {
        ArrayList<Particle> result = new ArrayList();
        ImProcessor ip = new ImProcessor(this.mask);
        ArrayList<Particle> list = getParticles(ip, f);
        
        // If the cut gives one particle or none, the lines did not divide it, so a list holding
        // only the original particle is returned.
        if (list.size() > 1) {
            result.addAll(list);
        } else
            result.add(this.particle);
        return result;
    }
    
}
