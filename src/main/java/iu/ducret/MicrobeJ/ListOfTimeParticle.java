/*
 * Builds and maintains trajectories (TimeParticle) from the particles that a ListOfParticle
 * detected across the slices of a stack, then edits, analyses and exports them. set() drives the
 * tracking: findTimeParticle walks the slices and pairs trajectories ending at one slice with
 * particles or trajectories starting just after it, using findPairs and the inner Correlation and
 * Pair classes to pick links greedily by coefficient. Optional gap-bridging or division passes
 * follow, then the lifespan filter, naming and analyzeTimeParticle. Editing methods (join, merge,
 * flip, split, link) set isSilent to true while they change the list, restore the previous flag,
 * and then fire a change to the registered ListListeners. The live list is transient, so
 * serialization goes through timeParticleTemp.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Trajectory container that also serves as an EditList, so tables and panels can read its items
 * and listen for changes.
 */
public class ListOfTimeParticle implements Serializable, Cloneable, EditList{

    /**
     * Live working list, in insertion order until sort() is called; transient, so writeObject
     * copies it into timeParticleTemp.
     */
    public transient ArrayList<TimeParticle> timeParticle;
    
    /**
     * Per-type trajectory counts; setListToResult writes them as TIMETYPE columns starting from
     * index 1.
     */
    public int [] typeCount; 
    public String [] typeCriterium;
    /**
     * Overall displacement counts filled by setDisplacementTypeCount: index 0 holds active
     * trajectories, and the other indices hold one displacement type each.
     */
    public int [] displacementTypeCount; 
    /**
     * Per-slice type counts, indexed [slice][type]; setListToResult passes row x as the TIMETYPE
     * values for slice x.
     */
    public int [] [] sTypeCount;
    /**
     * Per-slice displacement counts, indexed [slice][type], with the same index layout as
     * displacementTypeCount.
     */
    public int [] [] sDisplacementTypeCount;
    /**
     * Two rows of per-slice counts: row 0 counts every list entry for every slice, and row 1
     * counts the active trajectories that span that slice.
     */
    public int [] [] totalCount;
    /**
     * Source particles and parameters; never null, because the constructor substitutes an empty
     * ListOfParticle.
     */
    public final ListOfParticle particles;
    /**
     * Number of slices, copied from the particle list by loadParticle and set; it bounds every
     * slice loop here.
     */
    public int nbSlice;
    /**
     * Counter behind the generated names such as "tb1"; setName resets it before renaming.
     */
    public AtomicInteger nTimeParticle;
    public int channel;
    public int index;
    public boolean isSilent;
    public ListOfLineage lineage;
    
    /**
     * Serialized copy of timeParticle, filled just before writing and read back into a new list.
     */
    public TimeParticle [] timeParticleTemp;
    public transient ParameterPanel pParameters;
    /**
     * Table model created lazily by getModel and registered as a listener when it is created.
     */
    private transient EditListTableModel editModel;
    /**
     * Receivers of change events; transient, so readObject recreates it empty.
     */
    private transient ArrayList<ListListener>listListener;

    /**
     * Channel and index are copied from the particle list once, here; later changes to that list
     * do not reach these fields.
     */
    public ListOfTimeParticle(ListOfParticle p){
        this.timeParticle = new ArrayList<TimeParticle>();
        this.nTimeParticle = new AtomicInteger(0);
        particles = p!=null ? p : new ListOfParticle();
        this.channel = particles.getChannel();
        this.index = particles.getIndex();
        listListener = new ArrayList<ListListener>();
    }
    
    /**
     * Fires a change even when the list was already empty.
     */
    public void clear(){
        timeParticle.clear();
        fireListChanged();
    }
    
    public boolean isEmpty(){
        return timeParticle.isEmpty();
    }    
        
    /**
     * Counts through an array snapshot, so each call copies the whole list.
     */
    public int size(){
        return toArray().length;
    }
    
    public int slice(){
        return nbSlice;
    }  

    /**
     * An empty title is replaced by "t", the lowercased first letter of the particle list title
     * and the next counter value, e.g. "tb3" for a list titled "Bacteria". That title needs at
     * least one character.
     */
    public TimeParticle add(String title, Particle p, int slice){
        title = title.length() == 0 ? "t" + this.particles.getTitle().substring(0, 1).toLowerCase() + nTimeParticle.incrementAndGet() : title;
        TimeParticle tp = new TimeParticle(title, p, getParameters(), slice);
        add(tp);
        return tp;
    }
    
    /**
     * A null trajectory is ignored and fires no event.
     */
    public void add(TimeParticle tp){
        if(tp != null){
            timeParticle.add(tp);
            fireListChanged();
        }
    }
    
    public void add(TimeParticle [] tp){
        if(tp != null){
            timeParticle.addAll(Arrays.asList(tp));
            fireListChanged();        
        }
    }
    
    /**
     * Returns null for any index outside 0..size-1 instead of throwing.
     */
    public TimeParticle get(int index){
        TimeParticle [] tp = toArray();
        return (index >= 0 && index < tp.length) ? tp[index] : null;
    }
    
    /**
     * An out-of-range index yields null, so nothing is removed, but a change event still fires.
     */
    public void remove(int i){
        final TimeParticle tp = get(i);
        remove(tp);
     }
    
    public void remove(TimeParticle tp){
        remove(tp, false);
    }
    
    /**
     * With removeParticle true, the trajectory's particles are also deleted from the source
     * particle list, not just unlinked.
     */
    public void remove(TimeParticle tp, boolean removeParticle){
        if(removeParticle){
            particles.remove(tp.toArray());
        }
        timeParticle.remove(tp);
        fireListChanged();        
    }     

    public int getIndex(){
        return this.index;
    }    

    public void setIndex(int index){
        this.index = index;
    }
    
    /**
     * Returns the first position whose entry equals tp; when tp is absent the result is 0, the
     * same as for the first entry.
     */
    public int getIndex(TimeParticle tp){
        final TimeParticle [] tp1 = toArray();
        for(int i=0; i<tp1.length;i++){
            if(tp1[i]!= null && tp1[i].equals(tp)){
                return i;
            }
        }
        return 0;
    }

    /**
     * Collects the positions of every trajectory containing the point at that slice; the buffer is
     * sized for all entries and then trimmed to the hits found.
     */
    public int[] getIndex(double x, double y, double z, int slice){
        final TimeParticle [] tp = toArray();
        int [] buffer = new int[tp.length];
        int index = 0;
        for(int i = 0; i < tp.length; i++){
            if(tp[i] != null && tp[i].isInside(x, y, z, slice)){
                buffer[index] = i;
                index++;
            }
        }
        return Arrays.copyOf(buffer, index);
    }

    public void sort(){
        sort(this.timeParticle);
    }
    
