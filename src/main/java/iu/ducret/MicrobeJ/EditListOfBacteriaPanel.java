/*
 * Provides the bacteria-specific editing panel, which replaces the generic particle tools with
 * eight tools: enable, cut, join, cancel segmentation, set type, flip poles, flip sides and
 * add/remove septum. Overlay clicks inside a bacterium, handled by overlayAction or mouseAction,
 * produce a transversal line or the ROI of an existing feature under the pointer. That ROI is kept
 * in shared state and later used by the cut and septum tools. It also decides whether those tools
 * are enabled. Tool actions first read the selected table rows, then call the list, then reselect
 * the resulting particles and clear the active ROI.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;

import java.awt.Color;

public class EditListOfBacteriaPanel extends EditListOfParticlePanel{
/**
 * Line across a bacterium at the last clicked point, or the ROI of the feature found there. Reset
 * to null on every overlay or mouse event, so the cut and septum tools only use a line from the
 * latest click.
 */
private Roi activeTransversalRoi;
/**
 * Feature found under the last click, or null when none was within reach. It is only read by the
 * septum tool, which toggles removal or addition depending on whether this is a Septum.
 */
private Particle activeFeature;
    /**
     * Defaults to showing the import/export controls.
     */
    public EditListOfBacteriaPanel(ListOfBacteria p_list){
        this(p_list, true);
    }

    public EditListOfBacteriaPanel(ListOfBacteria p_list, boolean p_importExport){
        // The parent constructor builds its six generic tools and calls the overridden
        // updateTools(0) before this body runs, while this class's fields are still null.
        // initTools and initTypeButton are then called again so that the type wheel acts on
        // position 4 of this eight-tool set.
        super(p_list, p_importExport);
        EditTool[] tools=new EditTool[]{new EditTool("accept_mini", "Enable the Particle(s)", "E"),
                        new EditTool("cut", "Segment the Particle(s)", "C"),
                        new EditTool("join", "Join The Particle(s)", "J"),
                        new EditTool("remove", "Cancel Segmentation", "Z"),
                        new EditTool("type_mini", "Define the Cell Type (Turn the mouseWheel to define type number)", "T"),
                        new EditTool("flipPole", "Flip the Poles of the Particle(s)", "P"),
                        new EditTool("flipSide", "Flip the Sides of the Particle(s)", "L"),
                        new EditTool("addSeptum", "Add/Remove a Septum", "S")};
        initTools(tools);
        initTypeButton();
    }

    @Override
    public void updateTools(int p_selectedRowCount){
        // The parent sets the state of positions 0–5; positions 1 and 5 are then overridden here,
        // because position 5 is flip poles in this panel rather than flip Z-position.
        super.updateTools(p_selectedRowCount);
        boolean ret=listOfParticle!=null;
        // Cutting needs both a selection and a line to cut along, taken either from a click inside
        // a bacterium or from an ROI the user drew.
        setToolActive(1, ret && p_selectedRowCount>0
                && (activeTransversalRoi!=null || activeRoi!=null));
        setToolActive(5, ret && p_selectedRowCount>0);
        setToolActive(6, ret && p_selectedRowCount>0);
        // The septum toggle needs a transversal line, because that line becomes the new septum's
        // ROI.
        setToolActive(7, ret && p_selectedRowCount>0 && activeTransversalRoi!=null);
    }

    @Override
    public void toolAction(int p_indice){
        // Case numbers are the tool position plus one. Cases 1, 3, 4 and 5 (enable, join, cancel
        // segmentation, type) have the same meaning as in the parent, so they are delegated to it.
        switch(p_indice){
            case 1:
            case 3:
            case 4:
            case 5:
                super.toolAction(p_indice);
                break;
            case 2: // cut
                if(listOfParticle!=null){
                    if(activeRoi!=null || activeTransversalRoi!=null){
                        // For example, after a click inside a bacterium with no drawn ROI,
                        // activeRoi is null, so the transversal line is used and the flag is true.
                        // If the user drew a different ROI, that ROI is used and the flag is
                        // false.
                        boolean isLineRoi = activeRoi==null || activeRoi.equals(activeTransversalRoi);
                        Roi[] splitLines=isLineRoi ? new Roi[]{activeTransversalRoi} : new Roi[]{activeRoi};
                        Particle[] segmentedBacteria=listOfParticle.segment(getSelectedParticles(), splitLines, isLineRoi);
                        table.selectRows(segmentedBacteria);
                        clearActiveRoi();
                    }
                }
                break;
            case 6: // flip poles
                if(listOfParticle!=null){
                    // Each selected particle's poles are swapped by the list, and the particles it
                    // returns are then reselected.
                    Particle[] segmentedBacteria=listOfParticle.flipPoles(getSelectedParticles());
                    table.selectRows(segmentedBacteria);
                    clearActiveRoi();
                }
                break;
            case 7: 
                if(listOfParticle!=null){
                    Particle[] segmentedBacteria=listOfParticle.flipSides(getSelectedParticles());
                    table.selectRows(segmentedBacteria);
                    clearActiveRoi();
                }
                break;
            case 8: 
                if(listOfParticle!=null){
                    if(activeTransversalRoi!=null){
                        Particle[] particles = getSelectedParticles();
                        // Only the first selected particle receives or loses the septum.
                        Particle bacteria = particles.length>0 ? particles[0] : null;
                        if(bacteria!=null){
                            // When the click landed on an existing Septum, it is removed.
                            // Otherwise a new Septum named "s" is added along the transversal line
                            // on the bacterium's slice, in feature list 0.
                            if(activeFeature!=null && activeFeature instanceof Septum)
                                bacteria.removeFeature(0, activeFeature);
                            else
                                bacteria.addFeature(0, new Septum ("s", activeTransversalRoi,
                                    bacteria.getSlice(), 0.0, 0, bacteria.getParameters()), bacteria.getParameters());
                            // Only a feature changed, not the particle list, so the overlay is
                            // told to redraw explicitly.
                            listOfParticle.fireListOverlayChanged();
                            table.selectRow(bacteria);
                            clearActiveRoi();
                        }
                    }
                }
                break;
        }      
    }
    
    @Override
    public void overlayAction(OverlaySelectionEvent p_changeEvent) {
        // Cleared first so that any event that is not a valid click inside a bacterium leaves the
        // cut and septum tools without a line.
        activeTransversalRoi=null;
        if(p_changeEvent.getSelectedItemCount()==1){
            Object o=p_changeEvent.getSelectedItem(0);
            if(o instanceof Bacteria){
                Bacteria f=(Bacteria) o;
                FloatPoint p=p_changeEvent.getStartPosition();
                // Only bacteria that are relevant, have mode 2 or higher and contain the press
                // point can get a transversal line.
                if(f.isRelevant()&&f.getMode()>=2&&f.contains(p.x, p.y)){
                    // The event is consumed so that the overlay does not also treat this press as
                    // a plain selection.
                    p_changeEvent.consume();
                    // Feature list 0 is searched within a distance of 2.0 of the press point.
                    Particle[] features=f.getFeature(0, p.x, p.y, 2.0);
                    activeFeature=features.length > 0 ? features[0] : null;
                    if(activeFeature!=null){
                        // An existing feature is shown in yellow so that it can be told apart from
                        // a new transversal line.
                        activeTransversalRoi=activeFeature.getRoi();
                        activeTransversalRoi.setStrokeColor(Color.yellow);
                    }
                    else{
                        activeTransversalRoi=f.getTransversalRoi(p.x, p.y);
                        // A new transversal line is drawn in green.
                        activeTransversalRoi.setStrokeColor(Color.green);
                    }
                    // The chosen ROI is handed back through the event so that it appears on the
                    // image.
                    p_changeEvent.setRoi(activeTransversalRoi);
                    table.selectRow(f);
                }
            }
        }
    }

    /**
     * Works like overlayAction for a single selected object, returning the ROI to show or null.
     * Containment is tested at the mouse coordinates, while features and the transversal line are
     * looked up at p_x, p_y.
     */
    public Roi mouseAction(Object[] p_selection, double p_x, double p_y, double p_mouseX, double p_mouseY){
        activeTransversalRoi=null;
        if(p_selection.length==1){
            Particle particle=(Particle) p_selection[0];
            if(particle instanceof Bacteria){
                boolean contains=particle.isRelevant() && particle.contains(p_mouseX, p_mouseY);
                if(contains){
                    // Both feature lists are searched; a hit in list 0 takes priority over one in
                    // list 1.
                    Particle[] featureA=particle.getFeature(0, p_x, p_y, 2.0);
                    Particle[] featureB=particle.getFeature(1, p_x, p_y, 2.0);
                    activeFeature=featureA.length > 0 ? featureA[0] : 
                        (featureB.length > 0 ? featureB[0] : null);
                    if(activeFeature!=null){
                        activeTransversalRoi=activeFeature.getRoi();
                        activeTransversalRoi.setStrokeColor(Color.yellow);
                    }
                    else{
                        // The transversal line keeps its existing stroke colour here, unlike in
                        // overlayAction.
                        activeTransversalRoi=particle.getTransversalRoi(p_x, p_y);
                    }
                    return activeTransversalRoi;
                }
            }
        }
        // Null means no line applies: the selection is not a single relevant bacterium containing
        // the point.
        return null;
    }
}
