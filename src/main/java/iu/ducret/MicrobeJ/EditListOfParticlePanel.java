/*
 * Connects a particle list to a button panel and to the image overlay, so that particles can be
 * enabled, cut, joined, unsegmented, typed, Z-flipped, added by click or ROI, and reshaped. Button
 * state is recomputed from the current selection in updateTools, and each toolAction calls the
 * list and then reselects the particles it returns. Overlay events go through handleOverlayEvent,
 * which acts as a small state machine. A double-click loads a particle's outline for editing, and
 * later events commit the edited boundary once the active ROI changes. Events outside that mode go
 * to overlayAction, which subclasses override.
 */
package iu.ducret.MicrobeJ;

import ij.gui.PolygonRoi;
import ij.gui.Roi;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JButton;

/***
* JPanel attached to a ListOfParticle object. It uses buttons to allow particle edition. 
*
*/
public class EditListOfParticlePanel extends EditListPanelTool{
/**
 * Same list as the one given to the parent panel, kept as the typed reference; setList updates
 * both.
 */
public ListOfParticle listOfParticle;

/**
 * Cell type applied by the type tool, kept between 1 and 6 by the mouse-wheel listener.
 */
private int typeIndex;
private JButton typeButton;
private Particle activeParticle;
/**
 * True between the double-click that opens a particle for editing and the event that commits its
 * new boundary.
 */
private boolean editActive;
private Roi activeParticleRoi;
/**
 * Last ROI seen while it still matched the edited outline; this ROI is what gets committed as the
 * new boundary.
 */
private Roi tempRoi;

    public EditListOfParticlePanel(ListOfParticle p_list){
        this(p_list, true);
    }

    public EditListOfParticlePanel(ListOfParticle p_list, boolean p_importExport){
        super(p_list, p_importExport);
        listOfParticle=p_list;
        EditTool[] tools=new EditTool[]{new EditTool("accept_mini", "Enable/Disable the Particle", "E"),
                            new EditTool("cut", "Segment the Particle", "C"),
                            new EditTool("join", "Join The Particle", "J"),
                            new EditTool("remove", "Cancel Segmentation", "R"),
                            new EditTool("type_mini", "Define the Cell Type (Turn the mouseWheel to define type number)", "T"),
                            new EditTool("flipZposition", "Flip the particle Z-position", "Z")};
        initTools(tools);
        initTypeButton();
        setAddState(true);
        updateTools(0);
    }

    @Override
    public void setList(EditList p_list){
        // The typed field is assigned before super.setList, so any updateTools triggered by the
        // parent already sees the new list.
        listOfParticle=(ListOfParticle) p_list;
        super.setList(p_list);
    }
    
    /**
     * Attaches the wheel handler to the tool at position 4 and resets the type to 1. Subclasses
     * call it again after installing their own tools.
     */
    public final void initTypeButton(){
        typeIndex=1;
        typeButton=getTool(4);
        typeButton.addMouseWheelListener(new MouseWheelListener(){

            @Override
            public void mouseWheelMoved(MouseWheelEvent p_event){
                // Wheel rotation is negated, so rolling away from the user raises the type. For
                // example, with type 2, a rotation of -1 gives 3, while a rotation of +3 gives -1,
                // which is clamped to 1.
                typeIndex+=-p_event.getWheelRotation();
                if (typeIndex < 1){
                    typeIndex = 1;
                }
                else if (typeIndex > 6){
                    typeIndex = 6;
                }
                // The icon is only swapped after a wheel move, to the image named "type" plus the
                // index.
                typeButton.setIcon(MJ.getIcon("type" + typeIndex));
            }
        });
    }
    
