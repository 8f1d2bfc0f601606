/*
 * A Swing panel that shows an EditList in a MicrobeJTable, with a bottom row of controls and a top
 * strip left empty for subclasses. The bottom row lets the user add rows, select rows by a
 * criteria string, invert, hide, restore and delete rows, and shows a read-only "selected/total"
 * counter. The panel registers itself with the table, so every table change or selection change
 * refreshes the counter, and selection changes also refresh the button states. Overlay selection
 * events record the source image, ROI and slice before handing off to an overridable hook. Several
 * methods here have empty bodies so that subclasses can supply the behaviour.
 */
package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;

/**
 * Acts as a listener in three roles: component events from the scroll pane, table events from the
 * MicrobeJTable, and window events that close the table.
 */
public class EditListPanel extends PanelTree implements ComponentListener, TableListener, WindowListener {

        /**
         * Reassigned by setList. The table is bound to the same object.
         */
        protected EditList editList;
        protected MicrobeJTable table;
        /**
         * The next three fields are written only by overlaySelected. activeImage stays null until
         * the first overlay event, so every reader of it checks for null first.
         */
        protected ImagePlus activeImage;
        protected Roi activeRoi;
        protected int activeSlice;

        /**
         * Defaults the active flag to true.
         */
        public EditListPanel(EditList editList) {
                this(editList, true);

        }

        /**
         * initComponents must run first because every button and field used below is created
         * there. setActive is called before the table exists, so its table != null guard skips the
         * table; the flag is passed on to the table once it is built.
         */
        public EditListPanel(EditList editList, boolean active) {
                initComponents();
                this.editList = editList;
                setActive(active);

                // Icons and UIs are set here rather than in initComponents, and they must come
                // after it because the buttons do not exist before that call.
                bAdd.setIcon(MJ.getIcon("addRow"));
                bAdd1.setIcon(MJ.getIcon("plus"));
                bSelect.setIcon(MJ.getIcon("test_2"));
                bInverse.setIcon(MJ.getIcon("inverse"));
                bHide.setIcon(MJ.getIcon("hide"));
                bCancelHide.setIcon(MJ.getIcon("refresh_small"));
                bDelete.setIcon(MJ.getIcon("erase"));

                bAdd.setUI(new MicrobeJButtonUI());
                bAdd1.setUI(new MicrobeJButtonUI());
                bCancelHide.setUI(new MicrobeJButtonUI());
                bDelete.setUI(new MicrobeJButtonUI());
                bHide.setUI(new MicrobeJButtonUI());
                bInverse.setUI(new MicrobeJButtonUI());
                bSelect.setUI(new MicrobeJButtonUI());

                jTCriteria.setUI(new MicrobeJTextHintUI("Criteria"));
                jTextField1.setUI(new MicrobeJTextUI());

                jScrollTable.getVerticalScrollBar().setUI(new MicrobeJScrollBarUI());
                jScrollTable.getHorizontalScrollBar().setUI(new MicrobeJScrollBarUI());
                // Lets componentResized re-lay out the panel whenever the scroll pane changes
                // size.
                jScrollTable.addComponentListener(this);
                this.table = new MicrobeJTable(this.editList);
                table.setPopupActive(true);
                // Registering here is what keeps the counter and the button states in step with
                // the table; without it tableChanged and selectionChanged would never fire.
                table.addTableListener(this);
                table.setOverlayActive(active);
                jScrollTable.setViewportView(table);

                // bAdd1 starts disabled, and only a later setAddState(true) call enables it.
                setAddState(false);
                // Replaces the placeholder "0" with real counts, e.g. "0/12" for a list of 12 rows
                // with nothing selected.
                updateCount();
        }

        /**
         * Being final, this method cannot be replaced by a subclass, so the call made from the
         * constructor always runs this body.
         */
        public final void setAddState(boolean active) {
                bAdd1.setEnabled(active);
        }

        public void setLoadingState(boolean loading) {
        }

        public void setImage(ImPlus image) {
        }

        /**
         * Hook with an empty body here. EditListPanelTool overrides it.
         */
        public void setParameters(Property property) {
        }

