/*
 * Builds a Swing form for septum settings and moves its values to and from a Property key-value
 * store. setParameters copies stored values, or the defaults passed to each getter, into the
 * widgets. getParameters reads the widgets back under the same keys, so the two calls form a round
 * trip. Three checkboxes gate groups of fields: Intensity gates channel, type, threshold, line
 * width and line mode; Width gates a second threshold; Segmentation gates the width field.
 * refreshControls works out which widgets are enabled from those checkboxes and a stored active
 * flag, and each checkbox click calls it again.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * The panel shows two columns of settings, Intensity on the left and Width on the right, each a
 * header row with a checkbox above a bordered box of fields, and below them a Segmentation header
 * and box that span both columns.
 */
public class SeptumPanel extends JPanel {
    /**
     * Master switch stored by refreshControls(boolean), so checkbox clicks, which call the
     * no-argument overload, reuse the last value. It starts false, so until refreshControls(true)
     * has run, a click on any checkbox disables every control.
     */
    boolean active;
    /**
     * Assigned only in refreshControls(boolean), where it always takes the same value as active.
     */
    boolean enabled;
    ParameterPanel parent;

    /**
     * Two entries, Bright at index 0 and Dark at index 1; the selected index, not the label, is
     * stored under SEPTUM_TYPE.
     */
    private JComboBox SeptumBackgroundIndex;
    /**
     * Four entries, Channel 1 to Channel 4 at indices 0 to 3; setParameters and updateChannel both
     * select by index.
     */
    private JComboBox SeptumChannelIndex;
    /**
     * Its model comes from Geometry.STATISTIC_NAME and is set in the constructor after
     * initComponents; until then the box holds no entries.
     */
    private JComboBox SeptumStatMode;
    /**
     * Intensity toggle, stored as SEPTUM_SIGNAL; when ticked it enables the five controls in
     * jPanel1.
     */
    private JCheckBox cbSeptumDetection2;
    /**
     * Width toggle, stored as SEPTUM_WIDTH; when ticked it enables only tThresholdSeptum2.
     */
    private JCheckBox cbSeptumDetection3;
    /**
     * Segmentation toggle, stored as SEGMENTATION_SEPTUM; when ticked it enables
     * tSegmentationResolution.
     */
    private JCheckBox cbSeptumSegmentation1;
    private JLabel jLabel126;
    private JLabel jLabel127;
    private JLabel jLabel128;
    private JLabel jLabel148;
    private JLabel jLabel149;
    private JLabel jLabel150;
    private JLabel jLabel151;
    private JLabel jLabel152;
    private JLabel jLabel153;
    private JLabel jLabel154;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    /**
     * Segmentation width, saved verbatim as text under SEGMENTATION_SEPTUM_RESOLUTION, with 0.5 as
     * the default on load.
     */
    private JTextField tSegmentationResolution;
    /**
     * Intensity threshold range typed as text such as 0.5-1 or 0.5-max, passed with the
     * SEPTUM_SIGNAL_MIN and SEPTUM_SIGNAL_MAX keys to Property.setRange.
     */
    private JTextField tThresholdSeptum1;
    /**
     * Width threshold range in the same text form, tied to SEPTUM_WIDTH_MIN and SEPTUM_WIDTH_MAX.
     */
    private JTextField tThresholdSeptum2;
    /**
     * Line width for the intensity measurement, stored as text under SEPTUM_THICKNESS.
     */
    private JTextField tThresholdSeptumThickness;

