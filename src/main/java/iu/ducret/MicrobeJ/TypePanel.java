/*
 * Builds a Swing panel for editing eight numbered rows, each holding a title, a criteria
 * expression and a color, under a header row and a title bar with a detection checkbox.
 * setParameters reads three arrays from a Property under keys built from name, and getParameters
 * writes them back under the same keys. refreshControls reads the checkbox and enables or disables
 * every row, so the checkbox gates editing. Only row 1's color selector is observed: its changes
 * reach selectColor, which passes them to the parent ParameterPanel. addButtonActionListener
 * switches the title bar from the checkbox to a visible update button.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class TypePanel extends JPanel implements ColorSelectorListener {

    /**
     * active is whether the checkbox may be edited at all; enabled is the checkbox state read at
     * the last refresh. Rows are editable only when both are true.
     */
    boolean active, enabled;
    /**
     * name is the prefix of every Property key this panel reads or writes; propertyName is both
     * the suffix of the titles key and the header text of the title column.
     */
    String name, propertyName;
    ParameterPanel parent;
    /**
     * Fixed row count: stored arrays are padded or cut to this length on load, and every save
     * writes arrays of exactly this length.
     */
    public static final int NB_TYPE = 8;
    private Type[] types;

    /**
     * With these defaults the keys become TYPE_DETECTION, TYPE_TITLE, TYPE_CRITERIUM and
     * TYPE_COLOR.
     */
    public TypePanel(ParameterPanel parent) {
        this(parent, "TYPE", "TITLE");
    }

    public TypePanel(ParameterPanel parent, String name, String propertyName) {
        // Must run first, because it creates the checkbox, title label, update button and scroll
        // pane that the following lines use.
        initComponents();
        this.parent = parent;
        this.name = name;
        this.propertyName = propertyName;
        if (name.length() > 0) {
            jTitle.setText(Property.getFirstLetterUpperCase(name) + " Detection");
        } else {
            jTitle.setText("");
        }
        types = new Type[NB_TYPE];
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(new head(Property.getFirstLetterUpperCase(propertyName)));
        for (int i = 0; i < NB_TYPE; i++) {
            // Rows are labelled from 1, so array slot 0 holds row 1.
            types[i] = new Type(i + 1);
            panel.add(types[i]);
        }
        jScrollPane1.setViewportView(panel);
        // For TYPE and CATEGORY, row 1's criteria field is kept disabled at every refresh,
        // whatever the panel state.
        if (this.name.equals("TYPE") || this.name.equals("CATEGORY")) {
            types[0].setCriteriaActive(false);
        }
        // Only row 1 reports color changes; changing any other row's color does not notify the
        // parent.
        types[0].addColorSelectorListener(this);

        update.setIcon(new ImageIcon(getClass().getResource("refresh_small.gif")));
        // The update button stays hidden until addButtonActionListener is called.
        update.setVisible(false);
        update.setUI(new MicrobeJButtonUI());

        cbParticleTypeDetection1.setUI(new MicrobeJCheckBoxUI());
        // active is still false here, so the checkbox and all rows start disabled until
        // refreshControls(true), setEnabled(true) or addButtonActionListener is called.
        refreshControls();
    }

    public void setParameters(Property parameters) {
        // A null argument is replaced by an empty Property, so every field falls back to the
        // defaults passed below.
        if (parameters == null) {
            parameters = new Property();
        }
        cbParticleTypeDetection1.setSelected(parameters.getB(name + "_DETECTION", false));
        // Only the flag is updated here; rows change their enabled state at the next
        // refreshControls call.
        enabled = cbParticleTypeDetection1.isSelected();

        // With name TYPE and propertyName TITLE, this reads TYPE_TITLE, TYPE_CRITERIUM and
        // TYPE_COLOR, each with an empty array as default.
        String[] titl = parameters.get(name + "_" + propertyName, new String[]{});
        String[] crit = parameters.get(name + "_CRITERIUM", new String[]{});
        Color[] colo = parameters.get(name + "_COLOR", new Color[]{});

        // copyOf pads with null and drops entries past eight. For example, three stored titles
        // leave slots 3 to 7 null, which setType shows as empty text.
        titl = Arrays.copyOf(titl, NB_TYPE);
        crit = Arrays.copyOf(crit, NB_TYPE);
        colo = Arrays.copyOf(colo, NB_TYPE);

        for (int i = 0; i < NB_TYPE; i++) {
            types[i].setType(i + 1, titl[i], crit[i], colo[i]);
        }

        // For TYPE, row 1's color is overwritten by COLOR_BOUNDARY, so the first entry of
        // TYPE_COLOR has no effect for that row on load.
        if (name.equals("TYPE")) {
            types[0].setColor(parameters.getC("COLOR_BOUNDARY"));
        }
    }

    @Override
    public void selectColor(Color color) {
        if (parent != null) {
            parent.updateColor(color);
        }
    }

    public void setMainColor(Color color) {
        types[0].setColor(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.active = enabled;
        this.enabled = enabled;
        cbParticleTypeDetection1.setSelected(enabled);
        refreshControls();
        if (parent != null) {
            parent.refreshControls();
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setAutoTextField(String[] tab) {
        setAutoTextField(new ArrayList<String>(Arrays.asList(tab)));
    }

    /**
     * The same list is handed to every row's criteria field.
     */
    public void setAutoTextField(ArrayList<String> tab) {
        for (int i = 0; i < NB_TYPE; i++) {
            types[i].setAutoTextField(tab);
        }
    }

    public Property getParameters() {
        return getParameters(null);
    }

    /**
     * Writes into the given Property, or a new one if it is null, and returns it. Empty fields are
     * saved as empty strings, and the detection flag is taken directly from the checkbox.
     */
    public Property getParameters(Property parameters) {
        if (parameters == null) {
            parameters = new Property();
        }
        parameters.set(name + "_DETECTION", cbParticleTypeDetection1.isSelected());

        String[] tab1 = new String[NB_TYPE];
        String[] tab2 = new String[NB_TYPE];
        Color[] tab3 = new Color[NB_TYPE];
        for (int i = 0; i < NB_TYPE; i++) {
            tab1[i] = types[i].getTitle();
            tab2[i] = types[i].getCriteria();
            tab3[i] = types[i].getColor();
        }
        parameters.set(name + "_" + propertyName, tab1);
        parameters.set(name + "_CRITERIUM", tab2);
        parameters.set(name + "_COLOR", tab3);
        return parameters;
    }

    /**
     * Each call adds another listener to the button. The checkbox is hidden but forced on, and
     * active is set, so the rows become editable without the checkbox.
     */
    public void addButtonActionListener(ActionListener listener) {
        update.addActionListener(listener);
        update.setVisible(true);
        cbParticleTypeDetection1.setVisible(false);
        cbParticleTypeDetection1.setSelected(true);
        active = true;
        refreshControls();
    }

    /**
     * Final because the constructor calls it; it reuses the stored active flag.
     */
    public final void refreshControls() {
        refreshControls(active);
    }

    /**
     * enabled is re-read from the checkbox on every call. For example, with active true and the
     * box unchecked, the checkbox can be clicked but all rows are disabled.
     */
    public final void refreshControls(boolean active) {
        this.active = active;
        enabled = cbParticleTypeDetection1.isSelected();
        cbParticleTypeDetection1.setEnabled(this.active);
        for (Type c : types) {
            c.refreshControls(this.active && enabled);
        }
    }

    /**
     * The index is zero-based, so 0 is row 1; indexes outside 0 to 7 are ignored.
     */
    public void setColor(int i, Color c) {
        if (i >= 0 && i < NB_TYPE) {
            types[i].setColor(c);
        }
    }

    /**
     * One editable row: a number label, a title field, an autocompleting criteria field and a
     * color button driven by a ColorSelector.
     */
    class Type extends JPanel {

        /**
         * Text of the row number, shown by the label until setType relabels it.
         */
        String index;
        private JButton bColor;
        private final ColorSelector sColor;
        private JLabel label;
        private AutoTextField tCriteria;
        private JTextField tName;
        /**
         * Per-row switches, combined with the panel state in refreshControls; both start true.
         */
        private boolean criteriaActive, colorActive;

        public Type(int i) {
            index = Integer.toString(i);
            initComponent();
            // Built after initComponent because it needs the color button created there.
            sColor = new ColorSelector(bColor);
            criteriaActive = true;
            colorActive = true;

        }

        /**
         * A null title or criterium becomes empty text and a null color becomes green, which is
         * how padded entries appear.
         */
        public void setType(int i, String title, String criterium, Color color) {
            label.setText(Integer.toString(i));
            tName.setText(title != null ? title : "");
            tCriteria.setText(criterium != null ? criterium : "");
            sColor.setColor(color != null ? color : Color.green);
        }

        public void setColor(Color c) {
            sColor.setColor(c);
        }

        public void setAutoTextField(ArrayList<String> tab) {
            // These characters are passed to the criteria field along with the word list.
            Character[] delimiter = new Character[]{' ', '>', '<', '=', '&', '|', '+', '-', '*', '/'};
            tCriteria.set(tab, delimiter);
        }

        public String getTitle() {
            return tName.getText();
        }

        public String getCriteria() {
            return tCriteria.getText();
        }

        public Color getColor() {
            return sColor.getColor();
        }

        /**
         * The title is gated only by active; the criteria field and the color also need their own
         * row switch.
         */
        public void refreshControls(boolean active) {
            label.setEnabled(active);
            tName.setEnabled(active);
            tCriteria.setEnabled(criteriaActive && active);
            sColor.setEnabled(colorActive && active);
        }

        /**
         * Takes effect at the next refreshControls call, not immediately.
         */
        public void setCriteriaActive(boolean active) {
            criteriaActive = active;
        }

        public void setColorActive(boolean active) {
            colorActive = active;
        }

        public void addColorSelectorListener(ColorSelectorListener listener) {
            sColor.addColorSelectorListener(listener);
        }

        /**
         * Final because the constructor calls it; index must already be set, since the label text
         * is taken from it.
         */
        public final void initComponent() {

            label = new JLabel();

            tName = new JTextField();
            tCriteria = new AutoTextField();

            bColor = new JButton();
            tName.setUI(new MicrobeJTextUI());
            tCriteria.setUI(new MicrobeJTextUI());
            label.setFont(new Font("Tahoma", 1, 14));
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            label.setText(index);
            label.setHorizontalTextPosition(SwingConstants.RIGHT);

            tName.setFont(new Font("Tahoma", 0, 10));
            tName.setToolTipText("Particles that fit critrerium defined in this field or do not fit the other Critrium defined in other fileds are defined as Type 1.");

            tCriteria.setFont(new Font("Tahoma", 0, 10));
            tCriteria.setToolTipText("Particles that fit critrerium defined in this field or do not fit the other Critrium defined in other fileds are defined as Type 1.");

            bColor.setMargin(new Insets(0, 0, 0, 0));

            GroupLayout layout = new GroupLayout(this);
            this.setLayout(layout);
            // Column widths of 20, 90, 120 (stretchable) and 60 match the head layout, so the
            // header labels line up over the row fields.
            layout.setHorizontalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                            .addGap(2, 2, 2)
                            .addComponent(label, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(tName, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                            .addGap(2, 2, 2)
                            .addComponent(tCriteria, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
                            .addGap(2, 2, 2)
                            .addComponent(bColor, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                            .addGap(5, 5, 5))
            );
            layout.setVerticalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                            .addGap(2, 2, 2)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                            .addComponent(bColor, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                    .addComponent(tName, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                                    .addComponent(tCriteria, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)))
                                    .addComponent(label))
                            .addGap(2, 2, 2))
            );

        }

    }

    /**
     * Header row that uses the same column layout as Type, with grey labels in place of the
     * fields.
     */
    class head extends JPanel {

        private final String field;
        private JLabel bColor;
        private JLabel label;
        private JLabel tCriteria;
        private JLabel tName;

        public head(String field) {
            this.field = field;
            initComponent();
        }

        public final void initComponent() {

            label = new JLabel();
            tName = new JLabel();
            tCriteria = new JLabel();
            bColor = new JLabel();

            label.setFont(new Font("Tahoma", 1, 14));
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            // A blank space fills the number column, so the header keeps the same shape as the
            // rows.
            label.setText(" ");
            label.setHorizontalTextPosition(SwingConstants.RIGHT);

            tName.setFont(new Font("Tahoma", 0, 10));
            tName.setText(field);
            tName.setForeground(new Color(153, 153, 153));
            tName.setHorizontalAlignment(SwingConstants.CENTER);

            tCriteria.setFont(new Font("Tahoma", 0, 10));
            tCriteria.setText("Criteria");
            tCriteria.setForeground(new Color(153, 153, 153));
            tCriteria.setHorizontalAlignment(SwingConstants.CENTER);

            bColor.setFont(new Font("Tahoma", 0, 10));
            bColor.setText("Color");
            bColor.setForeground(new Color(153, 153, 153));
            bColor.setHorizontalAlignment(SwingConstants.CENTER);

            GroupLayout layout = new GroupLayout(this);
            this.setLayout(layout);
            layout.setHorizontalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                            .addGap(2, 2, 2)
                            .addComponent(label, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(tName, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                            .addGap(2, 2, 2)
                            .addComponent(tCriteria, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
                            .addGap(2, 2, 2)
                            .addComponent(bColor, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                            .addGap(5, 5, 5))
            );
            layout.setVerticalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                            .addGap(2, 2, 2)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                            .addComponent(bColor, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                    .addComponent(tName, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                                    .addComponent(tCriteria, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)))
                                    .addComponent(label))
                            .addGap(2, 2, 2))
            );

        }

    }

    /**
     * Lays out the title bar (title, checkbox, update button) above the scroll pane that later
     * holds the header and rows.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        cbParticleTypeDetection1 = new JCheckBox();
        jTitle = new JLabel();
        update = new JButton();
        jScrollPane1 = new JScrollPane();

        cbParticleTypeDetection1.setMargin(new Insets(0, 0, 0, 0));
        // A checkbox click goes through the handler, which refreshes both this panel and the
        // parent.
        cbParticleTypeDetection1.addActionListener((ActionEvent evt) -> {
            cbParticleTypeDetection1ActionPerformed(evt);
        });

        jTitle.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        jTitle.setText("Type Detection");

        update.setFont(new Font("Tahoma", 1, 12)); // NOI18N
        update.setMargin(new Insets(0, 0, 0, 0));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(0, 0, 0)
                        .addComponent(jTitle)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cbParticleTypeDetection1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 199, Short.MAX_VALUE)
                        .addComponent(update, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(0, 0, 0)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addComponent(update, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                .addComponent(cbParticleTypeDetection1)
                                .addComponent(jTitle))
                        .addGap(0, 0, 0))
        );

        jScrollPane1.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
        // Horizontal scrolling is off, so the rows fit the panel width and only the criteria
        // column stretches.
        jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGap(2, 2, 2)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addComponent(jScrollPane1)
                                .addComponent(jPanel1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(2, 2, 2))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGap(2, 2, 2)
                        .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(2, 2, 2)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 264, Short.MAX_VALUE)
                        .addGap(2, 2, 2))
        );
    }

    /**
     * Rows are refreshed first, so the parent sees this panel's new enabled flag when it
     * refreshes.
     */
    private void cbParticleTypeDetection1ActionPerformed(ActionEvent evt) {
        refreshControls();
        if (parent != null) {
            parent.refreshControls();
        }
    }

    /**
     * All five components are created in initComponents before the constructor uses them.
     */
    private JCheckBox cbParticleTypeDetection1;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JLabel jTitle;
    private JButton update;

}
