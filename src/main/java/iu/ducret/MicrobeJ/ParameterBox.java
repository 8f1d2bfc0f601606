package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * A titled box of settings used by the settings panels (BacteriaPanel, ParticlePanel,
 * TimeParticlePanel): each row is a label and one control that shows and writes one key of a
 * Property, or two for a range written "min-max". A check box beside the title may hold a key of
 * its own; the rows are enabled only while it is ticked. As in SeptumPanel, typed values are
 * stored as text and the readers parse them (Property.getD, getI, getRange); check boxes store a
 * Boolean, lists the index of the choice or its name, colour buttons a Color.
 */
public class ParameterBox extends JPanel {

    /**
     * The "none" colour of ColorSwatch: a colour key holding it is inactive
     * (Property.isColorActive).
     */
    private static final Color NONE = new Color(0, 0, 0, 0);

    private final JLabel jTitle;
    private final JCheckBox cbTitle;
    private final String titleKey;
    private final boolean titleIfNull;
    private final JPanel jPanel1;
    private final ArrayList<Row> rows;
    private boolean active;

    /**
     * A box with a plain title.
     */
    public ParameterBox(String title) {
        this(title, null, false);
    }

    /**
     * A box whose title check box shows and writes key (ifNull when the key is absent) and
     * enables the rows.
     */
    public ParameterBox(String title, String key, boolean ifNull) {
        this.titleKey = key;
        this.titleIfNull = ifNull;
        this.rows = new ArrayList<Row>();
        // Remembered by refreshControls(boolean), so a box the host has disabled stays disabled
        // when its title check box is clicked.
        this.active = true;
        jTitle = new JLabel(title);
        jTitle.setFont(new Font("Tahoma", 1, 14));
        jPanel1 = new JPanel();
        jPanel1.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
        // Hidden until the first row is added, so a box with no rows shows only its title.
        jPanel1.setVisible(false);
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        GroupLayout.SequentialGroup titleRow = layout.createSequentialGroup().addComponent(jTitle);
        GroupLayout.ParallelGroup titleColumn = layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(jTitle, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE);
        if (key != null) {
            cbTitle = new JCheckBox();
            cbTitle.setMargin(new Insets(0, 0, 0, 0));
            cbTitle.setUI(new MicrobeJCheckBoxUI());
            cbTitle.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Enables or disables the rows to match the new tick.
                    refreshControls();
                }
            });
            titleRow.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(cbTitle);
            titleColumn.addComponent(cbTitle, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE);
        } else {
            cbTitle = null;
        }
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(titleRow)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(titleColumn)
                .addGap(2, 2, 2)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
    }

    /**
     * A row holding a Boolean.
     */
    public JCheckBox addCheck(final String key, String label, final boolean ifNull) {
        final JCheckBox cb = new JCheckBox();
        cb.setMargin(new Insets(0, 0, 0, 0));
        cb.setUI(new MicrobeJCheckBoxUI());
        add(new Row(label, cb, 20) {
            @Override
            void set(Property p) {
                cb.setSelected(p.getB(key, ifNull));
            }

            @Override
            void get(Property p) {
                p.set(key, cb.isSelected());
            }
        });
        return cb;
    }

    /**
     * A row holding a number or a text, stored as typed.
     */
    public JTextField addText(final String key, String label, final String ifNull) {
        final JTextField t = newTextField();
        add(new Row(label, t, -1) {
            @Override
            void set(Property p) {
                t.setText(getText(p, key, ifNull));
            }

            @Override
            void get(Property p) {
                p.set(key, t.getText());
            }
        });
        return t;
    }

    /**
     * A row holding a range "min-max" written to two keys (Property.setRange), such as "0-max".
     */
    public JTextField addRange(final String key1, final String key2, String label, final String ifNull1, final String ifNull2) {
        final JTextField t = newTextField();
        t.getDocument().addDocumentListener(new JTextFieldListener(t, JTextFieldListener.RANGE));
        add(new Row(label, t, -1) {
            @Override
            void set(Property p) {
                // With key2 absent and ifNull2 "max", a stored 0 shows as "0-max".
                t.setText(getText(p, key1, ifNull1) + "-" + getText(p, key2, ifNull2));
            }

            @Override
            void get(Property p) {
                p.setRange(key1, key2, t.getText());
            }
        });
        return t;
    }

    /**
     * A row holding the index of the choice.
     */
    public JComboBox<String> addCombo(final String key, String label, String[] items, final int ifNull) {
        final JComboBox<String> c = newComboBox(items);
        add(new Row(label, c, -1) {
            @Override
            void set(Property p) {
                int i = p.getI(key, ifNull);
                // A stored index outside the list, negative or too large, leaves the previous
                // selection shown, so the box can keep a value from another Property.
                if (i >= 0 && i < c.getItemCount()) {
                    c.setSelectedIndex(i);
                }
            }

            @Override
            void get(Property p) {
                // getSelectedIndex gives -1 when nothing is selected, and reading that -1 back
                // leaves the shown selection as it is.
                p.set(key, c.getSelectedIndex());
            }
        });
        return c;
    }

    /**
     * A row holding the name of the choice.
     */
    public JComboBox<String> addChoice(final String key, String label, String[] items, final String ifNull) {
        final JComboBox<String> c = newComboBox(items);
        add(new Row(label, c, -1) {
            @Override
            void set(Property p) {
                // On a non-editable combo box a name not in the list leaves the current selection
                // unchanged.
                c.setSelectedItem(p.getS(key, ifNull));
            }

            @Override
            void get(Property p) {
                p.set(key, c.getSelectedItem());
            }
        });
        return c;
    }

    /**
     * A row holding a colour, read as Property.getC and isColorActive read it: an absent key or
     * a Boolean shows color when active, NONE otherwise. A stored colour is shown as it is, so
     * the random and none markers come back out unchanged.
     */
    public ColorSelector addColor(final String key, String label, final Color color, final boolean active) {
        final JButton b = new JButton();
        b.setMargin(new Insets(0, 0, 0, 0));
        final ColorSelector s = new ColorSelector(b);
        add(new Row(label, b, 60) {
            @Override
            void set(Property p) {
                Object o = p.get(key);
                if (o instanceof Color) {
                    s.setColor((Color) o);
                } else if (o == null || o instanceof Boolean) {
                    s.setColor(p.isColorActive(key, active) ? color : NONE);
                } else {
                    // Any other stored value, such as a text, is read by getC with color as the
                    // fallback.
                    s.setColor(p.getC(key, color));
                }
            }

            @Override
            void get(Property p) {
                p.set(key, s.getColor());
            }

            @Override
            void setEnabled(boolean enabled) {
                // Overrides the default so the change goes through the ColorSelector rather than
                // straight to the button.
                label.setEnabled(enabled);
                s.setEnabled(enabled);
            }
        });
        return s;
    }

    /**
     * A row whose control the host reads and writes itself.
     */
    public void addControl(String label, JComponent control) {
        // Nothing is read or written, but the row is still enabled and disabled with the others.
        add(new Row(label, control, -1) {
            @Override
            void set(Property p) {
            }

            @Override
            void get(Property p) {
            }
        });
    }

    public void setParameters(Property p) {
        if (cbTitle != null) {
            // The tick is set before the rows and refreshControls runs last, so the rows' enabled
            // state follows the loaded value.
            cbTitle.setSelected(p.getB(titleKey, titleIfNull));
        }
        for (Row r : rows) {
            r.set(p);
        }
        refreshControls();
    }

    public Property getParameters(Property p) {
        if (cbTitle != null) {
            p.set(titleKey, cbTitle.isSelected());
        }
        // Every row is written, even while the title is unticked and the rows are disabled, so
        // their keys keep the shown values.
        for (Row r : rows) {
            r.get(p);
        }
        return p;
    }

    /**
     * True when the box has no title check box or when it is ticked.
     */
    public boolean isSelected() {
        return cbTitle == null || cbTitle.isSelected();
    }

    /**
     * Title check box clicks reach the listener after the rows are refreshed.
     */
    public void addActionListener(ActionListener listener) {
        if (cbTitle != null) {
            cbTitle.addActionListener(listener);
        }
    }

    public final void refreshControls() {
        refreshControls(active);
    }

    public final void refreshControls(boolean active) {
        this.active = active;
        jTitle.setEnabled(active);
        if (cbTitle != null) {
            cbTitle.setEnabled(active);
        }
        for (Row r : rows) {
            // A row is enabled only while the box is active and its title check box, if any, is
            // ticked.
            r.setEnabled(active && isSelected());
        }
    }

    /**
     * Boxes placed in columns side by side, scrolled vertically when they do not fit: the page of
     * a settings tab.
     */
    public static JScrollPane getPage(JComponent[]... columns) {
        JPanel page = new JPanel();
        GroupLayout layout = new GroupLayout(page);
        page.setLayout(layout);
        GroupLayout.SequentialGroup horizontal = layout.createSequentialGroup().addGap(5, 5, 5);
        GroupLayout.ParallelGroup vertical = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        // Each array is one column; the page is as tall as its tallest column and as wide as all
        // of them, as it never scrolls sideways.
        for (JComponent[] column : columns) {
            GroupLayout.ParallelGroup h = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
            GroupLayout.SequentialGroup v = layout.createSequentialGroup().addGap(5, 5, 5);
            for (JComponent c : column) {
                // Boxes stretch to the width of their column, so boxes in one column line up on
                // both edges.
                h.addComponent(c, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
                v.addComponent(c, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(5, 5, 5);
            }
            horizontal.addGroup(h).addGap(5, 5, 5);
            vertical.addGroup(v);
        }
        layout.setHorizontalGroup(horizontal);
        layout.setVerticalGroup(vertical);
        JScrollPane scroll = new JScrollPane(page);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUI(new MicrobeJScrollBarUI());
        return scroll;
    }

    /**
     * The text of a stored value: numbers without a spurious decimal part ("2", "0.25", "max",
     * "nan"), other values as Property.toString gives them, ifNull when the key is absent.
     */
    public static String getText(Property p, String key, String ifNull) {
        // Tested with contains, so an absent key gives ifNull as given, without number formatting.
        if (!p.contains(key)) {
            return ifNull;
        }
        Object o = p.get(key);
        // Only Float and Double are reformatted; integers and other values go through
        // Property.toString.
        if (o instanceof Float) {
            return getText(((Float) o).floatValue());
        }
        if (o instanceof Double) {
            return getText(((Double) o).doubleValue());
        }
        return Property.toString(o);
    }

    /**
     * A number as the readers parse it back: "2", "0.25", "max" or "nan".
     */
    public static String getText(double d) {
        if (Double.isNaN(d)) {
            return "nan";
        }
        // Infinities and values at or beyond the float limit show as "max" or "min".
        if (Math.abs(d) >= Float.MAX_VALUE) {
            return d > 0 ? "max" : "min";
        }
        // Double.toString keeps the shortest decimal and toPlainString avoids exponents: 2.0 gives
        // "2", 0.250 gives "0.25", 1e20 gives "100000000000000000000".
        return new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
    }

    private static String getText(float f) {
        // Float.toString is used before widening, since 0.1f widened to double prints as
        // "0.10000000149011612" but here gives "0.1". NaN and infinities keep their value when
        // widened.
        return Float.isNaN(f) || Math.abs(f) >= Float.MAX_VALUE ? getText((double) f) : new BigDecimal(Float.toString(f)).stripTrailingZeros().toPlainString();
    }

    private void add(Row row) {
        rows.add(row);
        layoutRows();
    }

    private void layoutRows() {
        // Built again over all rows on every add; the new GroupLayout replaces the previous one,
        // so every row is placed again.
        GroupLayout layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(layout);
        // Labels are right-aligned in one column and controls left-aligned in the next, so all
        // controls start at the same x.
        GroupLayout.ParallelGroup labels = layout.createParallelGroup(GroupLayout.Alignment.TRAILING);
        GroupLayout.ParallelGroup controls = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.SequentialGroup vertical = layout.createSequentialGroup().addGap(5, 5, 5);
        for (Row r : rows) {
            labels.addComponent(r.label);
            // Width -1 lets the control stretch from 80 to fill the column; check boxes are fixed
            // at 20 and colour buttons at 60.
            if (r.width < 0) {
                controls.addComponent(r.control, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE);
            } else {
                controls.addComponent(r.control, GroupLayout.PREFERRED_SIZE, r.width, GroupLayout.PREFERRED_SIZE);
            }
            vertical.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(r.label, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(r.control, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addGap(2, 2, 2);
        }
        vertical.addGap(3, 3, 3);
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(labels)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(controls)
                .addGap(5, 5, 5));
        layout.setVerticalGroup(vertical);
        // Shown from the first row on.
        jPanel1.setVisible(true);
    }

    private static JTextField newTextField() {
        JTextField t = new JTextField();
        t.setFont(new Font("Tahoma", 0, 10));
        t.setHorizontalAlignment(JTextField.RIGHT);
        t.setUI(new MicrobeJTextUI());
        return t;
    }

    private static JComboBox<String> newComboBox(String[] items) {
        JComboBox<String> c = new JComboBox<String>();
        c.setFont(new Font("Tahoma", 0, 10));
        c.setModel(new DefaultComboBoxModel<String>(items));
        c.setUI(new MicrobeJComboBoxUI());
        return c;
    }

    /**
     * One label and its control, bound to its keys.
     */
    private abstract class Row {

        final JLabel label;
        final JComponent control;
        /**
         * Fixed width of the control, or -1 to fill the column.
         */
        final int width;

        Row(String text, JComponent control, int width) {
            this.label = new JLabel(text);
            this.label.setFont(new Font("Tahoma", 0, 10));
            this.label.setHorizontalAlignment(SwingConstants.RIGHT);
            this.control = control;
            this.width = width;
        }

        abstract void set(Property p);

        abstract void get(Property p);

        void setEnabled(boolean enabled) {
            label.setEnabled(enabled);
            control.setEnabled(enabled);
        }
    }
}
