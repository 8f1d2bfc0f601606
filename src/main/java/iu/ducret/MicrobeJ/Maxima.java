/*
 * Models a detected intensity maximum as a particle that starts as a point and can gain a traced
 * outline. getAdjustedPolygon crops a window around the center, sets a threshold of background
 * mean plus zscore times standard deviation, and traces a wand outline at that level.
 * updateBoundary applies this outline and marks the maximum adjusted. adjustAssociation repeats
 * the trace using the processor and background mode stored by the last trace. Unadjusted maxima
 * skip shape filtering and fall back to their point roi for hit tests, while the two
 * setSubPixelResolution variants refine the center.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.Wand;
import ij.plugin.filter.GaussianBlur;
import ij.plugin.filter.MaximumFinder;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;

public class Maxima extends Particle {

    /**
     * adjusted starts true only when the particle already has a roi, and becomes true after
     * updateBoundary; boundaryVisible is read from the display filter once, at construction.
     */
    private boolean adjusted, boundaryVisible;
    private Roi pointRoi, crossRoi;
    private boolean darkBackground;
    /**
     * Set by getAdjustedPolygon; being transient it is null after deserialization, so
     * adjustAssociation then accepts without recomputing.
     */
    private transient ImageProcessor processor;

    public Maxima(Particle p) {
        super("m"+p.getName().substring(1), p);
        setMaxima();
    }

    public Maxima(String name, Roi roi, int slice, double intensity, Parameter p) {
        super(name, roi, slice, intensity, p);
        setMaxima();
    }

    public Maxima(String name, Contour contour, Parameter p) {
        super(name, contour, p);
        setMaxima();
    }

    public Maxima(String name, double x, double y, int slice, double intensity, Parameter p) {
        super(name, x, y, slice, intensity, p);
        setMaxima();
    }

    public final void setMaxima() {
        adjusted=isRoi();
        boundaryVisible=getDisplayFilter().boundary.active;
    }

    @Override
    public boolean adjustAssociation(int slice, Particle associated, boolean reassociate, Parameter p) {
        // Recomputes only when an earlier trace stored a processor, the maximum is adjusted and
        // the z-score is positive; otherwise the association is kept as is.
        if(processor!=null && adjusted && p.association.insideZscore>0) {
            Statistics bg = associated.getSignal(slice);
            // Background statistics are cached per slice on the associated particle, computed once
            // from the stored processor inside that particle's roi.
            if(bg==null) {
                bg = ImStatistics.getStatistics(processor, associated.getRoi(), 1);
                associated.setSignal(slice, bg);
            }
            // The maximum shape area is passed as mask expansion, so the search window half-size
            // is its square root.
            updateBoundary(processor, p.getShape().area.max, p.association.insideZscore, bg, darkBackground);
            setCategory();
            return isAccepted();
        }
        return true;
    }

    /**
     * Updates the maxima boundaries using standard deviations from the background and stores ip
     * @param ip the image processor to use for background estimation
     * @param maskExpansion expansion of region where outline is searched
     * @param zscore the z-score associated with its probability
     * @param bg the background signal statistics
     */
    public void updateBoundary(ImageProcessor ip, double maskExpansion, double zscore, Statistics bg, boolean darkBackground) {
        updateBoundary(getAdjustedPolygon(ip, maskExpansion, zscore, bg, darkBackground));
        this.adjusted=true;
    }

    public DoublePolygon getAdjustedPolygon(ImageProcessor ip, double maskExpansion, double zscore, boolean darkBackground) {
        return getAdjustedPolygon(ip, maskExpansion, zscore, null, darkBackground);
    }

    public DoublePolygon getAdjustedPolygon(ImageProcessor ip, double maskExpansion, double zscore, Statistics bg, boolean darkBackground) {
        this.darkBackground = darkBackground;
        this.processor = ip;
        double centerX = getX(), centerY=getY();
        int x=0, y=0;
        ImageProcessor ip2;
        // A mask expansion larger than the pixel count uses the whole image, with offsets x and y
        // left at 0.
        if (maskExpansion>ip.getWidth()*ip.getHeight()) {
            ip2=ip;
        } else {
            // Example: expansion 900 gives 30 pixels, while 100 gives 10, raised to the minimum of
            // 20; the window is the center ±expansion, clipped to the image.
            int expansion=(int)Math.ceil(Math.sqrt(maskExpansion));
            if (expansion<20) expansion=20;
            x=(int)((centerX-expansion > 0) ? centerX-expansion : 0);
            y=(int)((centerY-expansion > 0) ? centerY-expansion : 0);
            // When the right side clips, width works out to ip.getWidth() - x, so the crop reaches
            // exactly the image edge.
            int width=(int)((centerX+expansion < ip.getWidth()) ? centerX-x+expansion : centerX-x+(ip.getWidth()-centerX));
            int height=(int)((centerY+expansion < ip.getHeight()) ? centerY-y+expansion : centerY-y+(ip.getHeight()-centerY));
            ip.setRoi(x, y, width, height);
            ip2=ip.crop();
            // Clears the roi again so later users of ip work on the full image.
            ip.setRoi((Roi)null);
        }
        // Without given background statistics they are estimated from the crop with the Triangle
        // method.
        Statistics stats=(bg==null) ? ImStatistics.getBackgroundStatistics(ip2, darkBackground, "Triangle") : bg;
        // Colour crops are traced on channel 1 only.
        if(ip2 instanceof ColorProcessor) ip2=((ColorProcessor)ip2).getChannel(1, null);
        DoublePolygon outline=new DoublePolygon(2);
        // A NaN background mean yields an empty polygon.
        if(!Double.isNaN(stats.mean)) {
            // Example: mean 100, stdDev 10, zscore 2 gives level 120.
            double maxLevel=stats.max,level=stats.mean+zscore*stats.stdDev;
            int pointX=(int)(centerX-x), pointY=(int)(centerY-y);
            Wand w = new Wand(ip2);
            // The upper limit of Double.MAX_VALUE makes the wand follow every four-connected pixel
            // at or above level, starting from the center pixel.
            w.autoOutline(pointX,pointY,level,Double.MAX_VALUE,Wand.FOUR_CONNECTED);
            if (w.npoints>0) {
                // Shifts crop coordinates back to image coordinates.
                for (int i=0; i<w.npoints; i++) outline.addPoint(w.xpoints[i]+x, w.ypoints[i]+y);
                // An outline that does not enclose the center is discarded.
                if(!outline.contains(centerX, centerY)) outline = new DoublePolygon(2);
            }
            // Fallback unit square, e.g. center (3.4, 7.6) gives corners (3,7), (4,7), (4,8),
            // (3,8).
            if(outline.npoints==0) {
                outline.addPoint(Math.floor(centerX), Math.floor(centerY));
                outline.addPoint(Math.ceil(centerX), Math.floor(centerY));
                outline.addPoint(Math.ceil(centerX), Math.ceil(centerY));
                outline.addPoint(Math.floor(centerX), Math.ceil(centerY));
            }
        }
        return outline;
    }

    @Override
    public void setAccessoryRoi() {
        setPointRoi();
        setCrossRoi();
    }

    /**
     * Associated maxima get a hexagon roi whose last argument is 6 when inside and 4 otherwise;
     * free maxima get an oval.
     */
    public Roi setPointRoi() {
        if(isAssociated()) {
            if(isInside()) {
                pointRoi = getHexagonRoi(getX(), getY(), getRadius(), 6);
            } else {
                pointRoi = getHexagonRoi(getX(), getY(), getRadius(), 4);
            }
        } else {
            pointRoi = getOvalRoi(getX(), getY(), getRadius(), 1);
        }
        // Roi positions are one-based, hence slice plus one.
        pointRoi.setPosition(getSlice()+1);
        pointRoi.setStrokeColor(getDisplayFilter().accessory.color);
        pointRoi.setName(getName());
        setAccessoryRoi("point",pointRoi);
        return pointRoi;
    }

    /**
     * Depends on pointRoi, so setPointRoi must run first, as setAccessoryRoi does.
     */
    public Roi setCrossRoi() {
        if(pointRoi!=null) {
            crossRoi = getCrossRoi(getX(), getY(), 1);
            Color c=pointRoi.getStrokeColor();
            crossRoi.setPosition(pointRoi.getPosition());
            // Same colour as the point roi at alpha 100 of 255.
            crossRoi.setStrokeColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 100));
            crossRoi.setName(pointRoi.getName());
        } else {
            crossRoi=null;
        }
        setAccessoryRoi("cross", crossRoi);
        return crossRoi;
    }

    @Override
    public Overlay getOverlayBoundary(boolean showName, boolean showIndex) {
        Display display=getDisplayFilter();
        Overlay o = new Overlay();
        // The boundary is drawn only once it has been adjusted.
        if(adjusted)
            addToOverlay(getRoi(), o, display.boundary.active, showName, showIndex, 0, display.rejected.color);
        addToOverlay(pointRoi, o, display.accessory.active, showName, showIndex, 0, display.rejected.color);
        addToOverlay(crossRoi, o, display.accessory.active, showName, showIndex, 0, display.rejected.color);
        return o;
    }

    public void setSubPixelResolution(ImageProcessor ip, int fittedWv, int bgRing) {
        ImageProcessor oip=ip.duplicate();
        int ap=2;
        // Five-pixel window ending two pixels past the rounded-up center, e.g. X=10.3 gives ceil
        // 11, x=8, w=5.
        int x=(int)(Math.ceil(getX()) - ap - 1.0);
        int y=(int)(Math.ceil(getY()) - ap - 1.0);
        int w=(int)(Math.ceil(getX())+ap - x);
        int h=(int)(Math.ceil(getY())+ap - y);
        oip.setRoi(x, y, w, h);
        ImageProcessor croppedIp=oip.crop();
        // Byte and float crops are converted to 16-bit before the fit, and colour crops use
        // channel 1.
        if (croppedIp instanceof ByteProcessor || croppedIp instanceof FloatProcessor)
            croppedIp = croppedIp.convertToShort(false);
        if (croppedIp instanceof ColorProcessor)
            croppedIp = ((ColorProcessor)croppedIp).getChannel(1, null).convertToShort(false);
        SilentGaussianFit gf = new SilentGaussianFit(1, fittedWv);
        double[] p = gf.doGaussianFit(croppedIp, bgRing);
        // p[0] is taken as intensity and p[2], p[3] as crop positions; adding the offset and 0.5
        // maps them to image coordinates.
        if (p.length>3) {
            p[2]=x+p[2]+0.5;
            p[3]=y+p[3]+0.5;
            // The fit is applied only if it moves the center less than one pixel.
            if(Geometry.getDist(getX(), getY(), p[2], p[3])<1) {
                setIntensity(p[0]);
                setCenter(p[2], p[3]);
                setAccessoryRoi();
            }
        }
    }

    public void setSubPixelResolution(ImageProcessor ip, double tolerance) {
        // The crop is upsampled ten times and blurred with sigma scale/2, half an original pixel,
        // before maxima are searched.
        int scale = 10;
        ImageProcessor oip=ip.duplicate();
        Roi r = (Roi) getRoi().clone();
        oip.setRoi(r);
        ImageProcessor cip = oip.crop();
        Rectangle b = r.getBounds();
        double width=cip.getWidth(), height=cip.getHeight();
        cip = cip.resize((int)(width*scale), (int)(height*scale), true);
        cip.setValue(0.0);
        // Draws a zero-valued frame on the border of the upsampled crop.
        cip.drawRect(0, 0, (int)(width*scale), (int)(height*scale));
        GaussianBlur gb = new GaussianBlur();
        gb.blurGaussian(cip, (double)scale/2.0, (double)scale/2.0, 0.01);
        MaximumFinder mf = new MaximumFinder();
        // The false argument keeps maxima lying on the crop edges.
        Polygon found = mf.getMaxima(cip, tolerance, false);
        double min = Double.MAX_VALUE;
        int pos=-1;
        if(found.npoints>0) {
            for(int i=0; i<found.npoints; i++) {
                // Distances are measured in upsampled units, relative to the roi bounds.
                double d = Geometry.getDist(found.xpoints[i], found.ypoints[i], (getX()-b.x)*scale, (getY()-b.y)*scale);
                if(d<min) {
                    min = d;
                    pos = i;
                }
            }
            // Accepts the nearest maximum only within 2*scale = 20 upsampled pixels (2 original);
            // e.g. found x 35 with b.x 100 gives center x 103.5.
            if(pos>=0 && min < 2*scale) {
                setCenter((b.x+(double)found.xpoints[pos]/(double)scale), (b.y+(double)found.ypoints[pos]/(double)scale));
                setAccessoryRoi();
            }
        }
    }

    @Override
    public int getCategory(ShapeFilter f) {
        // A null filter or an unadjusted maximum always scores 1; otherwise every range must hold,
        // and a NaN intensity skips that test.
        return (f!=null && adjusted) ? (
                (f.area.contains(area) && f.circularity.contains(circularity)
                && (Double.isNaN(getIntensity()) || f.intensity.contains(getIntensity()))
                && f.length.contains(length) && f.width.contains(width))) ? 1 : 0 : 1;
    }
    
    @Override
    public void settleAssociation() {
        setAccessoryRoi();
    }

    @Override 
    public boolean containsD(double x, double y, double margin) {
        // The cheap proximity test comes first; the outline is used when adjusted and visible,
        // else the point roi's shape.
        if(around(x, y, margin)) {
            if(adjusted && boundaryVisible && getPolygon().contains(x, y)) {
                return true;
            } else if(pointRoi!=null) {
                return new DoublePolygon(pointRoi).contains((float)x, (float)y);
            }
        }
        return false;
    }

    @Override 
    public boolean isOverlapped(DoublePolygon outline) {
        // Uses boundary overlap when one is adjusted and visible; otherwise it only tests whether
        // the outline contains the center.
        if(adjusted && boundaryVisible && getPolygon()!=null) {
            return outline.overlaps(getPolygon());
        } else if(outline.contains(getX(), getY())) {
            return true;
        }
        return false;
    }
    
    @Override 
    public ListOfMaxima newList() {
        return new ListOfMaxima();
    }
    
    @Override 
    public ArrayList<Particle> get(ImMask source, int minz, int maxz, Parameter p) {
        // Delegates list extraction over a slice range to ListOfMaxima.
        return ListOfMaxima.get(source, minz, maxz, p);
    }
    
    @Override 
    public ArrayList<Particle> get(ImMask source, Parameter p) {
        return ListOfMaxima.get(source, this, p);
    }

    @Override 
    public String getTitle() {
        return "Maxima";
    }
    
}
