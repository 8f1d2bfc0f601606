package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.gui.Overlay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * ListOfSubParticle holds an array of ListOfParticle, the purpose of
 * ListOfSubParticle is to group objects of types ListOfParticle for a set of
 * associated ROIs (subRegions) that contain information about binary mask
 * such as Centroid, Spot position, Association, etc.
 */
public class ListOfSubParticle implements Serializable {

    /**
     * Sub-regions ListOfParticle
     */
    public ListOfParticle[] listParticles;
    /**
     * Parent Particle or ListOfParticle
     */
    public Object parent;
    /**
     * set to 'true' to compute colocalization for sub-regions
     */
    private boolean colocalization;
    /**
     * distance threshold used to compute colocalization between sub-regions
     */
    private double colocalizationThreshold;
    /**
     * special channel index to define any channel
     */
    public static final int ALL_INDEX = -1;

    /**
     * Class constructor
     */
    public ListOfSubParticle() {
        // A list with no parent: clear() and toAssociation() then skip all association handling.
        this(null);
    }

    /**
     * Class constructor
     * 
     * @param parent
     *            Parent Particle or ListOfParticle
     */
    public ListOfSubParticle(Object parent) {
        this.parent = parent;
        listParticles = new ListOfParticle[0];
        colocalization = false;
        colocalizationThreshold = 0;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /**
     * Grows the array to i + 1 slots and never shrinks it. For example, length 2 and i = 4 gives
     * length 5, with slots 2 to 4 null. Any read or write index goes through here first.
     */
    private void setIndex(int i) {
        listParticles = (i >= listParticles.length) ? Arrays.copyOf(
                listParticles, i + 1) : listParticles;
    }

    /**
     * Return number of sets of sub-regions in this list
     * 
     * @return
     */
    public int size() {
        // Counts slots, including null ones, so it can be larger than the number of sets actually
        // filled.
        return listParticles.length;
    }

    /**
     * Return number of sub-region in one given set of sub-region
     * 
     * @param index
     *            set of sub-regions index
     * @return
     */
    public int size(int index) {
        if (isNotNull(index))
            return get(index).size();
        return 0;
    }

    private boolean isNotNull(int index) {
        return (index >= 0 && index < listParticles.length && listParticles[index] != null);
    }

    /**
     * Return true if no sub-region have been found; else return false
     * 
     * @return
     */
    public boolean isEmpty() {
        // Also true when there are no slots, or when every slot is null or holds an empty list.
        for (ListOfParticle p : listParticles)
            if (p != null && p.size() > 0) {
                return false;
            }
        return true;
    }

    /**
     * Add a sub-region of type Particle, at a specific index, and put it into
     * channel 0
     * 
     * @param index
     *            sub-region index
     * @param p
     *            sub-region
     */
    public void put(int index, Particle p) {
        put(index, 0, p);
    }

    /**
     * Add sub-region of type Particle at a specific index, and put it at a
     * specific channel
     * 
     * @param index
     *            sub-region index
     * @param channel
     *            sub-region channel
     * @param p
     *            sub-region
     */
    public void put(int index, int channel, Particle p) {
        // The array grows even when p is null, although nothing is stored then.
        setIndex(index);
        if (p != null) {
            // A null or empty slot is replaced by a fresh list from p.newList(). A non-empty list
            // is kept and p is added to it.
            listParticles[index] = (listParticles[index] == null || listParticles[index] != null && listParticles[index].size() == 0) ? p
                    .newList() : listParticles[index];
            listParticles[index].setIndex(index);
            listParticles[index].put(channel, p);
        }
    }

    /**
     * Add a new listParticles at a specific set of sub-region index
     * 
     * @param index
     *            sub-region index
     * @param ln
     *            listParticles
     */
    public void put(int index, ListOfParticle ln) {
        // Merges into an existing list instead of replacing it. set() is used only when the slot
        // is empty.
        setIndex(index);
        if (listParticles[index] != null) {
            listParticles[index].add(ln);
        } else
            set(index, ln);
    }

    /**
     * Add sub-regions in ROI array at a specific set of sub-region index, and
     * in channel 0
     * 
     * @param index
     *            set of sub-region index
     * @param p
     *            sub-region
     */
    public void put(int index, Particle[] p) {
        put(index, 0, p);
    }

    /**
     * Add sub-regions in ROI array at a specific set of sub-region index, and
     * in channel c
     * 
     * @param index
     * @param c
     * @param p
     */
    public void put(int index, int c, Particle[] p) {
        for (Particle e : p) {
            put(index, c, e);
        }
    }

    /**
     * Add Particles in ArrayList at a specific set of sub-region index, and in
     * channel 0
     * 
     * @param index
     *            sub-region index
     * @param p
     *            sub-region
     */
    public void put(int index, ArrayList<Particle> p) {
        put(index, 0, p);
    }

    public void put(int index, int channel, ArrayList<Particle> p) {
        put(index, channel, p.toArray(new Particle[0]));
    }

    /**
     * Add sub-objects from another ListOfSubParticle to this ListOfSubParticle
     * object
     * 
     * @param ln
     */
    public void put(ListOfSubParticle ln) {
        // This local array shadows the field. get(i) creates any missing target list before
        // merging into it.
        ListOfParticle[] listParticles = ln.listParticles;
        for (int i = 0; i < listParticles.length; i++)
            if (listParticles[i] != null)
                get(i).put(listParticles[i]);
    }

    public void setFilter(int index, Parameter parameter) {
        if (isNotNull(index))
            listParticles[index].setParameters(parameter);
    }

    /**
     * Remove ListOfParticle at index
     * 
     * @param index
     *            Set of sub-regions index
     * @return
     */
    public ListOfParticle remove(int index) {
        // Asking for an index beyond the end grows the array and returns null.
        setIndex(index);
        ListOfParticle ln = listParticles[index];
        listParticles[index] = null;
        return ln;
    }

    /**
     * Remove Particle p at index
     * 
     * @param i
     *            Set of sub-regions index
     * @param p
     *            Sub-region
     */
    public boolean remove(int i, Particle p) {
        setIndex(i);
        return listParticles[i].remove(p);
    }

    /**
     * Remove Particle p from every ListOfParticle
     * 
     * @param p
     *            Sub-region
     */
    public boolean remove(Particle p) {
        boolean b = false;
        for (ListOfParticle list : listParticles)
            if (list != null)
                b |= list.remove(p);
        return b;
    }

    /**
     * Remove all sub-regions from every set of sub-region (ListOfParticle)
     */
    public void clear() {
        for (int i = 0; i < size(); i++)
            clear(i);
    }

    /**
     * Discard set of sub-region at index. Delete sub-region from ListOfParticle
     * 
     * @param index
     */
    public void clear(int index) {
        if (isNotNull(index)) {
            // Links to the parent particle are removed while the list still holds its members.
            // Clearing first would leave nothing to unlink.
            if (parent instanceof Particle)
                ListOfSubParticle.removeAssociationWith(toList(index),
                        (Particle) parent);
            get(index).clear();
        }
    }

    /**
     * Set a complete set of sub-region (ListOfParticle) at index. The older set
     * of sub-region in ListOfParticle will be replaced by this new set of
     * sub-region
     * 
     * @param index
     * @param ln
     */
    public void set(int index, ListOfParticle ln) {
        setIndex(index);
        // ln must not be null. The list is told its own slot index before it is stored.
        ln.setIndex(index);
        listParticles[index] = ln;
    }

    /**
     * Set sub-region for a parent particle, and apply following parameters to
     * it
     * 
     * @param index
     * @param p
     * @param pr
     */
    public void set(int index, Particle p, Parameter pr) {
        if (p != null)
            set(index, p.getList(), pr);
    }

    /**
     * Set complete set of sub-region (ListOfParticle) of parent particle (or
     * set of particles) and apply following parameters settings
     * 
     * @param index
     * @param ln
     * @param pr
     */
    public void set(int index, ListOfParticle ln, Parameter pr) {
        if (ln != null) {
            if (parent instanceof ListOfParticle) {
                ln.setParent((ListOfParticle) parent);
                set(index, ln);
                // The flag and the threshold only accumulate over calls. Once any set asks for
                // colocalization it stays on, and the largest distance wins.
                colocalization = colocalization || pr.getB("COLOCALIZATION", false);
                colocalizationThreshold = Math.max(colocalizationThreshold,
                        pr.getD("COLOCALIZATION_DISTMAX", 0));
                if (ln.size() > 0) {
                    int slice = ln.slice();
                    // Associations are rebuilt one slice at a time, and progress is shown in the
                    // status bar. The status is cleared afterwards.
                    for (int s = 0; s < slice; s++) {
                        IJ.showStatus("Association (channel " + (index + 1)
                                + ") :" + (s + 1) + "/" + slice);
                        ln.updateListAssociation(s, index);
                    }
                    IJ.showStatus("");
                }
                get(index).updateNames();
            } else
                set(index, ln);
        }
    }

    /**
     * index is not used. This does nothing unless an earlier set() turned colocalization on.
     */
    public void updateColocalization(int index) {
        if (colocalization)
            setColocalization(colocalizationThreshold);
    }

    /**
     * Update associations of every set of sub-region for index 0
     */
    public void updateAssociation() {
        updateAssociation(0, parent);
    }

    /**
     * Update all associations for index
     * 
     * @param index
     */
    public void updateAssociation(int index) {
        updateAssociation(index, parent);
    }

    public void updateAssociation(int index, int other) {
        // ALL_INDEX means every set is associated with the parent. Any other index that is out of
        // range or empty does nothing.
        if (other == ListOfSubParticle.ALL_INDEX)
            updateAssociation(index, parent);
        else if (isNotNull(other))
            updateAssociation(index, get(other), parent);
    }

    public void updateAssociation(int index, Object other) {
        ListOfParticle[] listParticles = toArray();
        for (ListOfParticle list : listParticles)
            updateAssociation(index, list, other);
    }

    public void updateAssociation(int index, ListOfParticle list, Object other) {
        // Only a ListOfParticle counterpart is handled. A Particle or null does nothing here.
        if (other instanceof ListOfParticle) {
            ListOfParticle listOther = (ListOfParticle) other;
            ListOfAssociation.setAssociation(list.getIndex(),
                    list.getChannel(), listOther.toList(index),
                    list.toList(index), list.getParameters(),
                    listOther.getParameters());
        }
    }

    public static void filterAssociation(int index,
            ArrayList<Particle> listParticles, Parameter parameter) {
        for (Particle p : listParticles)
            p.filterAssociation(index, parameter);
    }

    /**
     * Return set of sub-region (type ListOfParticle) for a given index, and
     * create it if it is not found in ListOfSubParticle object.
     * 
     * @param index
     * @return
     */
    public ListOfParticle get(int index) {
        return get(index, true);
    }

    /**
     * Return set of sub-region (ListOfParticle) for a given index, and create
     * it if it is no found and <create> is set to true
     * 
     * @param index
     * @param create
     * @return
     */
    public ListOfParticle get(int index, boolean create) {
        // The array grows even when create is false. The result is then null if the slot was
        // empty.
        setIndex(index);
        listParticles[index] = (listParticles[index] == null && create) ? new ListOfParticle()
                : listParticles[index];
        return listParticles[index];
    }

    public ArrayList<Association> toAssociation(int index) {
        ArrayList<Association> list = new ArrayList<Association>();
        if (parent instanceof Particle) {
            // Uses create = false so that querying associations never adds empty sets.
            ListOfParticle ln = get(index, false);
            if (ln != null)
                for (Particle q : ln.toArray())
                    if (q != null) {
                        Association a = q.getAssociation((Particle) parent);
                        if (a != null)
                            list.add(a);
                    }
        }
        return list;
    }

    /**
     * Get sub-regions for set of sub-region at index
     * 
     * @param index
     * @return
     */
    public ArrayList<Particle> toList(int index) {
        return (isNotNull(index)) ? get(index).toList()
                : new ArrayList<Particle>();
    }

    /**
     * Get sub-regions for set of sub-region at index
     * 
     * @param index
     * @return
     */
    public Particle[] toArray(int index) {
        return (isNotNull(index)) ? get(index).toArray() : new Particle[0];
    }

    /**
     * Return every non-null set of sub-region (ListOfParticle) as an array
     * 
     * @return
     */
    public ListOfParticle[] toArray() {
        // Packs the non-null sets in their original order. For example, [a, null, b] gives [a, b].
        ListOfParticle[] array = new ListOfParticle[listParticles.length];
        int k = 0;
        for (ListOfParticle list : listParticles)
            if (list != null)
                array[k++] = list;
        return Arrays.copyOf(array, k);
    }

    public void setProperty(String key, Object value) {
        for (ListOfParticle list : listParticles)
            if (list != null)
                list.setProperty(key, value);
    }

    public Result getResult() {
        return setToResult(parent, new Result(), false);
    }

    public Result setToResult(Object other, Result result, boolean distance) {
        // When other is a particle, every set is reported. Otherwise only sets with no parent, or
        // whose association.result parameter is set, are reported.
        Particle p = other instanceof Particle ? (Particle) other : null;
        for (ListOfParticle list : toArray())
            if (p != null
                    || p == null
                    && (list.getParent() == null || list.getParameters().association.result)) {
                Result temp = list.getResult(p);
                // Results are stored by name, so two sets with the same name keep only the last
                // one.
                result.put(temp.getName(), temp);
                // Distance results need both a particle and distance = true.
                if (p != null && distance)
                    result.put(list.getTitle(list.getIndex()) + "_dist",
                            list.getDistanceResult(p));
            }

        return result;
    }

    public Overlay setToOverlay(Overlay overlay) {
        return setToOverlay(overlay, parent);
    }

    public Overlay setToOverlay(Overlay overlay, Object other) {
        ListOfRoi.copyOverlay(overlay, getOverlay(other));
        return overlay;
    }

    public Overlay getOverlay() {
        return getOverlay(null);
    }

    /**
     * other is not used. Empty sets are skipped.
     */
    public Overlay getOverlay(Object other) {
        Overlay overlay = new Overlay();
        for (ListOfParticle list : toArray())
            if (list.size() > 0)
                list.setToOverlay(overlay, null);
        return overlay;
    }

    public void setColocalization(double thr) {
        int n = size();
        if (n > 1) {
            // Each unordered pair is visited once. For example, n = 3 gives (0,1), (0,2) and
            // (1,2). Null slots take part as empty arrays.
            for (int i = 0; i < n - 1; i++)
                for (int j = i + 1; j < n; j++) {
                    ListOfParticle.setColocalization(toArray(i), toArray(j), thr);
                }
        }
    }

    static public void removeAssociationWith(ArrayList<Particle> particles,
            Particle target) {
        for (Particle p : particles)
            if (p != null)
                p.removeAssociationWith(target);
    }

    /**
     * Extract timeParticle from every set of sub-region
     */
    public void setTimeParticle() {
        for (int i = 0; i < size(); i++)
            setTimeParticle(i);
    }

    /**
     * Extract timeParticle from sub-region of type ListOfParticle
     * 
     * @param index
     */
    public void setTimeParticle(int index) {
        if (isNotNull(index))
            get(index).setTimeParticle();
    }

    public void log() {
        IJ.log(toString() + " [" + size() + "]");
        for (ListOfParticle list : toArray())
            list.log();
    }

    @Override
    public String toString() {
        // Drops the package prefix so log lines show only the class name and hash.
        return super.toString().replace("iu.ducret.MicrobeJ.", "");
    }
}