        /**
         * Rebinds both the panel field and the table to the new list, then recounts so the counter
         * matches the new row total.
         */
        public void setList(EditList list) {
                this.editList = list;
                table.setList(editList);
                updateCount();
        }

        public Object[] getSelectedObject() {
                return table.getSelectedObject();
        }

        public void addItem() {
        }

        public void handleOverlayEvent(OverlaySelectionEvent oe) {
        }

        /**
         * Removes the ROI from the last image reported by an overlay event. It does nothing if no
         * overlay event has arrived yet.
         */
        public void clearActiveRoi() {
                if (activeImage != null) {
                        activeImage.setRoi((Roi) null);
                }
        }

        @Override
        public void tableChanged(TableModelEvent e) {
                updateCount();
        }

        @Override
        public void selectionChanged(TableSelectionEvent te) {
                updateCount();
                updateTools(te.getCount());
        }

        @Override
        public void overlaySelected(OverlaySelectionEvent oe) {
                this.activeImage = oe.getImageSource();
                this.activeRoi = oe.getActiveRoi();
                this.activeSlice = oe.getActiveSlice();
                handleOverlayEvent(oe);
        }

        /**
         * Ignored unless the panel is active. Keys are matched on the text that
         * KeyEvent.getKeyText returns, not on key codes: A adds a row, H hides the selection, D
         * deletes it, and Space toggles the overlay. Any other key text is passed to keyAction.
         */
        public void keyPressed(KeyEvent e) {
                if (isActive()) {
                        String key = KeyEvent.getKeyText(e.getKeyCode());
                        if ("A".equals(key)) {
                                addItem();
                        } else if ("H".equals(key)) {
                                table.hideSelection();
                        } else if ("D".equals(key)) {
                                table.deleteSelection();
                        } else if ("Space".equals(key)) {
                                table.toggleOverlay();
                        } else {
                                keyAction(key);
                        }
                }
        }

        /**
         * Receives the key text for keys that keyPressed does not handle itself.
         */
        public void keyAction(String key) {
        }

        /**
         * Shows the table's selected row count over its row count, e.g. 3 selected of 10 rows
         * gives "3/10".
         */
        public void updateCount() {
                jTextField1.setText(Integer.toString(table.getSelectedRowCount()) + "/" + Integer.toString(table.getRowCount()));
        }

        /**
         * Add, select, invert and restore are always enabled. Hide and delete need at least one
         * selected row, so a selection size of 0 disables just those two.
         */
        public void updateTools(int selectionSize) {
                bAdd.setEnabled(true);
                bSelect.setEnabled(true);
                bInverse.setEnabled(true);
                bHide.setEnabled(true && selectionSize > 0);
                bCancelHide.setEnabled(true);
                bDelete.setEnabled(true && selectionSize > 0);
        }

        public boolean isParameterActive() {
                return false;
        }

        public void setSlice(int slice) {
        }
        
        /**
         * Takes the current slice from the last image seen and subtracts one, e.g. a current slice
         * of 3 gives 2. It returns 0 when no image has been reported.
         */
        public int getActiveSlice(){
                return activeImage != null ? ImPlus.getCurrentSlice(activeImage) - 1 : 0;
        }

        @Override
        public void componentHidden(ComponentEvent e) {
        }

        @Override
        public void componentMoved(ComponentEvent e) {
        }

        /**
         * Triggered by resizes of the table's scroll pane. validate re-runs the layout and repaint
         * redraws the panel at the new size.
         */
        @Override
        public void componentResized(ComponentEvent e) {
                validate();
                repaint();
        }

        @Override
        public void componentShown(ComponentEvent e) {
        }

        @Override
        public void windowClosing(WindowEvent e) {
                table.close();
        }

        @Override
        public void windowActivated(WindowEvent e) {
        }

        @Override
        public void windowClosed(WindowEvent e) {
        }

        @Override
        public void windowDeactivated(WindowEvent e) {
        }

        @Override
        public void windowDeiconified(WindowEvent e) {
        }

        @Override
        public void windowIconified(WindowEvent e) {
        }

        @Override
        public void windowOpened(WindowEvent e) {
        }

