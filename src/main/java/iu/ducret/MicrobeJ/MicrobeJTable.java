/*
 * Shows tabular measurement data in a Swing table and ties its row selection to image overlays and
 * to registered TableListeners. A TableModel is installed through setModel; when it is an
 * EditListTableModel, it becomes editModel and receives this table's overlay-mouse and key
 * handlers, so that clicks on an image come back here as row selections. Most row and column
 * commands (hide, keep, delete, sort, rename, categorise) are delegated to editModel. Selection
 * changes travel from the Swing selection model through TableSelectionHandler to editModel and
 * then to the listeners, while isTableSelectionActive mutes that path during programmatic changes.
 * Header clicks drive column selection, sorting and context menus, and a row menu exports the
 * contents as text.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.gui.Overlay;

import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Registered renderers are picked by the runtime class that getColumnClass reports, so a column's
 * look follows its first non-null value rather than the model's declared column type.
 */
public class MicrobeJTable extends JTable implements ListSelectionListener, WindowListener, TableModelListener, ActionListener {

    /**
     * Formats values whose magnitude is 0.01 or more, to at most two decimals: 3.14159 becomes
     * "3.14".
     */
    private final DecimalFormat df1 = new DecimalFormat("0.##");
    /**
     * Formats values below 0.01 in magnitude, to at most four decimals, so small numbers are not
     * rounded away to "0": 0.005 becomes "0.005".
     */
    private final DecimalFormat df2 = new DecimalFormat("0.####");
    /**
     * Gates header context menus, the header expand icon and the double-click header editor;
     * setPopupActive can only turn it on while an editModel exists.
     */
    private boolean popupActive = false;
    private JPopupMenu popupMenu;
    private JPopupMenu popupEdit;
    private PopupActionListener popupActionListener;
    /**
     * Receives table changes, selection changes, key releases and overlay selections, in
     * registration order.
     */
    private final ArrayList<TableListener> tableListener;
    /**
     * Built once in the constructor and handed to every EditListTableModel installed later, so
     * that mouse events on overlays reach this table.
     */
    private final MouseListener overlaySelectionListener;
    private final KeyListener keyActionListener;
    /**
     * Stays null unless an EditListTableModel has been installed; every guarded method becomes a
     * no-op while it is null.
     */
    private EditListTableModel editModel;
    /**
     * While false, TableSelectionHandler ignores selection events; code sets it false around
     * programmatic selection changes and must set it back to true afterwards.
     */
    private boolean isTableSelectionActive;
    /**
     * When false, overlay mouse releases are ignored and produce no row selection.
     */
    private boolean isOverlaySelectionActive;
    private boolean isOverlayVisible;
    /**
     * Window for the category panel, created on demand and disposed by close.
     */
    private JFrame typeFrame;
    /**
     * Category editor kept after first use, so its entries survive closing and reopening its
     * window.
     */
    private TypePanel pType;
    private TableColumnAdjuster widthAdjuster;
    /**
     * When true, column widths are recomputed after every model change.
     */
    private boolean autoResize = true;

    public MicrobeJTable(EditList list) {
        this(list.getModel());
    }

    /**
     * The order matters: the renderers and handlers exist before setModel passes the handlers to
     * an EditListTableModel, and setModel fires tableChanged before tableListener is assigned,
     * which is why tableChanged checks its fields for null.
     */
    public MicrobeJTable(TableModel model) {
        super();
        // Installs the class-based cell renderers and the 10-point Tahoma table font.
        setDefaultRenderer();
        // Auto-resize is off because column widths are set by widthAdjuster in tableChanged, and
        // the table scrolls horizontally instead of squeezing columns.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        widthAdjuster = new TableColumnAdjuster(this, 50);
        overlaySelectionListener = new OverlaySelectionHandler();
        keyActionListener = new KeyPressedHandler();
        setModel(model);
        tableListener = new ArrayList<TableListener>();
        isTableSelectionActive = true;
        isOverlaySelectionActive = true;
        isOverlayVisible = true;
        // The row menu is built now, after setModel, so its row commands appear only if the model
        // passed in is an EditListTableModel.
        addMouseListener(new MenuListener(this));
        getSelectionModel().addListSelectionListener(new TableSelectionHandler());
        // One shared header renderer draws every header cell and marks selected columns.
        getTableHeader().setDefaultRenderer(new SimpleHeaderRenderer());
        // Header presses handle column selection, sorting, the header editor and the column menu.
        getTableHeader().addMouseListener(new PopupListener());
        popupActionListener = new PopupActionListener();
        popupMenu = null;
    }

    /**
     * Installs the model of the given list in place of the current one.
     */
    public final void setList(EditList list) {
        setModel(list.getModel());
    }

    /**
     * JTable's constructor also calls this override, before this class's fields are set; only an
     * EditListTableModel is wired to the overlay and key handlers.
     */
    @Override
    public final void setModel(TableModel model) {
        super.setModel(model);
        if (model instanceof EditListTableModel) {
            editModel = (EditListTableModel) model;
            editModel.setOverlaySelectionListener(overlaySelectionListener);
            editModel.setKeyActionListener(keyActionListener);
        }
    }

