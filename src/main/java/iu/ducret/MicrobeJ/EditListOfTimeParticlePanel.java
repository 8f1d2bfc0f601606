/*
 * Provides a button panel for editing a list of tracked particles over time. Most tools act on the
 * selected trajectories at the currently displayed slice, such as split, join, flip, subrun,
 * Z-position, flag, particle removal and lineage, and the final tool re-runs the analysis. Each
 * action reads the selection and active slice, calls the matching list method, then reselects what
 * it returns and clears the active ROI. A mouse wheel on the flag button picks which flag number,
 * 1 to 6, the flag tool applies.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.gui.Roi;
import ij.gui.YesNoCancelDialog;

import java.awt.Color;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/***
* JPanel attached to a ListOfTimeParticle object. It uses buttons to allow
TimeParticle edition.
*
*/
public class EditListOfTimeParticlePanel extends EditListPanelTool{
/**
 * Typed reference to the panel's list, kept in step with the parent through setList.
 */
public ListOfTimeParticle listOfTimeParticle;

/**
 * Flag number applied by the flag tool, clamped to 1–6.
 */
private int flagIndex;
private JButton flagButton;

    public EditListOfTimeParticlePanel(ListOfTimeParticle p_list){
        this(p_list, true);
    }

    public EditListOfTimeParticlePanel(ListOfTimeParticle p_list, boolean p_importExport){
        super(p_list, p_importExport);
        listOfTimeParticle=p_list;
        EditTool[] tools=new EditTool[]{new EditTool("cut", "Split the TimeParticle(s) at the current slice", "C"),
                        new EditTool("join", "Join the TimeParticle(s)", "J"),
                        new EditTool("flip", "Flip the two TimeParticles at the current slice", "S"),
                        new EditTool("subrun", "Add/Remove a subRun to the Trajectory at the current slice", "R"),
                        new EditTool("flipZposition", "Flip the particle Z-position", ""),
                        new EditTool("flag", "Add/Remove a Flag to the Trajectory at the current slice (Turn the mouseWheel to define flag number)", "F"),
                        new EditTool("removeParticle", "Remove Particle from the Trajectory", "P"),
                        new EditTool("remove", "Remove All the Particles from the Trajectory", "X"),
                        new EditTool("lineage", "Add Lineage between the TimeParticles", "L"),
                        new EditTool("analyze", "Re-Analyze the TimeParticles", "A")};
        initTools(tools);
        flagButton=getTool(5);
        flagIndex=1;
        // The icon image is loaded as a class resource named "flag" plus the index with a .gif
        // extension, so it shows flag 1 from the start.
        flagButton.setIcon(new ImageIcon(getClass().getResource("flag" + flagIndex + ".gif")));
        flagButton.addMouseWheelListener(new MouseWheelListener(){

            @Override
            public void mouseWheelMoved(MouseWheelEvent p_event){
                // Unlike the type wheel in the particle panel, rotation is added here, not
                // negated. For example, with flag 1, a rotation of +2 gives 3, while a rotation of
                // -4 gives -3, which is clamped to 1.
                flagIndex+=p_event.getWheelRotation();
                if(flagIndex < 1){
                    flagIndex = 1;
                }
                else if(flagIndex > 6){
                    flagIndex = 6;
                }
                flagButton.setIcon(new ImageIcon(getClass().getResource("flag" + flagIndex + ".gif")));
            }
        });
        // All tools start disabled except possibly re-analysis, which depends on the table's row
        // count, not on the selection.
        updateTools(0);
    }

    @Override
    public void setList(EditList p_list){
        // Assigned before the parent is updated, so updateTools triggered there sees the new list.
        listOfTimeParticle=(ListOfTimeParticle) p_list;
        super.setList(p_list);
    }

    @Override
    public void updateTools(int p_selectedRowCount){
        super.updateTools(p_selectedRowCount);
        boolean ret=listOfTimeParticle!=null;
        setToolActive(0, ret&&p_selectedRowCount>0);
        setToolActive(1, ret&&p_selectedRowCount>1);
        // Flipping exchanges exactly two trajectories, so it needs exactly two rows.
        setToolActive(2, ret&&p_selectedRowCount==2);
        setToolActive(3, ret&&p_selectedRowCount>0);
        setToolActive(4, ret&&p_selectedRowCount>0);
        setToolActive(5, ret&&p_selectedRowCount>0);
        setToolActive(6, ret&&p_selectedRowCount>0);
        setToolActive(7, ret&&p_selectedRowCount>0);
        // A lineage links either two or three trajectories.
        setToolActive(8, ret&&(p_selectedRowCount==2||p_selectedRowCount==3));
        // Re-analysis depends only on the table having rows, but toolAction still requires a
        // selection before acting.
        setToolActive(9, ret&&table.getRowCount()>0);
    }