    /**
     * Orders trajectories by ascending start slice; trajectories with equal starts keep no defined
     * order among themselves.
     */
    public static void sort(ArrayList<TimeParticle> tp){
        Collections.sort(tp, new Comparator<TimeParticle>(){
        public int compare(TimeParticle tp1, TimeParticle tp2){
            return (tp1 != null && tp2 != null) ? new Integer(tp1.sliceStart).compareTo(new Integer(tp2.sliceStart)) : -1;
            }
        }); 
    }
    
    /**
     * Array form of the same start-slice ordering; it reorders the caller's array in place.
     */
    public static void sort(TimeParticle [] tp){
        Arrays.sort(tp, new Comparator<TimeParticle>(){
        public int compare(TimeParticle tp1, TimeParticle tp2){
            return (tp1 != null && tp2 != null) ? new Integer(tp1.sliceStart).compareTo(new Integer(tp2.sliceStart)) : -1;
            }
        }); 
    }
    
    /**
     * After sorting, tp[0] absorbs each later trajectory that starts strictly after tp[0]'s
     * current end and that concatenate accepts; the absorbed ones leave the list. For spans 0-4
     * and 6-9, 6 > 4, so the second joins the first. Overlapping ones stay in the list unchanged.
     * Arrays of length 0 or 1 come back untouched.
     */
    public TimeParticle [] join(TimeParticle [] tp){
        if(tp.length > 1){
            boolean s = setSilent(true);
            sort(tp);
            for(int i = 1; i < tp.length; i++){
                if(tp[i].sliceStart > tp[0].sliceEnd && tp[0].concatenate(tp[i])){
                    remove(tp[i]);
                }
            }
            // Temporal data and sub-runs are recomputed once, after all concatenations, rather
            // than once per join.
            tp[0].updateTemporalData(getParameters());
            tp[0].updateSubRun();
            setSilent(s);
            fireListChanged();
            return new TimeParticle[] {tp[0]};
        }else{
            return tp;
        }
    }
    
    /**
     * Only trajectories with the same start and end slices are merged; otherwise the result is
     * null. For each slice in that range, the particles of all inputs are combined through
     * particles.join. The first non-null result creates the merged trajectory and later ones are
     * set into it. With remove true, the inputs are replaced by the merged trajectory.
     */
    public TimeParticle merge(TimeParticle [] tp, boolean remove){
        if(tp.length > 1){
            // isConcurrent sorts a copy list, so the caller's array keeps its order and tp[0]
            // still supplies the shared span.
            if(isConcurrent(new ArrayList<TimeParticle>(Arrays.asList(tp)))){
                int start = tp[0].sliceStart;
                int end = tp[0].sliceEnd;
                TimeParticle ctp = null;
                Particle [] p1 = new Particle[tp.length];
                for(int k = start; k <= end; k++){
                    for(int i = 0; i < p1.length; i++){
                        p1[i] = tp[i].get(k);
                    }
                    Particle p2 = particles.join(k, p1);
                    if(p2 != null){
                        if(ctp != null){
                            ctp.set(k, p2);
                        }else{
                            ctp = new TimeParticle("", p2, getParameters(), k);
                        }
                    }
                }
                if(ctp != null && remove){
                    boolean s = setSilent(true);
                    for(TimeParticle t : tp){
                        remove(t);
                    }
                    add(ctp);
                    setSilent(s);
                    fireListChanged();
                }
                return ctp;
            }else{
                return null;
            }
        }else{
            // A single trajectory is returned as is; an empty array gives null.
            return tp.length == 1 ? tp[0] : null;
        }
    }
    
    /**
     * Swaps the tails of two trajectories at a slice, which is converted here to 0-based. When the
     * first ends at or before the second starts, there is nothing to swap, so they are joined
     * instead. Each trajectory is split into head s[i][0] and tail s[i][1]. Head 0 takes tail 1
     * and head 1 takes tail 0, and a missing head is replaced by the other tail alone.
     */
    public TimeParticle [] flip(TimeParticle tp1, TimeParticle tp2, int slice){
        TimeParticle [] tp = new TimeParticle [] {tp1, tp2};
        sort(tp);
        slice--;
        if(slice >= 0 && tp[0] != null && tp[1] != null){
            if(tp[0].sliceEnd <= tp[1].sliceStart){
                return join(tp);
            }
            TimeParticle [] [] s = new TimeParticle [2][2];
            for(int i = 0; i < tp.length; i++){
                TimeParticle [] stp = tp[i].split(slice);
                if(stp.length == 2){
                    s[i][0] = stp[0];
                    s[i][1] = stp[1];
                }else if(stp.length == 1){
                    // A single piece goes into the tail slot when it starts after the flip slice
                    // and into the head slot otherwise.
                    int h = stp[0].sliceStart > slice ? 1 : 0;
                    s[i][h] = stp[0];
                }else if(stp.length == 0){
                    // If a trajectory cannot be split at all, the flip is abandoned with the list
                    // unchanged.
                    return tp;
                }
            }    
            boolean si = setSilent(true);
            remove(tp[0]);
            remove(tp[1]);
            // Grows the array to four slots: slots 0 and 1 hold the rebuilt trajectories, and
            // slots 2 and 3 hold tails that concatenate refused.
            tp = Arrays.copyOf(tp, 4);
            for(int i = 0; i < 2; i++){
                int h = i == 0 ? 1 : 0;
                if(s[i][0] != null){
                    tp[i] = s[i][0];
                    // When the head cannot take the other tail, the tail is kept as a separate
                    // trajectory in tp[2 + i].
                    if(!tp[i].concatenate(s[h][1])){
                        tp[2 + i] = s[h][1];
                    }
                }else{
                    tp[i] = s[h][1];
                }
            }
            for(TimeParticle t : tp){
                if(t != null){
                    t.updateTemporalData(getParameters());
                    add(t);
                }
            }
            // Drops the null slots, so the caller receives only the trajectories actually added.
            tp = toArray(tp);
            setSilent(si);
            fireListChanged();
        }
        return tp;
    }
    
    /**
     * Removes one slice's particle from each trajectory, keeping the trajectories in the list.
     */
    public TimeParticle [] removeParticle(TimeParticle [] tp1, int slice){
        boolean s = setSilent(true);
        for(TimeParticle tp : tp1){
            tp.removeParticle(slice);    
        }
        setSilent(s);
        fireListChanged();
        return tp1;
    }
    
    /**
     * Removes each whole trajectory together with its particles in the source list; the slice
     * argument is not used.
     */
    public TimeParticle [] removeAllParticle(TimeParticle [] tp1, int slice){
        boolean s = setSilent(true);
        for(TimeParticle tp : tp1){
            remove(tp, true);
        }
        setSilent(s);
        fireListChanged();
        return tp1;
    }
    
