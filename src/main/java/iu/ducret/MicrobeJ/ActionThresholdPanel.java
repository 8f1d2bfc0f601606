/*
 * A Swing row that edits one thresholding step of the mask calculator. It shows a channel, a
 * background, a threshold method and an integer offset, and converts them to and from an
 * ImMaskActionThreshold. setImMaskAction copies an action's four values into the controls by combo
 * index, and getImMaskAction builds a new action from the current selections, so the order of each
 * combo's entries fixes what a stored index means. The owning MaskCalculatorPanel gives the row
 * its number through setIndex, and is asked to remove the row by the "-" button and to test it by
 * the ">" button. With a null owner, both buttons do nothing.
 */
package iu.ducret.MicrobeJ;

import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;

/**
 * Mask thresholding panel: one row of the mask calculator that thresholds a channel of the image
 * (ImMaskActionThreshold).
 */
public class ActionThresholdPanel extends ImMaskActionPanel {

    /**
     * The owning calculator. It may be null, and every use below checks it first.
     */
    private final MaskCalculatorPanel list;
    /**
     * The row number last given to setIndex. The label shows it and the ">" button passes it to
     * list.test. It stays 0 until setIndex is called.
     */
    private int index;

    /**
     * Creates a row on channel 1, dark background, the first method and no offset.
     */
    public ActionThresholdPanel(final MaskCalculatorPanel list) {
        // With a null action, the controls keep the defaults from initComponents and the method
        // model: first channel, "Dark", first method and offset "0".
        this(list, null);
    }

    public ActionThresholdPanel(final MaskCalculatorPanel list, final ImMaskAction imm) {
        // Must run first, because it creates every control that the following lines configure; any
        // earlier use of a control would throw a NullPointerException.
        initComponents();
        this.list = list;

        // The method index of the action indexes this list (ImProcessor.getThresholdedMask).
        cbMethod.setModel(new DefaultComboBoxModel<String>(ImProcessor.getThresholdMethods()));

        // Each combo, the text field and both buttons get the program's own UI delegate.
        cbChannel.setUI(new MicrobeJComboBoxUI());
        cbBackground.setUI(new MicrobeJComboBoxUI());
        cbMethod.setUI(new MicrobeJComboBoxUI());

        tOffset.setUI(new MicrobeJTextUI());
        // The offset field is watched in INTEGER mode, matching getImMaskAction, which reads the
        // text back with Property.toInt.
        tOffset.getDocument().addDocumentListener(new JTextFieldListener(tOffset, JTextFieldListener.INTEGER));

        bOption1.setUI(new MicrobeJButtonUI());
        bOption3.setUI(new MicrobeJButtonUI());

        // This comes after the method model is filled, because setSelectedIndex throws
        // IllegalArgumentException for an index outside a combo's entries, and the method combo is
        // empty before its model is set.
        if (imm != null) {
            setImMaskAction(imm);
        }
    }

    /**
     * Shows the number followed by "= T:", so index 3 gives the label "3= T:". It then re-checks
     * the remove button against the owner's current count.
     */
    @Override
    public final void setIndex(int index) {
        this.index = index;
        jLabel4.setText(this.index + "= T:");
        refreshControls();
    }

    /**
     * The remove button is disabled when this is the only row.
     */
    public final void refreshControls() {
        // A count of 1 disables the button, so the last row cannot be removed from the UI; 2 or
        // more rows enable it. Without an owner, the button keeps its current state.
        if (list != null) {
            bOption1.setEnabled(list.count() > 1);
        }
    }

    /**
     * Builds a new action on every call from each combo's selected position. For example, "Channel
     * 2", "Bright" and the third method give channel 1, background 1 and method 2.
     */
    @Override
    public ImMaskAction getImMaskAction() {
        // Background index 0 is a dark background, as ImMaskActionThreshold reads it.
        return new ImMaskActionThreshold(cbChannel.getSelectedIndex(), cbBackground.getSelectedIndex(), cbMethod.getSelectedIndex(), Property.toInt(tOffset.getText()));
    }

    @Override
    public void setImMaskAction(final ImMaskAction imMaskAction) {
        // Any other kind of action is ignored and the controls stay as they were. The indexes must
        // fall inside each combo (0 to 3 for the channel, 0 to 1 for the background), or
        // setSelectedIndex throws.
        if (imMaskAction instanceof ImMaskActionThreshold) {
            final ImMaskActionThreshold imT = (ImMaskActionThreshold) imMaskAction;
            cbChannel.setSelectedIndex(imT.getChannelIndex());
            cbBackground.setSelectedIndex(imT.getBackgroundType());
            cbMethod.setSelectedIndex(imT.getThresholdingMethod());
            // The offset is written as its decimal text, which Property.toInt parses back in
            // getImMaskAction.
            tOffset.setText("" + imT.getOffset());
        }
    }