    @Override
    public void updateTools(int p_selectedRowCount){
        super.updateTools(p_selectedRowCount);
        boolean ret=listOfParticle!=null;
        boolean hasParent=false;
        boolean hasIrrelevant=false;
        // The flags come from the selected particles themselves, not from the row count; null
        // entries are skipped.
        for(Particle particle : getSelectedParticles()){
            if (particle!=null){
                if (particle.getParent() != null){
                    hasParent = true;
                }
                if (!particle.isRelevant()){
                    hasIrrelevant = true;
                }
            }
        }
        // Enabling is offered only when at least one selected particle is not relevant.
        setToolActive(0, ret && p_selectedRowCount > 0 && hasIrrelevant);
        setToolActive(1, ret && p_selectedRowCount > 0);
        // Joining needs at least two rows.
        setToolActive(2, ret && p_selectedRowCount > 1);
        // Cancelling segmentation is offered only when a selected particle has a parent.
        setToolActive(3, ret && p_selectedRowCount > 0 && hasParent);
        setToolActive(4, ret && p_selectedRowCount > 0);
        setToolActive(5, ret && p_selectedRowCount > 0);
    }    

    public Particle[] getSelectedParticles(){
        return ListOfParticle.toArray(getSelectedObject());
    }

    @Override
    public void toolAction(int p_indice){
        switch(p_indice){
            // Case numbers are the tool position plus one.
            case 1: // enable
                if(listOfParticle!=null){
                    for (Particle particle : getSelectedParticles()){
                        if (particle!=null){
                            // Sets the accepted flag to true on every non-null selected particle;
                            // the same particles are then reselected so the table refreshes them.
                            particle.setUserAccepted(true);
                        }
                    }
                    table.selectRows(getSelectedParticles());
                    clearActiveRoi();
                }
                break;
            case 2: // cut
                if(listOfParticle!=null){
                    if(activeRoi!=null){
                        Roi[] splitLines = {activeRoi};
                        // The user-drawn ROI is the only cut line, passed with the flag false, the
                        // same value the bacteria panel uses for drawn ROIs.
                        Particle[] segmentedParticles = listOfParticle.segment(getSelectedParticles(), splitLines, false);
                        table.selectRows(segmentedParticles);
                        clearActiveRoi();
                    }
                }
                break;
            case 3: // join
                if(listOfParticle!=null){
                    Particle[] segmentedParticles=listOfParticle.join(getSelectedParticles());
                    table.selectRows(segmentedParticles);
                    clearActiveRoi();
                }
                break;
            case 4: // remove segmentation
                if(listOfParticle!=null){
                    Particle[] segmentedParticles=listOfParticle.resetSegmentation(getSelectedParticles());
                    table.selectRows(segmentedParticles);
                    clearActiveRoi();
                }
                break;
            case 5: // set type
                if(listOfParticle!=null){
                    Particle[] segmentedParticles=listOfParticle.setType(getSelectedParticles(), typeIndex);
                    table.selectRows(segmentedParticles);
                    clearActiveRoi();
                }
                break;
            case 6: // flip Z-position
                if(listOfParticle!=null){
                    Particle[] segmentedParticles=listOfParticle.switchZPosition(getSelectedParticles());
                    table.selectRows(segmentedParticles);
                    clearActiveRoi();
                }
                break;
        }
    }
    @Override
    public void addItem(){
        // Adds a particle from the drawn ROI on the active slice; nothing happens without an ROI
        // or a list.
        if(activeRoi!=null&&listOfParticle!=null){
            Particle particle=addParticle(getActiveSlice(), activeRoi);
            // The ROI is cleared before selection so the same outline is not reused; selection
            // only happens when the list returned a particle.
            clearActiveRoi();
            if (particle != null){
                table.selectRow(particle);
            }
        }
    }

