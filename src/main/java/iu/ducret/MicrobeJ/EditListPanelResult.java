/*
 * Extends the list panel for a Result by filling the empty top strip with a title field, an "="
 * label, a formula field with completion, and buttons. Pressing Enter in the formula field, or
 * using the add-column button, joins title and formula as "title#formula" and gives that to the
 * table as a new heading. Two other buttons build a Property and add a ResultRaw panel to the
 * result, one with mode 2 and one with mode 1. The subclass constructor runs the whole base setup
 * first and only then builds the strip.
 */
package iu.ducret.MicrobeJ;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Its keyPressed replaces the base keyPressed without calling it, so on this class only Enter is
 * handled and the A, H, D and Space handling of the base class does not run.
 */
public class EditListPanelResult extends EditListPanel implements KeyListener{

        private JPanel toolbar;
        private JLabel equal;
        private JTextField label;
        private AutoTextField formula;
        private javax.swing.JButton bSelect1;
        private javax.swing.JButton bSelect2;
        private javax.swing.JButton bSelect3;
        private javax.swing.JButton bSelect4;
        /**
         * Holds the same object that was passed to the super constructor as the edit list.
         */
        private Result result;

        public EditListPanelResult(Result result) {
                this(result, true);

        }

        public EditListPanelResult(Result result, boolean active) {
                super(result, active);
                // Must be set before initTools, which reads result.getAutoTextList().
                this.result = result;
                setPreferredSize(new Dimension(750, 375));
                initTools();

                // Turning column auto-resize off keeps each column at its own width, so added
                // columns extend the table sideways and the scroll pane scrolls horizontally.
                table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                table.setPopupActive(true);
        }

        public void updateList() {
        }
        
        /**
         * Does nothing when result is null. Otherwise HEADING is the model's active label, FILTER
         * is empty and MODE is the given value. The file button uses mode 2 and the sub-panel
         * button uses mode 1.
         */
        public void addsubResult(int resultMode){
                if(result != null){
                        Property prop = new Property();
                        prop.set("HEADING", result.getModel().getActiveLabel(true));
                        prop.set("FILTER", "");
                        prop.set("MODE", resultMode);
                        result.addPanel(new ResultRaw(result, prop));
                }
        }
        
        /**
         * Title "Len" with formula "A+B" gives "Len#A+B". An empty title gives just "A+B", and
         * title alone gives "Len#". If both are empty nothing is added and the fields are left as
         * they are. The fields are cleared only after a heading has been added.
         */
        public void addHeading(){
                String head = label.getText() +  (label.getText().length() > 0 ?  "#" : "");
                head += formula.getText();
                if(head.length()>0){
                        table.addHeading(head);
                        label.setText("");
                        formula.setText("");
                }
        
        }

        @Override
        public void keyPressed(KeyEvent ke) {
                if(ke.getKeyCode() ==  ke.VK_ENTER){
                        addHeading();
                }
        }

        @Override
        public void keyReleased(KeyEvent ke) {
        }

        @Override
        public void keyTyped(KeyEvent ke) {
        }

        /**
         * Final, so the call from the constructor cannot run a subclass override.
         */
        public final void initTools() {
                toolbar = getToolBarPanel();
                label = new JTextField();
                equal = new JLabel();
                // Receives the result's auto-text list and a set of operator and separator
                // characters, including the '#' that addHeading uses to join title and formula.
                formula = new AutoTextField(result.getAutoTextList(), new Character[]{' ', ';', '>', '<', '=', '&', '|','+','-','*','/', '#'});
                bSelect1 = new javax.swing.JButton();
                bSelect2 = new javax.swing.JButton();
                bSelect3 = new javax.swing.JButton();
                bSelect4 = new javax.swing.JButton();

                label.setUI(new MicrobeJTextHintUI("Title"));
                formula.setUI(new MicrobeJTextHintUI("Formula"));

                bSelect1.setUI(new MicrobeJButtonUI());
                bSelect2.setUI(new MicrobeJButtonUI());
                bSelect3.setUI(new MicrobeJButtonUI());
                bSelect4.setUI(new MicrobeJButtonUI());

                label.setHorizontalAlignment(SwingConstants.LEFT);
                label.setText("");
                label.setFont(new Font("Tahoma", 0, 10)); // NOI18N


                equal.setText("=");
                equal.setFont(new Font("Tahoma", 0, 10)); // NOI18N

                formula.setHorizontalAlignment(SwingConstants.LEFT);
                formula.setText("");
                formula.setAutoscrolls(false);
                formula.setName(""); // NOI18N
                formula.setFont(new Font("Tahoma", 0, 10)); // NOI18N
                formula.addKeyListener(this);
                bSelect1.setVisible(true);
                bSelect2.setVisible(true);
                bSelect1.setMargin(new Insets(2,2,2,2));
                bSelect1.setIcon(MJ.getIcon("refresh_small"));
                bSelect1.setToolTipText("Refresh Column Selection");
                // Clears the table's column selection.
                bSelect1.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                table.resetColumnSelection();
                        }
                });
                bSelect2.setMargin(new Insets(2,2,2,2));
                bSelect2.setIcon(MJ.getIcon("file"));
                bSelect2.setToolTipText("Save to File");
                bSelect2.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                addsubResult(2);
                        }
                });
                bSelect3.setMargin(new Insets(2,2,2,2));
                bSelect3.setIcon(MJ.getIcon("sub_panel_mini"));
                bSelect3.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                addsubResult(1);
                        }
                });
                bSelect4.setMargin(new Insets(2,2,2,2));
                bSelect4.setIcon(MJ.getIcon("addColumn"));
                bSelect4.setToolTipText("Add a new Column");
                bSelect4.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                addHeading();
                        }
                });

                // Replaces the placeholder layout of the inherited strip. Only the formula field
                // can grow (maximum Short.MAX_VALUE), and every control is 20 pixels high.
                GroupLayout layout = new GroupLayout(toolbar);
                toolbar.setLayout(layout);
                layout.setHorizontalGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(bSelect4, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(2, 2, 2)
                                .addComponent(label, javax.swing.GroupLayout.DEFAULT_SIZE, 94, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(2, 2, 2)
                                .addComponent(equal, javax.swing.GroupLayout.DEFAULT_SIZE, 5, javax.swing.GroupLayout.PREFERRED_SIZE) 
                                .addGap(2, 2, 2)
                                .addComponent(formula, GroupLayout.DEFAULT_SIZE, 252, Short.MAX_VALUE)
                                .addGap(2, 2, 2)
                                .addComponent(bSelect1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(2, 2, 2)
                                .addComponent(bSelect3, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(2, 2, 2)
                                .addComponent(bSelect2, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                );
                layout.setVerticalGroup(
                        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(bSelect4, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(label, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE) 
                        .addComponent(equal, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE) 
                        .addComponent(formula, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(bSelect1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(bSelect3, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(bSelect2, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                );
        }
}
