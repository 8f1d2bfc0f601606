/*
 * Groups a root TimeParticle and its descendants into one lineage and computes its summary.
 * updateSliceEnd runs at construction and walks the lineage list. It tags each particle and time
 * particle with lineage labels, records divisions, and stores slice range, count, division count,
 * lifespan statistics and mean doubling time in properties. The result and overlay methods then
 * read that state.
 */
package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.gui.Overlay;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class Lineage implements Serializable, EditableObject {
    
    public final TimeParticle root;
    private boolean active;
    private String name;
    public int sliceStart;
    public int sliceEnd;
    public int lifeSpan;
    public int count;
    public int divisionCount;
    public Property properties = new Property();
    private transient ArrayList<TimeParticle> lineage;
    /**
     * Holds the lineage only across serialization; writeObject fills it and readObject rebuilds
     * the list from it.
     */
    private TimeParticle[] lineageTemp;
    /**
     * Divided time particles that have a parent. updateSliceEnd fills this and getDivisionResult
     * reads it. It is transient, so it is null after deserialization until updateSliceEnd runs
     * again.
     */
    private transient ArrayList<TimeParticle> division;
    
    public Lineage(String name, TimeParticle root) {
        this.setName(name);
        this.root = root;
        active = true;
        updateSliceEnd();
    }
    
    public final void setName(String name) {
        this.name = name;
        properties.set("NAME", name);
    }
    
    /**
     * Resets every counter first, so it can be rerun, but it reads the lineage through toList's
     * cached list.
     */
    public final void updateSliceEnd() {
        // Sentinel, so the first non-null time particle sets the minimum; it is reset to 0 below
        // if none was found.
        sliceStart = Integer.MAX_VALUE;
        sliceEnd = 0;
        count = 0;
        divisionCount = 0;
        root.setDivisionIndex(0);
        division = new ArrayList();
        ArrayList<TimeParticle> currentLineage = toList();
        // Sized for every entry; only the filled prefixes are used.
        double[] divisionTimes = new double[currentLineage.size()];
        double[] lifeSpans = new double[currentLineage.size()];
        int divisionIndex = 0;
        int lifeSpanIndex = 0;
        
        for (TimeParticle tp : currentLineage) {
            if (tp != null) {
                count++;
                sliceStart = Math.min(sliceStart, tp.sliceStart);
                sliceEnd = Math.max(sliceEnd, tp.sliceEnd);
                TextValue lineageDisplay = new TextValue(name);
                lineageDisplay.set("name", name);
                
                for (Particle p : tp.toArray()) {
                    if (p != null) {
                        TextValue pPropDisplay = new TextValue(name);
                        pPropDisplay.set("name", name);
                        // Frames count from the root's start slice. A particle on slice 12 in a
                        // lineage rooted at slice 10 gets frame 2 and time 2 / timeResolution.
                        int frame = p.getSlice()-root.sliceStart;
                        pPropDisplay.set("slice", frame);
                        pPropDisplay.set("time", new Time(frame / p.getParameters().tracking.timeResolution));
                        p.setProperty(tp, "lineage", pPropDisplay);
                    }
                }
                
                lifeSpans[lifeSpanIndex++] = tp.lifeSpan;
                // Child index 1 marks stalked, and any other time particle counts as swarmer
                // unless it starts at slice 0.
                lineageDisplay.set("swarmer", (tp.sliceStart > 0 && tp.childIndex != 1));
                lineageDisplay.set("stalked", tp.childIndex == 1);
                tp.setProperty("LINEAGE", lineageDisplay);
                
                // Every time particle with children raises DIVISION, but only those with a parent
                // enter the division list and the doubling-time mean.
                if (tp.lineageChilds.size() > 0) {
                    divisionCount++;
                    
                    if (tp.lineageParent != null) {
                        division.add(tp);
                        divisionTimes[divisionIndex++] = tp.lifeSpan / root.getParameters().tracking.timeResolution;
                    }
                }
            }
        }
        // Slices 3 to 10 give SLICE 4 (start 4, end 11, shown 1-based) and lifeSpan 7. An empty
        // lineage gives 0 for both sliceStart and lifeSpan.
        sliceStart = (sliceStart != Integer.MAX_VALUE) ? sliceStart : 0;
        Value sliceInterval = new Value(sliceStart + 1);
        sliceInterval.set("start", sliceStart + 1);
        sliceInterval.set("end", sliceEnd + 1);
        properties.set("SLICE", sliceInterval);
        lifeSpan = (sliceEnd - sliceStart) > 0 ? (sliceEnd - sliceStart) : 0;
        properties.set("COUNT", count);
        properties.set("DIVISION", divisionCount);
        StatValue lifeSpanStats = new StatValue(Arrays.copyOf(lifeSpans, lifeSpanIndex));
        lifeSpanStats.set("total", lifeSpan);
        properties.set("LIFESPAN", lifeSpanStats);
        // Lifespans of 20 and 30 frames at a timeResolution of 10 give 2 and 3, so the doubling
        // time is 2.5.
        double dt = Geometry.mean(Arrays.copyOf(divisionTimes, divisionIndex));
        properties.set("DOUBLING_TIME", new Time(dt));
    }
    
    public Result getResult() {
        Result lineageList = new Result(getTitle());
        return setToResult(lineageList);
    }
    
    public Result setToResult(Result lineageList) {
        return setToResult(lineageList, true, true);
    }
    
    /**
     * The lineage row carries the properties, the image, the whole lineage overlay and a
     * per-time-particle overlay for selection. all adds each time particle's own results under the
     * root's title and passes txt through to them.
     */
    public Result setToResult(Result lineageList, boolean all, boolean txt) {
        Result results = new Result();
        Data data = new Data(properties);
        data.setImage(root.getParameters().getImage());
        data.setOverlay(getOverlay(root.getParameters(), false));
        Overlay overlaySelected = new Overlay();
        
        for (TimeParticle tp : toList()) {
            if (tp != null) {
                tp.setToOverlay(overlaySelected);
            }
        }
        data.setOverlaySelected(overlaySelected);
        
        if (root.getParameters().tracking.lineageDivisionResult)
            results.put("division", getDivisionResult("division"));
        
        if (all) {
            Result timeParticleList = new Result(root.getTitle(), root.getIcon());

            for (TimeParticle tp : toList()) {
                if (tp != null)
                    tp.setToResult(timeParticleList, txt);
            }
            results.put(root.getTitle(), timeParticleList);
        }
        lineageList.add(data, results);
        return lineageList;
    }
    
    /**
     * Division rows exist only once updateSliceEnd has filled division on this instance; otherwise
     * the list comes back empty. Each row stores the start slice both absolute ("s") and relative
     * ("r"), the lifespan in frames ("f") and as time, the parent, and up to two child names.
     */
    public Result getDivisionResult(String cellDataFile) {
        Result divisionList = new Result(cellDataFile, MJ.getIcon("division"));
    
        if (root != null && division != null) {

            for (TimeParticle tp : division) {
                if (tp != null) {
                    Data cellData = new Data();
                    TimeParticle cellChild1 = (tp.lineageChilds.size() > 0) ? tp.lineageChilds.get(0) : null;
                    TimeParticle cellChild2 = (tp.lineageChilds.size() > 1) ? tp.lineageChilds.get(1) : null;
                    cellData.setImage(root.getParameters().getImage());
                    Particle last = tp.getLast();
                    if (last != null)
                        cellData.overlaySelected = new ListOfRoi(last.getOverlay());
                    cellData.set("NAME", name);
                    Value divisionSlice = new Value(tp.sliceStart);
                    divisionSlice.set("s", tp.sliceStart);
                    // A division starting at slice 25 in a lineage starting at slice 10 gives r =
                    // 15.
                    divisionSlice.set("r", (tp.sliceStart - sliceStart));
                    cellData.set("SLICE", divisionSlice); 
                    Time divisionDt = new Time(tp.lifeSpan / root.getParameters().tracking.timeResolution);
                    divisionDt.set("f", tp.lifeSpan);
                    cellData.set("DOUBLING_TIME",divisionDt);
                    cellData.set("PARENT", tp.lineageParent);
                    cellData.set("CHILD_COUNT", tp.lineageChilds.size());
                    cellData.set("CHILD_1", (cellChild1 != null) ? cellChild1.name : "");
                    cellData.set("CHILD_2", (cellChild2 != null) ? cellChild2.name : "");
                    
                    divisionList.add(cellData);
                }
            }
        }
        return divisionList;
    }
    
    public boolean fitCriterium(String criterium) {
        return properties.fitCriterium(criterium);
    }
    
    public boolean isActive() {
        return active;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
    
    public Object[] getRowModel(String[] header) {
        // The row always has five columns: name, 1-based start and end slices, lifespan in slices
        // and number of time particles.
        Object[] rowModel = new String[5];
        rowModel[0] = name;
        rowModel[1] = Integer.toString(sliceStart+1);
        rowModel[2] = Integer.toString(sliceEnd+1);
        rowModel[3] = Integer.toString(lifeSpan );
        rowModel[4] = Integer.toString(count);
        return rowModel;
    }
    
    public Overlay getOverlay(Parameter p) {
        return getOverlay(p,false);
    }
    
    public Overlay getOverlay(Parameter p,boolean showLabels) {
        Overlay overlay = new Overlay();
        if (root != null)
            root.setLineageToOverlay(overlay);
        return overlay;
    }
    
    public Overlay setToOverlay(Overlay overlay) {
        return setToOverlay(overlay, false);
    }
    
    public Overlay setToOverlay(Overlay overlay, boolean showLabels) {
        return setToOverlay(overlay, root.getParameters());
    }
    
    public Overlay setToOverlay(Overlay overlay, Parameter p) {

        // Draws into the caller's overlay when one is given, otherwise into a new one, and returns
        // whichever was used.
        Overlay result = (overlay != null) ? overlay : new Overlay();
        ListOfRoi.copyOverlay(result,getOverlay(p));
        return result;
    }
    
    public boolean isOverlapped(DoublePolygon poly, int slice) {
        for (TimeParticle tp : toList()) {
            if (tp != null && tp.isOverlapped(poly, slice)) return true;
        }
        return false;
    }
    
    public boolean contains(double x, double y, int time) {
        for (TimeParticle tp : toList()) {
            if (tp != null && tp.contains(x, y, time)) return true;
        }
        return false;
    }
    
    public boolean contains(ImPlus img) {
        return (root != null) ? root.contains(img) : false;
    }
    
    public boolean contains(ImagePlus img) {
        return (root != null) ? root.contains(img) : false;
    }
    
    public String getTitle() {
        // Each "Time" in the root title is dropped, so "Time3" gives "Lineage_3".
        return (root != null) ? "Lineage_"+root.getTitle().replace("Time","") : "Lineage";
    }
    
    public TimeParticle[] toArray() {
        return toList().toArray(new TimeParticle[0]);
    }
    
    public ArrayList<TimeParticle> toList() {
        // Taken from the root once, then cached, so later calls return that same list.
        lineage = (lineage != null) ? lineage : root.getLineage();
        return lineage;
    }
    
    // the transient list is serialized through an array copy
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        // Must run before defaultWriteObject so the array is part of the state that gets written.
        lineageTemp = lineage.toArray(new TimeParticle[0]);
        out.defaultWriteObject();
    }
    
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Wrapped in a new ArrayList so the restored list can grow.
        lineage = new ArrayList(Arrays.asList(lineageTemp));
    }
    
}
