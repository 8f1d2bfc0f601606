/*
 * Provides one editable row of profile settings: a check box, name, type, mode and shape combo
 * boxes, width and offset fields, and "+" and "-" buttons. The constructor builds the components,
 * replaces the name, mode and shape lists with those from Particle and Geometry, and then loads
 * values from a Property through setParameters. getParameters writes the current choices back into
 * a Property under the same keys. Every listener ends in refreshControls, which recomputes which
 * controls can be edited from the panel-wide active flag, the check box and the current
 * selections. The "+" and "-" buttons ask the owning ListProfilPanel to append a fresh row or
 * remove this one.
 */
package iu.ducret.MicrobeJ;

import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class ProfilePanel extends javax.swing.JPanel {

    /**
     * Panel-wide switch kept by refreshControls(boolean); when false, every editor in the row is
     * disabled, including the check box. The constructor starts it at true.
     */
    boolean active;
    /**
     * Cached result of the last refresh: true only when active is true and the check box is
     * ticked.
     */
    boolean enabled;
    String name;
    /**
     * Container that owns this row; it may be null, and then the "+" and "-" buttons do nothing
     * and refreshControls leaves the "-" button's state alone.
     */
    private final ListProfilPanel list;

    /**
     * Creates new form ProfilePanel
     */
    public ProfilePanel(ListProfilPanel list, Property properties) {

        // Must come first: it creates every component that the following lines dereference.
        initComponents();
        this.list = list;
        this.active = true;
        // Replaces the placeholder lists from initComponents before setParameters runs, so the
        // stored name and indices are resolved against the real lists.
        cbProfileName.setModel(new DefaultComboBoxModel<>(Particle.PROFILE_NAME));
        cbProfileMode.setModel(new DefaultComboBoxModel<>(Geometry.STATISTIC_NAME));
        cbProfileShape.setModel(new DefaultComboBoxModel<>(Particle.PROFILE_SHAPE));
        // Installs the custom UI delegates on each control so the row matches the look of the
        // other panels.
        cbActive.setUI(new MicrobeJCheckBoxUI());
        cbProfileMode.setUI(new MicrobeJComboBoxUI());
        cbProfileName.setUI(new MicrobeJComboBoxUI());
        cbProfileShape.setUI(new MicrobeJComboBoxUI());
        cbProfileType.setUI(new MicrobeJComboBoxUI());
        cbImageWidth.setUI(new MicrobeJTextUI());
        cbImageOffset.setUI(new MicrobeJTextUI());
        bOption1.setUI(new MicrobeJButtonUI());
        bOption2.setUI(new MicrobeJButtonUI());

        // Loads the values, or the defaults when properties is null, and ends with
        // refreshControls, so the enabled states match the loaded settings.
        setParameters(properties);

    }

    /**
     * Shows the row's position as a label, e.g. 2 becomes "2:", then refreshes so the "-" button
     * reflects the current row count in the list.
     */
    public final void setIndex(final int index) {
        jLabel4.setText(index + ":");
        refreshControls();
    }

    /**
     * A null argument is replaced by an empty Property, so every key takes its default: active,
     * width "20", offset "0", name "LONGITUDINAL", type 0 and shape 0. The name is chosen by
     * matching the item, while type, mode and shape are chosen by position. JComboBox rejects a
     * stored index outside its list with IllegalArgumentException.
     */
    public final void setParameters(final Property f) {
        final Property p = (f == null) ? new Property() : f;
        cbActive.setSelected(p.getB("ACTIVE", true));
        cbImageWidth.setText(p.getS("WIDTH", "20"));
        cbImageOffset.setText(p.getS("OFFSET", "0"));
        cbProfileName.setSelectedItem(p.getS("NAME", "LONGITUDINAL"));
        cbProfileType.setSelectedIndex(p.getI("TYPE", 0));
        cbProfileMode.setSelectedIndex(p.getI("MODE"));
        cbProfileShape.setSelectedIndex(p.getI("SHAPE", 0));
        refreshControls();
    }

    /**
     * Same as getParameters(Property), but always into a new Property.
     */
    public Property getParameters() {
        return getParameters(null);
    }

    /**
     * Fills p in place, or a new Property when p is null, and returns that same object. INDEX is
     * read from Particle.PROFILE_INDEX at the position of the selected name, so a name must be
     * selected. Width and offset are stored as raw text, and ProfileParameters later parses them
     * as integers.
     */
    public Property getParameters(final Property p) {
        final Property f = (p == null) ? new Property() : p;
        f.set("ACTIVE", cbActive.isSelected());
        f.set("INDEX", Particle.PROFILE_INDEX[cbProfileName.getSelectedIndex()]);
        f.set("NAME", cbProfileName.getSelectedItem());
        f.set("WIDTH", cbImageWidth.getText());
        f.set("OFFSET", cbImageOffset.getText());
        f.set("MODE", cbProfileMode.getSelectedIndex());
        f.set("TYPE", cbProfileType.getSelectedIndex());
        f.set("SHAPE", cbProfileShape.getSelectedIndex());
        return f;
    }

    /**
     * Creates the components with placeholder lists, wires each listener to its handler, and lays
     * the whole row out inside jPanel36 with GroupLayout.
     */
    private void initComponents() {

        jPanel36 = new JPanel();
        cbProfileMode = new JComboBox<>();
        cbProfileName = new JComboBox<>();
        cbProfileType = new JComboBox<>();
        jLabel1 = new JLabel();
        cbImageWidth = new JTextField();
        jLabel2 = new JLabel();
        cbImageOffset = new JTextField();
        bOption1 = new JButton();
        bOption2 = new JButton();
        cbProfileShape = new JComboBox<>();
        jLabel3 = new JLabel();
        cbActive = new JCheckBox();
        jLabel4 = new JLabel();

        cbProfileMode.setFont(new Font("Tahoma", 0, 10));
        // Placeholder list; the constructor swaps it for Geometry.STATISTIC_NAME.
        cbProfileMode.setModel(new DefaultComboBoxModel<>(new String[]{"Mean", "Max", "Min", "Median", "StdDev"}));

        cbProfileName.setFont(new Font("Tahoma", 0, 10));
        cbProfileName.setModel(new DefaultComboBoxModel<>(new String[]{"Mean", "Max", "Min", "Median", "StdDev"}));
        // Changing the name refreshes the row because whether the offset field can be edited
        // depends on the selected name.
        cbProfileName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cbProfileNameActionPerformed(evt);
            }
        });

        cbProfileType.setFont(new Font("Tahoma", 0, 10));
        cbProfileType.setModel(new DefaultComboBoxModel<>(new String[]{"Image", "Plot", "Both"}));
        // Changing the type refreshes the row because the mode box can only be edited when the
        // type is past the first entry.
        cbProfileType.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cbProfileTypeActionPerformed(evt);
            }
        });

        jLabel1.setFont(new Font("Tahoma", 0, 10));
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel1.setText("Width [p]:");
        jLabel1.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);

        cbImageWidth.setFont(new Font("Tahoma", 0, 10));
        cbImageWidth.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        cbImageWidth.setText("20");

        jLabel2.setFont(new Font("Tahoma", 0, 10));
        jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel2.setText("Offset [p]:");
        jLabel2.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);

        cbImageOffset.setFont(new Font("Tahoma", 0, 10));
        cbImageOffset.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        // Overwritten by setParameters during construction; the default loaded there is "0".
        cbImageOffset.setText("20");

        // The "-" button removes this row; the "+" button below adds a new one.
        bOption1.setText("-");
        bOption1.setMargin(new Insets(0, 0, 0, 0));
        bOption1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bOption1ActionPerformed(evt);
            }
        });

        bOption2.setText("+");
        bOption2.setMargin(new Insets(0, 0, 0, 0));
        bOption2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bOption2ActionPerformed(evt);
            }
        });

        cbProfileShape.setFont(new Font("Tahoma", 0, 10));
        cbProfileShape.setModel(new DefaultComboBoxModel<>(new String[]{"Mean", "Max", "Min", "Median", "StdDev"}));

        jLabel3.setFont(new Font("Tahoma", 0, 10));
        jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel3.setText("Shape :");
        jLabel3.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);

        cbActive.setFont(new Font("Tahoma", 1, 12));
        cbActive.setText(" ");
        cbActive.setHideActionText(true);
        cbActive.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        cbActive.setMargin(new Insets(0, 0, 0, 0));
        // Ticking or clearing the box turns editing of the rest of the row on or off through
        // refreshControls.
        cbActive.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cbActiveActionPerformed(evt);
            }
        });

        jLabel4.setFont(new Font("Tahoma", 1, 14));
        jLabel4.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel4.setText("1:");

        // Places everything in one left-to-right run: index label, check box, name, type, mode,
        // width label and field, offset label and field, shape label, shape box, then "+" and "-".
        // The shape box is the only part that stretches, from 0 up to any width with a preferred
        // width of 97, so it takes up any extra space.
        GroupLayout jPanel36Layout = new GroupLayout(jPanel36);
        jPanel36.setLayout(jPanel36Layout);
        jPanel36Layout.setHorizontalGroup(
                jPanel36Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel36Layout.createSequentialGroup()
                        .addGap(5, 5, 5)
                        .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addGap(2, 2, 2)
                        .addComponent(cbActive)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cbProfileName, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                        .addGap(2, 2, 2)
                        .addComponent(cbProfileType, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                        .addGap(2, 2, 2)
                        .addComponent(cbProfileMode, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cbImageWidth, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cbImageOffset, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cbProfileShape, 0, 97, Short.MAX_VALUE)
                        .addGap(5, 5, 5)
                        .addComponent(bOption2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addGap(2, 2, 2)
                        .addComponent(bOption1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addGap(5, 5, 5))
        );
        // Puts all the controls in a single band, most of them 20 pixels tall. The three text
        // labels sit 4 pixels lower so their text lines up with the fields.
        jPanel36Layout.setVerticalGroup(
                jPanel36Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel36Layout.createSequentialGroup()
                        .addGroup(jPanel36Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(cbImageWidth, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                .addComponent(cbImageOffset, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                .addComponent(bOption1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                .addComponent(bOption2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabel4)
                                .addComponent(cbActive)
                                .addComponent(cbProfileShape, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                .addComponent(cbProfileType, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                .addComponent(cbProfileName, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                .addComponent(cbProfileMode, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                .addGroup(jPanel36Layout.createSequentialGroup()
                                        .addGap(4, 4, 4)
                                        .addGroup(jPanel36Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jLabel3)
                                                .addComponent(jLabel2)
                                                .addComponent(jLabel1))))
                        .addGap(1, 1, 1))
        );

        // Wraps jPanel36 in a 2-pixel margin. It stretches across but keeps its preferred height,
        // so stacked rows do not grow taller.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGap(2, 2, 2)
                        .addComponent(jPanel36, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(2, 2, 2))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGap(2, 2, 2)
                        .addComponent(jPanel36, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(2, 2, 2))
        );
    }

    /**
     * Refreshes the row so the other editors follow the check box.
     */
    private void cbActiveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbActiveActionPerformed
        refreshControls();
    }//GEN-LAST:event_cbActiveActionPerformed

    private void cbProfileTypeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbProfileTypeActionPerformed
        refreshControls();
    }//GEN-LAST:event_cbProfileTypeActionPerformed

    /**
     * Asks the list to drop this row. refreshControls disables this button while the list holds
     * one row or fewer.
     */
    private void bOption1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bOption1ActionPerformed
        if (list != null) {
            list.remove(this);
        }
    }//GEN-LAST:event_bOption1ActionPerformed

    private void cbProfileNameActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbProfileNameActionPerformed
        refreshControls();
    }//GEN-LAST:event_cbProfileNameActionPerformed

    /**
     * Appends a new row built from a null Property, so it starts with the default settings rather
     * than a copy of this row.
     */
    private void bOption2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bOption2ActionPerformed
        if (list != null) {
            list.add(new ProfilePanel(list, null));
        }
    }//GEN-LAST:event_bOption2ActionPerformed

    /**
     * Reuses the stored active flag, so a refresh caused by a user action does not re-enable a row
     * that the owner turned off.
     */
    public final void refreshControls() {
        refreshControls(active);
    }

    /**
     * Enabling rules: the check box follows active; name, type and width need active plus the
     * ticked box; mode also needs a type past the first entry (e.g. "Plot" or "Both"); offset is
     * off when the fourth name (index 3) is selected. The shape box and "+" are not changed here.
     */
    public final void refreshControls(final boolean active) {
        this.active = active;
        enabled = this.active && cbActive.isSelected();
        cbActive.setEnabled(this.active);
        cbProfileName.setEnabled(enabled);
        cbProfileType.setEnabled(enabled);
        cbImageWidth.setEnabled(enabled);
        cbProfileMode.setEnabled(enabled && cbProfileType.getSelectedIndex() > 0);
        if (list != null) {
            bOption1.setEnabled(list.count() > 1);
        }
        cbImageOffset.setEnabled(enabled && cbProfileName.getSelectedIndex() != 3);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton bOption1;
    private javax.swing.JButton bOption2;
    private javax.swing.JCheckBox cbActive;
    private javax.swing.JTextField cbImageOffset;
    private javax.swing.JTextField cbImageWidth;
    private javax.swing.JComboBox cbProfileMode;
    private javax.swing.JComboBox cbProfileName;
    private javax.swing.JComboBox cbProfileShape;
    private javax.swing.JComboBox cbProfileType;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JPanel jPanel36;
    // End of variables declaration//GEN-END:variables
}