    /**
     * initComponents must run first because every widget field is null until it does; the steps
     * after it add the line-mode entries, the text patterns and the custom UI delegates to widgets
     * that already exist.
     */
    public SeptumPanel(final ParameterPanel parent) {
        initComponents();
        // Has to come before any setParameters call: that method selects index 1 here, and
        // JComboBox throws IllegalArgumentException for an index beyond an empty or one-entry
        // model.
        SeptumStatMode.setModel(new DefaultComboBoxModel<String>(Geometry.STATISTIC_NAME));

        // The pattern is two bounds joined by a hyphen, each bound being an optional minus,
        // lowercase letters or digits, then an optional decimal part. So 0.5-1, 0.5-max and
        // -2--0.5 all match, while a single value such as 0.5 does not.
        tThresholdSeptum1.getDocument().addDocumentListener(new JTextFieldListener(tThresholdSeptum1, "[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*[-]{1}[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*"));
        // A plain signed decimal: 1, 2.5 and -3 match, while text containing a letter or a second
        // dot does not.
        tThresholdSeptumThickness.getDocument().addDocumentListener(new JTextFieldListener(tThresholdSeptumThickness, "[-]{0,1}[0-9]+[.]{0,1}[0-9]*"));
        // Same two-bound pattern as the intensity threshold, so both ranges accept the same text
        // forms.
        tThresholdSeptum2.getDocument().addDocumentListener(new JTextFieldListener(tThresholdSeptum2, "[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*[-]{1}[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*"));

        // Custom UI delegates give the combo boxes, checkboxes and text fields below a shared
        // appearance.
        SeptumChannelIndex.setUI(new MicrobeJComboBoxUI());
        SeptumBackgroundIndex.setUI(new MicrobeJComboBoxUI());
        SeptumStatMode.setUI(new MicrobeJComboBoxUI());

        cbSeptumDetection2.setUI(new MicrobeJCheckBoxUI());
        cbSeptumDetection3.setUI(new MicrobeJCheckBoxUI());
        cbSeptumSegmentation1.setUI(new MicrobeJCheckBoxUI());

        tThresholdSeptum1.setUI(new MicrobeJTextUI());
        tThresholdSeptum2.setUI(new MicrobeJTextUI());
        tThresholdSeptumThickness.setUI(new MicrobeJTextUI());
    }

    /**
     * Loads a stored configuration into the widgets; any key missing from the Property takes the
     * default given in its getter call.
     */
    public void setParameters(Property property) {
        // A null argument gives an empty Property, so every widget gets its default, e.g.
        // threshold range 0.5 to max, line width 1 and segmentation width 0.5.
        Property p = property == null ? new Property() : property;
        // setSelected fires no ActionEvent, so the checkbox handlers do not run while loading;
        // refreshControls must be called afterwards to bring the enabled states in line with the
        // loaded checkboxes.
        cbSeptumDetection2.setSelected(p.getB("SEPTUM_SIGNAL"));
        tThresholdSeptum1.setText(p.getRange("SEPTUM_SIGNAL_MIN", "SEPTUM_SIGNAL_MAX", "0.5", "max"));
        // The stored index goes straight to setSelectedIndex; a value above 3 or below -1 makes
        // JComboBox throw IllegalArgumentException, unlike updateChannel, which checks the bounds
        // first.
        SeptumChannelIndex.setSelectedIndex(p.getI("SEPTUM_CHANNEL_INDEX", 0));
        // The default of 1 selects Dark.
        SeptumBackgroundIndex.setSelectedIndex(p.getI("SEPTUM_TYPE", 1));
        tThresholdSeptumThickness.setText(p.getS("SEPTUM_THICKNESS", "1"));
        // The default of 1 selects the second entry of Geometry.STATISTIC_NAME, so that array
        // needs at least two entries.
        SeptumStatMode.setSelectedIndex(p.getI("SEPTUM_STAT_MODE", 1));

        cbSeptumDetection3.setSelected(p.getB("SEPTUM_WIDTH"));
        // The width range uses the same 0.5 and max defaults as the intensity range.
        tThresholdSeptum2.setText(p.getRange("SEPTUM_WIDTH_MIN", "SEPTUM_WIDTH_MAX", "0.5", "max"));

        cbSeptumSegmentation1.setSelected(p.getB("SEGMENTATION_SEPTUM"));
        tSegmentationResolution.setText(p.getS("SEGMENTATION_SEPTUM_RESOLUTION", "0.5"));
    }
    
    /**
     * Convenience overload that always writes into a fresh Property.
     */
    public Property getParameters() {
        return getParameters(null);
    }

    /**
     * Writes every widget value into the given Property, or into a new one when it is null, and
     * returns that object. A caller can therefore pass one Property through several panels and
     * collect all their settings in it.
     */
    public Property getParameters(Property property) {
        Property p = property == null ? new Property() : property;
        // Checkbox and field values are read whatever their enabled state, so values in disabled
        // fields are saved as well.
        p.set("SEPTUM_SIGNAL", cbSeptumDetection2.isSelected());
        // Indices rather than labels are stored, so reordering the entries of a combo box changes
        // the meaning of saved values.
        p.set("SEPTUM_CHANNEL_INDEX", SeptumChannelIndex.getSelectedIndex());
        p.set("SEPTUM_TYPE", SeptumBackgroundIndex.getSelectedIndex());
        // The raw text, e.g. 0.5-1, goes to setRange together with the two keys it fills, matching
        // getRange with the same keys in setParameters.
        p.setRange("SEPTUM_SIGNAL_MIN", "SEPTUM_SIGNAL_MAX", tThresholdSeptum1.getText());
        // Stored as text, matching the getS call that reads it back in setParameters.
        p.set("SEPTUM_THICKNESS", tThresholdSeptumThickness.getText());
        p.set("SEPTUM_STAT_MODE", SeptumStatMode.getSelectedIndex());

        p.set("SEPTUM_WIDTH", cbSeptumDetection3.isSelected());
        p.setRange("SEPTUM_WIDTH_MIN", "SEPTUM_WIDTH_MAX", tThresholdSeptum2.getText());

        p.set("SEGMENTATION_SEPTUM", cbSeptumSegmentation1.isSelected());
        // Stored as text, like the line width.
        p.set("SEGMENTATION_SEPTUM_RESOLUTION", tSegmentationResolution.getText());
        return p;
    }

