/*
 * Shows one analysis result as a stack of seven views (raw data table, statistics, charts,
 * regression, kymographs, heatmaps, bacteria) in a layered pane, with a row of icon buttons that
 * switches between them. Each button's name stores its 1-based view index, and a shared listener
 * maps a click back to the matching panel, then shows that panel and moves the others aside.
 * Resizing the layered pane resizes every view to fill it. Overlay, activation and
 * overlay-visibility calls go only to the raw data view, while close reaches every view.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Overlay;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class ResultPanel extends PanelTree implements ComponentListener {
    
    private Overlay overlay;
    public Result result;
    public String title;
    
    /**
     * Views shown in the layered pane; the icons, tips and buttons arrays use the same index as
     * this array.
     */
    private PanelTree[] panels;
    /**
     * Panel currently shown, or null until the constructor selects the first view.
     */
    private PanelTree activePanel;
    private final String[] icons;
    private final String[] tips;
    private final JButton[] buttons;
    
    /**
     * initComponents must run first so the layered pane and toolbar exist before views and buttons
     * are added to them.
     */
    public ResultPanel(Result result) {
        initComponents();
        
        this.result = result;
        jLabelTitle.setText(this.result != null ? this.result.getName() : "");
        panels = new PanelTree[7];
        panels[0] = new EditListPanelResult(this.result, false);
        panels[1] = new ResultStatPanel(this.result, false);
        panels[2] = new ResultGraphPanel(this.result, false);
        panels[3] = new ResultFitPanel(this.result, false);
        panels[4] = new ResultProfilePanel(this.result, false);
        panels[5] = new ResultHeatMapPanel(this.result, false);
        panels[6] = new ResultBacteriaPanel(this.result, false);


        icons = new String[7];
        icons[0] = "data_table_mini";
        icons[1] = "stat_mini";
        icons[2] = "graph_mini";
        icons[3] = "fit_mini";
        icons[4] = "kymograph_mini_2";
        icons[5] = "heatmap_mini";
        icons[6] = "bacteria_mini";
        tips = new String[7];
        tips[0] = "Raw Data";
        tips[1] = "Statistic(s)";
        tips[2] = "Chart(s)";
        tips[3] = "Regression";
        tips[4] = "Kymograph(s)";
        tips[5] = "Heatmap(s)";
        tips[6] = "Bacteria";

        // One listener serves all buttons. For example, a click on the button named "3" gives i =
        // 2, which selects the chart view; a name outside 1..7 is ignored.
        ActionListener buttonListener;
        buttonListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                Object source = event.getSource();
                if (source instanceof JButton) {
                    int i = Integer.parseInt(((JButton) source).getName()) - 1;
                    if (i >= 0 && i < panels.length) {
                        setActivePanel(panels[i]);
                    }
                }
            }
        };
        buttons = new JButton[panels.length];
        // Each view goes on the same default layer, so which one is on top depends only on
        // moveToFront in setPanelVisible.
        for (int i = 0; i < panels.length; i++) {
            jLayeredPane1.add(panels[i], JLayeredPane.DEFAULT_LAYER);
            buttons[i] = new JButton();
            buttons[i].setVisible(true);
            buttons[i].setName(Integer.toString(i + 1));
            // An empty icon name leaves the button without an icon and disabled.
            if (icons[i].length() > 0) {
                buttons[i].setIcon(MJ.getIcon(icons[i]));
            } else {
                buttons[i].setEnabled(false);
            }
            // Tooltips are set only where a tip exists for that index.
            if (i < tips.length) {
                buttons[i].setToolTipText(tips[i]);
            }
            buttons[i].addActionListener(buttonListener);
            buttons[i].setUI(new MicrobeJButtonUI());
        }
        // Registers this panel for resize events on the layered pane so the views follow its size
        // through componentResized.
        jLayeredPane1.addComponentListener(this);
        setButtons();
        // activePanel is still null here, so this call always runs and shows the raw data view
        // while hiding the rest.
        this.setActivePanel(this.panels[0]);
    }

    /**
     * Replaces the toolbar's placeholder layout with one row of the buttons. Each is fixed at 22
     * pixels with a 2-pixel gap after it, and a final stretchable gap (0 to 86 pixels preferred,
     * unbounded max) takes the spare width so the buttons stay packed to the left. Putting every
     * button in one parallel vertical group keeps them on a single row.
     */
    public final void setButtons() {
        GroupLayout layout = new GroupLayout(this.toolbar);
        this.toolbar.setLayout(layout);
        GroupLayout.SequentialGroup group = layout.createSequentialGroup();
        GroupLayout.ParallelGroup group2 = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        for (int i = 0; i < buttons.length; i++) {
            group.addComponent(buttons[i], GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
            group.addGap(2, 2, 2);
            group2.addComponent(buttons[i], GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
        }
        group.addGap(0, 86, Short.MAX_VALUE);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(group));
        layout.setVerticalGroup(group2);
    }

    /**
     * A hidden view is moved to x = 5000, outside the visible area, instead of being removed, so
     * it stays in the layered pane and keeps its size. A shown view is placed at the origin,
     * raised to the front of its layer, and refreshed.
     */
    public void setPanelVisible(PanelTree panel, boolean setVisible) {
        panel.setActive(setVisible);
        if (setVisible) {
            panel.setLocation(0, 0);
            jLayeredPane1.moveToFront(panel);
            panel.updatePanel();
        } else {
            panel.setLocation(5000, 0);
        }
    }

    /**
     * Does nothing for null or for the view already active, which avoids a needless refresh.
     * Otherwise every view is visited so exactly one (the one equal to the argument) is shown.
     */
    public void setActivePanel(PanelTree panel) {
        if (panel != null && !panel.equals(activePanel)) {
            for (PanelTree p : panels) {
                setPanelVisible(p, panel.equals(p));
            }
            activePanel = panel;
        }
    }
    
    @Override
    public void updatePanelDisplay() {}
    
    /**
     * Enables the kymograph, heatmap and bacteria buttons from the result's current flags, then
     * refreshes only the active view.
     */
    @Override
    public void updatePanel() {
        buttons[4].setEnabled(result.isImageProfilActive());
        buttons[5].setEnabled(result.isHeatMapActive());
        buttons[6].setEnabled(result.isHeatMapActive());
        activePanel.updatePanel();
    }
    
    /**
     * Overlay drawing is passed only to the raw data view.
     */
    @Override
    public void setToOverlay(Overlay overlay, ImPlus imp) {
        if (panels[0] != null) {
            panels[0].setToOverlay(overlay, imp);
        }
    }
    
    /**
     * Activation state is passed to the raw data view only; the other views get theirs from
     * setPanelVisible when they are selected.
     */
    @Override
    public void setActive(boolean b) {
        super.setActive(b);
        if (panels[0] != null) {
            panels[0].setActive(b);
        }
    }
    
    @Override
    public void setOverlayVisible(boolean visible) {
        super.setOverlayVisible(visible);
        if (panels[0] != null) {
            panels[0].setOverlayVisible(visible);
        }
    }
    
    /**
     * Closes every view, including the ones not currently shown.
     */
    @Override
    public void close() {
        for (PanelTree p : panels) {
            p.close();
        }
    }
    
    public void setHeading(String columns) {
        if (panels[0] != null) {
        }
    }
    
    public void addSelectedParticle(Object[] values) {
        if (panels[0] != null) {
        }
    }
    
    public void setSelectedParticle(Object[] values) {
        if (panels[0] != null) {
        }
    }
    
    /**
     * Gives every view, hidden or not, the layered pane's current size, so a view keeps the right
     * size when it is selected later. Validating and repainting afterwards lays out and redraws
     * the new sizes.
     */
    public void updatePanelDimension() {
        Dimension d = jLayeredPane1.getSize();
        for (PanelTree p : panels) {
            p.setSize(d);
        }
        validate();
        repaint();
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentResized(ComponentEvent e) {
        this.updatePanelDimension();
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    /**
     * Builds the fixed frame: the toolbar and a right-aligned grey title label share the top row,
     * and the layered pane fills the space below after a 2-pixel gap. The toolbar layout set here
     * is replaced by setButtons.
     */
    private void initComponents() {

        jPanel21 = new JPanel();
        jToggleButton1 = new JToggleButton();
        toolbar = new JPanel();
        jLayeredPane1 = new JLayeredPane();
        jLabelTitle = new JLabel();

        GroupLayout jPanel21Layout = new GroupLayout(jPanel21);
        jPanel21.setLayout(jPanel21Layout);
        jPanel21Layout.setHorizontalGroup(
            jPanel21Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );
        jPanel21Layout.setVerticalGroup(
            jPanel21Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );

        jToggleButton1.setText("jToggleButton1");

        GroupLayout toolbarLayout = new GroupLayout(toolbar);
        toolbar.setLayout(toolbarLayout);
        toolbarLayout.setHorizontalGroup(
            toolbarLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 359, Short.MAX_VALUE)
        );
        toolbarLayout.setVerticalGroup(
            toolbarLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 22, Short.MAX_VALUE)
        );

        GroupLayout jLayeredPane1Layout = new GroupLayout(jLayeredPane1);
        jLayeredPane1.setLayout(jLayeredPane1Layout);
        jLayeredPane1Layout.setHorizontalGroup(
            jLayeredPane1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 646, Short.MAX_VALUE)
        );
        jLayeredPane1Layout.setVerticalGroup(
            jLayeredPane1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 362, Short.MAX_VALUE)
        );

        // Style 1 in the Font constructor is bold.
        jLabelTitle.setFont(new Font("Tahoma", 1, 12));
        jLabelTitle.setForeground(new Color(153, 153, 153));
        jLabelTitle.setHorizontalAlignment(SwingConstants.RIGHT);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLayeredPane1)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(toolbar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabelTitle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(toolbar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTitle, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addComponent(jLayeredPane1)
                .addGap(0, 0, 0))
        );
    }
    /**
     * Title label that shows the result's name, or nothing when the constructor gets no result.
     */
    private JLabel jLabelTitle;
    private JLayeredPane jLayeredPane1;
    private JPanel jPanel21;
    private JToggleButton jToggleButton1;
    private JPanel toolbar;
}
