package iu.ducret.MicrobeJ;

import ij.gui.Overlay;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Window showing a PanelTreeList (an experiment, a list of particles, a result) as a tree of
 * panels on the left and the panel of the selected node on the right. Only the shown panel is
 * active, so only it answers clicks and keys on the images. The toolbar holds five buttons that
 * subclasses show and use (clicks on the first two run toolAction1 and toolAction2), Open and
 * Save for the file of the list, and an Overlay box that shows or hides what the panels draw on
 * the images. On closing, the drawings of all the panels are left on the images and the panels
 * are closed.
 */
public class PanelTreeFrame extends JFrame implements TreeSelectionListener {

    /**
     * Not final, because open replaces it with the list it returns.
     */
    protected PanelTreeList panelList;
    private final JButton[] buttons;
    private final ArrayList<PanelTree> panels;
    private PanelTree activePanel;

    public PanelTreeFrame(String title, PanelTreeList panelList) {
        this.panelList = panelList;
        this.panels = new ArrayList<PanelTree>();
        // Five toolbar buttons, reached by getButton(0) to getButton(4).
        this.buttons = new JButton[5];
        initComponents();
        setTitle(title);
        setIconImage(MJ.getIcon("icone").getImage());

        // Only buttons 0 and 1 are wired here. A subclass adds listeners to the others.
        buttons[0].addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                toolAction1();
            }
        });
        buttons[1].addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                toolAction2();
            }
        });
        for (JButton button : buttons) {
            button.setVisible(false);
            button.setUI(new MicrobeJButtonUI());
        }
        openButton.setIcon(MJ.getIcon("open_mini"));
        saveButton.setIcon(MJ.getIcon("save_mini"));
        openButton.setUI(new MicrobeJButtonUI());
        saveButton.setUI(new MicrobeJButtonUI());
        cbOverlay.setUI(new MicrobeJCheckBoxUI());
        jScrollTree.getVerticalScrollBar().setUI(new MicrobeJScrollBarUI());
        jScrollTree.getHorizontalScrollBar().setUI(new MicrobeJScrollBarUI());

        // With a single selection, getLastSelectedPathComponent is the node whose panel is shown.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new NodeRenderer());
        tree.addTreeSelectionListener(this);
        // A panel that needs it redraws itself when the space given to it changes.
        panelContainer.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (activePanel != null) {
                    activePanel.updatePanelDisplay();
                }
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });

        // Built before pack, so the frame's preferred size counts the root's panel.
        setParameters();
        pack();
    }

    /**
     * Button i (0-based) of the toolbar, hidden until the caller shows it.
     */
    public JButton getButton(int i) {
        return buttons[i];
    }

    /**
     * Builds the tree again from the list, e.g. after results were added to it. The panels of the
     * former tree are closed, and the root is shown.
     */
    public void setParameters() {
        // The former tree's panels are closed and dropped before the new tree is read.
        closePanels();
        PanelTreeNode root = panelList.getPanelTree();
        tree.setModel(new DefaultTreeModel(root));
        // Breadth-first walks every node, collapsed or not. Each panel starts inactive and follows
        // the Overlay box.
        Enumeration<?> nodes = root.breadthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            PanelTree panel = ((PanelTreeNode) nodes.nextElement()).getPanel();
            if (panel != null) {
                panels.add(panel);
                panel.setActive(false);
                panel.setOverlayVisible(cbOverlay.isSelected());
            }
        }
        // Expanding a row adds rows below it. getRowCount is read on each pass, so the whole tree
        // ends up open.
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
        // Cleared so that showPanel does not skip the root's panel when it is the same object as
        // before.
        activePanel = null;
        // setModel cleared the selection, so selecting the root fires valueChanged, which shows
        // its panel.
        tree.setSelectionPath(new TreePath(root.getPath()));
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        Object node = tree.getLastSelectedPathComponent();
        // The node is null when the selection is cleared; instanceof skips that case.
        if (node instanceof PanelTreeNode) {
            showPanel(((PanelTreeNode) node).getPanel());
        }
    }

    /**
     * The panel shown before becomes inactive.
     */
    private void showPanel(PanelTree panel) {
        // A node without a panel, or a click on the node already shown, leaves the current panel
        // in place.
        if (panel != null && panel != activePanel) {
            if (activePanel != null) {
                activePanel.setActive(false);
            }
            activePanel = panel;
            panelContainer.removeAll();
            panelContainer.add(panel, BorderLayout.CENTER);
            // The panel is active before updatePanel runs.
            panel.setActive(true);
            panel.updatePanel();
            // revalidate lays out the new child. repaint clears the pixels of the panel that was
            // removed.
            panelContainer.revalidate();
            panelContainer.repaint();
        }
    }

    /**
     * Run by a click on button 0. It does nothing here; subclasses override it.
     */
    public void toolAction1() {
    }

    /**
     * Run by a click on button 1. It does nothing here; subclasses override it.
     */
    public void toolAction2() {
    }

    /**
     * What open gives for the chosen file is shown in place of the list (for a result, the
     * result with the opened one added).
     */
    private void open() {
        FileDialog dialog = new FileDialog(this, "Open", FileDialog.LOAD);
        dialog.setVisible(true);
        // getFile is null when the dialog is cancelled.
        if (dialog.getFile() != null) {
            MJ.loadingState(true);
            // From here on, Save, the tree and close all use the list that open returned.
            panelList = panelList.open(dialog.getDirectory() + dialog.getFile());
            setParameters();
            MJ.loadingState(false);
        }
    }

    private void save() {
        FileDialog dialog = new FileDialog(this, "Save", FileDialog.SAVE);
        dialog.setVisible(true);
        if (dialog.getFile() != null) {
            MJ.loadingState(true);
            panelList.save(dialog.getDirectory() + dialog.getFile());
            MJ.loadingState(false);
        }
    }

    /**
     * Only the panels of the current tree are affected. setParameters hands the box's state to the
     * panels of a new tree.
     */
    private void setOverlayVisible(boolean visible) {
        for (PanelTree panel : panels) {
            panel.setOverlayVisible(visible);
        }
    }

    /**
     * The drawings of every panel on each image, gathered into one overlay per image.
     */
    private Overlay[] getOverlays(ImPlus[] images) {
        // overlays[i] belongs to images[i]. A null image gets an empty overlay that is never used.
        Overlay[] overlays = new Overlay[images.length];
        for (int i = 0; i < images.length; i++) {
            overlays[i] = new Overlay();
            if (images[i] != null) {
                for (PanelTree panel : panels) {
                    panel.setToOverlay(overlays[i], images[i]);
                }
            }
        }
        return overlays;
    }

    private void closePanels() {
        for (PanelTree panel : panels) {
            panel.close();
        }
        // Cleared so that a later close or setParameters does not close the same panels again.
        panels.clear();
        panelContainer.removeAll();
    }

    /**
     * Closing the panels takes their drawings off the images, so they are gathered first and put
     * back on each image as its overlay.
     */
    private void close() {
        // The images are taken from the list before closing, and the overlays are gathered while
        // the panels are still open.
        ImPlus[] images = panelList.getImages();
        Overlay[] overlays = getOverlays(images);
        closePanels();
        // images and overlays share indices. A null image is skipped.
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                images[i].setOverlay(overlays[i]);
            }
        }
    }

    /**
     * Draws each node with its own icon.
     */
    private static class NodeRenderer extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            // super sets the default leaf or folder icon on every call, so a node without an icon
            // of its own gets the default, not the icon left from the row drawn before.
            if (value instanceof PanelTreeNode && ((PanelTreeNode) value).getIcon() != null) {
                setIcon(((PanelTreeNode) value).getIcon());
            }
            return this;
        }
    }

    private void initComponents() {

        toolbar = new JPanel();
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new JButton();
        }
        openButton = new JButton();
        saveButton = new JButton();
        cbOverlay = new JCheckBox();
        jSplitPane = new JSplitPane();
        jScrollTree = new JScrollPane();
        // The tree stays empty until setParameters sets the real model.
        tree = new JTree(new DefaultTreeModel(null));
        panelContainer = new JPanel();

        // Swing runs the windowClosing listener, which calls close, before it disposes of the
        // frame.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        openButton.setToolTipText("Open");
        openButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                open();
            }
        });
        saveButton.setToolTipText("Save");
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                save();
            }
        });
        cbOverlay.setFont(new Font("Tahoma", 0, 10));
        cbOverlay.setText("Overlay");
        cbOverlay.setToolTipText("Shows or hides the overlays on the images");
        // Checked at the start. setParameters reads this state, so every panel starts with its
        // drawings shown.
        cbOverlay.setSelected(true);
        cbOverlay.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                setOverlayVisible(cbOverlay.isSelected());
            }
        });

        GroupLayout toolbarLayout = new GroupLayout(toolbar);
        toolbar.setLayout(toolbarLayout);
        GroupLayout.SequentialGroup horizontalGroup = toolbarLayout.createSequentialGroup();
        GroupLayout.ParallelGroup verticalGroup = toolbarLayout.createParallelGroup(GroupLayout.Alignment.CENTER);
        horizontalGroup.addGap(2, 2, 2);
        for (JButton button : buttons) {
            // Each button is 22 pixels wide and tall, with 2-pixel gaps between them.
            horizontalGroup.addComponent(button, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
            horizontalGroup.addGap(2, 2, 2);
            verticalGroup.addComponent(button, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
        }
        // The flexible gap keeps the overlay box, Open and Save at the right edge.
        horizontalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
        horizontalGroup.addComponent(cbOverlay);
        horizontalGroup.addGap(2, 2, 2);
        horizontalGroup.addComponent(openButton, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
        horizontalGroup.addGap(2, 2, 2);
        horizontalGroup.addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
        horizontalGroup.addGap(2, 2, 2);
        verticalGroup.addComponent(cbOverlay);
        verticalGroup.addComponent(openButton, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
        verticalGroup.addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
        toolbarLayout.setHorizontalGroup(horizontalGroup);
        toolbarLayout.setVerticalGroup(toolbarLayout.createSequentialGroup()
                .addGap(2, 2, 2)
                .addGroup(verticalGroup)
                .addGap(2, 2, 2));

        tree.setFont(new Font("Tahoma", 0, 10));
        tree.setRootVisible(true);
        jScrollTree.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
        jScrollTree.setViewportView(tree);

        panelContainer.setLayout(new BorderLayout());

        jSplitPane.setBorder(null);
        jSplitPane.setDividerSize(4);
        // The tree starts 150 pixels wide; the divider is 4 pixels.
        jSplitPane.setDividerLocation(150);
        jSplitPane.setLeftComponent(jScrollTree);
        jSplitPane.setRightComponent(panelContainer);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(toolbar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jSplitPane, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createSequentialGroup()
            .addComponent(toolbar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(jSplitPane, GroupLayout.DEFAULT_SIZE, 390, Short.MAX_VALUE)
        );
    }

    private JPanel toolbar;
    private JButton openButton;
    private JButton saveButton;
    private JCheckBox cbOverlay;
    private JSplitPane jSplitPane;
    private JScrollPane jScrollTree;
    private JTree tree;
    private JPanel panelContainer;
}
