/*
 * Represents one segmented outline and everything measured on it. It reshapes the outline
 * according to a processing mode, derives one or more axes from it, and stores the results in a
 * Property store under keys such as NAME, SLICE, SHAPE, INTENSITY and IMAGE. It also measures
 * per-channel signal and intensity profiles, draws overlays, and answers containment, contact and
 * distance queries. Every constructor ends in setBoundary, which runs setMode; setMode sets the
 * ROI and may call setAxis, whose updateAxis copies axis measurements into the store and clears
 * the cached profile lines. The properties store must exist before any setter that writes to it
 * runs.
 */
package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.UUID;

public class Boundary extends Contour implements Serializable
{	
	/**
	 * Random UUID string assigned at construction; carried next to the name in getNameLabel.
	 */
	protected String id;
	protected String name;
	/**
	 * Named extra ROIs drawn with the outline; created lazily by the first add or set, so it can
	 * be null.
	 */
	protected Hashtable<String, Roi> accessoryRoi;
	protected Property properties;
	protected int channel = 0;
	protected float intensity;
	/**
	 * Per-channel signal statistics indexed from 0; starts with five slots and setSignal grows it
	 * on demand.
	 */
	protected Statistics[] signal;
	protected float curvature, angularity, sinuosity;
	protected Stat angularityStat;
	protected TextValue image;
	protected Value shape;
	protected Parameter parameters;
	/**
	 * One of UNDEFINED, POINT, POLYLINE or WRONG, recomputed from the axes in updateAxis.
	 */
	protected int status;
	public static final int WRONG = 3;
	public static final int POLYLINE = 2;
	public static final int POINT = 1;
	public static final int UNDEFINED = 0;
	public static final int MODE_RAW = -1;
	public static final int MODE_BASIC = 0;
	public static final int MODE_SMOOTHED = 1;
	public static final int MODE_MEDIAN_AXIS = 2;
	public static final int MODE_EXTRAPOLATED = 3;
	public static final int MODE_FILAMENT = 10;
	/**
	 * Indexed by mode values 0 to 3; MODE_RAW (-1) and MODE_FILAMENT (10) have no entry here.
	 */
	public static final String[] MODE_NAME = new String[] {"Basic", "Smoothed", "Medial Axis", "Rod-shaped Interpolation"};
	protected int mode = MODE_RAW;
	public static final int RESOLUTION_SKELETON = 4;
	/**
	 * Lazy cache of profile lines, one slot per profile constant; transient, so it is rebuilt
	 * after deserialization and cleared whenever the axes change.
	 */
	private transient DoublePolygon[] profile;
	public static final int HORIZONTAL_PROFILE = 0;
	public static final int VERTICAL_PROFILE = 1;
	public static final int LONGITUDINAL_PROFILE = 2;
	public static final int TRANSVERSAL_PROFILE = 3;
	public static final int BOUNDARY_PROFILE = 4;
	public static final int MAINAXIS_PROFILE = 5;
	/**
	 * Display order of profile names; PROFILE_INDEX at the same position gives the matching
	 * constant, so "Medial" at position 0 maps to LONGITUDINAL_PROFILE (2).
	 */
	public static final String[] PROFILE_NAME = new String[] {"Medial", "Transverse", "Straight", "Contour", "Horizontal", "Vertical"};
	public static final int[] PROFILE_INDEX = new int[] { LONGITUDINAL_PROFILE, TRANSVERSAL_PROFILE, MAINAXIS_PROFILE, BOUNDARY_PROFILE, HORIZONTAL_PROFILE, VERTICAL_PROFILE}; 
	public static final String[] PROFILE_SHAPE = new String[] {"*none*", "curvature"};
	public static final String CHANNEL_ABBREVIATION = "ch";
	/**
	 * Axes derived from the outline; setBoundary starts it as an empty array rather than null.
	 */
	protected Axis[] axis;
	protected int poleCount;
	protected boolean useParentAxis;
	protected int nbSkeleton;
	
	public Boundary(String name, double x, double y, int frame, double length, Parameter parameters) 
	{
		super(x, y, frame, length);
		setBoundary(MODE_RAW, name, parameters);
	}
	
	public Boundary(Roi roi) 
	{
		// ImageJ ROI positions are 1-based while slices here are 0-based, so position 3 gives
		// slice 2 and an unset position 0 gives -1; a null ROI gives slice 0.
		this(roi, (roi != null) ? roi.getPosition() - 1 : 0, null);
	}

	public Boundary(Roi roi, int slice, Parameter parameters) 
	{
		this("", roi, slice, parameters);
	}
	
	public Boundary(String name, Roi roi, int slice, Parameter parameters) 
	{
		this(name, roi, slice, 1, parameters);
	}
	
	public Boundary(String name, Roi roi, int slice, double calibration, Parameter parameters) 
	{	
		this(MODE_RAW, name, roi, slice, calibration, parameters);
	}
	
	public Boundary(int mode, String name, Roi roi, int slice, double calibration, Parameter parameters) 
	{	
		super(roi, slice, calibration);
		setBoundary(mode, name, parameters);
	}
	
	public Boundary(String name, Contour contour) 
	{
		this(MODE_RAW, name, contour, null);
	}
	
	public Boundary(String name, Contour contour, Parameter parameters) 
	{
		this(MODE_RAW, name, contour, parameters);
	}
	
	public Boundary(int mode, String name, Contour contour, Parameter parameters) 
	{
		super(contour);
		setBoundary(mode, name, parameters);
	}
		
	public final void setBoundary(int mode, String name, Parameter parameters)
	{
		// The store must exist first, because setName and setSlice below both write into it.
		properties = new Property();
		setId();
		setName(name);
		// Parameters are set before setMode so that the mode step reads the non-null parameters
		// just stored.
		setParameters(parameters);
		status = UNDEFINED;
		this.axis = new Axis[0];
		this.signal = new Statistics[5];
		this.nbSkeleton = 0;
		this.useParentAxis = false;
		setMode(mode, this.parameters);
		// Re-applies the inherited slice so that the SLICE property and accessory ROI positions
		// match it.
		setSlice(slice);
	}
	
	public final void setMode(int mode) 
	{	
		// Only a higher mode recomputes the shape; lowering the mode, for example from
		// MODE_MEDIAN_AXIS to MODE_BASIC, just relabels it and keeps the current ROI and axes.
		if(mode > this.mode)
			setMode(mode, parameters);
		else
			this.mode = mode;
	}
		
	public final void setMode(int mode, Parameter parameters) 
	{	
		setMode(mode, getRoi(), parameters);
	}
		
	public final void setMode(int mode, Roi roi, Parameter parameters) 
	{	
		// Colour is applied before the ROI changes so that existing accessory ROIs pick up the
		// display colours too.
		this.mode = mode;
		setColor(parameters);
		int scale = (parameters != null) ? parameters.thresholdScale : 1;
		
		// MODE_FILAMENT is tested first because its value (10) would otherwise fall into the
		// median-axis branch below; for polylines the outline is replaced by the first axis
		// boundary.
		if(this.mode == MODE_FILAMENT) 
		{
			Axis[] axis = Axis.getAxis(this);
			if(isPolyLine() && axis.length > 0 && axis[0] != null)
			{
				DoublePolygon poly = axis[0].getBoundary();
				if(poly != null)
				{
					roi = poly.getRoi();
					setRoi(roi);
				}
			}
			setAxis(axis);
		} 
		else if(this.mode <= MODE_BASIC) 
		{
			setRoi(roi);
		} 
		else 
		{
			// Smoothed and higher modes smooth the ROI first; median-axis modes then build the
			// axes, and MODE_EXTRAPOLATED further replaces the outline with the first axis
			// boundary when it exists.
			roi = Boundary.getSmoothedRoi(roi, getShapeFilter(), scale);
			setRoi(roi);
			if(this.mode >= MODE_MEDIAN_AXIS) 
			{
				setAxis();
				if(this.mode == MODE_EXTRAPOLATED && axis.length > 0 && axis[0] != null) 
				{
					DoublePolygon poly = axis[0].getBoundary();
					if(poly != null) 
					{
						roi = poly.getRoi();
						setRoi(roi);
					}
				}
			}
		}
		// Hook for subclasses to rebuild their accessory ROIs after the outline changes; it does
		// nothing in this class.
		setAccessoryRoi();
	}
	
