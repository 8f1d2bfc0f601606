/*
 * Swing panel that edits an ordered list of mask actions (threshold, process, operation), each
 * shown as its own sub-panel in a scrollable vertical stack. The three small buttons append a
 * blank sub-panel of one kind. setParameters rebuilds the list from a Property, and getParameters
 * and getActions read it back in display order under the key THRESHOLD_CALCULATOR_ACTIONS. test
 * runs the current list on the channels of the assigned image's current slice through
 * ImMaskCalculator and shows the resulting mask.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MaskCalculatorPanel extends javax.swing.JPanel {

  /**
   * Remembered so that refreshControls() can reapply it. It starts false, but the buttons stay
   * enabled until a refreshControls call.
   */
  boolean active;
  /**
   * Display and execution order of the actions; the index shown by each sub-panel follows this
   * order, starting at 1.
   */
  ArrayList<ImMaskActionPanel> panels;
  private ImPlus img;
  final ImageTreatmentPanel parent;

  /**
   * Creates new form MaskCalculatorPanel
   */
  public MaskCalculatorPanel(final ImageTreatmentPanel parent) {
    // initComponents must run first because updatePanels writes into the scroll pane it creates,
    // and the list must exist before updatePanels iterates over it.
    initComponents();
    this.parent = parent;
    panels = new ArrayList<>();
    updatePanels();
  }

  /**
   * Builds a fresh column panel on every change and renumbers the sub-panels 1, 2, 3 and so on, so
   * a removal closes the gap in the numbering.
   */
  public final void updatePanels() {
    final JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    int cnt = 1;
    for (final ImMaskActionPanel acp : panels) {
      panel.add(acp);
      acp.setIndex(cnt++);
    }
    jScrollPane1.setViewportView(panel);
  }

  public final void addPanel(final ImMaskActionPanel p) {
    panels.add(p);
    updatePanels();
  }

  public void removePanel(final ImMaskActionPanel p) {
    panels.remove(p);
    updatePanels();
  }

  /**
   * Does nothing until setImage has supplied an image. The 1-based current slice is turned into a
   * 0-based index for getChannelProcessors. The parent's scale, or 1 without a parent, is passed
   * along with the actions in list order.
   */
  public void test(final int channelIndex) {
    if (img != null) {
      final int scale = parent != null ? parent.getScale() : 1;
      ImProcessor.show("Mask " + channelIndex, ImMaskCalculator.getMask(channelIndex, scale, img.getChannelProcessors(img.getCurrentSlice() - 1), getActions()));
    }
  }

  public final void setImage(final ImPlus img) {
    this.img = img;
  }

  public int count() {
    return panels.size();
  }

  /**
   * Existing sub-panels are always discarded first. A null property behaves like an empty one, so
   * the list ends up empty.
   */
  public void setParameters(final Property p) {
    final Property property = p == null ? new Property() : p;
    panels.clear();
    updatePanels();
    setActions((ImMaskAction[]) property.get("THRESHOLD_CALCULATOR_ACTIONS", new ImMaskAction[0]));
  }

  /**
   * Each action gets the sub-panel matching its class, and an action of any other class is
   * skipped. New panels are appended after any already present.
   */
  public void setActions(final ImMaskAction[] actions) {
    for (final ImMaskAction a : actions) {
      if (a instanceof ImMaskActionOperation) {
        addPanel(new ActionOperationPanel(this, a));
      } else if (a instanceof ImMaskActionThreshold) {
        addPanel(new ActionThresholdPanel(this, a));
      } else if (a instanceof ImMaskActionProcess) {
        addPanel(new ActionProcessPanel(this, a));
      }
    }
  }

  public Property getParameters() {
    return getParameters(null);
  }

  public Property getParameters(final Property p) {
    final Property property = p == null ? new Property() : p;
    property.set("THRESHOLD_CALCULATOR_ACTIONS", getActions());
    return property;
  }

  /**
   * Asks each sub-panel for its action, so the array follows the on-screen order.
   */
  public ImMaskAction[] getActions() {
    final ImMaskActionPanel[] list = panels.toArray(new ImMaskActionPanel[0]);
    final ImMaskAction[] actions = new ImMaskAction[list.length];
    for (int i = 0; i < list.length; i++) {
      actions[i] = list[i].getImMaskAction();
    }
    return actions;
  }

  public final void refreshControls() {
    refreshControls(active);
  }

  /**
   * Stores the flag and enables or disables all three add buttons together.
   */
  public final void refreshControls(final boolean active) {
    this.active = active;
    bAddThreshold.setEnabled(this.active);
    bAddProcess.setEnabled(this.active);
    bAddOperation.setEnabled(this.active);
  }

  /**
   * Builds the buttons, the scroll pane and the layout of the form.
   */
  @SuppressWarnings("unchecked")
  private void initComponents() {

    jScrollPane1 = new JScrollPane();
    bAddThreshold = new JButton();
    bAddProcess = new JButton();
    bAddOperation = new JButton();

    jScrollPane1.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));

    bAddThreshold.setText("T");
    bAddThreshold.setMargin(new Insets(0, 0, 0, 0));
    bAddThreshold.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent evt) {
        bAddThresholdActionPerformed(evt);
      }
    });

    bAddProcess.setText("P");
    bAddProcess.setMargin(new Insets(0, 0, 0, 0));
    bAddProcess.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent evt) {
        bAddProcessActionPerformed(evt);
      }
    });

    bAddOperation.setText("O");
    bAddOperation.setMargin(new Insets(0, 0, 0, 0));
    bAddOperation.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent evt) {
        bAddOperationActionPerformed(evt);
      }
    });

    // The scroll pane spans the width with 5-pixel margins; the buttons are fixed 20-pixel squares
    // in a row above a list 190 pixels high.
    final GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 448, Short.MAX_VALUE)
                    .addGap(5, 5, 5))
            .addGroup(layout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addComponent(bAddThreshold, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addGap(2, 2, 2)
                    .addComponent(bAddProcess, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addGap(2, 2, 2)
                    .addComponent(bAddOperation, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(bAddThreshold, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                            .addComponent(bAddProcess, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                            .addComponent(bAddOperation, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addGap(2, 2, 2)
                    .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE)
                    .addGap(5, 5, 5))
    );
  }

  /**
   * Each add button appends a new, blank sub-panel of its kind at the end of the list.
   */
  private void bAddThresholdActionPerformed(final ActionEvent evt) {
    addPanel(new ActionThresholdPanel(this));
  }

  private void bAddProcessActionPerformed(final ActionEvent evt) {
    addPanel(new ActionProcessPanel(this));
  }

  private void bAddOperationActionPerformed(final ActionEvent evt) {
    addPanel(new ActionOperationPanel(this));
  }

  private JButton bAddOperation;
  private JButton bAddProcess;
  private JButton bAddThreshold;
  private JScrollPane jScrollPane1;
}