    /**
     * The numeric flag is stored as its decimal string; only an overlay event fires, because list
     * membership is unchanged.
     */
    public TimeParticle [] setFlag(TimeParticle [] tp, int slice, int flag , final Color color){
        for(TimeParticle t : tp){
            t.setFlag(slice, Integer.toString(flag), color);
        }
        fireListOverlayChanged();
        return tp;
    }
    
    /**
     * Trajectories with no particle at that slice are skipped.
     */
    public TimeParticle [] switchZPosition(TimeParticle [] tp1, int slice){
        for(TimeParticle t : tp1){
            final Particle p = t.get(slice);
            if(p != null){
                p.switchZPosition();
            }
        }
        fireListOverlayChanged();
        return tp1;
    }    
     
    public TimeParticle [] addSubRun(TimeParticle[] t, int run1, int run2){
        for(TimeParticle t1 : t){
            t1.addSubRun(run1, run2);
        }
        fireListOverlayChanged();
        return t;
    }
    
    /**
     * Collects the pieces of every input trajectory into one array, firing a single change at the
     * end.
     */
    public TimeParticle [] split(TimeParticle [] tp, int slice){
        boolean s = setSilent(true);
        final ArrayList<TimeParticle> al = new ArrayList<TimeParticle>();
        for(TimeParticle tp1 : tp){
            al.addAll(new ArrayList<TimeParticle>(Arrays.asList(split(tp1, slice))));
        }
        setSilent(s);
        fireListChanged();
        return al.toArray(new TimeParticle[0]);
    }
    
    /**
     * The original is replaced by its pieces. Each piece drops its sub-runs and gets fresh
     * temporal data, because the inherited values described the whole trajectory.
     */
    public TimeParticle [] split(TimeParticle tp, int slice){
        TimeParticle [] tp1 = tp.split(slice);
        remove(tp);
        for(TimeParticle t : tp1){
            t.clearSubRun();
            t.updateTemporalData(getParameters());
            add(t);
        }
        return tp1;
    }

