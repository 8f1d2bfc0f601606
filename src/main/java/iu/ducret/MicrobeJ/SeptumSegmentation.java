/*
 * Splits a particle by drawing the outlines of other particles into the inherited mask as cut
 * lines in value 0, then reads the mask back as separate particles. The line width comes from the
 * particle's shape filter, scaled by the image scale. The parent class's result is kept unless the
 * cut gives more than one piece.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.util.ArrayList;

public class SeptumSegmentation extends Segmentation {

	public static final double WIDTH = 1d;

	public SeptumSegmentation(Particle p, ImageProcessor image, Parameter parameter, boolean russFiltering) {
		this(p, null, image, parameter, russFiltering);
	}

	public SeptumSegmentation(Particle p, ArrayList<Particle> particles, ImageProcessor image,
			Parameter parameter, boolean russFiltering) {
		super(p, image, parameter, russFiltering);
		mask.setValue(0d);
		double w = getSetpumWidth(p);
		if (particles != null)
			for (Particle i : particles) {
				Roi roi = ListOfRoi.getScaledRoi(i.getRoi(), bounds, offsetX, offsetY, scale);
				roi.setStrokeWidth(w);
				mask.draw(roi);
			}
	}

	public ArrayList<Particle> getSegmentedParticle() {
		ArrayList<Particle> particles = getParticles(new ImProcessor(mask), true);
		// One piece means the outlines did not divide the particle, so the parent segmentation is
		// used instead.
		return particles.size() > 1 ? particles : super.getSegmentedParticle();
	}

	public final double getSetpumWidth(Particle p) {
		if (p != null) {
			ShapeFilter filter = p.getShapeFilter();
			if (filter != null)
				return filter.septumSegmentationWidth * scale;
		}
		// Example: the default resolution of 0.5 at scale 2 gives 1.0; with no filter, scale 2
		// gives 1 and scale 1 gives 1.5.
		return scale > 1d ? WIDTH : WIDTH * 1.5d;
	}
}