	public void setAccessoryRoi() {}
		
	public int getStatus() 
	{	
		return status;
	}
	
	public boolean isStatus(int status) 
	{	
		return this.status == status;
	}
		
	public int getMode() 
	{	
		return mode;
	}
	
	public Display getDisplayFilter()
	{
		return getShapeFilter().display;
	}
		
	public ShapeFilter getShapeFilter() 
	{	
		// Falls back to a default filter when no parameters are present, so callers can read
		// display settings without a null check.
		return (parameters != null) ? parameters.getShape(getShapeIndex()) : new ShapeFilter();
	}
		
	public ShapeFilter[] getShapeFilters() 
	{	
		return (parameters != null) ? parameters.getMorphology() : new ShapeFilter[0];
	}
	
	public ShapeFilter getShapeFilters(int index)
	{	
		ShapeFilter[] filter = getShapeFilters();
		// An out-of-range index yields a fresh default filter rather than null.
		return (index >= 0 && index < filter.length) ? filter[index] : new ShapeFilter();
	}
		
	public Parameter getParameters() 
	{	
		return parameters;
	}
	
	@Override
	public void setColor(Color color) 
	{	
		setColor(color, color);
	}
	
	public void setColor(Color color, Color accessoryColor) 
	{		
		// The main outline gets the first colour and every accessory ROI gets the second.
		super.setColor(color);
		for(Roi r : getAccessoryRoi())
			r.setStrokeColor(accessoryColor);
	}
	
	public void setColor(Parameter parameters) 
	{		
		if( parameters != null) 
		{
		    ShapeFilter filter = parameters.getShape(getShapeIndex());
		    if(filter != null)
		    	setColor(filter.display);
		}
	}
	
	public void setColor(Display display) 
	{		
	    if(display != null)
			setColor(display.boundary.color, display.accessory.color);
	}
		
	public void setSkeletonCount(int nbSkeleton) 
	{	
		this.nbSkeleton = nbSkeleton;
	}
		
	public int getSkeletonCount() 
	{	
		return nbSkeleton;
	}
		
	public void setParentAxisFlag(boolean useParentAxis) 
	{	
		this.useParentAxis = useParentAxis;
	}
		
	public boolean getParentAxisFlag() 
	{	
		return useParentAxis;
	}
	
	public void setCurvature(double curvature) 
	{
		// Stored as float, so precision drops to float before the getter widens it back.
		this.curvature = (float)curvature;
	}
		
	public double getCurvature()
	{
		return curvature;
	}
		
	public void setAngularity(double angularity) 
	{	
		this.angularity = (float)angularity;
	}
		
	public double getAngularity()
	{	
		return angularity;
	}
		
	public void setSinuosity(double sinuosity) 
	{	
		this.sinuosity = (float)sinuosity;
	}
		
	public double getSinuosity()
	{	
		return sinuosity;
	}
		
	public void setAngularityStat(Stat value) 
	{	
		angularityStat = value;
	}
		
	public Stat getAngularityStat()
	{	
		return angularityStat;
	}

	public final void setIntensity(double intensity) 
	{
		this.intensity = (float)intensity;
		// Mirrored into the property store so that it is reported with the other measurements.
		properties.set("INTENSITY", this.intensity);
	}
	
	public final void setIntensity(ImageProcessor ip) 
	{
		// Measured on the raw ROI, not on the smoothed or extrapolated outline.
		Roi roi = getRawRoi();
		if(ip != null && roi != null) 
			setIntensity(ImStatistics.getIntensity(ip, roi));
	}
	
	public double getIntensity()
	{	
		return intensity;
	}
	
	public Value getIntensityValue() 
	{
		// The main value is the overall intensity; each measured channel i is added under "ch"
		// plus i+1, so slot 0 becomes "ch1".
		Value values = new Value(intensity);
		for(int i = 0; i < signal.length; i++)
			if(signal[i] != null)
				values.set(CHANNEL_ABBREVIATION + (i + 1), signal[i].getValue());
		return values;
	}
	
	public Value getShapeValue() 
	{
		// Created lazily and registered under SHAPE once, so later additions through the returned
		// object appear in the store without being set again.
		if(shape == null) 
		{
			shape = new Value(1.0);
			properties.set("SHAPE", shape);
		}
		return shape;
	}
		
	public void updateRoi(Roi roi) 
	{	
		updateRoi(roi, mode);
	}
	
	public void updateRoi(Roi roi, int mode) 
	{	
		// A null ROI is ignored; otherwise the whole mode pipeline reruns on the new ROI.
		if(roi != null)
			setMode(mode, roi, parameters);
	}
	
	public final void updateAxis() 
	{
		// Cached profile lines depend on the axes, so they are dropped here and rebuilt on the
		// next request.
		profile = null;
		status = getAxisStatus(axis);
		if(status != WRONG) 
		{
			// One axis gives 2 poles and each extra axis adds one, so three axes give 4; a WRONG
			// status leaves the pole count and properties as they were.
			int nbPole = 2; // for particle & line axis
			if(axis.length > 1)
				nbPole += axis.length - 1;
			
			setPoleCount(nbPole);
			setAxisProperty(axis);
		}
	}
	
	public final void setAxis()
	{
		setAxis(Axis.getAxis(this));
	}
	
	public final void setAxis(Axis axis)
	{
		setAxis(new Axis[] {axis});
	}
	
	public final void setAxis(Axis[] axis) 
	{
		this.axis = axis;
		updateAxis();
	}
	
	private static int getAxisStatus(Axis[] axis) 
	{
		// A null array gives UNDEFINED (0) and an empty array gives WRONG; otherwise the result is
		// the last axis status, unless some axis is WRONG, which ends the loop and returns WRONG.
		int status = 0;
		if(axis != null) 
		{
			status = WRONG;
			for(Axis a : axis) 
			{
				status = a.getStatus();
				if(status == WRONG)
					break;
			}
		}
		return status;
	}
	
	public void setAxisProperty(Axis[] axis) 
	{	
		if(axis != null) 
		{	
			// Scalar measurements are copied only for exactly one non-null axis, with lengths and
			// widths scaled by the calibration.
			if(axis.length <= 1) 
			{
				if(axis.length == 1 && axis[0] != null)
				{	
					setCenter(axis[0].getCenter());
					setCurvature(axis[0].getCurvature());
					setAngularity(axis[0].getAngularity());
					setWidth(axis[0].getWidth(this.calibration));
					setWidthStat(axis[0].getWidthStat(this.calibration));
					setSinuosity(axis[0].getSinuosity());
					setLength(axis[0].getLength(this.calibration));
					setAngularityStat(axis[0].getAngularityStat());
				}
			}
		}
		
		Property shapeProperties = getShapeValue();
		if(axis != null) 
		{
			// A single axis merges its properties straight into SHAPE; several axes are stored
			// under "axis_1", "axis_2" and so on, skipping null slots.
			if(axis.length ==  1 && axis[0] != null)
				shapeProperties.add(axis[0].getAxisProperty());
			else 
			{
				for(int i = 0; i < axis.length; i++)
					if(axis[i] != null)
						shapeProperties.set("axis_" + (i + 1), axis[i].getAxisProperty());
			}
		}
	}
	
	public static Property getAxisProperties(Axis[] axis) 
	{
		// Returns an empty Property for more than one axis and null for one or zero axes or a null
		// array.
		if(axis != null) 
		{	
			if(axis.length > 1) 
			{
				return new Property();
			} 
			else 
			{
				if(axis.length ==  1) 
				{
				}
			}
		}
		return null;
	}
	
	public void setPoleCount(int poleCount) 
	{
		this.poleCount = poleCount;
	}
	