    /**
     * Reapplies the last active flag; the checkbox handlers call this so a click changes only
     * which dependent fields are enabled.
     */
    public final void refreshControls() {
        refreshControls(active);
    }

    /**
     * Enables each checkbox when active is true, and each dependent field only when active is true
     * and its own checkbox is ticked. Example: active true with Intensity ticked and Width
     * unticked enables channel, type, threshold, line width and line mode, but leaves
     * tThresholdSeptum2 disabled. Passing false disables every input control, whatever the
     * checkboxes show.
     */
    public final void refreshControls(boolean active) {
        this.active = active;
        this.enabled = active;
        cbSeptumSegmentation1.setEnabled(this.active);
        cbSeptumDetection2.setEnabled(this.active);
        // Disabling a field keeps its text, so unticking and re-ticking Intensity restores the
        // earlier values unchanged.
        tThresholdSeptum1.setEnabled(this.active && cbSeptumDetection2.isSelected());
        SeptumChannelIndex.setEnabled(this.active && cbSeptumDetection2.isSelected());
        tThresholdSeptumThickness.setEnabled(this.active && cbSeptumDetection2.isSelected());
        SeptumStatMode.setEnabled(this.active && cbSeptumDetection2.isSelected());
        SeptumBackgroundIndex.setEnabled(this.active && cbSeptumDetection2.isSelected());
        cbSeptumDetection3.setEnabled(this.active);
        tThresholdSeptum2.setEnabled(this.active && cbSeptumDetection3.isSelected());
        cbSeptumSegmentation1.setEnabled(this.active);
        tSegmentationResolution.setEnabled(this.active && cbSeptumSegmentation1.isSelected());
        if (this.active && !cbSeptumSegmentation1.isEnabled()) {
            cbSeptumSegmentation1.setSelected(false);
        }
    }

    /**
     * Selects channel i only when it is a valid index into the four-entry list, so 4 or -1 leaves
     * the current selection as it was. The selection fires the combo box's action listener, whose
     * handler does nothing.
     */
    public final void updateChannel(int i) {
        if (i >= 0 && i < SeptumChannelIndex.getItemCount()) {
            SeptumChannelIndex.setSelectedIndex(i);
        }
    }

