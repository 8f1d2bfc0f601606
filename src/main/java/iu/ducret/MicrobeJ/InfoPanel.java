/*
 * Copies a name field and a multi-line description to and from a Property under NAME and
 * DESCRIPTION. setParameters and getParameters mirror each other, so writing back what was read
 * changes nothing. The batch flag only switches both fields to non-editable.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * Experiment tab: the name and the description of the experiment (keys NAME and DESCRIPTION, read
 * by Experiment.setParameters). In a batch each folder names its own experiment, so both fields
 * are then read-only. The frame that hosts it reads the name through getExperimentName.
 */
public class InfoPanel extends JPanel {


    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JTextArea tDescription;
    private JTextField tName;

    /**
     * Non-batch form: both fields stay editable.
     */
    public InfoPanel(MicrobeJFrame parent) {
        this(parent, false);
    }

    public InfoPanel(MicrobeJFrame parent, boolean batch) {
        initComponents();
        // Only the name field gets the custom text UI; the description area inside the scroll pane
        // keeps the default look.
        tName.setUI(new MicrobeJTextUI());
        // Non-editable rather than disabled, so the text can still be selected and copied, and
        // setParameters can still fill it.
        tName.setEditable(!batch);
        tDescription.setEditable(!batch);
    }

    /**
     * A null Property shows an empty name and description.
     */
    public void setParameters(Property property) {
        Property p = property == null ? new Property() : property;
        // Missing keys show as empty text.
        tName.setText(p.getS("NAME", ""));
        tDescription.setText(p.getS("DESCRIPTION", ""));
    }

    public Property getParameters() {
        // Returns a new Property holding only NAME and DESCRIPTION.
        return getParameters(null);
    }

    public Property getParameters(Property property) {
        // A given Property is filled in place and returned, so hosts can pass one Property through
        // several panels in turn.
        Property p = property == null ? new Property() : property;
        p.set("NAME", tName.getText());
        p.set("DESCRIPTION", tDescription.getText());
        return p;
    }

    /**
     * The name typed in the panel; an empty name lets Experiment number the experiment.
     */
    public String getExperimentName() {
        // Returned exactly as typed, without trimming, so a name of spaces is not empty.
        return tName.getText();
    }

    private void initComponents() {
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        tName = new JTextField();
        jScrollPane1 = new JScrollPane();
        tDescription = new JTextArea();

        jPanel1.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));

        jLabel1.setFont(new Font("Tahoma", 0, 10));
        jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel1.setText("Name:");

        tName.setFont(new Font("Tahoma", 0, 10));
        tName.setToolTipText("Name of the experiment, used in the results; empty names are numbered.");

        jLabel2.setFont(new Font("Tahoma", 0, 10));
        jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel2.setVerticalAlignment(SwingConstants.TOP);
        jLabel2.setText("Description:");

        tDescription.setFont(new Font("Tahoma", 0, 10));
        // Wrapping at word boundaries keeps long text within the scroll pane's width instead of
        // widening the area.
        tDescription.setLineWrap(true);
        tDescription.setWrapStyleWord(true);
        tDescription.setToolTipText("Description of the experiment, added to its name in the results.");
        jScrollPane1.setViewportView(tDescription);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(tName, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE))
                .addGap(5, 5, 5))
        );
        // The description row aligns on LEADING rather than BASELINE, so the label stays at the
        // top beside a multi-line area that starts at 80 pixels and can grow.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(tName, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE))
                .addGap(5, 5, 5))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(5, 5, 5))
        );
        // jPanel1 stretches vertically, so any extra height of the tab goes to the description
        // area.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(5, 5, 5))
        );
    }
}
