/*
 * Particle subtype that records septa and buds as sub-features, gives a category code by checking
 * measured shape values against a ShapeFilter, and summarizes associated particles by localisation
 * and pole. Septum and bud detection run only when the mode is at least 2 and status 2 is set.
 * setSeptum fills septumType and septumNb, which getCategory reads through getCategorySeptum;
 * until then the type stays UNDEFINED and counts as no septum.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.util.ArrayList;

public class Bacteria extends Particle {

	public int septumType = UNDEFINED_SEPTUM;
	public int septumNb = 0;

	public static final int UNDEFINED_SEPTUM = -1;
	public static final int NO_SEPTUM = 0;
	public static final int NORMAL_SEPTUM = 1;
	public static final int SEGMENTATION_SEPTUM = 2;

	public Bacteria(int objectID, Particle particle) {
		// Name is "b" plus the particle's name without its first character, e.g. "p12" gives
		// "b12"; a null particle gives an empty name.
		this(objectID, particle != null ? "b" + particle.getName().substring(1) : "", particle);
	}

	public Bacteria(int objectID, String name, Particle particle) {
		super(objectID, name, particle);
	}

	public Bacteria(int objectID, String name, Roi roi, int features, double cal, Parameter parameter) {
		super(objectID, name, roi, features, cal, parameter);
	}

	public Bacteria(int objectID, String name, Contour contour, Parameter parameter) {
		super(objectID, name, contour, parameter);
	}

	public ListOfBacteria newList() {
		return new ListOfBacteria(getMode());
	}

	public ArrayList<Particle> get(ImMask area, int offsetx, int offsety, Parameter parameter) {
		return ListOfBacteria.get(area, offsetx, offsety, parameter);
	}

	public ArrayList<Particle> get(ImMask mask, Parameter parameter) {
		return ListOfBacteria.get(mask, this, parameter);
	}

	public void setSeptum(ImageProcessor ip, ShapeFilter shapeFilter, Parameter parameter) {
		if (getMode() < 2 || ip == null || !isStatus(2))
			return;
		// Septa go into sub-feature slot 0, which setSeptumType reads back.
		addFeature(0, getSepta(ip, shapeFilter, parameter), parameter);
		setSeptumType();
	}

	/**
	 * Any abnormal septum makes the type SEGMENTATION even alongside normal ones, and septumNb
	 * counts both, e.g. two normal and one abnormal give SEGMENTATION with septumNb 3.
	 */
	private void setSeptumType() {
		int normalNb = 0, abnormalNb = 0;
		for (Particle s : aSubFeature.toArray(0))
			if (s != null && s instanceof Septum) {
				if (((Septum) s).isNormal())
					normalNb++;
				else
					abnormalNb++;
			}
		septumType = UNDEFINED_SEPTUM;
		if (abnormalNb > 0)
			septumType = SEGMENTATION_SEPTUM;
		else if (normalNb > 0)
			septumType = NORMAL_SEPTUM;
		else
			septumType = NO_SEPTUM;
		septumNb = abnormalNb + normalNb;
	}

	/**
	 * Returns 1 when the septum count fits the filter range, 3 otherwise; no septum passes only if
	 * the filter minimum is 0, e.g. range 0..1 with NORMAL and 2 septa gives 3.
	 */
	public int getCategorySeptum(ShapeFilter shapeFilter) {
		if (septumType == NO_SEPTUM || septumType == UNDEFINED_SEPTUM)
			return shapeFilter.septumNb.min == 0 ? 1 : 0;
		if (septumType == NORMAL_SEPTUM)
			return septumNb >= shapeFilter.septumNb.min && septumNb <= shapeFilter.septumNb.max ? 1
					: 3;
		if (septumType == SEGMENTATION_SEPTUM)
			return 3;
		return 2;
	}

	public void setBuds(ShapeFilter shapeFilter, Parameter parameter) {
		if (getMode() < 2 || !isStatus(2))
			return;
		// Buds go into sub-feature slot 1.
		addFeature(1, getBuds(shapeFilter, parameter), parameter);
	}

	public int[] getNbPolarParticle(ArrayList<Particle> subParticle) {
		// At least two slots, so indices 0 and 1 always exist; only polar associations at pole 0
		// or 1 are counted.
		int countPole[] = new int[Math.max(2, getPoleCount())];
		if (subParticle.size() > 0 && getPoleCount() > 0)
			for (Particle p : subParticle) {
				if (p == null || p.getAssociationCount() <= 0)
					continue;
				Association a = p.getAssociation(this);
				if (a == null || !a.isPolar())
					continue;
				if (a.indicePole >= 0 && a.indicePole < 2)
					countPole[a.indicePole]++;
			}
		return countPole;
	}

	public int getCategory(ShapeFilter shapeFilter) {
		if (shapeFilter != null)
			switch (Math.min(mode, shapeFilter.mode)) {
			case 1:
				if (!isStatus(3) && shapeFilter.area.contains(area)
						&& shapeFilter.circularity.contains(circularity) && shapeFilter.solidity.contains(solidity)
						&& (Double.isNaN(getIntensity()) ? true : shapeFilter.intensity.contains(getIntensity()))
						&& mode >= shapeFilter.mode)
					return 1;
				break;
			case 2:
			case 3:
				if (!isStatus(3) && shapeFilter.area.contains(area)
						&& shapeFilter.length.contains(length)
						&& (Double.isNaN(getIntensity()) ? true : shapeFilter.intensity.contains(getIntensity()))
						&& shapeFilter.solidity.contains(solidity) && shapeFilter.width.contains(width)
						&& shapeFilter.widthRange.contains(getWidthStat())
						&& shapeFilter.circularity.contains(circularity) && shapeFilter.curvature.contains(curvature)
						&& shapeFilter.widthVariation.contains(getWidthVariation())
						&& shapeFilter.sinuosity.contains(sinuosity) && shapeFilter.angularity.contains(getAngularityStat())
						&& shapeFilter.nbPole.contains(getPoleCount())
						&& mode >= shapeFilter.mode)
					return getCategorySeptum(shapeFilter);
				break;
			default:
				if (shapeFilter.area.contains(area) && shapeFilter.circularity.contains(circularity)
						&& shapeFilter.solidity.contains(solidity)
						&& (Double.isNaN(getIntensity()) ? true : shapeFilter.intensity.contains(getIntensity()))
						&& mode >= shapeFilter.mode)
					return 1;
				break;
			}
		else
			return 1;

		// Failing particles of at least twice the filter's minimum area get 2, else 0, e.g.
		// minimum 1.0 and area 2.5 give 2.
		return (area >= shapeFilter.area.min * 2.0) ? 2 : 0;
	}

	public Value getAssociationProperties(ArrayList<Particle> associatedParticles) {
		// Slot 0 holds the total; slot a+1 holds the count for localisation type a.
		int[] nbLoc = new int[1 + Association.LOCALISATION_NAME.length];
		int[] nbLoc2 = Association.getLocalisationTypeCount(associatedParticles, this);
		nbLoc[0] = associatedParticles.size();
		for (int a = 0; a < nbLoc2.length; a++)
			nbLoc[a + 1] += nbLoc2[a];
		Value property = new Value(nbLoc[0]);
		property.set("count", nbLoc[0]);
		for (int a = 0; a < Association.LOCALISATION_NAME.length; a++)
			property.set(Association.LOCALISATION_NAME[a], nbLoc[a + 1]);
		property.set("connected", Boolean.valueOf(isConnected(associatedParticles)));
		int[] t = getNbPolarParticle(associatedParticles);
		// Bipolar needs particles at both poles, unipolar exactly one populated pole, e.g. {2,0}
		// is unipolar with pole total 2.
		boolean isBipolar = t[0] >= 1 && t[1] >= 1;
		boolean isUnipolar = t[0] == 0 && t[1] >= 1 || t[0] >= 1 && t[1] == 0;
		property.set("bipolar", Boolean.valueOf(isBipolar));
		property.set("unipolar", Boolean.valueOf(isUnipolar));
		Value nbPole = new Value(t[0] + t[1]);
		nbPole.set("1", t[0]);
		nbPole.set("2", t[1]);
		property.set("pole", nbPole);

		String type = "none";
		if (isBipolar)
			type = "biPolar";
		else if (isUnipolar)
			type = "uniPolar";
		property.set("type", type);

		// Distance statistics are added only when the shape filter enables them.
		if (getShapeFilter().distanceSubParticle)
			property.set("distance", new StatValue(getDistSubParticles(associatedParticles)));
		return property;
	}

	public void setMorphology(int type) {
		super.setMorphology(type);
		ShapeFilter filter = getShapeFilters(type);
		// Mode follows the filter of the chosen morphology, when one exists.
		if (filter != null)
			setMode(filter.mode);
	}

	public String getTitle() {
		return "Bacteria";
	}

}