    /**
     * Creates every widget, then nests them: jPanel3 and jPanel4 are the Intensity and Width
     * header rows, jPanel1 and jPanel2 are the bordered boxes below them, and jPanel5 and jPanel6
     * are the Segmentation header and its box. The layout here sets only the initial texts; the
     * real values come from setParameters.
     */
    private void initComponents() {
        jPanel1 = new JPanel();
        SeptumChannelIndex = new JComboBox<String>();
        jLabel148 = new JLabel();
        SeptumBackgroundIndex = new JComboBox<String>();
        jLabel149 = new JLabel();
        tThresholdSeptum1 = new JTextField();
        jLabel150 = new JLabel();
        tThresholdSeptumThickness = new JTextField();
        jLabel151 = new JLabel();
        SeptumStatMode = new JComboBox<String>();
        jLabel152 = new JLabel();
        jPanel2 = new JPanel();
        tThresholdSeptum2 = new JTextField();
        jLabel153 = new JLabel();
        jPanel3 = new JPanel();
        jLabel126 = new JLabel();
        cbSeptumDetection2 = new JCheckBox();
        jPanel4 = new JPanel();
        jLabel127 = new JLabel();
        cbSeptumDetection3 = new JCheckBox();
        jPanel5 = new JPanel();
        jLabel128 = new JLabel();
        cbSeptumSegmentation1 = new JCheckBox();
        jPanel6 = new JPanel();
        jLabel154 = new JLabel();
        tSegmentationResolution = new JTextField();

        // A light grey line border (RGB 204, 204, 204) frames each settings box; the header panels
        // have no border.
        jPanel1.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));

        // Style 0 is Font.PLAIN at 10 points, used for every field and small label; the section
        // headers use style 1, Font.BOLD, at 14.
        SeptumChannelIndex.setFont(new Font("Tahoma", 0, 10));
        SeptumChannelIndex.setModel(new DefaultComboBoxModel<String>(new String[]{"Channel 1", "Channel 2", "Channel 3", "Channel 4"}));
        SeptumChannelIndex.setToolTipText("");
        // The combo box handlers are empty, so picking an entry only changes state that
        // getParameters reads later.
        SeptumChannelIndex.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                SeptumChannelIndexActionPerformed(evt);
            }
        });

        jLabel148.setFont(new Font("Tahoma", 0, 10));
        jLabel148.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel148.setText("Type:");

        SeptumBackgroundIndex.setFont(new Font("Tahoma", 0, 10));
        SeptumBackgroundIndex.setModel(new DefaultComboBoxModel<String>(new String[]{"Bright", "Dark"}));
        SeptumBackgroundIndex.setToolTipText("");
        SeptumBackgroundIndex.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                SeptumBackgroundIndexActionPerformed(evt);
            }
        });

        jLabel149.setFont(new Font("Tahoma", 0, 10));
        jLabel149.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel149.setText("Threshold:");

        tThresholdSeptum1.setFont(new Font("Tahoma", 0, 10));
        tThresholdSeptum1.setHorizontalAlignment(JTextField.RIGHT);
        // Initial text only; setParameters replaces it with the stored or default range.
        tThresholdSeptum1.setText("0.5-1");

        jLabel150.setFont(new Font("Tahoma", 0, 10));
        jLabel150.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel150.setText("Line width [p]:");

        tThresholdSeptumThickness.setFont(new Font("Tahoma", 0, 10));
        tThresholdSeptumThickness.setHorizontalAlignment(JTextField.RIGHT);
        tThresholdSeptumThickness.setText("1");

        jLabel151.setFont(new Font("Tahoma", 0, 10));
        jLabel151.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel151.setText("Line mode:");

        SeptumStatMode.setFont(new Font("Tahoma", 0, 10));
        SeptumStatMode.setToolTipText("");
        SeptumStatMode.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                SeptumStatModeActionPerformed(evt);
            }
        });

        jLabel152.setFont(new Font("Tahoma", 0, 10));
        jLabel152.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel152.setText("Channel:");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Each row is a 70-pixel label, the platform's related gap, then an 80-pixel control,
        // indented 5 pixels; the trailing container gap takes up any spare width.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel149, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tThresholdSeptum1, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel150, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tThresholdSeptumThickness, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel151, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(SeptumStatMode, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel148, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel152, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(SeptumBackgroundIndex, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                            .addComponent(SeptumChannelIndex, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Rows are 20 pixels high with 2-pixel gaps, each with its label and control aligned on
        // the baseline, in the order Channel, Type, Threshold, Line width, Line mode.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(SeptumChannelIndex, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel152, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(SeptumBackgroundIndex, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel148, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(tThresholdSeptum1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel149, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(tThresholdSeptumThickness, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel150, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel151, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(SeptumStatMode, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Same border as jPanel1, so the Width box matches the Intensity box beside it.
        jPanel2.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));

        tThresholdSeptum2.setFont(new Font("Tahoma", 0, 10));
        tThresholdSeptum2.setHorizontalAlignment(JTextField.RIGHT);
        tThresholdSeptum2.setText("0.5-1");

        jLabel153.setFont(new Font("Tahoma", 0, 10));
        jLabel153.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel153.setText("Threshold:");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // Uses the same 70-plus-80-pixel row as jPanel1, so the Width threshold lines up with the
        // Intensity fields.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel153, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tThresholdSeptum2, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(tThresholdSeptum2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel153, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Bold 14-point header; the checkbox beside it has no text and acts as the section's
        // on-off switch.
        jLabel126.setFont(new Font("Tahoma", 1, 14));
        jLabel126.setText("Intensity");

        cbSeptumDetection2.setHorizontalAlignment(SwingConstants.LEFT);
        cbSeptumDetection2.setHorizontalTextPosition(SwingConstants.RIGHT);
        // Zero insets leave the box flush beside the header label within the 20-pixel row.
        cbSeptumDetection2.setMargin(new Insets(0, 0, 0, 0));
        // Ticking calls refreshControls, so the dependent Intensity fields enable or disable at
        // once.
        cbSeptumDetection2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cbSeptumDetection2ActionPerformed(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        // The header is fixed at 70 pixels, matching the label column in jPanel1 below it, and the
        // checkbox stretches over the rest.
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addComponent(jLabel126, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbSeptumDetection2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap()
            )
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel126, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbSeptumDetection2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
            )
        );

        // The Width header is built the same way as the Intensity one.
        jLabel127.setFont(new Font("Tahoma", 1, 14));
        jLabel127.setText("Width");

        cbSeptumDetection3.setHorizontalAlignment(SwingConstants.LEFT);
        cbSeptumDetection3.setHorizontalTextPosition(SwingConstants.RIGHT);
        cbSeptumDetection3.setMargin(new Insets(0, 0, 0, 0));
        cbSeptumDetection3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cbSeptumDetection3ActionPerformed(evt);
            }
        });

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        // This header is fixed at 50 pixels, narrower than the 70 used for Intensity.
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addComponent(jLabel127, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbSeptumDetection3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap()
            )
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel127, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbSeptumDetection3, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
            )
        );

        jLabel128.setFont(new Font("Tahoma", 1, 14));
        jLabel128.setText("Segmentation");

        cbSeptumSegmentation1.setHorizontalAlignment(SwingConstants.LEFT);
        cbSeptumSegmentation1.setHorizontalTextPosition(SwingConstants.RIGHT);
        cbSeptumSegmentation1.setMargin(new Insets(0, 0, 0, 0));
        // Ticking calls refreshControls, which enables or disables tSegmentationResolution.
        cbSeptumSegmentation1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cbSeptumSegmentation1ActionPerformed(evt);
            }
        });

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        // The label keeps its preferred width here, unlike the fixed 70 and 50 pixels of the other
        // two headers.
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jLabel128)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbSeptumSegmentation1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap()
            )
        );
        // Header label and checkbox share one 20-pixel row with no gaps, unlike the other headers,
        // which add 2 pixels below.
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
            .addComponent(cbSeptumSegmentation1, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
            .addComponent(jLabel128, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
        );

        // The segmentation box gets the same grey border as the other two.
        jPanel6.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));

        jLabel154.setFont(new Font("Tahoma", 0, 10));
        jLabel154.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel154.setText("Width [p]:");

        tSegmentationResolution.setFont(new Font("Tahoma", 0, 10));
        tSegmentationResolution.setHorizontalAlignment(JTextField.RIGHT);
        tSegmentationResolution.setText("0.5");

        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        // Same 70-plus-80-pixel row as the other boxes, so the segmentation width field lines up
        // with the fields above it.
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel154, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tSegmentationResolution, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(tSegmentationResolution, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel154, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5)
            )
        );

        // Top-level layout that places the six sub-panels on this panel.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Parallel groups built with resizable false take the width of their widest member and
        // stretch the others to it. So jPanel3 matches jPanel1, jPanel4 matches jPanel2, and
        // jPanel5 and jPanel6 span both columns together.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(jPanel5, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jPanel3, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jPanel1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        )
                    .addComponent(jPanel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(5, 5, 5)
            )
        );
        // Top to bottom: the two header rows side by side, then the two boxes stretched to one
        // height, then the Segmentation header and its box, with 2-pixel or related gaps and
        // 5-pixel outer margins.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(2, 2, 2)
                .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
            )
        );
    }

    /**
     * Each checkbox handler goes through refreshControls(), which reuses the stored active flag,
     * so a click cannot turn on the form while it is inactive.
     */
    private void cbSeptumDetection2ActionPerformed(ActionEvent evt) {
        refreshControls();
    }

    /**
     * Empty: the channel choice has no immediate effect and is only read by getParameters.
     */
    private void SeptumChannelIndexActionPerformed(ActionEvent evt) {
    }

    /**
     * Empty: the type choice is only read by getParameters.
     */
    private void SeptumBackgroundIndexActionPerformed(ActionEvent evt) {
    }

    /**
     * Empty: the line mode is only read by getParameters.
     */
    private void SeptumStatModeActionPerformed(ActionEvent evt) {
    }

    /**
     * Refreshes the enabled state of the segmentation width field.
     */
    private void cbSeptumSegmentation1ActionPerformed(ActionEvent evt) {
        refreshControls();
    }

    /**
     * Refreshes the enabled state of the width threshold field.
     */
    private void cbSeptumDetection3ActionPerformed(ActionEvent evt) {
        refreshControls();
    }
}