    public TimeParticle[] getSelectedTimeParticles(){
        return ListOfTimeParticle.toArray(getSelectedObject());
    }

    @Override
    public void toolAction(int p_indice){
        // Nothing happens without a list or at least one selected trajectory, whatever the button
        // state.
        if(listOfTimeParticle!=null){
            TimeParticle[] particles=getSelectedTimeParticles(); 
            // Slice-based operations act at the slice currently displayed.
            int slice=getActiveSlice();
            if(particles.length>0){
                switch(p_indice){
                    case 1:
                        // Case numbers are the tool position plus one.
                        TimeParticle[] splitedTimeParticles=listOfTimeParticle.split(particles, slice);
                        table.selectRows(splitedTimeParticles);
                        clearActiveRoi();
                        break;
                    case 2:
                        TimeParticle[] segmentedParticles=listOfTimeParticle.join(particles);
                        table.selectRows(segmentedParticles);
                        clearActiveRoi();
                        break;   
                    case 3:
                        if(particles.length>1){
                            // Only the first two selected trajectories are flipped, and only when
                            // at least two are selected.
                            TimeParticle[] leasedTimeParticles=listOfTimeParticle.flip(particles[0], particles[1], slice);
                            table.selectRows(leasedTimeParticles);
                            clearActiveRoi();
                        }
                        break;
                    case 4:
                        // Adds a subrun at the current slice, with the value 1 passed through to
                        // the list.
                        TimeParticle[] subRunAddedParticles=listOfTimeParticle.addSubRun(particles, slice, 1);
                        table.selectRows(subRunAddedParticles);
                        clearActiveRoi();
                        break;
                    case 5:
                        TimeParticle[] parents=listOfTimeParticle.switchZPosition(particles, slice);
                        table.selectRows(parents);
                        clearActiveRoi();
                        break;
                    case 6:
                        // The flag is placed with the wheel-chosen number and drawn in green.
                        TimeParticle[] addedFlagParticles=listOfTimeParticle.setFlag(particles, slice, flagIndex, Color.green);
                        table.selectRows(addedFlagParticles);
                        clearActiveRoi();
                        break;
                    case 7:
                        TimeParticle[] removedTimeParticles=listOfTimeParticle.removeParticle(particles, slice);
                        table.selectRows(removedTimeParticles);
                        clearActiveRoi();
                        break;
                    case 8:
                        // The particles are removed from the trajectories and nothing is returned,
                        // so the selection is cleared rather than refreshed.
                        listOfTimeParticle.removeAllParticle(particles, slice);
                        table.clearSelection();
                        clearActiveRoi();
                        break;
                    case 9:
                        // Linking is attempted only for two or three trajectories, matching the
                        // lineage button's rule; the selection is not changed.
                        if(particles.length==2||particles.length==3){
                            if(listOfTimeParticle.link(particles)){
                            }
                        }
                        break;
                    case 10:
                        // Only a Yes answer proceeds; No and Cancel leave the tracking as it is.
                        if(new YesNoCancelDialog(IJ.getInstance(), "Tracking", "Are you sure you want to re-Analyze these TimeParticles?").yesPressed()){
                            // Parameters are refreshed first, so the re-analysis uses the current
                            // values.
                            listOfTimeParticle.updateParameters();
                            listOfTimeParticle.analyzeTimeParticle(listOfTimeParticle.getParameters());
                        }
                        break;
                }
            }
        }
    }

    @Override
    public boolean isParameterActive(){
        // Always false for this panel.
        return false;
    }

    /**
     * Returns true only when both an ROI and a list are present.
     */
    public boolean addEditableObject(int p_frame, Roi p_roi){
        if(p_roi!=null&&listOfTimeParticle!=null){
            return true;
        }
        return false;
    }
}