	public int getPoleCount() 
	{
		return poleCount;
	}
	
	@Override
	public void setSlice(int slice)
	{
		super.setSlice(slice);
		// SLICE is stored 1-based, so internal slice 0 is reported as 1 and accessory ROIs are
		// positioned to match.
		properties.set("SLICE", slice + 1);
		for(Roi r : getAccessoryRoi())
			r.setPosition(slice + 1);
	}
	
	public int getChannel() 
	{	
		return channel;
	}
		
	public void setChannel(int channel) 
	{	
		this.channel = channel;
	}
	
	public void addAccessoryRoi(String name, Roi roi) 
	{
		if(roi != null) 
		{
			// A null ROI is skipped and the table is created on first use; an existing entry with
			// the same name is replaced. Hashtable rejects a null name.
			accessoryRoi = (accessoryRoi != null) ? accessoryRoi : new Hashtable<String, Roi>(); 
			accessoryRoi.put(name, roi);
		}
	}
	
	public void setAccessoryRoi(String name, Roi roi) 
	{	
		accessoryRoi = (accessoryRoi != null) ? accessoryRoi : new Hashtable<String, Roi>(); 
		// A null ROI removes the named entry, and any other ROI replaces it.
		if(accessoryRoi.containsKey(name))
			accessoryRoi.remove(name);
		if(roi != null)
			accessoryRoi.put(name, roi);
	}
	
	public ArrayList<Roi> getAccessoryRoi() 
	{
		// Collects non-null ROIs in Hashtable key order, which does not follow insertion order.
		ArrayList<Roi> result = new ArrayList<Roi>();
		if(accessoryRoi != null) 
		{
			for(String key : accessoryRoi.keySet()) 
			{
				Roi roi = accessoryRoi.get(key);
				if(roi != null)
					result.add(roi);
			}
		}
		return result;
	}
	
	public Roi getAccessoryRoi(String name) 
	{	
		return (accessoryRoi != null) ? accessoryRoi.get(name) : null;
	}
	
	public static Roi getOvalRoi(double x, double y, double width, double height) 
	{
		return new DoublePolygon(DoublePolygon.getOvalPolygon(x, y, width, height)).getRoi();
	}
	
	public static Roi getHexagonRoi(double x, double y, double len, int pts) 
	{
		// Builds a regular polygon with pts vertices at distance len from (x, y), starting at
		// angle 0 at (x + len, y); pts = 6 places vertices every 60 degrees.
		DoublePolygon p = new DoublePolygon(2);
		for(int i = 0; i < pts; i++)
			p.addPoint(x + len * Math.cos(i * 2 * Math.PI / pts), y + len * Math.sin(i * 2 * Math.PI / pts));
		PolygonRoi roi = (PolygonRoi)p.getRoi();
		// Spline fitting is removed so that the edges stay straight between the vertices.
		roi.removeSplineFit();
		return roi;
	}
	
	public static Roi getCrossRoi(double x, double y, double len) 
	{
		// Traces a single polyline: the horizontal bar, back to the centre, then the vertical bar.
		// For len 10 at (0,0) the points are (-5,0), (5,0), (0,0), (0,-5), (0,5).
		DoublePolygon roi = new DoublePolygon(6);
		roi.addPoint(x - len / 2, y);
		roi.addPoint(x + len / 2, y);
		roi.addPoint(x, y);
		roi.addPoint(x, y - len / 2);
		roi.addPoint(x, y + len / 2);
		return roi.getRoi();
	}
	
	public static Roi getFeretRoi(Roi roi) 
	{
		// The Feret polygon keeps the source ROI's position and stroke colour.
		return new DoublePolygon(roi).getFeretPolygon().getRoi("", roi.getPosition(), roi.getStrokeColor());
	}
	
	public static double getArea(Roi roi) 
	{
		return new DoublePolygon(roi).getArea();
	}
	
	public static FloatPoint getCentroid(Roi roi) 
	{
		return new DoublePolygon(roi).getCentroid();
	}

	public static Roi getSmoothedRoi(Roi roi, ShapeFilter filter, int scale)
	{
		// A null filter means no smoothing, resolution 1.0 and no dilation.
		int smooth = (filter != null) ? filter.boundarySmoothFactor : 0;
		double resolution = (filter != null) ? filter.boundaryResolution : 1.0;
		double dilation = (filter != null) ? filter.boundaryDilate : 0.0;
		
		// A non-positive resolution disables reshaping and returns a clone, so the caller never
		// shares the input ROI.
		if(resolution > 0.0) 
 		{
			DoublePolygon roiP = new DoublePolygon(roi);
			// An outline that is already spline-fit is not smoothed again, but it is still rebuilt
			// with the source name, position and colour.
			if(!roiP.isSplineFit()) 
				roiP = getSmoothedPolygon(roiP, smooth, resolution, dilation, scale);
			roi = roiP.getRoi(roi.getName(), roi.getPosition(), roi.getStrokeColor());
		} 
		else 
		{
			roi = (Roi)roi.clone();
		}
		return roi;
	}
	
	public static DoublePolygon getSmoothedPolygon(DoublePolygon roiP, int smooth, double resolution, double dilation, int scale)	
	{
		// Outlines with too few points are returned untouched: with smooth 4, at least 13 points
		// are needed.
		if(resolution > 0.0 && roiP.npoints > (3 * smooth))
 		{
			// Works on a duplicate, so the caller's polygon is not modified.
			roiP = roiP.duplicate();
			smooth *= scale;
			// With resolution 1.0 and scale 2, smoothing becomes 2 times the factor,
			// simplification uses 0.25 and the final dilation adds 0.5.
			double simplifyResolution = resolution / (scale * 2.0);
			
			// Subdivide, simplify, spline-fit, smooth and then dilate; dilation is last, so the
			// grow amount is applied to the final smoothed shape.
			roiP.smoothSubDivision(0.5);
			roiP.simplify(1, simplifyResolution);
			roiP.fitSpline(resolution); 
			roiP.smooth(smooth);
			roiP.dilate(dilation + 0.25 * scale);
		} 
		return roiP;
	}	
	
	public void setToOverlay(Overlay overlay) 
	{	
		setToOverlay(overlay, true);
	}
	
	public void setToOverlay(Overlay overlay, boolean selected) 
	{		
		setToOverlay(overlay, selected, false);
	}
	
	public void setToOverlay(Overlay overlay, boolean selected, boolean invert) 
	{	
		ListOfRoi.copyOverlay(overlay, getOverlayBoundary(selected, invert));
	}
		
	public Overlay getOverlay() 
	{	
		return getOverlayBoundary(true, false);
	}
	
	public Overlay getOverlayBoundary(boolean selected, boolean invert) 
	{
		Overlay overlay = new Overlay();
		Display filter = getDisplayFilter();
		// The outline itself is drawn only when at least one side display is inactive; accessory
		// ROIs and axes are handled separately below.
		if(!filter.side1.active || !filter.side2.active) 
		{
			// Selected drawing uses the processed ROI, otherwise the raw one; smoothed and higher
			// modes are also spline-fitted for display.
			Roi roi = (selected) ? getRoi(): getRawRoi();
			addToOverlay(getName(), roi, overlay, filter.boundary.active, selected, invert, 0, filter.rejected.color, getMode() >= Boundary.MODE_SMOOTHED);
		}
		for(Roi r : getAccessoryRoi())
			addToOverlay(r, overlay, filter.accessory.active, selected, invert, 0, filter.rejected.color);
		// Axes are drawn only in median-axis or higher modes, which includes MODE_FILAMENT.
		if(mode >= MODE_MEDIAN_AXIS && axis != null)
			for(Axis a : axis)
				if(a != null)
					a.setToOverlay(overlay, filter, selected);
		return overlay;
	}
		
	public static void addToOverlay(Roi roi, Overlay overlay, boolean active, boolean selected, boolean invert, double lineWidth, Color selectedColor) 
	{	
		addToOverlay("", roi, overlay, active, selected, invert, lineWidth, selectedColor, false);
	}
		