        @Override
        public void setActive(boolean active) {
                // The parent's state is updated before the flag is forwarded to the table.
                super.setActive(active);
                if (table != null) {
                        table.setOverlayActive(active);
                }

        }

        @Override
        public void setOverlayVisible(boolean active) {
                super.setOverlayVisible(active);
                if (table != null) {
                        table.setOverlayVisible(active);
                }

        }

        @Override
        public void updatePanel() {
        }

        @Override
        public void setToOverlay(Overlay overlay, ImPlus image) {
                ListOfRoi.copyOverlay(overlay, table.getOverlay(image));
        }

        @Override
        public void close() {
                table.close();
        }

        /**
         * Returns the top strip. Its default layout is only a flexible gap, so subclasses such as
         * EditListPanelResult put their own layout and controls into it.
         */
        public JPanel getToolBarPanel() {
                return this.jPanelToolBar;
        }

        /**
         * This method is called from within the constructor to initialize the
         * form.
         */
        @SuppressWarnings("unchecked")
        // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
        private void initComponents() {

                jTextField1 = new JTextField();
                bSelect = new JButton();
                jTCriteria = new JTextField();
                bHide = new JButton();
                bCancelHide = new JButton();
                bAdd = new JButton();
                bDelete = new JButton();
                bInverse = new JButton();
                jPanelToolBar = new JPanel();
                jScrollTable = new JScrollPane();
                bAdd1 = new JButton();

                // The counter field is read-only and starts at "0". The constructor overwrites it
                // with "selected/total" through updateCount.
                jTextField1.setEditable(false);
                jTextField1.setBackground(new Color(255, 255, 255));
                jTextField1.setFont(new Font("Tahoma", 0, 10)); // NOI18N
                jTextField1.setForeground(new Color(153, 153, 153));
                jTextField1.setHorizontalAlignment(SwingConstants.RIGHT);
                jTextField1.setText("0");
                jTextField1.setAutoscrolls(false);
                jTextField1.setName(""); // NOI18N

                // Each button's listener only delegates to the matching private handler further
                // down.
                bSelect.setMargin(new Insets(3, 14, 2, 14));
                bSelect.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                bSelectActionPerformed(evt);
                        }
                });

                jTCriteria.setFont(new Font("Tahoma", 0, 10)); // NOI18N
                jTCriteria.setAutoscrolls(false);
                jTCriteria.setMinimumSize(new Dimension(50, 20));
                jTCriteria.setName(""); // NOI18N

                bHide.setMargin(new Insets(3, 14, 2, 14));
                bHide.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                bHideActionPerformed(evt);
                        }
                });

                bCancelHide.setMargin(new Insets(3, 14, 2, 14));
                bCancelHide.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                bCancelHideActionPerformed(evt);
                        }
                });

                bAdd.setToolTipText("Add a new Row");
                bAdd.setMargin(new Insets(3, 14, 2, 14));
                bAdd.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                bAddActionPerformed(evt);
                        }
                });

                bDelete.setMargin(new Insets(3, 14, 2, 14));
                bDelete.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                bDeleteActionPerformed(evt);
                        }
                });

                bInverse.setMargin(new Insets(3, 14, 2, 14));
                bInverse.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                bInverseActionPerformed(evt);
                        }
                });

                // Placeholder layout: a gap with a preferred size of 329 by 20 that may grow,
                // which keeps the strip's size until a subclass installs its own layout.
                GroupLayout jPanelToolBarLayout = new GroupLayout(jPanelToolBar);
                jPanelToolBar.setLayout(jPanelToolBarLayout);
                jPanelToolBarLayout.setHorizontalGroup(
                        jPanelToolBarLayout.createParallelGroup(Alignment.LEADING)
                        .addGap(0, 329, Short.MAX_VALUE)
                );
                jPanelToolBarLayout.setVerticalGroup(
                        jPanelToolBarLayout.createParallelGroup(Alignment.LEADING)
                        .addGap(0, 20, Short.MAX_VALUE)
                );

                jScrollTable.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));

                bAdd1.setToolTipText("Add a new Row");
                bAdd1.setMargin(new Insets(3, 14, 2, 14));
                bAdd1.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                bAdd1ActionPerformed(evt);
                        }
                });

                // Horizontally, the bottom row is laid out in sequence with 2-pixel gaps. Only
                // jTCriteria may stretch (maximum Short.MAX_VALUE), so extra width goes to the
                // criteria field. The table and the top strip span the full width.
                GroupLayout layout = new GroupLayout(this);
                this.setLayout(layout);
                layout.setHorizontalGroup(
                        layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(bAdd, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                                .addGap(2, 2, 2)
                                .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                                .addGap(2, 2, 2)
                                .addComponent(bAdd1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                .addGap(2, 2, 2)
                                .addComponent(jTCriteria, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGap(2, 2, 2)
                                .addComponent(bSelect, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                .addGap(2, 2, 2)
                                .addComponent(bInverse, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                .addGap(2, 2, 2)
                                .addComponent(bHide, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                .addGap(2, 2, 2)
                                .addComponent(bCancelHide, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                .addGap(2, 2, 2)
                                .addComponent(bDelete, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                        .addComponent(jScrollTable)
                        .addComponent(jPanelToolBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                );
                // Vertically, the top strip sits at its preferred height, the table takes the
                // remaining height (preferred 311), and every control in the bottom row is fixed
                // at 20 pixels.
                layout.setVerticalGroup(
                        layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jPanelToolBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(2, 2, 2)
                                .addComponent(jScrollTable, GroupLayout.DEFAULT_SIZE, 311, Short.MAX_VALUE)
                                .addGap(2, 2, 2)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                                .addComponent(jTCriteria, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                                        .addComponent(bSelect, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(bHide, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(bCancelHide, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(bDelete, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(bAdd, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(bInverse, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(bAdd1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                        )
                );
        }// </editor-fold>//GEN-END:initComponents

        /**
         * Hands the raw criteria text to the table, which does the selecting. An empty field is
         * passed on unchanged.
         */
        private void bSelectActionPerformed(ActionEvent evt) {//GEN-FIRST:event_bSelectActionPerformed
                table.setSelectedRows(jTCriteria.getText());
        }//GEN-LAST:event_bSelectActionPerformed

        /**
         * Hides the rows that are currently selected.
         */
        private void bHideActionPerformed(ActionEvent evt) {//GEN-FIRST:event_bHideActionPerformed
                table.hideSelection();
        }//GEN-LAST:event_bHideActionPerformed

        /**
         * Undoes hiding through the table's resetSelection.
         */
        private void bCancelHideActionPerformed(ActionEvent evt) {//GEN-FIRST:event_bCancelHideActionPerformed
                table.resetSelection();
        }//GEN-LAST:event_bCancelHideActionPerformed

        /**
         * Both add buttons call addItem, which has an empty body in this class. bAdd1 is
         * additionally disabled unless setAddState(true) has been called.
         */
        private void bAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_bAddActionPerformed
                addItem();
        }//GEN-LAST:event_bAddActionPerformed

        private void bDeleteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_bDeleteActionPerformed
                table.deleteSelection();
        }//GEN-LAST:event_bDeleteActionPerformed

        /**
         * Swaps the table's selected and unselected rows.
         */
        private void bInverseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_bInverseActionPerformed
                table.inverseSelection();
        }//GEN-LAST:event_bInverseActionPerformed

        private void bAdd1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_bAdd1ActionPerformed
                addItem();
        }//GEN-LAST:event_bAdd1ActionPerformed
        // Variables declaration - do not modify//GEN-BEGIN:variables

        private JButton bAdd;
        private JButton bAdd1;
        private JButton bCancelHide;
        private JButton bDelete;
        private JButton bHide;
        private JButton bInverse;
        private JButton bSelect;
        /**
         * The top strip, exposed through getToolBarPanel.
         */
        private JPanel jPanelToolBar;
        private JScrollPane jScrollTable;
        private JTextField jTCriteria;
        /**
         * The "selected/total" counter.
         */
        private JTextField jTextField1;
        // End of variables declaration//GEN-END:variables
}