    /**
     * Builds lineage links after sorting by start. With two trajectories that start together, the
     * one without a parent becomes a sibling under the other's parent. With two consecutive ones
     * (start = previous end + 1), the first becomes the parent. With three, e.g. 0-10, 11-20 and
     * 11-25, the first becomes the parent of the other two. Any non-empty input refreshes the
     * lineage and returns true, even when no link was made.
     */
    public boolean link(TimeParticle [] tp){
        if(tp.length > 0){
            sort(tp);
            if(tp.length == 2){
                if(tp[0].sliceStart == tp[1].sliceStart){
                    if(tp[0].lineageParent != null && tp[1].lineageParent == null){
                        tp[0].lineageParent.addChild(tp[1]);
                    }else if(tp[0].lineageParent == null && tp[1].lineageParent != null){
                        tp[1].lineageParent.addChild(tp[0]);
                    }
                }else if(tp[1].sliceStart == tp[0].sliceEnd + 1){
                    tp[0].addChild(tp[1]);
                }
            }else if(tp.length == 3){
                if(tp[1].sliceStart == tp[0].sliceEnd + 1 && tp[1].sliceStart == tp[2].sliceStart){
                    tp[0].addChild(tp[1]);
                    tp[0].addChild(tp[2]);
                }
            }
            lineage = (lineage != null) ? lineage : new ListOfLineage(this);
            lineage.updateLineage();
            fireListOverlayChanged();
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Sorts the given list in place, then fails as soon as a start is at or before the previous
     * end: 0-4 then 5-9 passes, 0-4 then 4-9 fails.
     */
    public static boolean isContinuous(ArrayList<TimeParticle> tp){
        sort(tp);
        TimeParticle tp1 = null;
        for(TimeParticle tp2 : tp){
            if(tp1 != null && tp2.sliceStart <= tp1.sliceEnd){
                return false;
            }
            tp1 = tp2;
        }
        return true;
    }
    
    /**
     * True when every trajectory has the same start and end; empty or single-element lists pass.
     * It also sorts the list in place.
     */
    public static boolean isConcurrent(ArrayList<TimeParticle> tp){
        sort(tp);
        TimeParticle tp1 = null;
        for(TimeParticle tp2 : tp){
            if(tp1 != null && (tp2.sliceStart != tp1.sliceStart || tp2.sliceEnd != tp1.sliceEnd)){
                return false;
            }
            tp1 = tp2;
        }
        return true;
    }
    
    /**
     * Uppercased first letter of the particle list title plus "Trajectories", e.g. "BTrajectories"
     * for "bacteria".
     */
    public String getTitle(){
        final String s = particles != null ? particles.getTitle().substring(0, 1).toUpperCase() : "";
        return s + "Trajectories"; 
    }
    
    public String getTitle(int index){
        return getTitle();
    }
    
    /**
     * True as soon as any trajectory holds at least one sub-run.
     */
    public boolean containSubRun(){
        for(TimeParticle tp : toArray()){
            if(tp != null && tp.subRun.size() > 0){
                return true;
            }
        }
        return false;
    }

    /**
     * Creates one single-particle trajectory per relevant particle, without linking them across
     * slices.
     */
    public void loadParticle(ListOfParticle p){
        clear();
        this.nbSlice = p.slice();
        final boolean s = setSilent(true);
        for(Particle p1 : p.toArray()){
            if(p1 != null && p1.isRelevant()){
                add(new TimeParticle("", p1, getParameters()));
            }
        }
        setSilent(s);
        fireListChanged();
    }
    
    /**
     * Rebuilds all trajectories from the particle list and returns false when there are no
     * particles or tracking is aborted. Mode 0 links moving types 0, 2 and 3; any other mode uses
     * type 4, which the selection helpers treat as matching every type.
     */
    public boolean set(){
        if(particles != null && particles.size() > 0){
            boolean si = setSilent(true);
            clear();
            nbSlice = this.particles.slice();
            Parameter parameter = getParameters();
            int [] movingType =  parameter.tracking.mode == 0 ? new int[] {0, 2, 3} : new int[] {4};
            if(!findTimeParticle(particles, movingType, false, getParameters().tracking)){
                return false;
            }
            if(parameter.tracking.angle.min > 0){
            }
            // In mode 0 with a delta of at least 1, gap-bridging passes run forward then in
            // reverse. When angle or acceleration correction is off, they run again with those
            // bounds zeroed. Other modes do a one-slice pass and then division correction.
            if(parameter.tracking.timeCorrection){  
                if(parameter.tracking.mode == 0){
                    if(parameter.tracking.timeCorrectionDelta >= 1){
                        for(boolean reverse : new boolean [] {false, true}){
                            if(!findTimeParticle(1, parameter.tracking.timeCorrectionDelta, movingType, reverse, parameter.tracking)){
                                return false;
                            }
                        }
                        if(!parameter.tracking.timeCorrectionAngle || !parameter.tracking.timeCorrectionAcceleration){
                            for(boolean reverse : new boolean[] {false, true}){
                            if(!findTimeParticle(1, parameter.tracking.timeCorrectionDelta, movingType, reverse, getTrackingParameters(parameter, parameter.tracking.timeCorrectionAngle, parameter.tracking.timeCorrectionAcceleration))){
                                return false;
                            }
                        }
                        }
                    }
                }else{
                    if(!findTimeParticle(1, 1, movingType, false, parameter.tracking)){
                        return false;
                    }
                    divisionTimeParticle(parameter.tracking.timeCorrectionDelta, parameter.tracking);
                }
            }
            // Filters, naming and channel assignment come after linking, because they act on
            // finished trajectories.
            applyLifeSpanFilter((int)parameter.tracking.lifespan.min, (int)parameter.tracking.lifespan.max);
            setName();
            setChannel(channel);
            analyzeTimeParticle(parameter);
            setSilent(si);
            fireListChanged();
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Fixed order: temporal data, then sub-runs, sub-list tracking, the optional criterium filter,
     * types, displacement counts, associations, optional flags and optional lineage. Only
     * sub-lists whose parameters set TRACKING get a setSubTimeParticle pass.
     */
    public void analyzeTimeParticle(Parameter parameter){
        updateTemporalData(parameter, true, true);
        setSubRun(true);
        for(ListOfParticle lp: particles.subListParticle.toArray()){
            if(lp.getParameters().getB("TRACKING")){
                setSubTimeParticle(lp.getIndex(), lp.getChannel(), lp.getParameters());
            }
        }
        if(parameter.tracking.filter){
            applyCriteriumFilter((int)parameter.tracking.lifespan.min, (int)parameter.tracking.lifespan.max, parameter.tracking.criterium);
        }
        if(parameter.tracking.type){
            setType(parameter);
        }
        setDisplacementTypeCount();
        setAssociation(true);
        if(parameter.tracking.flag){
            setFlag(parameter);
        }
        if(parameter.tracking.lineage){
            setLineage();
        }
        fireListOverlayChanged();
    }
    
    /**
     * Works on a Property copy of the parameters and zeroes the angle or acceleration bounds that
     * should not take part in the pass.
     */
    public TrackingParameters getTrackingParameters(Parameter parameter, boolean timeCorrectionAngle, boolean timeCorrectionAcceleration){
        Property p = new Property(parameter);
        if(!timeCorrectionAngle){
            p.set("ANGLE_MIN", 0);
            p.set("ANGLE_MAX", 0);
        }
        if(!timeCorrectionAcceleration){
            p.set("ACCELERATION_MIN", 0);
            p.set("ACCELERATION_MAX", 0);
        }
        return new TrackingParameters(p);
    }
    
    /**
     * Wraps each relevant particle of the slice in a new single-particle trajectory.
     */
    public ArrayList<TimeParticle> getTimeParticle(ListOfParticle p, int slice){
        final ArrayList<TimeParticle> tp = new ArrayList<TimeParticle>();
        for(Particle p1 : p.toArray(slice)){
            if(p1 != null && p1.isRelevant()){
                tp.add(new TimeParticle("", p1, getParameters()));
            }
        }
        return tp;
    }
    
    /**
     * Iterates over an array copy, so removing matches from tp during the loop does not disturb
     * it.
     */
    public ArrayList<TimeParticle> getTimeParticleEndingAt(ArrayList<TimeParticle> tp, int slice, int movingType, boolean remove){
        final ArrayList<TimeParticle> stp = new ArrayList<TimeParticle>();
        for(TimeParticle t : tp.toArray(new TimeParticle[0])){
            if(t.sliceEnd == slice){
                // type 2 also accepts types 0 and 1, type 4 accepts any type
                if(t.movingType == movingType || movingType == 2 && (t.movingType == 0 || t.movingType == 1) || movingType == 4){
                    stp.add(t);
                    if(remove){
                        tp.remove(t);
                    }
                }
            }
        }
        return stp;
    }

    public ArrayList<TimeParticle> getTimeParticleEndingAt(ArrayList<TimeParticle> tp, int slice, int movingType){
        return getTimeParticleEndingAt(tp, slice, movingType, false);
    }
    
    public ArrayList<TimeParticle> getTimeParticleStartingAt(ArrayList<TimeParticle> tp, int slice, int movingType){
        return getTimeParticleStartingAt(tp, slice, movingType, false);
    }
    
    public ArrayList<TimeParticle> getTimeParticleStartingAt(ArrayList<TimeParticle> tp, int slice, int movingType, boolean remove){
        return getTimeParticleStartingAt(tp, slice, slice, movingType, remove);
    }
    
    /**
     * Selects trajectories whose start lies in the inclusive range sliceStart..sliceEnd and whose
     * moving type matches.
     */
    public ArrayList<TimeParticle> getTimeParticleStartingAt(ArrayList<TimeParticle> tp, int sliceStart, int sliceEnd, int movingType, boolean remove){
        final ArrayList<TimeParticle> stp = new ArrayList<TimeParticle>();
        for(TimeParticle t : tp.toArray(new TimeParticle[0])){
            if(t.sliceStart >= sliceStart && t.sliceStart <= sliceEnd){
                // type 2 also accepts types 0 and 1, type 4 accepts any type
                if(t.movingType == movingType || movingType == 2 && (t.movingType == 0 || t.movingType == 1) || movingType == 4){
                    stp.add(t);
                    if(remove){
                        tp.remove(t);
                    }
                }
            }
        }
        return stp;
    }
    
    /**
     * First tracking pass. stp holds the open trajectories. At each slice i, the particles of
     * slice i+1 become candidates, and findPairs links them to the trajectories of each moving
     * type ending at i. Linked candidates are removed from ctp by findPairs. Trajectories still
     * ending at i are moved into the result, and the unlinked candidates join stp as new
     * trajectories. With nbSlice 1, only slice 0's particles are kept.
     */
    public boolean findTimeParticle(ListOfParticle p, int [] movingType, boolean reverse, final TrackingParameters tp){
        ArrayList<TimeParticle> stp = getTimeParticle(p, 0);
        for(int i = 0; i < nbSlice - 1; i++){
            IJ.showStatus("Tracking :" + (i+1) + "/" + nbSlice); 
            ArrayList<TimeParticle> ctp = getTimeParticle(p, i + 1);
            if(i < nbSlice - 1){
                for(int mt : movingType){
                    findPairs(getTimeParticleEndingAt(stp, i, mt), ctp, tp, mt, reverse);
                }
            }
            this.timeParticle.addAll(getTimeParticleEndingAt(stp, i, 4, true));
            stp.addAll(ctp);
            IJ.showProgress(i, nbSlice-1);
            // Escape stops tracking and returns false, leaving the trajectories already collected
            // in the list.
            if(MJ.escapePressed()){
                IJ.showStatus("Tracking aborted");
                IJ.showProgress(1, 1);
                return false;
            }
        }
        // Trajectories still open after the last slice are added here.
        this.timeParticle.addAll(stp);
        IJ.showStatus("");
        return true;
    }
    
    /**
     * Gap-bridging pass over the existing list. For each slice i, trajectories ending at i are
     * paired with trajectories starting between i+sliceStart and i+sliceEnd, e.g. 6..8 for i=5,
     * start 1 and end 3. Candidates are taken out of the list first; findPairs drops those it
     * absorbs, and the rest are put back.
     */
    public boolean findTimeParticle(int sliceStart, int sliceEnd, int [] movingType, boolean reverse, final TrackingParameters tp){
        for(int i=0;i < nbSlice; i++){
            IJ.showStatus("Tracking :" + (i+1) + "/" + nbSlice); 
            for(int stp : movingType){
                ArrayList<TimeParticle> etp = getTimeParticleEndingAt(timeParticle, i, stp);
                ArrayList<TimeParticle> ctp = getTimeParticleStartingAt(timeParticle, i + sliceStart, i + sliceEnd, 4, true);
                findPairs(etp, ctp, tp, stp, reverse);
                timeParticle.addAll(ctp);
            }
            IJ.showProgress(i, nbSlice);
            if(MJ.escapePressed()){
                IJ.showStatus("Tracking aborted");
                IJ.showProgress(1, 1);
                return false;
            }
        }
        IJ.showStatus("");
        return true;
    }

    /**
     * After sorting, each active-division trajectory corrects its lineage against this list. Every
     * trajectory that ends up without divisionActive is then removed.
     */
    public boolean divisionTimeParticle(int slice, final TrackingParameters tp){
        sort(this.timeParticle);
        for(TimeParticle t : toArray()){
            if(t != null && t.divisionActive){
                t.correctLineage(this, slice, tp);
            }
        }
        for(TimeParticle t : toArray()){
            if(!t.divisionActive){
                remove(t);
            }
        }
        IJ.showStatus("");
        return true;
    }        

    /**
     * Builds every candidate link with a non-NaN coefficient, sorts them ascending and greedily
     * takes the smallest. The chosen start trajectory is appended to its end trajectory, and every
     * pair touching either is discarded. So each trajectory is used at most once. Example: A-X
     * 0.2, A-Y 0.5, B-X 0.3, B-Y 0.9 gives A-X, then B-Y.
     */
    public void findPairs(ArrayList<TimeParticle> e, ArrayList<TimeParticle> s, final TrackingParameters tp, int movingType, boolean reverse){    
        final boolean [] i = new boolean [] {false, true};
        // The second orientation, i[1], is tried only when reverse is set and the type is 1 or 2.
        int r = reverse && (movingType == 1 || movingType == 2) ? 2 : 1;
        Correlation correlation = new Correlation();
        if(e.size() > 0 && s.size() > 0){
            for(TimeParticle em : e){
                for(int ri = 0; ri < r; ri++){
                    for(TimeParticle sm : s){
                        // A pair already found with the first orientation is not scored again with
                        // the second.
                        if(!correlation.contains(em, sm)){
                            double d = em.getCoefficientCorrelation(sm, movingType, i[ri], tp);
                            if(!Double.isNaN(d)){
                                correlation.add(em, sm, d);
                            }        
                        }
                    }
                }
            }
            if(!correlation.isEmpty()){
                correlation.sort();
                Pair p;
                do{
                    p = correlation.getFirstPair();
                    if(p != null){
                        TimeParticle e1 = p.valids();
                        correlation.removeAll(p);
                        // The absorbed trajectory leaves s, so callers know which candidates
                        // remain unlinked.
                        s.remove(e1);
                    }
                }while(p != null);
            }
        }
    }
    
    /**
     * Also stamps every trajectory with this list's index, not only the channel.
     */
    public void setChannel(int i){
        for(TimeParticle tp : toArray()){
            if(tp != null){
                tp.setChannel(i);
                tp.setIndex(getIndex());
            }
        }
    }
    
    /**
     * Restarts numbering, so names follow the current list order, e.g. "tb1", "tb2" for a list
     * titled "Bacteria".
     */
    public void setName(){
        nTimeParticle = new AtomicInteger(0);
        String s = "t" + this.particles.getTitle().substring(0, 1).toLowerCase();
        for(TimeParticle tp : toArray()){
            if(tp != null){
                tp.setName(s + nTimeParticle.incrementAndGet());
            }
        }
    }

    /**
     * Keeps trajectories whose lifespan lies in the inclusive range s..e and replaces the list
     * with them, which also drops null entries.
     */
    public void applyLifeSpanFilter(int s, int e){
        ArrayList<TimeParticle> al = new ArrayList<TimeParticle>();
        for(TimeParticle tp: toArray()){
            if(tp!= null && tp.lifeSpan >= s && tp.lifeSpan <= e){
                al.add(tp);
            }
        }
        this.timeParticle = al;
        fireListChanged();
    }

    /**
     * An empty criterium leaves the list untouched; otherwise the lifespan range and the criterium
     * must both hold.
     */
    public void applyCriteriumFilter(int s, int e, String criterium){
        if(criterium.length() > 0){
            ArrayList<TimeParticle> al = new ArrayList<TimeParticle>();
            for(TimeParticle tp: toArray()){
                if(tp != null && tp.lifeSpan >= s && tp.lifeSpan <= e && tp.fitCriterium(criterium)){
                    al.add(tp);
                }
            }
            this.timeParticle = al;
            fireListChanged();
        }
    }
    
    /**
     * Single-threaded counterpart of setSubRun, reporting progress in the status bar only.
     */
    public void setSubRun2(boolean onlyActive){
        TimeParticle [] tp = toArray(onlyActive);
        int n = tp.length, k=1;
        for(TimeParticle t : tp){
            if(t!= null){
                t.updateSubRun();
            }
            IJ.showStatus(getTitle() + " Phase Detection :" + k++ + "/" + n);
        }
        IJ.showStatus("");
    }

    /**
     * Worker threads share the counter ai as a work index, so each trajectory is updated by
     * exactly one thread. aii counts finished items for the progress display. startAndJoin returns
     * only after all workers end.
     */
    public void setSubRun(boolean onlyActive){
        final TimeParticle [] tp = toArray(onlyActive);
        int n = tp.length;
        final String t = getTitle();
        final AtomicInteger ai = new AtomicInteger(0), aii = new AtomicInteger(1);
        MultiThread mt = new MultiThread();
        int cpu = mt.threads.length;
        for(int i1 = 0; i1 < cpu; i1++){
            mt.threads[i1] = new Thread(){{setPriority(Thread.NORM_PRIORITY);}
                public void run(){
                    for(int i2 = ai.getAndIncrement(); i2 < n; i2 = ai.getAndIncrement()){
                        if(tp[i2] != null){
                            tp[i2].updateSubRun();
                            int k = aii.getAndIncrement();
                            IJ.showStatus(t + " overlay (" + cpu + " CPUs) :" + k + "/" + n);
                            IJ.showProgress(k, n);
                        }
                    }
                }
            };
        }
        mt.startAndJoin();
        IJ.showStatus("");
        IJ.showProgress(100, 100);
    }
    
    public void setOrientation(boolean onlyActive){
        for(TimeParticle tp : toArray(onlyActive)){
            if(tp != null){
                tp.setOrientation();
            }
        }
    }
    
    /**
     * Recomputes associations for each non-null trajectory, limited to active ones when onlyActive
     * is true.
     */
    public void setAssociation(boolean onlyActive){
        for(TimeParticle tp: toArray(onlyActive)){
            if(tp != null){
                tp.setAssociation();
            }
        }
    }    
    
    public Overlay setToOverlay(){
        return setToOverlay(new Overlay());
    }
    
    public Overlay setToOverlay(Overlay o){
        return setToOverlay(o, true);
    }

    public Overlay setToOverlay(boolean detailed){
        return setToOverlay(new Overlay(), getParameters(), detailed);
    }
    
    public Overlay setToOverlay(Overlay o, boolean detailed){
        return setToOverlay(o, getParameters(), detailed);
    }
    
    /**
     * Builds a fresh overlay and copies its contents into o, so existing entries in o are kept.
     */
    public Overlay setToOverlay(Overlay o, Parameter p, boolean detailed){
        ListOfRoi.copyOverlay(o, getOverlay(p, detailed));
        return  o;
    }

    /**
     * Draws only active trajectories, then adds the lineage overlay when a lineage exists.
     */
    public Overlay getOverlay(Parameter p, boolean detailed){
        Overlay o1 = new Overlay();
        TimeParticle [] tp = toArray(true);
        String t = getTitle();
        int n = tp.length, k=0;
        for(TimeParticle t1:tp){
            t1.setToOverlay(o1, p, detailed);
            IJ.showStatus(t + " overlay :" + (k + 1) + "/" + n);
            IJ.showProgress(k+1, n);
            k++;
        }
        IJ.showStatus("");
        IJ.showProgress(100, 100);
        if(lineage != null){
            lineage.setToOverlay(o1, p);
        }
        return o1;
    }
    
    public void setOverlayTo(ImPlus ip){
        ip.getImagePlus().setOverlay(setToOverlay());
    }
    
    public void setOverlayTo(ImagePlus ip){
        ip.setOverlay(setToOverlay());
    }

    public void updateTemporalData(){
        updateTemporalData(getParameters());
    }
    
    public void updateTemporalData(Parameter parameter){
        updateTemporalData(parameter, true, true);
    }
    
    /**
     * Recomputes temporal data for active trajectories only; the update flag is not consulted
     * here.
     */
    public void updateTemporalData(Parameter parameter, boolean update, boolean updateInside){
        final TimeParticle [] tp = toArray(true);
        final String t = getTitle();
        final int n = tp.length;
        int k=0;
        for(final TimeParticle t1:tp){
            IJ.showStatus(t + " analysis :" + (k + 1) + "/" + n);
            IJ.showProgress(k+1, n);
            t1.updateTemporalData(parameter, updateInside);
            k++;
        }
        IJ.showStatus("");
        IJ.showProgress(100, 100);
    }
    
    public Result setToResult(Result r){
        return setToResult(r, true);
    }
    
    public Result setToResult(Result r, boolean updateSubRun){
        r.add(getResult(updateSubRun));
        return r;
    }
    
    public Result getResult(){
        return getResult(true);
    }
    
    /**
     * When a lineage exists, the lineage's result is returned instead of per-trajectory rows.
     */
    public Result getResult(boolean updateSubRun){
        if(lineage != null){
            return lineage.getResult(true, true);
        }else{
            Result r = new Result(getTitle(getIndex()), getIcon());
            String t = getTitle();
            TimeParticle [] tp = toArray();
            int n = tp.length, k=0;
            for(TimeParticle t1:tp){
                IJ.showStatus(t + " result :" + (k + 1) + "/" + n);
                t1.setToResult(r, updateSubRun);
                k++;
            }
            IJ.showStatus("");
            IJ.showProgress(100, 100);
            return r;
        }
    }
    
    public Result setListToResult(){
        Result r = new Result();
        setListToResult(r);
        return r;
    }
    

    /**
     * Adds one summary row. A negative value with t2 present makes TOTAL t2[0]. A negative x is
     * labelled "total"; otherwise the slice is 1-based, so x=0 gives "1". A non-empty t2 needs at
     * least seven entries, and t3 is written from index 1.
     */
    public void setListToResult(final Result r, int value, int x, int [] t2, int [] t3){
        Data ls = new Data();
        ls.set("TOTAL", value < 0 && t2 != null  ? t2[0] : value);
        ls.set("A_Slice", x < 0 ? "total" : Integer.toString(x+1));
        if(t2 != null && t2.length > 0){
            ls.set("TOTAL_RELEVANT", t2[0]);
            ls.set("MOVING", t2[1]);
            ls.set("DIFFUSING", t2[2]);
            ls.set("MOVING_CONFINED", t2[3]);
            ls.set("DIFFUSING_CONFINED", t2[4]);
            ls.set("IMMOBILE", t2[5]);
            ls.set("MIXED", t2[6]);
        }
        if(t3 != null && t3.length > 0){
            for(int i = 1; i < t3.length; i++){
                ls.set("TIMETYPE" + i, t3[i]);
            }
        }
        r.add(ls);
    }    

    /**
     * One overall row, then one row per slice. The per-slice TOTAL comes from totalCount[0], which
     * counts every entry, not only the trajectories present in that slice.
     */
    public void setListToResult(final Result r){
        setListToResult(r, this.size(), -1, this.displacementTypeCount, this.typeCount);
        for(int x = 0; x < this.slice(); x++){
            setListToResult(r, this.totalCount != null ? totalCount[0][x] : -1, x, this.sDisplacementTypeCount != null ? sDisplacementTypeCount[x] : null, this.sTypeCount != null ? sTypeCount[x] : null);
        }
    }

    public void setSubTimeParticle(int index, int channel, Parameter parameter){
        for(TimeParticle tp : toArray()){
            tp.setSubTimeParticle(index, channel, parameter);
        }
    }
    
    /**
     * Applies the property to every non-null trajectory, active or not.
     */
    public void setProperty(String title, Object value){
        for(TimeParticle tp: toArray()){
            if(tp != null){
                tp.setProperty(title, value);
            }
        }
    } 
        
    public void setType(Parameter parameter){
        setType(parameter.tracking.typeTitles, parameter.tracking.typeCriteria, parameter.tracking.typeColors);
    }

    /**
     * Types are assigned only to active trajectories.
     */
    public void setType(String [] title, String [] criterium, Color [] color){
        for(TimeParticle tp : toArray()){
            if(tp != null && tp.isActive()){
                tp.setType(title, criterium, color);
            }
        }
    }

    public void setFlag(Parameter parameter){
        setFlag(parameter.tracking.flagTitles, parameter.tracking.flagCriteria, parameter.tracking.flagColors);
    }
    
    /**
     * Flags are assigned only to active trajectories.
     */
    public void setFlag(String [] flag, String [] criterium, Color [] color){
        for(TimeParticle tp : toArray()){
            if(tp != null && tp.isActive()){
                tp.setFlag(flag, criterium, color);
            }
        }
    }

    /**
     * Index 0 counts active trajectories overall and per slice; indices 1 to 7 count displacement
     * types. Types at or below 0 are skipped in the overall count but not in the per-slice count.
     */
    public void setDisplacementTypeCount(){
        displacementTypeCount = new int[TimeParticle.DISPLACEMENT_TYPE_NAME.length];
        Arrays.fill(displacementTypeCount, 0);
        sDisplacementTypeCount = new int [slice()][displacementTypeCount.length];
        totalCount = new int [2][slice()];
        for(TimeParticle tp : toArray()){
            if(tp != null && tp.isActive()){
                ++displacementTypeCount[0];
                // The argument -1 asks for the trajectory's overall displacement type rather than
                // its type at a slice.
                int i = tp.getTypeDisplacement(-1);
                if(i > 0){
                    ++displacementTypeCount[i];
                }
            }
        }
        for(int k = 0; k < slice(); k++){
            Arrays.fill(sDisplacementTypeCount[k], 0);
            for(TimeParticle tp : toArray()){
                // Counted for every entry on every slice, so with 3 entries and 5 slices each cell
                // of row 0 is 3.
                ++totalCount[0][k];
                if(tp != null && k >= tp.sliceStart && k<= tp.sliceEnd && tp.isActive()){
                    ++totalCount[1][k];                    
                    ++sDisplacementTypeCount[k][0];
                    // Uses the type at slice k, which indexes this slice's row directly.
                    ++sDisplacementTypeCount[k][tp.getTypeDisplacement(k)];
                }
            }
        }
    }

    public void log(){
        IJ.log(">" + toString());    
        log(this.toString(), this.timeParticle);
    }
    
    /**
     * Logs each trajectory with its position in the list.
     */
    public static void log(String title, ArrayList<TimeParticle> tp){
        IJ.log(">" + title);
        int index = 0;
        for(TimeParticle t : tp){
            IJ.log(index + ">" + t.toString());
            index++;
        }    
    }
    
    public TimeParticle[] toArray(){
        return toArray(false);
    }    
    
    /**
     * Returns a snapshot array, so callers can add or remove during iteration. actifOnly drops
     * null and inactive entries; otherwise nulls are kept.
     */
    public TimeParticle[] toArray(boolean actifOnly){
        if(actifOnly){
            final ArrayList<TimeParticle> al = new ArrayList<TimeParticle>();
            for(TimeParticle tp: timeParticle){
                if(tp != null && tp.isActive()){
                    al.add(tp);
                }
            }
            return al.toArray(new TimeParticle[0]);
        }else{
            return timeParticle.toArray(new TimeParticle[0]);
        }
    }
    
    public TimeParticle[] toArray(int slice){
        return toArray(slice, false);
    }     

    /**
     * A slice of 0 or more always keeps only active trajectories spanning it, whatever actifOnly
     * says; a negative slice falls back to toArray(actifOnly).
     */
    public TimeParticle[] toArray(int slice, boolean actifOnly){
        if(slice >= 0){
            ArrayList<TimeParticle> al = new ArrayList<TimeParticle>();
            for(TimeParticle tp: this.toArray()){
                if(tp != null && tp.isActive() && slice >= tp.sliceStart && slice <= tp.sliceEnd){
                    al.add(tp);
                }
            }
            return al.toArray(new TimeParticle[0]);
        }else{
            return toArray(actifOnly);
        }
    }
  
    /**
     * Keeps only TimeParticle elements, so mixed selections from the UI can be passed in.
     */
    public static TimeParticle [] toArray(Object [] o){
        ArrayList<TimeParticle> tp = new ArrayList<TimeParticle>();
        for(Object o1 : o){
            if(o1 instanceof TimeParticle){
                tp.add((TimeParticle)o1);
            }
        }
        return tp.toArray(new TimeParticle[0]);
    }
    
    /**
     * Copies the transient list into the serialized field before default writing.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException{
        this.timeParticleTemp = toArray();
        oos.defaultWriteObject();
    }   

    /**
     * Rebuilds the transient list and listener list. editModel comes back null, so the next
     * getModel call creates and registers a new one.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            ois.defaultReadObject(); 
            this.listListener = new ArrayList<ListListener>();
            this.timeParticle = new ArrayList<TimeParticle>(Arrays.asList(this.timeParticleTemp));
    }   
    
    @Override
    public PanelTreeNode getPanelTree(){
        return new PanelTreeNode(getTitle(getIndex()), getEditPanel(false), getIcon());
    }    

    @Override
    public EditListPanel getEditPanel(boolean advanced){
        return new EditListOfTimeParticlePanel(this, advanced);
    }    
    
    @Override
    public Icon getIcon(){
        // Loads the icon as a resource relative to this class's package.
        return new ImageIcon(getClass().getResource("TimeParticle.gif"));
    }    
    
    public ImPlus [] getImages(){
        return getParameters().getImages();
    }
    
    public Parameter getParameters(){
        return getParameters(false);
    }
    
    /**
     * Parameters are always owned by the source particle list.
     */
    public Parameter getParameters(boolean actifOnly){
        return this.particles.getParameters(actifOnly);
    }
           
    /**
     * Pushes the active parameter set to each active trajectory.
     */
    public void updateParameters(){
        Parameter parameter = getParameters(true);
        for(TimeParticle tp : timeParticle){
            if(tp != null && tp.isActive()){
                tp.setParameters(parameter);
            }
        }
    }
    
    /**
     * Creates a new panel on each call and keeps it, so updateParametersPanel can use it later.
     */
    public ParameterPanel getParametersPanel(MicrobeJFrame mjf){
        pParameters = new TimeParticlePanel(null);
        pParameters.setParameters(getParameters());
        return pParameters;
    }

    /**
     * Does nothing until getParametersPanel has created a panel.
     */
    public void updateParametersPanel(){
        if(pParameters != null){
            pParameters.getParameters(getParameters());
        }
    }    
    
    public void setParameters(Property parameters){
        this.particles.setParameters(parameters);
    }    
    
    /**
     * The panel is read first, so set() rebuilds the trajectories with its current values.
     */
    public void reset(){
        updateParametersPanel();
        clear();
        set();
    }
    
    /**
     * Images not listed in the parameters get an empty overlay.
     */
    public Overlay getImOverlay(ImPlus ip, boolean detailed){
        return getParameters().contains(ip) ? getOverlay(getParameters(), detailed) : new Overlay();
    }
    
    /**
     * Exposes only active trajectories to callers that handle plain objects.
     */
    public Object [] toObjectArray(){
        return toArray(true);
    }
    
    public Object [] toObjectArray(int slice){
        return toArray(slice, true);
    }
    
    /**
     * Each removal fires its own change event, and the result is always true.
     */
    public boolean removeAndUpdate(Object [] toBeRemoved){
        for(Object o : toBeRemoved){
            if(o instanceof TimeParticle){
                remove((TimeParticle)o);
            }
        }
        return true;
    }
    
    public void setActive(boolean active){
        for(TimeParticle tp: toArray()){
            if(tp != null){
                tp.setActive(active);
            }
        }
    }    

    /**
     * Returns the live list, so changes made through it bypass the change events.
     */
    @Override
    public ArrayList<? extends EditListItem> getListItem(){
        return timeParticle;
    }
    
    @Override
    public void updateChildList(){}

    /**
     * Created once and registered as a listener only at creation, so it is never subscribed twice.
     */
    @Override
    public EditListTableModel getModel(){
        if(editModel == null){
            editModel = new EditListTableModel(this);
            addListListener(editModel);
        }
        return editModel;
    }
    
    @Override
    public void addListListener(ListListener listener){
        listListener.add(listener);
    }

    @Override    
    public void removeListListener(ListListener listener){
        listListener.remove(listener);
    }
    
    /**
     * Notifies every listener regardless of isSilent.
     */
    @Override
    public void fireListChanged(){
        for(ListListener listener: listListener){
            listener.listChanged();
        }
    }
    
    @Override    
    public void fireListOverlayChanged(){
        for(ListListener listener: listListener){
            listener.listOverlayChanged();
        }
    }    

    /**
     * Returns the previous flag, so callers can restore it after nested edits.
     */
    @Override
    public boolean setSilent(boolean silent){
        final boolean s = this.isSilent;
        this.isSilent = silent;
        return s;
    }

    @Override
    public boolean isSilent(){
        return isSilent;
    }  
    
    /**
     * Objects that are not TimeParticle are ignored.
     */
    @Override    
    public void addObject(Object o){
        if(o instanceof TimeParticle){
            add((TimeParticle)o);
        }
    }
    
    /**
     * Edits the list directly, then fires one change event for all the removals.
     */
    @Override
    public void removeObject(ArrayList<Object> objects){        
        for(Object o : objects){
           if(o instanceof TimeParticle){
               timeParticle.remove((TimeParticle)o);
           }
        }
        fireListChanged();
    }
    
    /**
     * Replaces any existing lineage with one rebuilt from the current list.
     */
    public void setLineage(){
        lineage = new ListOfLineage(this);
        lineage.setLineage();
    }
    
    /**
     * Holds the scored candidate links for one findPairs call.
     */
    class Correlation{
    
        private ArrayList<Pair> pair; 
    
        public Correlation(){
            pair = new ArrayList<Pair>();
        }
        
        public void add(TimeParticle tp1, TimeParticle tp2, double d){
            add(new Pair(tp1, tp2, d));
        }
        
        public void add(Pair p){
            pair.add(p);
        }
        
        public boolean isEmpty(){
            return pair.isEmpty();
        }
        
        public void remove(Pair p){
            pair.remove(p);
        }

        /**
         * Keeps only the pairs that share neither trajectory with p, so p itself is removed too.
         */
        public void removeAll(Pair p){
            ArrayList<Pair> al = new ArrayList<Pair>();
            for(Pair p1 : pair){
                if(!p1.contains(p.tp1) && !p1.contains(p.tp2)){
                    al.add(p1);
                }
            }
            pair = al;
        }
        
        /**
         * Matches the ordered pair, with tp1 as the end trajectory and tp2 as the start.
         */
        public boolean contains(TimeParticle tp1, TimeParticle tp2){
            for(Pair p : pair){
                if(p.contains(tp1, tp2)){
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Ascending by coefficient, so getFirstPair returns the lowest-scored link.
         */
        public void sort(){
            Collections.sort(pair);
        }

        public Pair getFirstPair(){
            if(pair.size() > 0){
                return pair.get(0);
            }
            return null;
        }
        
        public boolean contains(Pair p){
            return pair.contains(p);
        }        
        
        public void log(){
            IJ.log(">>" + this.toString());
            for(Pair p : pair){
                IJ.log(">" + p.toString());
            }
        }
    }
    
    /**
     * One candidate link: end trajectory tp1, start trajectory tp2 and their coefficient.
     */
    class Pair implements Comparable{
    
        private final TimeParticle tp1;
        private final TimeParticle tp2;
        private final double coefficient;
        
        public Pair(TimeParticle e, TimeParticle s, double d){
            tp1 = e;
            tp2 = s;
            coefficient = d;
        }
        
        /**
         * Appends the start trajectory into the end trajectory and returns it, so the caller can
         * drop it from the candidates.
         */
        public TimeParticle valids(){
            tp1.set(tp2);
            return tp2;
        }
        
        /**
         * Null arguments never match.
         */
        public boolean contains(TimeParticle t1, TimeParticle t2){
            return t1 != null && t2 != null ? t1.equals(this.tp1) && t2.equals(this.tp2) : false;
        }

        public boolean contains(TimeParticle tp){
            return tp != null ? tp.equals(tp1) || tp.equals(tp2) : false;
        }
        
        @Override
        public boolean equals(Object o){
            if(o instanceof Pair){
                Pair p = (Pair)o;
                return p.tp1.equals(tp1) || p.tp2.equals(tp2);
            }else{
                return false;
            }
        }
        
        @Override
        public int compareTo(Object o){
            if(o instanceof Pair){
                Pair p = (Pair)o;
                if(coefficient < p.coefficient){
                    return -1;
                }else if(coefficient > p.coefficient){
                    return 1;
                }else{
                    return 0;
                }
            }else{
                return -1;
            }
        }
        
        @Override
        public String toString(){
            return coefficient + " : " + tp1 + " / " + tp2;
        }
    }    

    @Override
    public String toString(){
        return super.toString().replace("iu.ducret.MicrobeJ.", "") + "[" + size() + "]";
    }
    
}