    /**
     * Creates and lays out the controls. The label text "1:" set here stays until setIndex
     * replaces it.
     */
    private void initComponents() {

        jPanel36 = new javax.swing.JPanel();
        bOption1 = new javax.swing.JButton();
        bOption3 = new javax.swing.JButton();
        jLabel4 = new javax.swing.JLabel();
        cbChannel = new javax.swing.JComboBox<>();
        cbBackground = new javax.swing.JComboBox<>();
        cbMethod = new javax.swing.JComboBox<>();
        jLabel2 = new javax.swing.JLabel();
        tOffset = new javax.swing.JTextField();

        // Zero margins let the single character fit the 20-pixel-wide button.
        bOption1.setText("-");
        bOption1.setMargin(new java.awt.Insets(0, 0, 0, 0));
        bOption1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bOption1ActionPerformed(evt);
            }
        });

        bOption3.setText(">");
        bOption3.setMargin(new java.awt.Insets(0, 0, 0, 0));
        bOption3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bOption3ActionPerformed(evt);
            }
        });

        // Bold (style 1) 14-point label that carries the row number.
        jLabel4.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        jLabel4.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jLabel4.setText("1:");

        cbChannel.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        // The channel index of the action indexes the image channels, so four entries give 0 to 3.
        cbChannel.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"Channel 1", "Channel 2", "Channel 3", "Channel 4"}));
        cbChannel.setToolTipText("Selects the channel to be thresholded.");

        cbBackground.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        // Position 0 is "Dark" and position 1 is "Bright"; this order is the background value
        // stored in the action.
        cbBackground.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"Dark", "Bright"}));
        cbBackground.setToolTipText("Background of the channel.");

        cbMethod.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        cbMethod.setToolTipText("Selects the algorithm to be applied to threshold the selected channel.");

        jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel2.setText("Offset:");

        tOffset.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        tOffset.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        // The offset a fresh row reports.
        tOffset.setText("0");
        tOffset.setToolTipText("Sets an offset on the threshold value.");

        // All controls sit in one 20-pixel-high line with 2-pixel gaps. Only cbMethod (minimum 0,
        // preferred 76, maximum unbounded) takes up extra width.
        javax.swing.GroupLayout jPanel36Layout = new javax.swing.GroupLayout(jPanel36);
        jPanel36.setLayout(jPanel36Layout);
        jPanel36Layout.setHorizontalGroup(
            jPanel36Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel36Layout.createSequentialGroup()
                .addGap(2, 2, 2)
                .addComponent(jLabel4, javax.swing.GroupLayout.PREFERRED_SIZE, 45, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(cbChannel, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(cbBackground, javax.swing.GroupLayout.PREFERRED_SIZE, 55, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(cbMethod, 0, 76, Short.MAX_VALUE)
                .addGap(2, 2, 2)
                .addComponent(jLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(tOffset, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(bOption1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(bOption3, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2))
        );
        jPanel36Layout.setVerticalGroup(
            jPanel36Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel36Layout.createSequentialGroup()
                .addGroup(jPanel36Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel4, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbChannel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbBackground, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbMethod, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(tOffset, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel36Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(bOption1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(bOption3, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addGap(0, 0, 0))
        );

        // The inner panel spans the row's width and sits 5 pixels below its top edge.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel36, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jPanel36, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
    }

    /**
     * The "-" button asks the parent to drop this row.
     */
    private void bOption1ActionPerformed(ActionEvent evt) {
        // The row passes itself so the owner can find it among its rows.
        if (list != null) {
            list.removePanel(ActionThresholdPanel.this);
        }
    }

    private void bOption3ActionPerformed(ActionEvent evt) {
        // Uses the index last set through setIndex, not one recomputed from the row's current
        // position.
        if (list != null) {
            list.test(index);
        }
    }

    /**
     * Controls created in initComponents. bOption1 is the "-" (remove) button and bOption3 is the
     * ">" (test) button.
     */
    private javax.swing.JButton bOption1;
    private javax.swing.JButton bOption3;
    private javax.swing.JComboBox<String> cbBackground;
    private javax.swing.JComboBox<String> cbChannel;
    private javax.swing.JComboBox<String> cbMethod;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JPanel jPanel36;
    private javax.swing.JTextField tOffset;
}