    @Override
    public void handleOverlayEvent(OverlaySelectionEvent p_changeEvent){
        // Zoom-tool events are swallowed so that zooming never starts or ends an edit.
        if(p_changeEvent.isTool("zoom")){
            p_changeEvent.consume();
        }
        else if(editActive){
            p_changeEvent.consume();
            // Once the active ROI differs from the outline loaded for editing (for example, it was
            // cleared to null), the previous matching ROI is written back as the boundary and edit
            // mode ends.
            if(!activeParticleRoi.equals(activeRoi)){
                activeParticle.updateBoundary(tempRoi);
                // Associations are refreshed for the slice of the edited particle only.
                listOfParticle.subListParticle.updateAssociation(activeParticle.getSlice());          
                table.validRow(activeParticle);
                editActive=false;
            }
            else{
                // While the ROI still matches, the ROI being edited is remembered so it can be
                // committed later.
                tempRoi=activeRoi;
            }
        }
        else if(p_changeEvent.getClickCount()>=2&&!p_changeEvent.isTool("polyline")&&p_changeEvent.getSelectedItem().length>0){
            p_changeEvent.consume();    
            activeParticle=(Particle) p_changeEvent.getSelectedItem()[0];
            // This is the overlay index of the first selected item, and it is passed to
            // table.editRow.
            int indice=p_changeEvent.getSelectedItemIndex()[0];
            if(activeParticle!=null){
                editActive=true;
                table.editRow(indice); 
                // Editing starts from the smoothed polygon built by getRoi, not from the stored
                // ROI itself.
                activeParticleRoi=getRoi(activeParticle);
                activeImage.setRoi(activeParticleRoi);
                tempRoi=activeParticleRoi;
            }
        }
        else{
            // All other events go to overlayAction; a subclass's override replaces the Shift/Alt
            // point-adding behaviour below.
            overlayAction(p_changeEvent);
        }
    }

    public void overlayAction(OverlaySelectionEvent p_changeEvent){
        // A point click with Shift or Alt adds a particle at the press position.
        if(p_changeEvent.isPoint()&&(p_changeEvent.isShiftDown()||p_changeEvent.isAltDown())){
            clearActiveRoi();
            // One is subtracted from the event's slice number before the particle is added to the
            // list.
            Particle particle=addParticle(p_changeEvent.getActiveSlice()-1, p_changeEvent.getStartPosition().x, p_changeEvent.getStartPosition().y);
            if (particle != null){
                table.selectRow(particle);
            }
            if(p_changeEvent.isAltDown()){
                // With Alt, the view moves to the next slice, so repeated Alt-clicks place one
                // particle per slice.
                p_changeEvent.incrementSlice();
            }
        }
    }

    public Particle addParticle(int p_slice, double p_x, double p_y){
        return listOfParticle.add(p_slice, p_x, p_y);
    }

    public Particle addParticle(int p_slice, Roi p_roi){
        return listOfParticle.add(p_slice, p_roi);
    }

    /**
     * Builds an editable outline of the particle, or returns null for a null particle. For mode
     * above 0, the polygon is simplified and then spline-fitted; for mode 0, the polygon is used
     * as it is.
     */
    public Roi getRoi(Particle p_particle){
        Roi roi=null;
        if(p_particle!=null){
            DoublePolygon polygon=new DoublePolygon(p_particle.getRoi());
            int mode=p_particle.getMode();
            // Simplification uses a tolerance of 2.0 before the spline is fitted, which keeps the
            // fitted shape from following every vertex.
            if(mode>0) 
                polygon.simplify(0, 2.0);
            // The outline is edited on a clone of the polygon's ROI; the cast assumes
            // DoublePolygon yields a PolygonRoi.
            PolygonRoi polygonRoi=(PolygonRoi) polygon.getRoi().clone();
            if(mode>0) 
                polygonRoi.fitSpline();
            roi=polygonRoi;
        }
        return roi;
    }

    /**
     * Writes a new boundary into an existing particle and refreshes associations at p_position. It
     * does nothing if the list, the particle or the ROI is null.
     */
    public void modify(EditableObject p_oldParticle, Roi p_newRoi, int p_position){
        if(listOfParticle!=null&&p_oldParticle!=null&&p_newRoi!=null){
            ((Particle) p_oldParticle).updateBoundary(p_newRoi);
            listOfParticle.subListParticle.updateAssociation(p_position);
        }
    }
}