    /**
     * Registers one renderer per value class; each builds a fresh opaque JLabel whose background
     * follows the selection state.
     */
    public final void setDefaultRenderer() {
        setFont(new Font("Tahoma", Font.PLAIN, 10));
        setDefaultRenderer(ImProcessor.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // A null processor gives an empty label; otherwise its image is shown as a centred
                // icon.
                JLabel label = (value != null) ? new JLabel(new ImageIcon(((ImProcessor) value).getImage()), JLabel.CENTER) : new JLabel();
                label.setOpaque(true);
                label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                return label;
            }
        });
        setDefaultRenderer(ImPlus.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                ImPlus plus = (ImPlus) value;
                JLabel label = new JLabel((plus != null) ? plus.getTitle() : "", JLabel.CENTER);
                // The icon is loaded relative to the package of this class through getResource and
                // is shown next to the image title.
                label.setIcon(new ImageIcon(getClass().getResource("image_active.gif")));
                label.setOpaque(true);
                label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                return label;
            }
        });

        setDefaultRenderer(Color.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel label = new JLabel("", JLabel.CENTER);
                label.setIcon(new ColorIcon((Color) value, 10, 10));
                label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                label.setOpaque(true);
                return label;
            }
        });
        
        setDefaultRenderer(Boolean.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // A null cell is drawn like false; true shows a black "1" and false a grey "0".
                Boolean b = (value != null) ? (Boolean) value : false;
                JLabel label = new JLabel(b ? "1" : "0", JLabel.CENTER);
                label.setFont(table.getFont());
                label.setForeground(b ? Color.black : Color.gray);
                label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                label.setOpaque(true);
                return label;
            }
        });

        setDefaultRenderer(BooleanValue.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                
                // Same display as plain Boolean, read from the wrapped value through getB.
                Boolean b = (value != null) ? ((BooleanValue) value).getB() : false;
                JLabel label = new JLabel(b ? "1" : "0", JLabel.CENTER);
                label.setFont(table.getFont());
                label.setForeground(b ? Color.black : Color.gray);
                label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                label.setOpaque(true);
                return label;
            }
        });

        setDefaultRenderer(ColoredLabel.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                return getColorComponent(table, (ColoredLabel) value, isSelected);
            }
        });

        setDefaultRenderer(ColorValue.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                return getColorComponent(table, (ColorValue) value, isSelected);
            }
        });

        // Shows the float held by a Value through format, and blanks NaN so that missing
        // measurements appear as empty cells.
        setDefaultRenderer(Value.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel label;
                if (value instanceof Value) {
                    Float f = ((Value) value).getF();
                    if (!f.isNaN()) {
                        label = new JLabel(format(f), JLabel.RIGHT);
                    } else {
                        label = new JLabel("", JLabel.RIGHT);
                    }
                } else if (value instanceof Double) {
                    label = new JLabel();
                } else {
                    label = new JLabel();
                }
                label.setFont(table.getFont());
                label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                label.setOpaque(true);
                return label;
            }
        });
        // Non-NaN floats go through format, so 0.003 shows as "0.003" and 12.3456 as "12.35"; NaN
        // shows as blank.
        setDefaultRenderer(Float.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel label;
                if (value instanceof Float) {
                    Float f = (Float) value;
                    if (!f.isNaN()) {
                        label = new JLabel(format(f), JLabel.RIGHT);
                    } else {
                        label = new JLabel("", JLabel.RIGHT);
                    }
                } else {
                    label = new JLabel();
                }
                label.setFont(table.getFont());
                label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                label.setOpaque(true);
                return label;
            }
        });

        // Same rules as the Float renderer, applied to Double cells.
        setDefaultRenderer(Double.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel label;
                if (value instanceof Double) {
                    Double d = (Double) value;
                    if (!d.isNaN()) {
                        label = new JLabel(format(d), JLabel.RIGHT);
                    } else {
                        label = new JLabel("", JLabel.RIGHT);
                    }

                } else {
                    label = new JLabel();
                }
                label.setFont(table.getFont());
                label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                label.setOpaque(true);
                return label;
            }
        });

    }

    /**
     * Unwraps the ColoredLabel of a ColorValue, passing null on when the value is null, so that a
     * null cell still renders.
     */
    public static Component getColorComponent(JTable table, ColorValue label, boolean isSelected) {
        return getColorComponent(table, (label != null) ? label.getColorLabel() : null, isSelected);
    }

    /**
     * Draws a 10-by-10 colour swatch followed by the title, with a 5-pixel left inset; a null
     * label gives no text and a black swatch.
     */
    public static Component getColorComponent(JTable table, ColoredLabel colorLabel, boolean isSelected) {
        JLabel label = new JLabel((colorLabel != null) ? colorLabel.title : "", JLabel.LEFT);
        label.setFont(table.getFont());
        Color color = (colorLabel != null) ? colorLabel.color : Color.black;
        label.setIcon(new ColorIcon(color, 10, 10));
        label.setBorder(new EmptyBorder(0, 5, 0, 0));
        label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        label.setOpaque(true);
        return label;
    }

    /**
     * Draws a centred 10-by-10 swatch of the colour with no text.
     */
    public static Component getColorComponent(JTable table, Color color, boolean isSelected) {
        JLabel label = new JLabel("", JLabel.CENTER);
        label.setIcon(new ColorIcon(color, 10, 10));
        label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        label.setOpaque(true);
        return label;
    }

    public EditListTableModel getEditModel() {
        return editModel;
    }

    /**
     * Header popups need editModel, so this stays false while no EditListTableModel is installed,
     * whatever is passed in.
     */
    public void setPopupActive(boolean b) {
        popupActive = b && editModel != null;
    }

    public boolean isPopupActive() {
        return popupActive;
    }

    public void addTableListener(TableListener tableListener) {
        this.tableListener.add(tableListener);
    }

    public void removeTableListener(TableListener tableListener) {
        this.tableListener.remove(tableListener);
    }

    /**
     * Only closes editModel; the overlay handler object itself is kept and can be reused by a
     * later model.
     */
    public void removeOverlaySelectionListener() {
        if (editModel != null) {
            editModel.close();
        }
    }

    public void setOverlayActive(boolean isOverlaySelectionActive) {
        this.isOverlaySelectionActive = isOverlaySelectionActive;
    }

    /**
     * The flag is stored even without a model, but only an existing editModel is told about it.
     */
    public void setOverlayVisible(boolean isOverlayVisible) {
        this.isOverlayVisible = isOverlayVisible;
        if (editModel != null) {
            editModel.setOverlayVisible(this.isOverlayVisible);
        }
    }

    /**
     * Closing the window this table listens to releases the model's overlay hooks and the category
     * window.
     */
    @Override
    public void windowClosing(WindowEvent e) {
        close();
    }

    @Override
    public void windowActivated(WindowEvent we) {
    }

    @Override
    public void windowClosed(WindowEvent we) {
    }

    @Override
    public void windowDeactivated(WindowEvent we) {
    }

    @Override
    public void windowDeiconified(WindowEvent we) {
    }

    @Override
    public void windowIconified(WindowEvent we) {
    }

    @Override
    public void windowOpened(WindowEvent we) {
    }

    /**
     * Lets JTable update first, then refits column widths, then tells each TableListener; the null
     * checks cover calls made while construction is still running.
     */
    @Override
    public void tableChanged(TableModelEvent tme) {
        super.tableChanged(tme);
        if (widthAdjuster != null && autoResize) {
            widthAdjuster.adjustColumns();
        }
        if (tableListener != null) {
            for (TableListener tl : tableListener) {
                tl.tableChanged(tme);
            }
        }
    }

    /**
     * Called by the category panel's button; it passes the panel's parameters to editModel as the
     * category to apply.
     */
    public void actionPerformed(ActionEvent ae) {
        if (pType != null && editModel != null) {
            editModel.setCategory(pType.getParameters());
        }
    }

    /**
     * Chooses the pattern by magnitude: for -0.004 the value is below 0.01 in magnitude, so
     * "0.####" gives "-0.004", while 2.5 uses "0.##" and gives "2.5".
     */
    public String format(double d) {
        return (Math.abs(d) < 0.01) ? df2.format(d) : df1.format(d);
    }

    /**
     * Releases the model's overlay link and closes the category window, if one was opened.
     */
    public void close() {
        removeOverlaySelectionListener();
        if (typeFrame != null) {
            typeFrame.dispose();
        }
    }

    /**
     * Scans down the column for the first non-null cell and returns its class; for example nulls
     * followed by a Float select the Float renderer. An empty or all-null column reports String.
     * JTable looks renderers up along the class's superclass chain, so subclasses of a registered
     * class share its renderer.
     */
    @Override
    public Class getColumnClass(int c) {
        for (int row = 0; row < getRowCount(); row++) {
            if (getValueAt(row, c) != null) {
                return getValueAt(row, c).getClass();
            }
        }
        return String.class;
    }

    /**
     * Makes all columns visible again through editModel.
     */
    public void resetColumnSelection() {
        if (editModel != null) {
            editModel.setColumnVisible(true);
        }
    }

    /**
     * With isSilent, the selection is cleared without TableSelectionHandler pushing an empty
     * selection to editModel and the listeners.
     */
    public void clearSelection(boolean isSilent) {
        if (isSilent) {
            isTableSelectionActive = false;
            clearSelection();
            isTableSelectionActive = true;
        } else {
            clearSelection();
        }
    }

    public void setSelectedRows(int[] index) {
        setSelectedRows(index, true);
    }

    /**
     * Replaces the selection with the given view rows, silently dropping indices outside
     * 0..rowCount-1. With setVisible, the table then scrolls to the lowest selected row. An empty
     * array clears the selection and notifies listeners of it.
     */
    public void setSelectedRows(int[] index, boolean setVisible) {
        if (index.length > 0) {
            // The old selection is cleared silently, so only the final result is reported.
            clearSelection(true);
            for (int i = 0; i < index.length; i++) {
                // only the last added row notifies the selection listeners
                isTableSelectionActive = (i >= index.length - 1);
                if (index[i] >= 0 && index[i] < getRowCount()) {
                    addRowSelectionInterval(index[i], index[i]);
                }
            }
            if (setVisible) {
                setSelectionVisible();
            }
            // Restores notification even when the loop ended with it switched off.
            isTableSelectionActive = true;
        } else {
            clearSelection(false);
        }
    }

    /**
     * An empty string changes nothing; otherwise editModel turns the text into row indices.
     */
    public void setSelectedRows(String rows) {
        if (editModel != null && rows.length() > 0) {
            setSelectedRows(editModel.getRowsIndex(rows));
        }
    }

    public void inverseSelection() {
        setSelectedRows(getInverseSelection(getSelectedRows()));
    }

    /**
     * Returns every row not in index, in ascending order: with 5 rows and index {1, 3}, the result
     * is {0, 2, 4}. Duplicate entries do no harm, but each entry must lie in 0..rowCount-1 or the
     * array access throws ArrayIndexOutOfBoundsException.
     */
    public int[] getInverseSelection(int[] index) {
        boolean[] isSelected = new boolean[getRowCount()];
        int[] result = new int[getRowCount()];

        Arrays.fill(isSelected, false);
        for (int i : index) {
            isSelected[i] = true;
        }
        int c = 0;
        for (int i = 0; i < isSelected.length; i++) {
            if (!isSelected[i]) {
                result[c] = i;
                c++;
            }
        }
        // result was sized for the worst case, so it is trimmed to the c rows actually found.
        return Arrays.copyOf(result, c);
    }

    public void selectRow(Object object) {
        selectRows(new Object[]{object});
    }

    /**
     * Each object is mapped to its row by editModel, and those rows replace the current selection.
     */
    public void selectRows(Object[] objects) {
        if (editModel != null) {
            setSelectedRows(editModel.getRowsIndex(objects));
        }
    }

    public void editRow(Object object) {
        if (editModel != null) {
            editRow(editModel.getRowIndex(object));
        }
    }

    /**
     * Adds the row to the current selection without notifying listeners, then tells editModel to
     * make that row not visible. A negative row, as when the object is not found, does nothing.
     */
    public void editRow(int row) {
        if (editModel != null && row >= 0) {
            isTableSelectionActive = false;
            addRowSelectionInterval(row, row);
            isTableSelectionActive = true;
            editModel.setRowVisible(new int[]{row}, false);
        }
    }

    public void validRow(Object object) {
        if (editModel != null) {
            validRow(editModel.getRowIndex(object));
        }
    }

    /**
     * The reverse of editRow: the row is made visible again and then added to the selection, and
     * this time the selection listeners are notified.
     */
    public void validRow(int row) {
        if (editModel != null && row >= 0) {
            editModel.setRowVisible(new int[]{row}, true);
            addRowSelectionInterval(row, row);
        }
    }

    /**
     * Marks the selected rows inactive in editModel and clears the selection without notification.
     */
    public void hideSelection() {
        if (editModel != null) {
            editModel.setRowActive(getSelectedRows(), false);
            clearSelection(true);
        }
    }

    /**
     * Deactivates every row that is not selected: with 5 rows and {1, 3} selected, rows 0, 2 and 4
     * become inactive.
     */
    public void keepSelection() {
        if (editModel != null) {
            editModel.setRowActive(getInverseSelection(getSelectedRows()), false);
            clearSelection(true);
        }
    }

    /**
     * Reactivates all rows and silently drops the selection.
     */
    public void resetSelection() {
        if (editModel != null) {
            editModel.setRowActive(true);
            clearSelection(true);
        }
    }

    /**
     * The selection is cleared after removal because the old row indices no longer refer to the
     * same rows.
     */
    public void deleteSelection() {
        if (editModel != null) {
            editModel.removeRow(getSelectedRows());
            clearSelection(true);
        }
    }

    /**
     * Scrolls so that the first column of the lowest-index selected row is in view.
     */
    public void setSelectionVisible() {
        int index = Geometry.min(getSelectedRows());
        scrollRectToVisible(new Rectangle(getCellRect(index, 0, true)));
    }

    /**
     * Without an editModel, an empty Overlay is returned.
     */
    public Overlay getOverlay(ImPlus image) {
        return (editModel != null) ? editModel.getOverlay(image) : new Overlay();
    }

    public void addHeading(String name) {
        if (editModel != null) {
            editModel.addHeading(name);
        }
    }

    /**
     * Opens the category window unless it is already showing. The TypePanel is built once, filled
     * with editModel's object labels when a model exists, and wired to actionPerformed; each
     * opening creates a new JFrame around it.
     */
    public void openCategoryPanel() {
        if (typeFrame == null || !typeFrame.isShowing()) {
            if (pType == null) {
                pType = new TypePanel(null, "CATEGORY", "TITLE");
                if (editModel != null) {
                    pType.setAutoTextField(editModel.getObjectLabel(true));
                }
                pType.addButtonActionListener(this);
            }
            typeFrame = new JFrame();
            typeFrame.getContentPane().add(pType);
            typeFrame.pack();
            typeFrame.setTitle("Category");
            typeFrame.setResizable(true);
            typeFrame.setIconImage(MJ.getIcon("icone_type").getImage());
            typeFrame.setVisible(true);
        }
    }

    public void toggleOverlay() {
        if (editModel != null) {
            editModel.toggleOverlay();
        }
    }

    /**
     * When the column's first non-null value is a Property, the menu starts with that Property's
     * own items, which report to popupActionListener; the column commands follow, each tagged with
     * the column name so the listener knows which column to act on.
     */
    public JPopupMenu getPopupMenu(int column) {
        Object object = getFirstObject(column);
        JPopupMenu menu = (object instanceof Property) ? ((Property) object).getJPopupMenu(popupActionListener) : new JPopupMenu("");
        String tag = getColumnName(column);
        menu.add(new JHeaderSeparator());
        menu.add(new JHeaderItem("Keep Col(s)", MJ.getIcon("keep_menu"), tag, popupActionListener));
        menu.add(new JHeaderItem("Hide Col(s)", MJ.getIcon("hide_menu"), tag, popupActionListener));
        menu.add(new JHeaderItem("Reset Col(s)", MJ.getIcon("refresh_menu"), tag, popupActionListener));
        menu.add(new JHeaderSeparator());
        menu.add(new JHeaderItem("Remove Col", MJ.getIcon("delete_menu"), tag, popupActionListener));
        return menu;
    }

    /**
     * Returns the first non-null cell of the view column, or null when the table has no rows or
     * the column holds only nulls.
     */
    public Object getFirstObject(int column) {
        for (int r = 0; r < getRowCount(); r++) {
            if (getValueAt(r, column) != null) {
                return getValueAt(r, column);
            }
        }
        return null;
    }

    /**
     * Asks editModel for the objects behind the selected rows; without a model, the result is
     * empty.
     */
    public Object[] getSelectedObject() {
        return (editModel != null) ? editModel.getObject(getSelectedRows()) : new Object[]{};
    }

    /**
     * Decides whether the header shows the expand icon: only a column whose first value is a
     * non-empty Property has extra menu entries.
     */
    public boolean containsPopup(int column) {
        Object object = getFirstObject(column);
        if (object instanceof Property) {
            return !((Property) object).isEmpty();
        }
        return false;
    }

    /**
     * The view column is converted to a model index first, so the header highlight follows the
     * column when columns are reordered.
     */
    public boolean isHeaderSelected(int column) {
        if (editModel != null) {
            int index = convertColumnIndexToModel(column);
            Heading heading = editModel.getHeading(index);
            return heading != null && heading.isSelected();
        }
        return false;
    }

    /**
     * The save dialog returns a null file name when cancelled, and nothing is written then. A name
     * without a dot gets ".csv" added, and the content is comma-separated.
     */
    public void copyTableToFile() {
        FileDialog dialog = new FileDialog(IJ.getInstance(), "Save Data as a File", FileDialog.SAVE);
        dialog.setVisible(true);
        if (dialog.getFile() != null) {
            String name = dialog.getDirectory() + dialog.getFile();
            if (!name.contains(".")) {
                name += ".csv";
            }
            copyLinesToFile(name, getLines(","));
        }
    }

    /**
     * Writes each line followed by "\n", overwriting any existing file; the result is reported on
     * the ImageJ status bar, or in an ImageJ error message when an IOException occurs.
     */
    public void copyLinesToFile(String name, ArrayList<String> lines) {
        try {
            File file = new File(name);
            FileWriter writer = new FileWriter(file);
            for (String line : lines) {
                writer.write(line + "\n");
            }
            writer.flush();
            writer.close();
            IJ.showStatus(">Data saved into " + name);
        } catch (IOException ex) {
            IJ.error("Data could not be saved into " + name + ": " + ex.getMessage());
        }
    }

    public ArrayList<String> getLines(String separator) {
        return getLines(getModel(), separator);
    }

    /**
     * EditListTableModel builds its own lines. A DefaultTableModel gives a header line of column
     * names and then one line per row, and any other model type gives an empty list.
     */
    public static ArrayList<String> getLines(TableModel model, String separator) {
        if (model instanceof EditListTableModel) {
            return ((EditListTableModel) model).getLines(separator);
        } else if (model instanceof DefaultTableModel) {
            ArrayList<String> lines = new ArrayList<String>();
            DefaultTableModel defaultModel = (DefaultTableModel) model;
            int rc = defaultModel.getRowCount();
            int cc = defaultModel.getColumnCount();

            String s = "";
            for (int column = 0; column < defaultModel.getColumnCount(); column++) {
                s += defaultModel.getColumnName(column);
                // The separator goes between columns only, so a line never ends with one.
                s += column < defaultModel.getColumnCount() - 1 ? separator : "";
            }
            lines.add(s);

            for (int row = 0; row < rc; row++) {
                StringBuffer sb = new StringBuffer();
                for (int col = 0; col < cc; col++) {
                    Object obj = defaultModel.getValueAt(row, col);
                    // A null cell becomes an empty field, so the columns still line up.
                    if (obj == null) {
                        sb.append("");
                    } else if (obj instanceof java.awt.Color) {
                        // Color values drop their package prefix, leaving text such as
                        // "Color[r=255,g=0,b=0]".
                        sb.append(obj.toString().replace("java.awt.", ""));
                    } else {
                        sb.append(obj.toString());
                    }
                    if (col < cc - 1) {
                        sb.append(separator);
                    }
                }
                lines.add(sb.toString());
            }
            return lines;
        }
        return new ArrayList<String>();
    }

    /**
     * Copies tab-separated lines, each ending with a newline, to the system clipboard.
     */
    public void copyTableToClipBoard() {
        ArrayList<String> lines = getLines("\t");
        StringBuffer sb = new StringBuffer();
        for (String s : lines) {
            sb.append(s);
            sb.append("\n");
        }
        StringSelection stringSelection = new StringSelection(sb.toString());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(stringSelection, null);
        IJ.showStatus(">Data were moved to the Clipboard");
    }

    public void copyTableToResultPanel() {
        copyTableToResultPanel(this);
    }

    /**
     * Works with any table model. Each row becomes one Data keyed by column name. Nothing is
     * shown for a table without rows.
     */
    public static void copyTableToResultPanel(JTable table) {
        if (table != null) {
            // The model's own column order is used, so columns moved in the view keep their model
            // position here.
            TableModel model = table.getModel();
            int rc = model.getRowCount();
            int cc = model.getColumnCount();

            String[] headings = new String[cc];
            for (int col = 0; col < cc; col++) {
                headings[col] = model.getColumnName(col);
            }
            Result result = new Result("test");
            for (int row = 0; row < rc; row++) {
                Data data = new Data();
                for (int col = 0; col < cc; col++) {
                    data.set(headings[col], model.getValueAt(row, col));
                }
                result.add(data);
            }
            if (result.size() > 0) {
                result.show();
            }
        }
    }

    /**
     * Right-click menu for the table body. Commands are dispatched by the menu item text, and the
     * row-editing entries exist only if editModel was already set when the menu was built.
     */
    private class MenuListener extends MouseAdapter {

        private final JPopupMenu menu;
        private final JTable table;

        MenuListener(JTable table) {
            this.table = table;
            ActionListener listener = new ActionListener() {

                public void actionPerformed(ActionEvent ae) {
                    String actionCommand = ae.getActionCommand();
                    if (actionCommand.equals("Copy To Clipboard")) {
                        copyTableToClipBoard();
                    } else if (actionCommand.equals("Copy To ResultTable")) {
                        copyTableToResultPanel();
                    } else if (actionCommand.equals("Copy To File")) {
                        copyTableToFile();
                    } else if (actionCommand.equals("Set Category")) {
                        openCategoryPanel();
                    } else if (actionCommand.equals("Hide Selection")) {
                        hideSelection();
                    } else if (actionCommand.equals("Keep Selection")) {
                        keepSelection();
                    } else if (actionCommand.equals("Reset Selection")) {
                        resetSelection();
                    } else if (actionCommand.equals("Remove Selection")) {
                        deleteSelection();
                    }
                }
            };

            menu = new JPopupMenu("Rows");
            JMenuItem item;
            menu.add(item = new JMenuItem("Copy To Clipboard", MJ.getIcon("clipboard_mini")));
            JMenuItem subItem2;
            menu.add(subItem2 = new JMenuItem("Copy To File", MJ.getIcon("file_mini")));
            JMenuItem subItem1;
            menu.add(subItem1 = new JMenuItem("Copy To ResultTable", MJ.getIcon("data_mini")));
            item.addActionListener(listener);
            subItem1.addActionListener(listener);
            subItem2.addActionListener(listener);

            if (editModel != null) {
                menu.add(new JHeaderSeparator());
                JMenuItem sm3, sm4;
                menu.add(sm4 = new JMenuItem("Keep Selection", MJ.getIcon("keep_menu")));
                JMenuItem sm1;
                menu.add(sm1 = new JMenuItem("Hide Selection", MJ.getIcon("hide_menu")));
                final JMenuItem sm2;
                menu.add(sm2 = new JMenuItem("Reset Selection", MJ.getIcon("refresh_menu")));
                menu.add(new JHeaderSeparator());
                menu.add(sm3 = new JMenuItem("Remove Selection", MJ.getIcon("delete_menu")));
                menu.add(new JHeaderSeparator());
                JMenuItem sm;
                menu.add(sm = new JMenuItem("Set Category", MJ.getIcon("type_mini")));

                sm1.addActionListener(listener);
                sm2.addActionListener(listener);
                sm3.addActionListener(listener);
                sm4.addActionListener(listener);
                sm.addActionListener(listener);
            }
        }

        @Override
        public void mousePressed(MouseEvent me) {
            // Opens only on the right mouse button at press time and does not check the platform
            // popup trigger.
            if (me.getButton() == MouseEvent.BUTTON3) {
                menu.show(me.getComponent(), me.getX(), me.getY());
            }
        }
    }

    /**
     * When the header editor popup closes, its label and formula are sent to editModel as a rename
     * of the old label; this runs on every close, even when nothing was changed.
     */
    private class EditListener implements PopupMenuListener {

        private final EditPanel editPanel;

        public EditListener(EditPanel editPanel) {
            this.editPanel = editPanel;
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent pme) {
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
            if (editModel != null) {
                editModel.renameColumn(editPanel.getOldLabel(), editPanel.getNewLabel(), editPanel.getNewFormula());
            }
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
        }
    }

    /**
     * Header editor holding two text fields, one for the column label and one for its formula, the
     * formula marked with a grey "="; the original label is kept so the rename can name the column
     * it starts from.
     */
    private class EditPanel extends javax.swing.JPanel {

        private final JTextField tLabel;
        private final JTextField tFormula;
        private final javax.swing.JLabel jLabel1;
        private final javax.swing.JLabel jLabel2;
        private final String oldLabel;
        private final String oldFormula;

        public EditPanel(Heading heading) {
            this(heading.getLabel(), heading.getFormula());
        }

        public EditPanel(String label, String formula) {
            this.oldLabel = label;
            this.oldFormula = formula;
            tLabel = new JTextField();
            tFormula = new JTextField();
            jLabel1 = new javax.swing.JLabel();
            jLabel2 = new javax.swing.JLabel();

            tLabel.setFont(new java.awt.Font("Tahoma", 0, 10));
            tFormula.setFont(new java.awt.Font("Tahoma", 0, 10));
            jLabel1.setFont(new java.awt.Font("Tahoma", 0, 10));
            jLabel2.setFont(new java.awt.Font("Tahoma", 0, 10));
            jLabel1.setForeground(new java.awt.Color(153, 153, 153));
            jLabel1.setText("=");
            jLabel2.setForeground(new java.awt.Color(153, 153, 153));
            jLabel2.setText(" ");

            javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(this);
            this.setLayout(jPanel1Layout);
            jPanel1Layout.setHorizontalGroup(
                    jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                    .addGap(2, 2, 2)
                    .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                    .addComponent(jLabel2)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)))
                    .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(tLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                    .addComponent(tFormula))
                    .addGap(2, 2, 2))
            );
            jPanel1Layout.setVerticalGroup(
                    jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                    .addGap(2, 2, 2)
                    .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(tLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2))
                    .addGap(2, 2, 2)
                    .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(tFormula, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                    .addGap(2, 2, 2))
            );
            tLabel.setUI(new MicrobeJTextUI());
            tFormula.setUI(new MicrobeJTextUI());
            tLabel.setText(label);
            tFormula.setText(formula);
        }

        public String getOldLabel() {
            return oldLabel;
        }

        public String getOldFormula() {
            return oldFormula;
        }

        public String getNewLabel() {
            return tLabel.getText();
        }

        public String getNewFormula() {
            return tFormula.getText();
        }
    }

    /**
     * Handles mouse presses on the table header. The popup check runs on both press and release
     * because platforms differ in which of the two reports the popup trigger.
     */
    private class PopupListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
            // The view column under the pointer is converted to a model index for every editModel
            // call.
            int index = columnAtPoint(e.getPoint());
            int accessColumn = convertColumnIndexToModel(index);

            if (e.getButton() == MouseEvent.BUTTON1) {
                // The first press of a double-click arrives with a click count of 1, so a
                // double-click toggles the column's selection before the editor opens.
                if (e.getClickCount() > 1) {
                    if (isPopupActive() && editModel != null) {
                        Rectangle r = getCellRect(0, index, true);
                        EditPanel panel = null;

                        Heading heading = editModel.getHeading(accessColumn);
                        if (heading != null) {
                            panel = new EditPanel(heading.getLabel(), heading.getFormula());
                            Component component = e.getComponent();
                            popupEdit = new JPopupMenu();
                            popupEdit.setOpaque(false);
                            popupEdit.add(panel);
                            popupEdit.addPopupMenuListener(new EditListener(panel));
                            // The editor opens directly below the header of the clicked column and
                            // is at least 150 pixels wide.
                            popupEdit.show(component, r.x, r.y + component.getSize().height);
                            popupEdit.setPopupSize(Math.max(150, r.width), popupEdit.getSize().height);
                        }
                    }
                } else {
                    if (editModel != null) {
                        // A plain click toggles the column's selection. With Ctrl or Meta held,
                        // the rows are sorted by that column instead, after a silent clear,
                        // because sorting changes which row each index refers to.
                        if (!e.isControlDown() && !e.isMetaDown()) {
                            editModel.switchColumnSelected(accessColumn);
                            repaint();
                        } else {
                            Heading heading = editModel.getHeading(accessColumn);
                            clearSelection(true);
                            editModel.sort(heading);
                        }
                    }
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        /**
         * A new menu is built on every trigger, so it always reflects the column's current first
         * value. The column is marked selected first, so that Keep, Hide and Reset act on it.
         */
        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger() && isPopupActive()) {
                int index = columnAtPoint(e.getPoint());
                int accessColumn = convertColumnIndexToModel(index);
                Rectangle r = getCellRect(0, index, true);
                Component component = e.getComponent();
                if (editModel != null) {
                    editModel.setColumnSelected(accessColumn, true);
                }
                popupMenu = null;
                popupMenu = getPopupMenu(index);
                if (popupMenu != null) {
                    popupMenu.show(component, r.x, r.y + component.getSize().height);
                }
            }
        }
    }

    /**
     * Handles both the column commands and the entries added by a Property. The command is read
     * from the source's header string by its suffix, and any header that matches none of the four
     * column commands is treated as the name of a column to add.
     */
    private class PopupActionListener implements ActionListener {

        PopupActionListener() {
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            Object o = ae.getSource();
            String header = null;
            if (o instanceof JHeaderItem) {
                header = ((JHeaderItem) o).getHeader();
            } else if (o instanceof JHeaderMenu) {
                header = ((JHeaderMenu) o).getHeader();
            }
            if (header != null && editModel != null) {
                if (header.endsWith("Remove Col")) {
                    // The column name is the header text with the ".Remove Col" suffix taken out.
                    editModel.removeColumn(header.replace(".Remove Col", ""));
                } else if (header.endsWith("Reset Col(s)")) {
                    editModel.setColumnVisible(true);
                } else if (header.endsWith("Keep Col(s)")) {
                    editModel.setSelectedColumnVisible(true);
                } else if (header.endsWith("Hide Col(s)")) {
                    editModel.setSelectedColumnVisible(false);
                } else {
                    editModel.addColumn(header);
                }
            }
        }
    }

    /**
     * A single panel instance is reused for every header cell, so text, icon and background are
     * set again on every call.
     */
    private class SimpleHeaderRenderer extends JPanel implements TableCellRenderer {

        private final JLabel label = new JLabel();
        private final JLabel expand = new JLabel();
        private final ImageIcon plusIcon = MJ.getIcon("extend");
        private final Color background_default = new Color(250, 250, 250);
        private final Color background_selected = new Color(230, 230, 230);

        public SimpleHeaderRenderer() {
            label.setIconTextGap(2);
            label.setHorizontalTextPosition(JLabel.LEADING);
            label.setHorizontalAlignment(JLabel.LEFT);
            label.setFont(new Font("Tahoma", Font.PLAIN, 12));
            label.setForeground(Color.BLACK);

            setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, new Color(204, 204, 204)));
            setBackground(background_default);
            setOpaque(true);

            GroupLayout layout = new GroupLayout(this);
            setLayout(layout);
            layout.setHorizontalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                    .addGap(2, 2, 2)
                    .addComponent(label, GroupLayout.DEFAULT_SIZE, 40, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(expand, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                    .addGap(2, 2, 2))
            );
            layout.setVerticalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                    .addGap(1, 1, 1)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(label, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(expand, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addGap(1, 1, 1))
            );
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            String s = value.toString();
            ColorIcon icon = null;
            // A header value that Property recognises as a colour is shown as a swatch in place of
            // text.
            if (Property.isColor(value)) {
                s = "";
                icon = new ColorIcon(Property.toColor((String) value), 10, 10);
            }
            label.setText(s);
            label.setIcon(icon);
            // The expand icon appears only when popups are enabled and the column has Property
            // menu entries.
            expand.setIcon(isPopupActive() && containsPopup(col) ? plusIcon : null);

            setBackground(isHeaderSelected(col) ? background_selected : background_default);
            return this;
        }
    }

    /**
     * Passes finished selection changes to editModel and then to each listener. Events that are
     * still adjusting, and changes made while notification is muted, are ignored.
     */
    private class TableSelectionHandler implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent lse) {
            if (isTableSelectionActive && !lse.getValueIsAdjusting()) {
                int[] index = getSelectedRows();
                if (editModel != null) {
                    editModel.setSelectedRow(index);
                }
                if (tableListener.size() > 0) {
                    // The event carries editModel, which can be null when no EditListTableModel is
                    // installed.
                    TableSelectionEvent tse = new TableSelectionEvent(editModel, index);
                    for (TableListener tl : tableListener) {
                        tl.selectionChanged(tse);
                    }
                }
            }
        }
    }

    /**
     * Installed on editModel; each key release is passed to every TableListener through
     * keyPressed.
     */
    class KeyPressedHandler implements KeyListener {

        @Override
        public void keyTyped(KeyEvent ke) {
        }

        @Override
        public void keyPressed(KeyEvent ke) {
        }

        @Override
        public void keyReleased(KeyEvent ke) {
            for (TableListener tl : tableListener) {
                tl.keyPressed(ke);
            }
        }

        public void keyAction(String tag) {
        }
    }

    /**
     * Installed on editModel to receive mouse events from the overlays. A press is stored so that
     * the following release can build an event from both ends of the gesture.
     */
    class OverlaySelectionHandler implements MouseListener {

        private MouseEvent mousePressedEvent;

        @Override
        public void mousePressed(MouseEvent e) {
            mousePressedEvent = e;
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (isOverlaySelectionActive && editModel != null) {
                // Listeners are asked in registration order, and the first one to consume the
                // event stops the default handling.
                OverlaySelectionEvent event = new OverlaySelectionEvent(editModel, mousePressedEvent, e);
                for (TableListener tl : tableListener) {
                    tl.overlaySelected(event);
                    if (event.isConsumed()) {
                        return;
                    }
                }
                if (!event.isConsumed()) {
                    // With the rectangle tool, the selection shape is reset before the rows it
                    // covered are selected in this table.
                    if (event.isTool("rectangle")) {
                        event.resetRoi();
                    }
                    setSelectedRows(event.getSelectedItemIndex());
                }
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }
    }
}