	public static void addToOverlay(String name, Roi roi, Overlay overlay, boolean active, boolean selected, boolean invert, double lineWidth, Color selectedColor, boolean splineFit) 
	{	
		// Inactive layers are skipped only when selected; unselected ROIs are always drawn, in the
		// given colour.
		if(roi != null && (active || !selected)) 
		{
			// Changes are made on a clone so that the stored ROI keeps its own width, name and
			// colour.
			roi = (Roi)roi.clone();
			roi.setStrokeWidth(lineWidth);
			roi.setName(name);
			if(roi instanceof PolygonRoi && splineFit)
				((PolygonRoi)roi).fitSpline();
			if(!selected) 
			{
				roi.setStrokeColor(selectedColor);
			} 
			else if(selected && invert)
			{
				Color c = roi.getStrokeColor();
				// Inversion takes the RGB complement, so red (255,0,0) becomes (0,255,255).
				roi.setStrokeColor(new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue()));
			}
			overlay.add(roi);
		}
	}
		
	public boolean setOrientation(Boundary boundary)
	{
		if(axis != null && boundary.axis != null)
		{
			// Only handled when both boundaries have exactly one non-null axis; it returns true
			// only when that axis reports a change, after refreshing the axis data.
			if(axis.length == 1 && axis[0] != null && boundary.axis.length == 1 && boundary.axis[0] != null)
			{	
				if(axis[0].setOrientation(boundary.axis[0]))
				{
					updateAxis();
					return true;
				}
			}
			else if(axis.length <= 1 && boundary.axis.length > 1)
			{
			}
		}
		return false;
	}
	
	public void setOrientation(String h, String v) 
	{	
		if(axis != null) 
		{	
			if(axis.length >  1) 
			{
				for(Axis a : axis)
					if(a != null)
						a.setOrientation(h, v);
			}
			else if(axis.length ==  1 && axis[0] != null)
			{
				axis[0].setOrientation(h, v);
			}
			// Runs even for an empty axis array, so status and properties are always recomputed.
			updateAxis();
		}
	}
		
	public void flipPoles() 
	{	
		if(axis != null && axis.length > 0) 
		{
			axis[0].flipPoles(); // bidouille
			properties.set(getAxisProperties(axis));
		}
	}
		
	public void flipSides() 
	{	
		if(axis != null && axis.length > 0) 
		{	
			axis[0].flipSides(); // bidouille
		}
	}
	
	public DoublePolygon getProfile(int profileIndex) 
	{
		// Allocates one slot per profile constant; results are cached per index until updateAxis
		// clears the array.
		profile = (profile != null) ? profile : new DoublePolygon[PROFILE_INDEX.length];

		if(profileIndex < 0 || profileIndex >= profile.length)
			return null;
		if(profile[profileIndex] == null) 
		{
			Axis axis = getAxis(0); // bidouille
			switch(profileIndex) 
			{	
				case HORIZONTAL_PROFILE:
				{
					Rectangle rect = getBounds();
					// Uses twice the larger distance from the centre to either box edge, or 20 for
					// narrow boxes. Centre x 50 with box x 30 and width 60 gives max(20, 40) * 2 =
					// 80, so the line runs from 10 to 90.
					double width =  (rect.width > 20) ? Math.max(getX() - rect.x, (rect.x + rect.width) - getX()) * 2 : 20;
					DoublePolygon profileX = new DoublePolygon(6);
					profileX.addPoint(getX() - width / 2, getY());
					profileX.addPoint(getX() + width / 2, getY());
					setProfile(profileIndex, profileX);
					break;
				}
				case VERTICAL_PROFILE:
				{
					Rectangle rect = getBounds();
					double width =  (rect.height > 20) ? Math.max(getY() - rect.y, (rect.y + rect.height) - getY()) * 2 : 20;
					DoublePolygon profileY = new DoublePolygon(6);
					profileY.addPoint(getX(), getY() - width / 2);
					profileY.addPoint(getX(), getY() + width / 2);
					setProfile(profileIndex, profileY);
					break;
				}
				case LONGITUDINAL_PROFILE:
				{	
					// Falls back to the outline's Feret line when there is no axis polygon.
					if(axis != null && axis.get(0) != null)
						setProfile(profileIndex, axis.get(0));
					else 			
						setProfile(profileIndex, getPolygon().getFeretPolygon());
					break;
				}	
				case TRANSVERSAL_PROFILE:
				{
					if(axis != null)
						setProfile(profileIndex, axis.get(6));
					break;
				}
				case BOUNDARY_PROFILE:
				{
					DoublePolygon[] poly = null;
					if(axis != null && axis.getPole(0) != null) 
					{	
						Pole pole = axis.getPole(0);
						// The contour is split at the first pole tip, or at point 0 without a
						// pole, and the first piece is kept.
						poly = getPolygon().split(pole.xTip, pole.yTip);
					} 
					else 
					{
						poly = getPolygon().split(0);
					}
					if(poly != null && poly.length > 0)
						setProfile(profileIndex, poly[0]);
					break;
				}
				case MAINAXIS_PROFILE:
				{
					if(axis != null)
						setProfile(profileIndex, axis.get(14));
					else 
						return getProfile(LONGITUDINAL_PROFILE);
					break;
				}
			}
		}
		return profile[profileIndex];
	}
	
	public void setProfile(int profileIndex, DoublePolygon profile) 
	{	
		this.profile = (this.profile != null) ? this.profile : new DoublePolygon[PROFILE_INDEX.length];

		// Indices outside the cache are ignored.
		if(profileIndex < 0 || profileIndex >= this.profile.length)
			return;
		this.profile[profileIndex] = profile;
	}
		
	public Roi getProfileRoi(int profileIndex) 
	{
		DoublePolygon profile = getProfile(profileIndex);
		return (profile != null) ? profile.getRoi() : null;
	}
	
	public ArrayList<Particle> getSepta(ImageProcessor ip, ShapeFilter filter, Parameter parameter) 
	{
		ArrayList<Particle> septum = new ArrayList<Particle>();
		// Signal-based and width-based septa are gathered per axis and concatenated; the filter
		// must be non-null.
		if(axis != null)
			for(Axis a : axis)
				if(a != null) 
				{	
					if(filter.septumSignalActive)
						septum.addAll(Arrays.asList(a.getSepta(ip, filter, parameter)));
					if(filter.septumWidthActive)
						septum.addAll(Arrays.asList(a.getSepta(filter.septumWidth.min, filter.septumWidth.max, true, parameter)));
				}
		return septum;
	}
		
	public ArrayList<Particle> getBuds(ShapeFilter filter, Parameter parameters) 
	{
		ArrayList<Particle> septum = new ArrayList<Particle>();
		if(axis != null)
			for(Axis a : axis)
				if(a != null)
					septum.addAll(Arrays.asList(a.getSepta(filter.budding.min, filter.budding.max, false, parameters)));  
		ArrayList<Particle> bud = new ArrayList<Particle>();
		for(Particle p : septum)
			if(p != null)
				bud.add(new Bud((Septum)p));
		
		return bud;
	}
	
	public Result getResultWidthProfile(String name) 
	{
		Result result = new Result("Width", MJ.getIcon("width"));
		// Counts only non-null axes, starting at 1, for the AXIS column.
		int i = 1;
		if(axis != null) 
		{
			for(Axis a : axis)
				if(a != null) 
				{
					double[] profileY = a.getProfilWidth();
					for(int k = 0; k < profileY.length; k++) 
					{
						Data dataPoint = new Data();
						dataPoint.set("NAME", getNameLabel());
						dataPoint.set("AXIS", i);
						dataPoint.set("SLICE", slice);
						
						// The relative position is k/(n-1) and the bin rounds it to tenths: with 5
						// samples, k = 1 gives 0.25 and bin 0.3. A single sample gives 0/0, which
						// is NaN.
						double rel_axis = k / (double)(profileY.length - 1);
						Value value = new Value(rel_axis);
						value.set("abs", k + 1);
						value.set("rel", rel_axis);
						value.set("bin", (Math.round(rel_axis * 10) / 10d));
						dataPoint.set("INDEX", value);
						// Widths are converted to calibrated units.
						dataPoint.set("WIDTH", profileY[k] * getCalibration());
						result.add(dataPoint);
					}
					i++;
				}
		}
		return result;
	}
			
	public double[] getRelativePosition(double x, double y) 
	{	
		// With no axes the result is seven zeros; otherwise it is the result of the axis with the
		// smallest value at index 5, with the axis index stored in slot 6.
		double[] pos = new double[7];		
		if(axis != null) 
		{
			double dist = Double.MAX_VALUE;
			for(int i = 0; i < axis.length; i++) 
			{
				if(axis[i] != null) 
				{
					double[] pos2 = axis[i].getRelativePosition(x, y);
					if(pos2[5] < dist) 
					{
						dist = pos2[5];
						// A copy one slot longer than the axis result keeps the axis data intact
						// and adds room for the index.
						pos = Arrays.copyOf(pos2, pos2.length + 1);
						pos[6] = i;
					}
				}
			}
		}
		return pos;
	}
	
	public double[] getRelativePolarCoord(double x, double y, boolean global) 
	{	
		// Same nearest-axis selection as getRelativePosition, with the axis index in the last
		// slot.
		double[] pos = new double[5 + 1];
		if(axis != null) 
		{
			double dist = Double.MAX_VALUE;
			for(int i = 0; i < axis.length; i++) 
			{
				if(axis[i] != null) 
				{
					double[] pos2 = axis[i].getRelativePolarCoord(x, y, global);
					if(pos2[5] < dist) 
					{
						dist = pos2[5];
						pos = Arrays.copyOf(pos2, pos2.length + 1);
						pos[pos.length - 1] = i;
					}
				}
			}
		}	
		return pos;
	}
	
	public double[] getRelative3DCoord(double x, double y, boolean global) 
	{	
		double[] pos = new double[7 + 1];
		if(axis != null) 
		{
			double dist = Double.MAX_VALUE;
			for(int i = 0; i < axis.length; i++) 
			{
				if(axis[i] != null) 
				{
					double[] pos2 = axis[i].getRelative3DCoord(x, y, global);
					if(pos2[5] < dist) 
					{
						dist = pos2[5];
						pos = Arrays.copyOf(pos2, pos2.length + 1);
						pos[pos.length - 1] = i; // axis index at the end
					}
				}
			}
		}
		return pos;
	}
	
	public DoublePolygon getAllExtremities() 
	{
		DoublePolygon extremities = new DoublePolygon();
		if(axis != null)
			for(Axis a : axis)
				if(a != null) 
				{
					DoublePolygon end = a.getExtremities();
					// Extremities of all axes are appended in axis order.
					for(int k = 0; k < end.npoints; k++) extremities.addPoint(end.xpoints[k], end.ypoints[k]);
				}
		return extremities;
	}
	
	public Pole getPole(int pole) 
	{
		// Pole numbers run over the flattened poles of all axes in axis order, skipping null
		// entries; an out-of-range index gives null.
		Pole[] poles = getAllPoles();
		if(pole >= 0 && pole < poles.length) 
			return poles[pole];
		else 
			return null;
	}
	
	public Pole[] getAllPoles() 
	{
		ArrayList<Pole> extremities = new ArrayList<Pole>();
		if(axis != null) 
			for(Axis a : axis)
				if(a != null)
					for(Pole pole : a.getPoles())
						if(pole != null)
							extremities.add(pole);
		return extremities.toArray(new Pole[0]);
	}
	
	public Pole getNearestPole(double x, double y) 
	{
		// A null axis array or one without usable axes gives null.
		if(axis != null) 
		{
			double dist = Double.MAX_VALUE;
			Pole pole = null; 
			for(Axis a : axis) 
			{
				if(a != null) 
				{
					Pole nearest = a.getNearestPole(x, y);
					double d = nearest.getCenterDistWith(x, y);
					if(d < dist) 
					{
						dist = d;
						pole = nearest;
					}
				}
			}
			return pole;
		} 
		else 
		{
			return null;
		}
	}

	public int getAxisCount() 
	{	
		return (axis != null) ? axis.length : 0;
	}
	
	public Axis[] getAxis() 
	{	
		return axis;
	}
		
	public Axis getAxis(int index) 
	{
		if(axis != null)
			return (index >= 0 && index < axis.length) ? axis[index] : null;
		return null;
	}

	public Axis getNearestAxis(double x, double y) 
	{
		Axis axis_n = null;
		double dist = Double.MAX_VALUE;
		if(this.axis != null) 
		{
			for(Axis a : this.axis)
				if(a != null) 
				{
					DoublePolygon p = a.getExtremities();
					for(int k = 0; k < p.npoints; k++) 
					{
						// Only axis extremities are compared, so the nearest axis is the one with
						// the closest end point, not the closest point along its length.
						double d = Geometry.getDist(x, y, p.xpoints[k], p.ypoints[k]);
						if(d < dist) 
						{
							dist = d;
							axis_n = a;
						}
					}
				}
		}
		return axis_n;
	}

	public DoublePolygon getNearestAxisPolygon(double x, double y) 
	{
		Axis nearest = getNearestAxis(x, y);
		if(nearest != null && nearest.get(0) != null)
		{
			// Duplicated so that reversing it leaves the axis untouched; the result is oriented to
			// start at the end nearer (x, y).
			DoublePolygon polygon = nearest.get(0).duplicate();
			if(polygon.npoints > 1)
				if(Geometry.getDist(x, y, polygon.xpoints[0], polygon.ypoints[0]) > 
				Geometry.getDist(x, y, polygon.xpoints[polygon.npoints - 1], polygon.ypoints[polygon.npoints - 1]))
					polygon.reverse();
			return polygon;
		}
		return new DoublePolygon();
	}
		
	public Statistics getSignal(int channel) 
	{
		return (channel >= 0 && channel < signal.length) ? signal[channel] : null;
	}
	
	public Statistics getSignal(int channel, ImageProcessor ip, double sigma, Statistics globalBackground) 
	{
		ShapeFilter filter = getShapeFilter();
		int scale = filter.signalScale;
		
		if(axis != null && axis.length > 0) 
		{	
			// A single axis measures along itself; several axes or none fall back to statistics
			// over the whole outline.
			if(axis.length == 1 && axis[0] != null)
				return axis[0].getSignal(channel, ip, sigma, scale, globalBackground);
			else 
				return getSignal(ip, getRoi(), sigma, scale, globalBackground);
		} 
		else 
		{
			return getSignal(ip, getRoi(), sigma, scale, globalBackground);
		}
	}
	
	public static Statistics getSignal(ImageProcessor ip, Roi roi, double sigma, double scale, Statistics globalBackground) 
	{
		if(ip != null) 
		{
			Statistics signal = ImStatistics.getStatistics(ip, roi, scale);
			if(sigma >= 0 && globalBackground != null) 
			{
				// Example: mean 30 against a background mean 10 with stdDev 5 and sigma 2 gives
				// mean_c 20 > 10, so signal is true, and snr = 30/10 = 3. A negative sigma or a
				// missing background skips these fields.
				signal.mean_c = Math.abs(signal.mean - globalBackground.mean);
				signal.signal = signal.mean_c > globalBackground.stdDev * sigma;
				signal.snr = Math.max(signal.mean, globalBackground.mean) / Math.min(signal.mean, globalBackground.mean);
			}
			return signal;
		} 
		// Without an image, empty statistics are returned rather than null.
		return new Statistics();
		
	}

	public void setCorrectedAxis(ImageProcessor ip) 
	{
		if(axis != null) 
			for(Axis a : axis)
				if(a != null)
					a.setCorrectedAxis(ip);
		// Recomputes status, poles and properties and clears cached profiles after the axes are
		// corrected.
		updateAxis();
	}
	
	public DoublePolygon getMidQuarterPosition() 
	{	
		DoublePolygon pole = new DoublePolygon(6);
		Axis axis = getAxis(0);
		if(axis != null && axis.get(0) != null) 
		{
			// Points at one quarter and three quarters along the first axis polygon; without one,
			// the centre alone is returned.
			pole.addPoint(axis.get(0).getExtrapolatedPoint(0.25));
			pole.addPoint(axis.get(0).getExtrapolatedPoint(0.75));
		}
		else 
		{
			pole.addPoint(getCenter());
		}
		return pole;
	}
	
	public double[] getMinimalDistWith(double x, double y) 
	{
		return getMinimalDistWith(getPolygon(), x, y);
	}
	
	public static double[] getMinimalDistWith(DoublePolygon polygon, double x, double y) 
	{
		double d2, dmin = Double.MAX_VALUE;
		double[] coord = new double[3];
		// Checks vertices only, not points on edges. With <= a tie keeps the later vertex. An
		// empty polygon leaves all three entries at zero.
		for(int i = 0; i < polygon.npoints; i++) 
		{
			d2 = Geometry.getDist(polygon.xpoints[i], polygon.ypoints[i], x, y);
			if(d2 <= dmin) 
			{
				dmin = d2;
				coord[0] = dmin;
				coord[1] = polygon.xpoints[i];
				coord[2] = polygon.ypoints[i];
			}
		}
		return coord;
	}

	private void writeObject(ObjectOutputStream oos) throws IOException 
	{
		oos.defaultWriteObject();
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
	    ois.defaultReadObject();
	}
	
	public final void setId()
	{
		// A new random UUID string is assigned for each boundary built through setBoundary.
		setId(UUID.randomUUID().toString());
	}
	
	public final void setId(String id)
	{
		this.id = id;
	}
	
	public String getId()
	{
		return id;
	}

	public final void setName(String name) 
	{
		this.name = name;
		// The NAME property holds the label value carrying both name and id.
		properties.set("NAME", getNameLabel());
	}
	
	public final void setName(int id)
	{
		// The prefix is the lowercase first letter of getTitle, so id 7 gives "b7" here.
		setName(getParticlePrefix() + id);
	}
	
	public String getName() 
	{	
		return name;
	}
	
	public TextValue getNameLabel()
	{
		TextValue nameValue = new TextValue(name);
		nameValue.set("name", name);
		nameValue.set("id", id);
		return nameValue;
	}
		
	public final void setParameters(Parameter parameters) 
	{		
		this.parameters = (parameters != null) ? parameters : new Parameter();
	}
		
	public void setImage(ImPlus image) 
	{	
		setImage(image, null);
	}
		
	public void setImage(ImPlus image, ImStatistics globalBg) 
	{	
		properties.setImage(image);
		// Null clears the IMAGE entry; otherwise the image's value for this slice and channel is
		// stored, with the background attached when given.
		this.image = (image != null) ? image.getValue(slice, getChannel()) : null;
		if(this.image != null) 
		{
			if(globalBg != null)
				this.image.set("background", globalBg.getValue());
			setProperty("IMAGE", this.image);
		}
		else
		{
			removeProperty("IMAGE");
		}
	}
	
	public ImPlus getImage() 
	{	
		return properties.getImage();
	}

	public void setSignal(ImPlus image, ImStatistics globalBg, double sigma) 
	{	
		// Skipped when the same image is already attached; setImage runs last, so the comparison
		// sees the previously attached image.
		if(image != null && (getImage() == null || !image.equals(getImage()))) 
		{
			for(int channel = 0; channel < image.nbChannel; channel++)
				if(image.isChannelActive(channel))
					setSignal(channel, image.getProcessor(channel, slice), (globalBg != null) ? globalBg.getImageStatistics(channel) : null, sigma);
			updateSignalProperties();
			setImage(image, globalBg);
		}
	}
	
	public void setSignal(int channel, ImageProcessor ip, Statistics globalBg, double sigma) 
	{		
		setSignal(channel, getSignal(channel, ip, sigma, globalBg));
	}
	
	public void setSignal(int channel, Statistics signal) 
	{	
		// Grows the array when needed: channel 6 with five slots extends it to length 7.
		this.signal = (channel < this.signal.length) ? this.signal : Arrays.copyOf(this.signal, channel + 1);
		this.signal[channel] = signal;
	}
	
	public void updateSignalProperties() 
	{
	}
	
	public ImageProcessor getImageProfile(int channel) 
	{	
		// Defaults to the horizontal profile here, while the processor variant below defaults to
		// the longitudinal one.
		return getImageProfile(channel, Boundary.HORIZONTAL_PROFILE, 0, 0);
	}
	
	public ImageProcessor getImageProfile(int channel, int shape, int thickness) 
	{	
		return getImageProfile(channel, shape, thickness, 0);
	}
	
	public ImageProcessor getImageProfile(int channel, int shape, int thickness, int offset) 
	{	
		if(properties.getImage() != null)
			return getImageProfile(properties.getImage().getProcessor(channel, slice), shape, thickness, offset);
		else
			return null;
	}
		
	public ImageProcessor getImageProfile(ImageProcessor ip) 
	{	
		return getImageProfile(ip, Boundary.LONGITUDINAL_PROFILE, 0, 0);
	}
	
	public ImageProcessor getImageProfile(ImageProcessor ip, int shape, int thickness) 
	{	
		return getImageProfile(ip, shape, thickness, 0);
	}
	
	public ImageProcessor getImageProfile(ImageProcessor ip, int shape, int thickness, int offsetB) 
	{	
		if(ip != null) 
		{
			// A thickness of 0 means 20 pixels; the boundary profile always ignores the offset.
			int th = (thickness == 0) ? 20 : thickness;
			int offset = (shape == Boundary.BOUNDARY_PROFILE) ? 0 : offsetB;
			DoublePolygon profileP = getProfile(shape);
			return (profileP != null) ? ImProcessor.getImageProfile(ip, profileP.getRoi(), th, offset) : null;
		} 
		else 
		{
			return null;
		}
	}

	public Property getImageProfile(ProfileParameters profileParameters) 
	{
		Property profiles = new Property();
		ImPlus image = getImage();
		if(image != null) 
		{
			int slice = this.slice;
			DoublePolygon profileP = getProfile(profileParameters.index);
			if(profileP != null) 
			{	
				int thickness = (profileParameters.width == 0) ? 20 : profileParameters.width;
				int offset = (profileParameters.index == Boundary.BOUNDARY_PROFILE) ? 0 : profileParameters.offset;
				
				// The profile line is lengthened on a duplicate so that the cached line stays
				// unchanged.
				if(offset > 0) 
				{
					profileP = profileP.duplicate();
					profileP.resize(3, offset);
				}
				
				Roi rectRoi = profileP.getRoi();
				for(int channel = 0; channel < image.nbChannel; channel++) 
				{
					if(image.isChannelActive(channel)) 
					{
						ImageProcessor ip = image.getProcessor(channel, slice);
						if(ip != null)
							profiles.set("PROFILE_" + profileParameters.title + "_" + (channel + 1), ImProcessor.getImageProfile(ip, rectRoi, thickness));
					}
				}
				
				switch(profileParameters.shape)
				{
					default:
						break;
				}
			}
		}
		return profiles;
	}

	public Result getResultProfile(ProfileParameters profileParameters)
	{	
		return getResultProfile(profileParameters.index, profileParameters.width, profileParameters.mode, profileParameters.offset, profileParameters.shape);
	}
	
	public Result getResultProfile(int profile, int thickness, int mode, int offsetB, int shape) 
	{	
		Result result = new Result("Profile", MJ.getIcon("profile_mini"));
		ImPlus image = properties.getImage();
		
		if(image != null && image.nbChannel > 0) 
		{	
			int nbPoints = 0;
			DoublePolygon profileP = getProfile(profile);
			if(profileP != null) 
			{
				if(offsetB > 0) 
				{
					profileP = profileP.duplicate();
					profileP.resize(3, offsetB);
				}
				
				Roi rectRoi = profileP.getRoi();
				
				// Inactive channels keep zero-length arrays, so the row loops below skip them.
				double[][][] data = new double[image.nbChannel][4][0];
				int ch = 0;
				for(int channel = 0; channel < image.nbChannel; channel++) 
				{
					if(image.isChannelActive(channel)) 
					{
						ImageProcessor ip = image.getProcessor(channel, slice);
						if(ip != null) 
						{
							Profile profileObj = new Profile(ip, rectRoi, thickness, mode);
							data[channel][0] = profileObj.getProfile();
							data[channel][1] = profileObj.getX();
							data[channel][2] = profileObj.getY();
							nbPoints = Math.max(data[channel][0].length, nbPoints);
							// X and Y are taken from the last active channel with a processor.
							ch = channel;
						}
					}
				}
				double cal = getCalibration();
				
				String[] COORD_LABEL = new String[] {"X", "Y"};
	
				// One row per sample up to the longest channel; shorter channels simply have no
				// value in later rows.
				for(int r = 0; r < nbPoints; r++)
				{	
					Data dataPoint = new Data();
					dataPoint.set("NAME", getNameLabel());
					dataPoint.set("SLICE", slice);
					
					double rel_axis = r / (double)(nbPoints - 1);
					Value value = new Value(rel_axis);
					value.set("abs", r + 1);
					value.set("rel", rel_axis);
					value.set("bin", (Math.round(rel_axis * 10) / 10d));
					dataPoint.set("INDEX", value);
					
					for(int i = 0; i < 2; i++) // X, Y
						if(data[ch] != null && data[ch][i + 1].length > 0 && r < data[ch][i + 1].length)
							dataPoint.set(COORD_LABEL[i], data[ch][i + 1][r] * cal);
					
					for(int channel = 0; channel < data.length; channel++)
						if(data[channel][0] != null && data[channel][0].length > 0 && r < data[channel][0].length)
							dataPoint.set("INTENSITY_" + (channel + 1), data[channel][0][r]);
					
					result.add(dataPoint);
				}
			}
		}
		return result;
	
	}
	
	public Result getRawPixelData() 
	{	
		Result result = new Result("Pixel", MJ.getIcon("pixel"));
		ImPlus image = properties.getImage();
		if(image != null) 
		{
			// Pixel lists of active channels are read inside the processed ROI; rows run to the
			// longest list.
			double[][] data = new double[image.nbChannel][0];
			int nbPoints = 0;
			for(int channel = 0; channel < image.nbChannel; channel++) 
			{
				if(image.isChannelActive(channel)) 
				{
					data[channel] = image.getPixelList(getRoi(), channel, slice);
					nbPoints = Math.max(data[channel].length, nbPoints);
				}
			}
			for(int r = 0; r < nbPoints; r++)
			{	
				Data dataPoint = new Data();
				dataPoint.set("NAME", getNameLabel());
				dataPoint.set("SLICE", slice);
				dataPoint.set("INDEX", r + 1);
				
				for(int channel = 0; channel < image.nbChannel; channel++)
					if(image.isChannelActive(channel) && data[channel].length > 0 && r < data[channel].length)
						dataPoint.set("INTENSITY_" + (channel + 1), data[channel][r]);
				
				result.add(dataPoint);
			}
		}
		return result;
	}
		
	public void setProfile(int line, int basis) 
	{	
		ImPlus image = properties.getImage();
		
		if(image != null) 
			for(int channel = 0; channel < image.nbChannel; channel++)
				properties.set("C" + (channel + 1) + "_PROFILE", getImageProfile(image.getProcessor(channel, slice), Boundary.LONGITUDINAL_PROFILE, line, basis));
	}
	  
	@Override
	public void setBoundaryProperty(Roi roi) 
	{
		super.setBoundaryProperty(roi);
		// The store is null until setBoundary assigns it, so a call before then only updates the
		// inherited data.
		if(properties != null) 
			getShapeValue().add(getShapeProperty());
	}
	
	public Property getProperty() 
	{	
		return properties;
	}
	
	public void setProperty(Property properties) 
	{	
		// Merges the given entries into the existing store instead of replacing it.
		this.properties.set(properties);
	}
	
	public void setProperty(String label, Object property) 
	{	
		properties.set(label, property);
	}
	
	public void set(String label, Object property) 
	{	
		setProperty(label, property);
	}
		
	public Object getProperty(String label) 
	{	
		return properties.get(label);
	}
	
	public Object getProperty(String label, Object none) 
	{	
		return properties.get(label, none);
	}
	
	public void removeProperty(String label) 
	{	
		properties.remove(label);
	}
	
	public Roi getLabelRoi(Property properties, Display display) 
	{	
		return getLabelRoi(properties, display.label.name, getX(), getY(), slice, display.label.offset, display.label.size, display.label.color);
	}
	
	public static Roi getLabelRoi(Property properties, String label, double x, double y, int slice, int offset, int size, Color color) 
	{
		if(label.length() > 0) 
		{	
			StringBuilder text = new StringBuilder();
			// Each ';'-separated name is quoted and looked up, one line each, so "area;length"
			// produces two lines.
			for(String var : label.split(";"))
			{
				StringBuilder str = new StringBuilder();
				str.append("'");
				str.append(var);
				str.append("'");
				text.append(properties.getS(str.toString()));
				text.append(" \r");
			}
			return getLabelRoi(text.toString(), x, y, slice, offset, size, color);
		} 
		else 
		{
			return null;
		}
	}
	
	public static Roi getLabelRoi(String text, double x, double y, int slice, int offset, int size, Color color) 
	{	
		if(text.length() > 0) 
		{
			// Placed offset right and up from |x|, |y|; a negative x moves the text left of the
			// point and right-justifies it.
			TextRoi textRoi = new TextRoi(Math.abs(x) + offset, Math.abs(y) - offset, text, new Font("SansSerif", Font.PLAIN, size));
			// The slice is 0-based, so the ROI position is slice + 1.
			textRoi.setPosition(slice + 1);
			textRoi.setStrokeColor(color);
			if(x < 0) 
			{
				Rectangle r = textRoi.getBounds();
				textRoi.setLocation(r.x - r.width, r.y);
				textRoi.setJustification(TextRoi.RIGHT);
			}
			return textRoi;
		} 
		else 
		{
			return null;
		}
	}

	public static ArrayList<String> getListProperty() 
	{
		// Each name is returned with the "SHAPE." prefix.
		String[] prop = new String[] {"morphology", "area", "perimeter", "roundness", "aspect_ratio", "solidity", "circularity", "length", "feret", "feret.max", "feret.min", "width", "width.min", "width.max", "x", "x.centroid", "y", "y.centroid", "curvature", "angularity", "sinuosity", "radius"};
		ArrayList<String> set = new ArrayList<String>();
		for(String s : prop)
			set.add("SHAPE." + s);
		return set;
	}
	
 	public Coordinate getCoord() 
 	{	
		return getCoord(0);
	}
 	
	public Coordinate getCoord(int channel) 
	{	
		// Returns the centre for every channel in this class.
		return new Coordinate(getX(), getY());
	}
	
	public double getLongitudinalDistBetween(Boundary boundary1, Boundary boundary2) 
	{	
		double[] a1 = getRelativePosition(boundary1.getX(), boundary1.getY());
		double[] a2 = getRelativePosition(boundary2.getX(), boundary2.getY());
		// Uses index 0 of the relative positions scaled by half the length: -0.5 and 0.5 with
		// length 4 give 1 * 2 = 2.
		return Math.abs(a1[0] - a2[0]) * (getLength() / 2);
	}
	
	public double getLateralDistBetween(Boundary boundary1, Boundary boundary2) 
	{	
		double[] a1 = getRelativePosition(boundary1.getX(), boundary1.getY());
		double[] a2 = getRelativePosition(boundary2.getX(), boundary2.getY());
		// Same as the longitudinal distance but uses index 1 and half the width.
		return Math.abs(a1[1] - a2[1]) * (getWidth() / 2);
	}
	
	public double getDistBetween(Boundary boundary1, Boundary boundary2) 
	{	
		double x = this.getLongitudinalDistBetween(boundary1, boundary2);
		double y = this.getLateralDistBetween(boundary1, boundary2);
		return Math.sqrt(x * x + y * y);
	}
	
	public double getDistWith(double x, double y) 
	{	
		return getDistWith(x, y, 0);
	}
	
	public double getDistWith(double x, double y, int channel) 
	{	
		return getCoord(channel).getDist(x, y);
	}
	
	public double getDistWith(Boundary boundary) 
	{	
		return getDistWith(boundary, 0);
	}
	
	public double getDistWith(Boundary boundary, int channel) 
	{	
		// A null boundary gives NaN.
		if(boundary != null) 
			return getCoord(channel).getDist(boundary.getCoord(channel));
		else 
			return Double.NaN;
	}
		
	public double getAngle(Boundary boundary1, Boundary boundary2) 
	{	
		return getAngle(boundary1, boundary2, 0);
	}
	
	public double getAngle(Boundary boundary1, Boundary boundary2, int channel) 
	{	
		// The angle is computed by Coordinate.getAngle with this object's centre as the receiver;
		// a null argument gives NaN.
		if(boundary1 != null && boundary2 != null) 
			return getCoord(channel).getAngle(boundary1.getCoord(channel), boundary2.getCoord(channel));
		else 
			return Double.NaN;
	}
	
	public double getDistMidCellWith(Boundary cell) 
	{	
		double thisCenterX = getX();
		double thisCenterY = getY();
		double objCenterX = cell.getX();
		double objCenterY = cell.getY();
		return Geometry.getDist(thisCenterX, thisCenterY, objCenterX, objCenterY);
	}
	
	public boolean isInside(Boundary cell, double threshold) 
	{	
		return isInside(cell, threshold, false);
	}
	
	public boolean isInside(Boundary border, double threshold, boolean overlapFlag) 
	{
		// True when the other shape lies inside this one, overlaps it (only when the flag is set),
		// or touches it within the threshold.
		return contains(border) || (overlapFlag && overlaps(border)) || inContactWithRoi(border, threshold);
	}
	
	public boolean isInside(double x, double y, double threshold) 
	{	
		return contains(x, y) || inContactWithRoi(x, y, threshold);
	}
	
	public boolean contains(Boundary border) 
	{
		return contains(border, 0);
	}
	
	public boolean contains(Boundary border, double threshold) 
	{
		// A polyline counts as contained as soon as any vertex is inside; other shapes are tested
		// by their centre only.
		if(border.isPolyLine()) 
		{
			DoublePolygon poly = border.getPolygon();
			for(int j = 0; j < poly.npoints; j++) 
				if(containsD(poly.xpoints[j], poly.ypoints[j], threshold))
					return true;
			return false;
		}
		else 
		{
			return containsD(border.getX(), border.getY(), threshold);
		}
	}
	
	public boolean contains(double x, double y) 
	{	
		return containsD(x, y, 0);
	}
	
	public boolean containsD(double x, double y, double threshold) 
	{
		// The expanded bounding-box test runs first as a cheap rejection before the polygon test.
		return around(x, y, threshold)
				&& getPolygon().contains(x, y);
	}
	
	public boolean around(Boundary border, double threshold) 
	{
		// The margin is truncated to int, so 1.9 acts as 1.
		return DoublePolygon.overlaps(getBounds(), border.getBounds(), (int)threshold);
	}
	
	public boolean around(double x, double y, double threshold) 
	{
		Rectangle b = getBounds();
		// Inclusive bounds widened by the threshold on every side; null bounds give false.
		return b != null && x >= b.x - threshold && x <= b.x + b.width + threshold
				&& y >= b.y - threshold && y <= b.y + b.height + threshold;
	}
	
	public boolean overlaps(Boundary boundary) 
	{
		Roi roi1 = getRoi();
		Roi roi2 = (boundary != null) ? boundary.getRoi() : null;
		if(roi1 != null && roi2 != null) 
		{
			DoublePolygon roiP1 = new DoublePolygon(roi1);
			DoublePolygon roiP2 = new DoublePolygon(roi2); 
			return  roiP1.overlaps(roiP2);
		}
		return false;
	}
	
	public double[] overlapArea(Boundary d) 
	{
		DoublePolygon roiP1 = getPolygon();
		return (d != null && roiP1 != null) ? roiP1.getOverlapArea(d.getPolygon()) : new double[3];
	}
	
	public boolean overlaps(DoublePolygon contour) 
	{	
		return (getPolygon() != null) ? getPolygon().overlaps(contour) : false;
	}
	
	public boolean isOverlapped(DoublePolygon pole) 
	{	
		return (getPolygon() != null) ? pole.overlaps(getPolygon()) : false;
	}
	
	public boolean inContactWithRoi(Boundary b, double d) 
	{	
		boolean contact = false;
		if(around(b, d)) 
		{
			if(isPolyLine())
			{
				// A polyline checks each tip of the other boundary stored in its properties
				// (NB_TIP, default 1) against this outline's nearest vertex and returns at the
				// first tip within d.
				for(int j = 0; j < b.properties.getD("NB_TIP", 1.0); j++)
				{
					double xp = b.properties.getD("X_TIP_" + j);
					double yp = b.properties.getD("Y_TIP_" + j);
					double[] coord = getMinimalDistWith(xp, yp); 
					if(coord[0] <= d)
						return true;
				}
			} 
			else 
			{
				// Otherwise the other boundary's centre is compared with this outline's nearest
				// vertex.
				double[] coord = getMinimalDistWith(b.getX(), b.getY()); 
				contact = coord[0] <= d;
			}
		}
		return contact;
	}
	
	public boolean inContactWithRoi(double x, double y, double d) 
	{
		boolean contact = false;
		if(around(x, y, d)) 
		{
			double[] coord = getMinimalDistWith(x, y); 
			contact = coord[0] <= d;
		}
		return contact;
	}
	
	public double getMinimalDistWith(Boundary boundary) 
	{	
		if(boundary != null) 
		{
			double dmin = Double.MAX_VALUE;
			DoublePolygon contour = getPolygon();
			DoublePolygon object = boundary.getPolygon();
			// Compares every vertex pair, so the cost grows with the product of the two point
			// counts.
			for(int i = 0; i < contour.npoints; i++) 
				for(int j = 0; j < object.npoints; j++) 
					dmin = Math.min(Geometry.getDist(contour.xpoints[i], contour.ypoints[i], object.xpoints[j], object.ypoints[j]), dmin);
			return dmin;
		} 
		else 
		{
			return Double.NaN;
		}
	}

	public Roi getTransversalRoi(double x, double y) 
	{	
		Axis axis = getNearestAxis(x, y);
		// The nearest axis is chosen by its extremities, then asked for the transverse line
		// through (x, y).
		if(axis != null) 
			return axis.getTranservalAxis(x, y).getRoi();
			
		else 
			return null;	
	}

	public boolean contains(double x, double y, int slice) 
	{
		// A negative slice matches any slice.
		return (this.slice == slice || slice < 0) && contains(x, y);
	}
	
	public boolean isOverlapped(DoublePolygon pole, int slice) 
	{	
		return (this.slice == slice || slice < 0) && isOverlapped(pole);
	}

	public boolean contains(ImPlus image) 
	{	
		return properties.contains(image);
	}
	public boolean contains(ImagePlus image) 
	{	
		return properties.contains(image);
	}
	
	public ImPlus[] getImages() 
	{
		return properties.getImages();
	}
	
	@Override
	public String toString()
	{
		// The package prefix is removed from the inherited text.
		return super.toString().replace("iu.ducret.MicrobeJ.", "");
	}

	public String getTitle() 
	{
		return "Boundary";
	}

	public String getParticlePrefix() {
		// The prefix is the lowercase first letter of the title, "b" here.
		return getTitle().substring(0, 1).toLowerCase();
	}
}
