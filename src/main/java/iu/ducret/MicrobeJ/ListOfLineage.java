package iu.ducret.MicrobeJ;

import ij.gui.Overlay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The lineages of a list of tracks: one Lineage per root track, built from the tracks'
 * parent/child links. A root without children is a lineage of its own, so every track belongs to
 * one lineage.
 */
public class ListOfLineage implements Serializable {

    private final ListOfTimeParticle timeParticles;
    private final ArrayList<Lineage> lineages;

    public ListOfLineage(ListOfTimeParticle timeParticles) {
        this.timeParticles = timeParticles;
        this.lineages = new ArrayList<Lineage>();
    }

    /**
     * Active tracks by start slice, so that mothers are met before their daughters.
     */
    private ArrayList<TimeParticle> getTracks() {
        TimeParticle[] tp = timeParticles.toArray(true);
        // Sorting by start slice makes roots and their numbers follow time order.
        ListOfTimeParticle.sort(tp);
        return new ArrayList<TimeParticle>(Arrays.asList(tp));
    }

    /**
     * Finds the daughters of every track anew: each track not yet claimed as a daughter is a root
     * and its descendants are searched from it (TimeParticle.setLineage marks the tracks it
     * visits).
     */
    public void setLineage() {
        ArrayList<TimeParticle> tracks = getTracks();
        // Every track starts unclaimed. A track that an earlier root's search reached is then
        // passed over as a root.
        for (TimeParticle t : tracks)
            t.lineageActive = true;
        // Cleared after the reset, so numbering starts again at 1.
        lineages.clear();
        for (TimeParticle root : tracks)
            if (root.lineageActive) {
                root.setLineage(tracks, true);
                add(root);
            }
    }

    /**
     * Rebuilds the lineages from the current links, after they were edited by hand. New Lineage
     * objects are needed, since each caches its list of tracks.
     */
    public void updateLineage() {
        ArrayList<TimeParticle> tracks = getTracks();
        lineages.clear();
        for (TimeParticle root : tracks)
            if (root.lineageParent == null || !tracks.contains(root.lineageParent))
                add(root);
    }

    private void add(TimeParticle root) {
        // The title must not be empty. For example, "Bacteria" makes the third lineage "lb3".
        String prefix = "l" + timeParticles.particles.getTitle().substring(0, 1).toLowerCase();
        lineages.add(new Lineage(prefix + (lineages.size() + 1), root));
    }

    public Overlay setToOverlay(Overlay overlay, Parameter p) {
        for (Lineage lineage : lineages)
            if (lineage.isActive())
                lineage.setToOverlay(overlay, p);
        return overlay;
    }

    public Result getResult(boolean all, boolean txt) {
        // For example, "Bacteria" gives the title "BLineages".
        String title = timeParticles.particles.getTitle().substring(0, 1).toUpperCase() + "Lineages";
        Result result = new Result(title, MJ.getIcon("lineage"));
        for (Lineage lineage : lineages)
            if (lineage.isActive())
                lineage.setToResult(result, all, txt);
        return result;
    }
}
