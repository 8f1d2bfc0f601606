/*
 * Copies the three treatment fields to and from a Property and hands the same Property on to a
 * MaskCalculatorPanel, which is built with this panel as its host and laid out below the fields.
 * setParameters fills the fields, then the calculator, then reapplies the enabled state.
 * getParameters writes the fields, then lets the calculator add its own keys to the same Property.
 * refreshControls(boolean) records the state in active, so the no-argument form and later
 * setParameters calls replay it, and passes it down to the calculator. setImage only forwards the
 * image to the calculator; this panel keeps none.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * How the image is prepared before it is thresholded: the treatment applied to it
 * (THRESHOLD_IMAGE_TREATMENT), the scale it is enlarged by (THRESHOLD_SCALE) and the
 * interpolation used to enlarge it (THRESHOLD_INTERPOLATION_METHOD), with the mask calculator
 * (THRESHOLD_CALCULATOR_ACTIONS): when it has rows, its last row gives the mask (ImPlus.getImMask),
 * and it tests its masks at this scale.
 */
public class ImageTreatmentPanel extends JPanel {

    /**
     * Indexed by ImageProcessor.NONE, BILINEAR and BICUBIC.
     */
    private static final String[] INTERPOLATION_NAME = new String[]{"None", "Bilinear", "Bicubic"};

    /**
     * Last state given to refreshControls(boolean), false until then. The constructor does not
     * apply it, so the controls start enabled until a host calls refreshControls.
     */
    boolean active;
    /**
     * Must exist before initComponents runs, because the layout built there places it below
     * jPanel1. Being final, it can only be assigned here in the constructor.
     */
    private final MaskCalculatorPanel calculator;

    private JComboBox<String> cbInterpolation;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JTextField tScale;
    private JTextField tTreatment;

    public ImageTreatmentPanel() {
        calculator = new MaskCalculatorPanel(this);
        initComponents();
        // The model is set after initComponents, and its item order is the stored
        // THRESHOLD_INTERPOLATION_METHOD index. A DefaultComboBoxModel built from an array selects
        // its first item, so "None" is shown until setParameters picks another.
        cbInterpolation.setModel(new DefaultComboBoxModel<String>(INTERPOLATION_NAME));
        cbInterpolation.setUI(new MicrobeJComboBoxUI());
        tTreatment.setUI(new MicrobeJTextUI());
        tScale.setUI(new MicrobeJTextUI());
        tScale.getDocument().addDocumentListener(new JTextFieldListener(tScale, JTextFieldListener.INTEGER));
    }

    /**
     * The factor the image is enlarged by before thresholding, at least 1.
     */
    public int getScale() {
        // Values below 1 are raised to 1. For example, "4" gives 4, while "0" or "-3" give 1.
        return Math.max(1, Property.toInt(tScale.getText()));
    }

    public void setParameters(Property property) {
        Property p = property == null ? new Property() : property;
        tTreatment.setText(p.getS("THRESHOLD_IMAGE_TREATMENT", ""));
        // The text is shown as stored, without clamping. The clamp applies only when getParameters
        // writes it back through getScale.
        tScale.setText(p.getS("THRESHOLD_SCALE", "1"));
        int interpolation = p.getI("THRESHOLD_INTERPOLATION_METHOD", 0);
        // An index outside 0..2, such as -1 or 3, leaves the previous selection in place rather
        // than throwing.
        if (interpolation >= 0 && interpolation < INTERPOLATION_NAME.length) {
            cbInterpolation.setSelectedIndex(interpolation);
        }
        // The calculator reads its keys from the same Property. refreshControls runs afterwards so
        // the calculator's refreshed controls follow the current active state.
        calculator.setParameters(p);
        refreshControls();
    }

    public Property getParameters(Property property) {
        // With null, a new Property is filled and returned. Otherwise the caller's object is
        // filled and returned.
        Property p = property == null ? new Property() : property;
        p.set("THRESHOLD_IMAGE_TREATMENT", tTreatment.getText());
        // The clamped value is stored, so a typed "0" is saved as 1.
        p.set("THRESHOLD_SCALE", getScale());
        p.set("THRESHOLD_INTERPOLATION_METHOD", cbInterpolation.getSelectedIndex());
        // The calculator writes into p directly; its return value is not needed.
        calculator.getParameters(p);
        return p;
    }

    /**
     * The image the calculator tests its masks on.
     */
    public void setImage(ImPlus image) {
        calculator.setImage(image);
    }

    public final void refreshControls() {
        refreshControls(active);
    }

    /**
     * Enables or disables the whole tab at once, the calculator included.
     */
    public final void refreshControls(boolean active) {
        // Stored before the children change, so the no-argument refreshControls can replay this
        // state later.
        this.active = active;
        tTreatment.setEnabled(active);
        tScale.setEnabled(active);
        cbInterpolation.setEnabled(active);
        calculator.refreshControls(active);
    }

    private void initComponents() {
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        tTreatment = new JTextField();
        tScale = new JTextField();
        cbInterpolation = new JComboBox<String>();

        jPanel1.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));

        jLabel1.setFont(new Font("Tahoma", 0, 10));
        jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel1.setText("Treatment:");

        tTreatment.setFont(new Font("Tahoma", 0, 10));
        tTreatment.setToolTipText("ImageJ macro code run on a copy of the image before it is thresholded; empty for none.");

        jLabel2.setFont(new Font("Tahoma", 0, 10));
        jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel2.setText("Scale:");

        tScale.setFont(new Font("Tahoma", 0, 10));
        tScale.setHorizontalAlignment(JTextField.RIGHT);
        tScale.setText("1");
        tScale.setToolTipText("The image is enlarged by this factor before it is thresholded, for finer outlines.");

        jLabel3.setFont(new Font("Tahoma", 0, 10));
        jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel3.setText("Interpolation:");

        cbInterpolation.setFont(new Font("Tahoma", 0, 10));
        cbInterpolation.setToolTipText("Interpolation used to enlarge the image.");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Two rows: the treatment field spans the width, while scale (40 wide) and interpolation
        // (80 wide) share the second row with their labels.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tTreatment, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tScale, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cbInterpolation, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
                .addGap(5, 5, 5))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(tTreatment, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(tScale, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbInterpolation, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(calculator, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // jPanel1 stays at its preferred height, and the calculator takes all remaining height
        // (max Short.MAX_VALUE).
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(calculator, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }
}
