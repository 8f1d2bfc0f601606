/*
 * Gives each result tab a toolbar of small controls above a content area that the subclass
 * refills. A subclass builds its controls with the static factories, which set a 10-point Tahoma
 * font and, except on labels, a MicrobeJ UI delegate. It passes them to setTools and shows its
 * output through setContent. The combo helpers keep the selection when the items are replaced.
 * They also turn the NONE entry into an empty string, so an optional column that is not set reads
 * as "".
 */
package iu.ducret.MicrobeJ;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Base of the result tabs of ResultPanel: rows of controls built from the columns of the result,
 * above the table, chart or nothing they produce.
 */
public abstract class ResultTabPanel extends PanelTree {

    public static final String NONE = "*none*";
    /**
     * May be null; getColumns then gives an empty list.
     */
    protected final Result result;
    private final JPanel toolbar;
    private final JPanel content;

    public ResultTabPanel(Result result, boolean active) {
        this.result = result;
        setActive(active);
        toolbar = new JPanel();
        content = new JPanel(new BorderLayout());
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(toolbar)
                .addComponent(content));
        // The toolbar is held at its preferred height, and the content takes the remaining height,
        // 2 pixels below it.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(toolbar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(content));
    }

    /**
     * Lays the controls out, one row per array, each control at its preferred width.
     */
    protected final void setTools(JComponent[]... rows) {
        GroupLayout layout = new GroupLayout(toolbar);
        toolbar.setLayout(layout);
        GroupLayout.ParallelGroup horizontal = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.SequentialGroup vertical = layout.createSequentialGroup();
        // Each array becomes one row, with its controls left to right and 2 pixels after each;
        // rows are stacked with 2 pixels between them.
        for (JComponent[] row : rows) {
            GroupLayout.SequentialGroup h = layout.createSequentialGroup();
            GroupLayout.ParallelGroup v = layout.createParallelGroup(GroupLayout.Alignment.CENTER);
            for (JComponent c : row) {
                h.addComponent(c, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(2, 2, 2);
                // Minimum and maximum equal the preferred height of 20, so each control is exactly
                // 20 pixels high, centred in its row.
                v.addComponent(c, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE);
            }
            horizontal.addGroup(h);
            vertical.addGroup(v).addGap(2, 2, 2);
        }
        layout.setHorizontalGroup(horizontal);
        layout.setVerticalGroup(vertical);
    }

    protected final void setContent(Component component) {
        content.removeAll();
        if (component != null) content.add(component);
        // Revalidate and repaint are needed because the children change after layout; without them
        // the old component could stay on screen.
        content.revalidate();
        content.repaint();
    }

    /**
     * The columns of plain values, with the keys of the columns that hold properties.
     */
    protected String[] getColumns() {
        // The TreeSet sorts the names and drops duplicates, so a name found in both lists appears
        // once.
        TreeSet<String> columns = new TreeSet<String>();
        if (result != null) {
            columns.addAll(Arrays.asList(result.getObjectHeading()));
            columns.addAll(Arrays.asList(result.getObjectHeading("", true)));
        }
        return columns.toArray(new String[0]);
    }

    /**
     * Replaces the items and keeps the selected one when it is still there.
     */
    protected static void setItems(JComboBox<String> box, String[] items) {
        // Read before the model is replaced, because a new non-empty DefaultComboBoxModel selects
        // its first item. If the old item is not in the new list, the non-editable box ignores it
        // and the first item stays selected.
        Object selected = box.getSelectedItem();
        box.setModel(new DefaultComboBoxModel<String>(items));
        if (selected != null) box.setSelectedItem(selected);
    }

    /**
     * For example, {"A", "B"} gives {"*none*", "A", "B"}; an empty array gives {"*none*"}.
     */
    protected static String[] withNone(String[] items) {
        String[] list = new String[items.length + 1];
        list[0] = NONE;
        System.arraycopy(items, 0, list, 1, items.length);
        return list;
    }

    /**
     * The selected column, "" for none.
     */
    protected static String getSelected(JComboBox<String> box) {
        Object selected = box.getSelectedItem();
        // An empty box, whose selection is null, also gives "".
        return selected != null && !NONE.equals(selected) ? selected.toString() : "";
    }

    protected static JComboBox<String> getComboBox(String tip, int width) {
        JComboBox<String> box = new JComboBox<String>();
        box.setFont(new Font("Tahoma", 0, 10));
        box.setToolTipText(tip);
        // The prototype sizes the box without scanning its items: width 3 formats as "000", and
        // width 20 gives twenty zeros. A width of 0 or less clears the prototype, so the width
        // follows the items.
        box.setPrototypeDisplayValue(width > 0 ? String.format("%0" + width + "d", 0) : null);
        box.setUI(new MicrobeJComboBoxUI());
        return box;
    }

    protected static JTextField getTextField(String hint, String text, int columns) {
        JTextField field = new JTextField(text, columns);
        field.setFont(new Font("Tahoma", 0, 10));
        field.setToolTipText(hint);
        field.setUI(new MicrobeJTextHintUI(hint));
        return field;
    }

    protected static JCheckBox getCheckBox(String text, boolean selected) {
        JCheckBox box = new JCheckBox(text, selected);
        box.setFont(new Font("Tahoma", 0, 10));
        box.setUI(new MicrobeJCheckBoxUI());
        return box;
    }

    protected static JLabel getLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("Tahoma", 0, 10));
        return label;
    }

    protected static JButton getButton(String icon, String tip, ActionListener listener) {
        JButton button = new JButton(MJ.getIcon(icon));
        button.setMargin(new Insets(2, 2, 2, 2));
        button.setToolTipText(tip);
        button.addActionListener(listener);
        button.setUI(new MicrobeJButtonUI());
        return button;
    }
}
