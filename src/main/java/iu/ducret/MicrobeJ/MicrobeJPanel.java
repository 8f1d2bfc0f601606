/*
 * Builds the main settings panel as a six-tab pane: Experiment, Images, Bacteria, Maxima,
 * Templates and Log, each hosting a sub-panel placed at the origin of its own layered pane.
 * setParameters loads a Property and spreads it over the sub-panels, rebuilding the stack of
 * maxima particle panels. getParameters collects the same keys back into a new Property. Three
 * check boxes act as shared switches; each toggle recolours the tab headers, refreshes the
 * dependent controls and notifies the parent frame. The image held in expImg is pulled from the
 * image panel and pushed to the detection panels, and status messages feed the log tab and its
 * warning icon.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as a MicrobeJFrame for its sub-panels, which call back into it for refreshes, loading state
 * and status. It also takes select, add and remove requests for particle panels by index, and
 * listens to its own resize events to size the hosted panels.
 */
public class MicrobeJPanel extends JPanel implements MicrobeJFrame, SwitchPanelListener, ComponentListener {

    /**
     * Frame that receives refreshControls calls forwarded from this panel; it may be null, and
     * refreshControls checks for that.
     */
    private final MicrobeJFrame parent;
    private final InfoPanel infoPanel;
    private final ImagePanel imagePanel;
    private final TemplatePanel templatePanel;
    private final BacteriaPanel bacteriaPanel;
    private final LogPanel logPanel;
    /**
     * Particle panel currently shown on the Maxima tab. It is set by each addParticlePanel call
     * and reset to the first entry after a removal.
     */
    private ParticlePanel activeParticlePanel;
    private ArrayList<ParticlePanel> aSubParticlePanel; //ArrayList with all sub-particles panels
    private int indexPanel; //selected tab
    /**
     * Image shared with the bacteria and particle panels. It is replaced by updateImages and
     * handed on by updateImagesToSubPanel, and new particle panels are built with whatever it
     * holds at that moment.
     */
    private ImPlus expImg;
    /**
     * Tab icons chosen by refreshMainPanels. Tabs 2 to 5 switch between an active and an inactive
     * icon, while tabs 0 and 1 always get their active one.
     */
    private final ImageIcon experimentIconActive, warningIconActive, warningIconInactive, bacteriaIconActive, bacteriaIconInactive, maximaIconActive, maximaIconInactive, templateIconActive, templateIconInactive, imageIconActive;
    /**
     * Set by addStatus when a status of non-zero type arrives, and cleared when the Log tab (index
     * 5) is selected. It decides which warning icon the Log tab shows.
     */
    private boolean warning;
    /**
     * Batch folder read from BATCH_FOLDER in setParameters (empty if absent) and written back
     * unchanged by getParameters.
     */
    private String batchPath;

    //<editor-fold defaultstate="collapsed" desc="User Interface Components">
    private javax.swing.JPanel PanelDetection;
    private javax.swing.JPanel PanelImages;
    private javax.swing.JPanel PanelOutput;
    private javax.swing.JPanel PanelSubParticles;
    private javax.swing.JCheckBox cbLog1;
    private javax.swing.JCheckBox cbMaximaDetection;
    private javax.swing.JCheckBox cbParticleDetection;
    private javax.swing.JCheckBox cbTemplate;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel48;
    private javax.swing.JLabel jLabel49;
    private javax.swing.JLayeredPane jLayeredLogPanel;
    private javax.swing.JLayeredPane jLayeredPane1;
    private javax.swing.JLayeredPane jLayeredPane2;
    private javax.swing.JLayeredPane jLayeredPane3;
    private javax.swing.JLayeredPane jLayeredPane4;
    private javax.swing.JLayeredPane jLayeredPaneTemplate;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanelExperiment;
    private javax.swing.JTabbedPane jTabbedPaneMain;
    //</editor-fold>

    /**
     * Creates a new MicrobeJPanel.
     *
     * @param parent The Parent of the MicrobeJ Panel.
     */
    public MicrobeJPanel(MicrobeJFrame parent) {
        this(parent, false);
    }

    /**
     * The order of steps matters here. initComponents must run first, because every sub-panel is
     * added to a layered pane it creates. expImg must exist before setParameters, because
     * setParameters builds particle panels from it. setParameters must come after all five
     * sub-panels are built, since it writes into each of them.
     */
    public MicrobeJPanel(MicrobeJFrame parent, boolean option) {
        this.parent = parent;
        this.warning = false;
        this.indexPanel = 0;
        experimentIconActive = MJ.getIcon("experiment_active");
        warningIconActive = MJ.getIcon("warning_active");
        warningIconInactive = MJ.getIcon("warning_inactive");
        bacteriaIconActive = MJ.getIcon("bacteria_active");
        bacteriaIconInactive = MJ.getIcon("bacteria_inactive");
        templateIconActive = MJ.getIcon("template_active");
        templateIconInactive = MJ.getIcon("template_inactive");
        maximaIconActive = MJ.getIcon("maxima_active");
        maximaIconInactive = MJ.getIcon("maxima_inactive");
        imageIconActive = MJ.getIcon("image_active");

        // Starts with an empty image until updateImages pulls the real one from the image panel.
        expImg = new ImPlus();
        // Creates an empty stack here. If the path given to setParameters is empty, no Property is
        // loaded and the stack stays empty.
        aSubParticlePanel = new ArrayList<ParticlePanel>();
        initComponents();
        // Each sub-panel is put on the default layer at (0,0) of its own layered pane.
        // componentResized later gives it that pane's size.
        infoPanel = new InfoPanel(this, option);
        {
            infoPanel.setLocation(0, 0);
            jLayeredPane4.add(infoPanel, JLayeredPane.DEFAULT_LAYER);
        }
        imagePanel = new ImagePanel(this, option);
        {
            jLayeredPane1.add(imagePanel, JLayeredPane.DEFAULT_LAYER);
            imagePanel.setLocation(0, 0);
            imagePanel.refreshListOfImages();
        }
        bacteriaPanel = new BacteriaPanel(this);
        {
            jLayeredPane2.add(bacteriaPanel, JLayeredPane.DEFAULT_LAYER);
            bacteriaPanel.setLocation(0, 0);
        }
        templatePanel = new TemplatePanel(this);
        {
            jLayeredPaneTemplate.add(templatePanel, JLayeredPane.DEFAULT_LAYER);
            templatePanel.setLocation(0, 0);
        }
        logPanel = new LogPanel(this);
        {
            jLayeredLogPanel.add(logPanel, JLayeredPane.DEFAULT_LAYER);
            logPanel.setLocation(0, 0);
        }

        // Custom UI delegates replace the look-and-feel defaults for the tab pane and the four
        // check boxes.
        jTabbedPaneMain.setUI(new MicrobeJTabbedPaneUI());
        cbLog1.setUI(new MicrobeJCheckBoxUI());
        cbMaximaDetection.setUI(new MicrobeJCheckBoxUI());
        cbParticleDetection.setUI(new MicrobeJCheckBoxUI());
        cbTemplate.setUI(new MicrobeJCheckBoxUI());

        // Loads the initial settings from the path in MJ.INI_PATH. This fills the check boxes and
        // sub-panels and creates at least one particle panel whenever a Property is loaded.
        setParameters(MJ.INI_PATH);

        // Pushes the placeholder image to the bacteria panel and to the particle panels just
        // created.
        updateImagesToSubPanel();
        revalidate();
        imagePanel.updatePanel();
        imagePanel.refreshListOfImages();

        //===== Add ChangeListener on the Tab =====//
        ChangeListener tabListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent changeEvent) {
                // Tab indices follow the addTab order in initComponents: 0 Experiment, 1 Images, 2
                // Bacteria, 3 Maxima, 4 Templates, 5 Log.
                JTabbedPane tabbedPane = (JTabbedPane) changeEvent.getSource();
                indexPanel = tabbedPane.getSelectedIndex();
                // Opening the Log tab counts as reading the warnings. The flag is cleared and the
                // icons are redrawn, so tab 5 switches back to the inactive warning icon.
                if (indexPanel == 5) {
                    warning = false;
                    refreshMainPanels();
                }
                if (indexPanel == 2) {
                    bacteriaPanel.refreshControls();
                }
                if (indexPanel == 3) {
                    refreshSubParticleControls();
                }
                // Also tied to tab 5, so the log view is refreshed each time the user switches to
                // it. addStatus defers the update while the tab is hidden.
                if (indexPanel == 5) {
                    logPanel.updatePanel();
                }
            }
        };
        jTabbedPaneMain.addChangeListener(tabListener);

        //===== ActionListener for the sub-particle panel buttons (+, - and panel numbers) =====//
        ActionListener action = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                Object obj = evt.getSource();
                if (obj instanceof JButton) {
                    JButton button = (JButton) obj;
                    if ("+".equals(button.getText())) {
                        if (activeParticlePanel != null) {
                            addParticlePanel(activeParticlePanel.getParameters());
                        } else {
                            addParticlePanel(new Property());
                        }
                    } else if ("-".equals(button.getText())) {
                        if (activeParticlePanel != null) {
                            removeParticlePanel(activeParticlePanel);
                        }
                    } else {
                        setActiveParticlePanel(Integer.parseInt(button.getText()) - 1);
                    }
                }
            }
        };

        addComponentListener(this);
    }

    @Override
    public void componentHidden(ComponentEvent event) {
    }

    @Override
    public void componentMoved(ComponentEvent event) {
    }

    /**
     * The hosted panels are positioned by setLocation rather than through the host panes' group
     * layouts, so their sizes are copied from the host pane on every resize. Each particle panel
     * takes the size of the Maxima tab's pane, including those parked off-screen.
     */
    @Override
    public void componentResized(ComponentEvent event) {
        infoPanel.setSize(jLayeredPane4.getSize());
        imagePanel.setSize(jLayeredPane1.getSize());
        bacteriaPanel.setSize(jLayeredPane2.getSize());
        templatePanel.setSize(jLayeredPaneTemplate.getSize());
        logPanel.setSize(jLayeredLogPanel.getSize());
        for (ParticlePanel aSubParticlePanel1 : aSubParticlePanel) {
            aSubParticlePanel1.setSize(jLayeredPane3.getSize());
        }
        revalidate();
        // Runs after revalidate so the bacteria panel works from the sizes just applied.
        bacteriaPanel.updateDimension();
    }

    @Override
    public void componentShown(ComponentEvent event) {
    }

    /**
     * Selects the panel of the MicrobeJPanel.
     *
     * @param id ID of the panel to show.
     */
    @Override
    public void selectPanel(int id) {
        // Shows the particle panel at the given zero-based position in the stack; an index outside
        // the stack makes ArrayList.get throw.
        setActiveParticlePanel(aSubParticlePanel.get(id));
    }

    /**
     * Adds a new sub-particle panel.
     *
     * @param id ID of the panel to add.
     */
    @Override
    public void addPanel(int id) {
        // Creates the new panel from a copy of the settings of the panel at the given position, so
        // a duplicate starts with the same parameters.
        if (aSubParticlePanel.get(id) != null) {
            addParticlePanel(aSubParticlePanel.get(id).getParameters());
        } else {
            addParticlePanel(new Property());
        }
    }

    /**
     * Removes the sub-particle panel.
     *
     * @param id ID of the panel to remove.
     */
    @Override
    public void removePanel(int id) {
        // Removes by position, so the one-panel minimum in removeParticlePanel(ParticlePanel)
        // still applies.
        removeParticlePanel(aSubParticlePanel.get(id));
    }

    /**
     * Add a new sub-particle panel to the MicrobeJPanel.
     *
     * @param prop Property with parameters of sub-particles.
     */
    final public void addParticlePanel(Property prop) {
        // New panels get the current expImg. The trailing true is passed straight to the
        // ParticlePanel constructor.
        ParticlePanel newPanel = new ParticlePanel(this, expImg, true);
        // The panel joins the list before its parameters are set, so it is already counted in the
        // size used for numbering by refreshSubParticleControls.
        aSubParticlePanel.add(newPanel);
        newPanel.setParameters(prop);
        newPanel.setSize(jLayeredPane3.getSize());
        // Must be added to the layered pane before setActiveParticlePanel calls moveToFront on it.
        jLayeredPane3.add(newPanel, JLayeredPane.DEFAULT_LAYER);
        // A newly added panel always becomes the visible one. setParameters relies on this, so
        // after a load the last particle panel is the one shown.
        setActiveParticlePanel(newPanel);
        // Renumbers every panel and refreshes the name lists, since the count just grew by one.
        refreshSubParticleControls();
    }

    /**
     * Removes the sub-particle panel at the position index.
     *
     * @param index position of the sub-particle panel to remove.
     */
    final public void removeParticlePanel(int index) {
        removeParticlePanel(aSubParticlePanel.get(index));
    }

    /**
     * Removes the sub-particle panel.
     *
     * @param panel the particle panel to remove.
     */
    final public void removeParticlePanel(ParticlePanel panel) {
        // Keeps at least one particle panel in the stack. With a single panel the call does
        // nothing, so the Maxima tab is never left empty.
        if (aSubParticlePanel.size() > 1) {
            aSubParticlePanel.remove(panel);
            jLayeredPane3.remove(panel);
            // After any removal the first panel becomes active, whichever panel was removed.
            setActiveParticlePanel(0);
            refreshSubParticleControls();
        }
    }

    /**
     * Sets the active sub-particles panel at the position index.
     *
     * @param index position of the sub-particles panel to set active.
     */
    final public void setActiveParticlePanel(int index) {
        setActiveParticlePanel(aSubParticlePanel.get(index));
    }

    /**
     * Sets the active ParticlePanel.
     *
     * @param particlePanel The ParticlePanel to set active.
     */
    final public void setActiveParticlePanel(ParticlePanel particlePanel) {
        // Only one panel is shown at a time. Every panel is moved right of the visible area, then
        // the chosen one is placed at the origin and raised. For example, with a pane 600 pixels
        // wide, the others go to x = 1600, y = 0.
        activeParticlePanel = particlePanel;
        for (ParticlePanel panel : aSubParticlePanel) {
            if (panel != null) {
                panel.setLocation(jLayeredPane3.getSize().width + 1000, 0);
            }
        }
        // The chosen panel must already be in the stack and in jLayeredPane3; a null argument
        // throws here.
        activeParticlePanel.setLocation(0, 0);
        jLayeredPane3.moveToFront(activeParticlePanel);
    }

    /**
     * Used to change the cursor of all the MicrobeJ Panel to the waiting cursor.
     *
     * @param isWaiting if true the waiting cursor is set, if false the default cursor is set.
     */
    @Override
    public void setLoadingState(boolean isWaiting) {
        // Forwards the waiting-cursor state to the bacteria panel and to every particle panel,
        // skipping any that are null.
        if (bacteriaPanel != null) {
            bacteriaPanel.setLoadingState(isWaiting);
        }
        if (aSubParticlePanel != null) {
            for (ParticlePanel panel : aSubParticlePanel) {
                if (panel != null) {
                    panel.setLoadingState(isWaiting);
                }
            }
        }
    }

    /**
     * Notifies the parent frame, when there is one, that the controls need refreshing.
     */
    @Override
    public void refreshControls() {
        if (parent != null) {
            parent.refreshControls();
        }
    }

    public void refreshBacteriaControls() {
        if (bacteriaPanel != null) {
            // Enables or disables the bacteria controls according to the Bacteria check box.
            bacteriaPanel.refreshControls(cbParticleDetection.isSelected());
        }
        // Particle controls also depend on the Bacteria check box, so they are refreshed too.
        refreshSubParticleControls();
    }

    /**
     * Refreshes the controls of the sub-particles.
     */
    public void refreshSubParticleControls() {
        // Each panel is enabled according to the Maxima check box. Its second flag is true when
        // bacteria detection is on or more than one particle panel exists. Each panel also
        // receives its one-based position with the total count, plus the names of the panels
        // before it. With three panels, panel 1 gets an empty list, panel 2 gets [name1] and panel
        // 3 gets [name1, name2].
        if (aSubParticlePanel != null) {
            ArrayList<String> list = new ArrayList<String>();
            int i = 1;
            for (ParticlePanel panel : aSubParticlePanel) {
                if (panel != null) {
                    panel.refreshControls(cbMaximaDetection.isSelected(),
                            cbParticleDetection.isSelected() || aSubParticlePanel.size() > 1);
                    panel.setIndex(i++, aSubParticlePanel.size());
                    // The list is converted before this panel's own name is added, so a panel
                    // never sees its own name.
                    panel.setListPanel(list.toArray(new String[0]));
                    list.add(panel.getName());
                }
            }
        }
    }

    public void refreshTemplateControls() {
        if (templatePanel != null) {
            templatePanel.refreshControls(cbTemplate.isSelected());
        }
    }

    /**
     * Tab headers 2, 3 and 4 turn black when their check box is ticked and grey when it is not;
     * their icons switch between active and inactive in the same way. The Log tab's icon follows
     * the warning flag.
     */
    public void refreshMainPanels() {
        Color active = Color.black;
        Color inactive = Color.gray;

        if (jTabbedPaneMain != null) {
            jTabbedPaneMain.setForegroundAt(2, cbParticleDetection.isSelected() ? active : inactive);
            jTabbedPaneMain.setForegroundAt(3, cbMaximaDetection.isSelected() ? active : inactive);
            jTabbedPaneMain.setForegroundAt(4, cbTemplate.isSelected() ? active : inactive);

            jTabbedPaneMain.setIconAt(0, experimentIconActive);
            jTabbedPaneMain.setIconAt(1, imageIconActive);
            jTabbedPaneMain.setIconAt(2, cbParticleDetection.isSelected() ? bacteriaIconActive : bacteriaIconInactive);
            jTabbedPaneMain.setIconAt(3, cbMaximaDetection.isSelected() ? maximaIconActive : maximaIconInactive);
            jTabbedPaneMain.setIconAt(4, cbTemplate.isSelected() ? templateIconActive : templateIconInactive);
            jTabbedPaneMain.setIconAt(5, warning ? warningIconActive : warningIconInactive);
        }
    }

    /**
     * Sets the parameters of the Panel for the Analysis.
     *
     * @param path The path of the file which contains the properties of the Analysis.
     */
    final public void setParameters(String path) {
        // An empty path skips loading entirely and leaves every control as it was.
        if (path.length() > 0) {
            setParameters(Property.load(path));
        }
    }

    /**
     * Sets the parameters of the Panel for the Analysis.
     *
     * @param prop Property with the parameters.
     */
    final public void setParameters(Property prop) {
        // Check boxes are set first so the refresh calls at the end see the loaded values.
        // DETECTION_BACTERIA defaults to true when the key is missing.
        batchPath = prop.getS("BATCH_FOLDER", "");
        cbParticleDetection.setSelected(prop.getB("DETECTION_BACTERIA", true));
        cbMaximaDetection.setSelected(prop.getB("DETECTION_SUBPARTICLE"));
        cbTemplate.setSelected(prop.getB("TEMPLATE"));
        infoPanel.setParameters(prop);
        imagePanel.setParameters(prop);
        templatePanel.setParameters(prop);
        // The bacteria settings sit under the nested key particle_0, and the maxima panels under
        // particle_1 onward.
        bacteriaPanel.setParameters(prop.getP("particle_0"));

        // The existing particle panels are dropped from both the pane and the list before being
        // rebuilt, so a load replaces them rather than adding to them.
        jLayeredPane3.removeAll();
        aSubParticlePanel = new ArrayList<ParticlePanel>();
        // A missing, zero or negative MAXIMA_NB is raised to 1. For example, MAXIMA_NB = 3 builds
        // panels from particle_1, particle_2 and particle_3, and the third one ends up active.
        int maxima = prop.getI("MAXIMA_NB", 1);
        maxima = maxima < 1 ? 1 : maxima;
        for (int i = 0; i < maxima; i++) {
            addParticlePanel(prop.getP("particle_" + (1 + i)));
        }
        // With the panels rebuilt, each dependent view is refreshed, and the parent frame is told
        // last.
        refreshBacteriaControls();
        refreshTemplateControls();
        refreshMainPanels();
        refreshControls();
    }

    /**
     * Gets the parameters of the Panel for the Analysis.
     *
     * @return The analysis parameters.
     */
    public Property getParameters() {
        // Default export: no slice number, and detection marked as on for the bacteria and every
        // particle entry.
        return getParameters(false, true);
    }

    /**
     * Writes the same keys that setParameters reads, so exporting and then loading keeps the
     * settings. getSlice adds the image panel's current slice under SLICE to each particle entry,
     * and detection is stored as DETECTION on each.
     */
    public Property getParameters(boolean getSlice, boolean detection) {
        Property prop = new Property();
        prop.set("BATCH_FOLDER", batchPath);
        prop.set("DETECTION_BACTERIA", cbParticleDetection.isSelected());
        prop.set("DETECTION_SUBPARTICLE", cbMaximaDetection.isSelected());
        prop.set("TEMPLATE", cbTemplate.isSelected());
        infoPanel.getParameters(prop);
        imagePanel.getParameters(prop);
        templatePanel.getParameters(prop);
        // The bacteria panel supplies its own Property, which is then extended with SLICE and
        // DETECTION before being nested under particle_0.
        Property bMic = bacteriaPanel.getParameters();
        if (getSlice) {
            bMic.set("SLICE", imagePanel.getCurrentSlice());
        }
        bMic.set("DETECTION", detection);
        prop.set("particle_0", bMic);
        // MAXIMA_NB equals the list size, including any null entries. Those still get a particle_i
        // entry holding only SLICE and DETECTION.
        prop.set("MAXIMA_NB", aSubParticlePanel.size());
        int i = 1;
        for (ParticlePanel panel : aSubParticlePanel) {
            Property bsMic = new Property();
            if (panel != null) {
                panel.getParameters(bsMic, true);
            }
            if (getSlice) {
                bsMic.set("SLICE", imagePanel.getCurrentSlice());
            }
            bsMic.set("DETECTION", detection);
            // Keys are numbered from 1 in list order. Two panels produce particle_1 and
            // particle_2, matching the keys setParameters reads back.
            prop.set("particle_" + (i++), bsMic);
        }
        return prop;
    }

    public Property getDetectionParameters() {
        // Returns only the info panel's settings, or an empty Property when there is no info
        // panel.
        return infoPanel != null ? infoPanel.getParameters() : new Property();
    }

    /**
     * Forces the MicrobeJPanel to update the information. This method is called from the main MicrobeJ frame.
     */
    public void updateFrame() {
        // The order matters. The image is first taken from the image panel and only then pushed to
        // the detection panels; the controls and the parent frame are refreshed afterwards.
        updateImages();
        updateImagesToSubPanel();
        refreshBacteriaControls();
        refreshTemplateControls();
        refreshControls();
    }

    /**
     * Update the image used for the detection of the bacteria and sub-particles
     */
    final public void updateImages() {
        // Takes the image panel's current image. An empty ImPlus is used only when there is no
        // image panel.
        expImg = imagePanel != null ? imagePanel.image : new ImPlus();
    }

    /**
     * Forces the update of the image used in the particle panel
     */
    final public void updateImagesToSubPanel() {
        // Hands the same expImg reference to the bacteria panel and to every particle panel.
        if (bacteriaPanel != null) {
            bacteriaPanel.setImage(expImg);
        }
        if (aSubParticlePanel != null) {
            for (ParticlePanel panel : aSubParticlePanel) {
                if (panel != null) {
                    panel.setImage(expImg);
                }
            }
        }
    }

    public ImPlus getImage() {
        // Re-reads the image from the image panel on every call, but does not pass it on to the
        // sub-panels; updateImagesToSubPanel does that.
        updateImages();
        return expImg;
    }

    /**
     * Closes the image panel, the bacteria panel and each particle panel.
     */
    public void close() {
        imagePanel.close();
        bacteriaPanel.close();
        if (aSubParticlePanel != null) {
            for (ParticlePanel panel : aSubParticlePanel) {
                if (panel != null) {
                    panel.close();
                }
            }
        }
    }

    public String getExperimentName() {
        return infoPanel != null ? infoPanel.getExperimentName() : "";
    }

    public boolean isBacteriaActive() {
        return cbParticleDetection.isSelected();
    }

    public boolean isMaximaActive() {
        return cbMaximaDetection.isSelected();
    }

    public boolean isTemplateActive() {
        // True only when the check box is ticked and the template panel itself reports that it is
        // active.
        return cbTemplate.isSelected() && templatePanel != null && templatePanel.isActive();
    }

    public boolean isBatchActive() {
        // Defers to the image panel, and is false when there is none.
        return imagePanel != null ? imagePanel.isBatchActive() : false;
    }

    @Override
    public void addStatus(Status status) {
        // Any status whose type is not 0 raises the warning flag and switches the Log tab to its
        // warning icon. Null or type-0 statuses leave the flag unchanged.
        if (status != null && status.getType() != 0) {
            warning = true;
            refreshMainPanels();
        }
        if (logPanel != null) {
            // The log view is redrawn immediately only while the Log tab is showing. Otherwise the
            // status is just stored, and the view is updated when the tab is next selected.
            if (indexPanel == 5) {
                logPanel.addAndUpdate(status);
            } else {
                logPanel.add(status);
            }
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Builds the tab pane and one host panel per tab. Each tab holds a bold title label, a
        // check box for the switchable tabs, and an empty layered pane that the constructor fills
        // with a sub-panel.
        jTabbedPaneMain = new javax.swing.JTabbedPane();
        jPanelExperiment = new javax.swing.JPanel();
        jLabel4 = new javax.swing.JLabel();
        jPanel4 = new javax.swing.JPanel();
        jLayeredPane4 = new javax.swing.JLayeredPane();
        PanelImages = new javax.swing.JPanel();
        jLayeredPane1 = new javax.swing.JLayeredPane();
        jLabel3 = new javax.swing.JLabel();
        PanelDetection = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        cbParticleDetection = new javax.swing.JCheckBox();
        jLayeredPane2 = new javax.swing.JLayeredPane();
        PanelSubParticles = new javax.swing.JPanel();
        cbMaximaDetection = new javax.swing.JCheckBox();
        jLabel2 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jLayeredPane3 = new javax.swing.JLayeredPane();
        PanelOutput = new javax.swing.JPanel();
        jLabel48 = new javax.swing.JLabel();
        jLayeredPaneTemplate = new javax.swing.JLayeredPane();
        cbTemplate = new javax.swing.JCheckBox();
        jPanel1 = new javax.swing.JPanel();
        jLabel49 = new javax.swing.JLabel();
        jLayeredLogPanel = new javax.swing.JLayeredPane();
        cbLog1 = new javax.swing.JCheckBox();

        jTabbedPaneMain.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N

        jLabel4.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        jLabel4.setText("Experiment");

        javax.swing.GroupLayout jLayeredPane4Layout = new javax.swing.GroupLayout(jLayeredPane4);
        jLayeredPane4.setLayout(jLayeredPane4Layout);
        jLayeredPane4Layout.setHorizontalGroup(
            jLayeredPane4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPane4Layout.setVerticalGroup(
            jLayeredPane4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 382, Short.MAX_VALUE)
        );

        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jLayeredPane4)
                .addGap(0, 0, 0))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jLayeredPane4)
                .addGap(0, 0, 0))
        );

        javax.swing.GroupLayout jPanelExperimentLayout = new javax.swing.GroupLayout(jPanelExperiment);
        jPanelExperiment.setLayout(jPanelExperimentLayout);
        jPanelExperimentLayout.setHorizontalGroup(
            jPanelExperimentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelExperimentLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanelExperimentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelExperimentLayout.createSequentialGroup()
                        .addComponent(jLabel4)
                        .addGap(0, 540, Short.MAX_VALUE))
                    .addComponent(jPanel4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(5, 5, 5))
        );
        jPanelExperimentLayout.setVerticalGroup(
            jPanelExperimentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelExperimentLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel4)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(5, 5, 5))
        );

        // First tab, index 0. The addTab calls below fix the indices used by the tab listener and
        // by refreshMainPanels.
        jTabbedPaneMain.addTab("Experiment", jPanelExperiment);

        javax.swing.GroupLayout jLayeredPane1Layout = new javax.swing.GroupLayout(jLayeredPane1);
        jLayeredPane1.setLayout(jLayeredPane1Layout);
        jLayeredPane1Layout.setHorizontalGroup(
            jLayeredPane1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPane1Layout.setVerticalGroup(
            jLayeredPane1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 382, Short.MAX_VALUE)
        );

        jLabel3.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        jLabel3.setText("Images");

        javax.swing.GroupLayout PanelImagesLayout = new javax.swing.GroupLayout(PanelImages);
        PanelImages.setLayout(PanelImagesLayout);
        PanelImagesLayout.setHorizontalGroup(
            PanelImagesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(PanelImagesLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLayeredPane1)
                .addGap(5, 5, 5))
            .addGroup(PanelImagesLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel3)
                .addContainerGap(572, Short.MAX_VALUE))
        );
        PanelImagesLayout.setVerticalGroup(
            PanelImagesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(PanelImagesLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel3)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLayeredPane1)
                .addGap(5, 5, 5))
        );

        // Index 1: image selection.
        jTabbedPaneMain.addTab("Images", PanelImages);

        PanelDetection.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                PanelDetectionFocusGained(evt);
            }
        });

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        jLabel1.setText("Bacteria");

        cbParticleDetection.setToolTipText("Enables or disables the Particles detection.");
        cbParticleDetection.setMargin(new java.awt.Insets(0, 0, 0, 0));
        cbParticleDetection.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbParticleDetectionActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jLayeredPane2Layout = new javax.swing.GroupLayout(jLayeredPane2);
        jLayeredPane2.setLayout(jLayeredPane2Layout);
        jLayeredPane2Layout.setHorizontalGroup(
            jLayeredPane2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPane2Layout.setVerticalGroup(
            jLayeredPane2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 380, Short.MAX_VALUE)
        );

        javax.swing.GroupLayout PanelDetectionLayout = new javax.swing.GroupLayout(PanelDetection);
        PanelDetection.setLayout(PanelDetectionLayout);
        PanelDetectionLayout.setHorizontalGroup(
            PanelDetectionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(PanelDetectionLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(PanelDetectionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLayeredPane2)
                    .addGroup(PanelDetectionLayout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(5, 5, 5)
                        .addComponent(cbParticleDetection)
                        .addGap(0, 541, Short.MAX_VALUE)))
                .addGap(5, 5, 5))
        );
        PanelDetectionLayout.setVerticalGroup(
            PanelDetectionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(PanelDetectionLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(PanelDetectionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbParticleDetection, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5)
                .addComponent(jLayeredPane2)
                .addGap(5, 5, 5))
        );

        // Index 2: bacteria detection, switched by cbParticleDetection.
        jTabbedPaneMain.addTab("Bacteria", PanelDetection);

        PanelSubParticles.setEnabled(false);

        cbMaximaDetection.setToolTipText("Enables or disables the Sub-Particles detection.");
        cbMaximaDetection.setMargin(new java.awt.Insets(0, 0, 0, 0));
        cbMaximaDetection.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbMaximaDetectionActionPerformed(evt);
            }
        });

        jLabel2.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        jLabel2.setText("Maxima");

        jPanel2.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(204, 204, 204)));
        jPanel2.setPreferredSize(new java.awt.Dimension(100, 265));

        // The layered pane on the Maxima tab holds the stack of particle panels; only the active
        // one sits inside the visible area.
        javax.swing.GroupLayout jLayeredPane3Layout = new javax.swing.GroupLayout(jLayeredPane3);
        jLayeredPane3.setLayout(jLayeredPane3Layout);
        jLayeredPane3Layout.setHorizontalGroup(
            jLayeredPane3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPane3Layout.setVerticalGroup(
            jLayeredPane3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 376, Short.MAX_VALUE)
        );

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jLayeredPane3)
                .addGap(0, 0, 0))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(1, 1, 1)
                .addComponent(jLayeredPane3)
                .addGap(0, 0, 0))
        );

        javax.swing.GroupLayout PanelSubParticlesLayout = new javax.swing.GroupLayout(PanelSubParticles);
        PanelSubParticles.setLayout(PanelSubParticlesLayout);
        PanelSubParticlesLayout.setHorizontalGroup(
            PanelSubParticlesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(PanelSubParticlesLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(PanelSubParticlesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(PanelSubParticlesLayout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addGap(5, 5, 5)
                        .addComponent(cbMaximaDetection)
                        .addGap(0, 545, Short.MAX_VALUE))
                    .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, 619, Short.MAX_VALUE))
                .addGap(5, 5, 5))
        );
        PanelSubParticlesLayout.setVerticalGroup(
            PanelSubParticlesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(PanelSubParticlesLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(PanelSubParticlesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbMaximaDetection, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE)
                .addGap(5, 5, 5))
        );

        // Index 3: maxima detection, switched by cbMaximaDetection.
        jTabbedPaneMain.addTab("Maxima", PanelSubParticles);

        jLabel48.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        jLabel48.setText("Templates");

        javax.swing.GroupLayout jLayeredPaneTemplateLayout = new javax.swing.GroupLayout(jLayeredPaneTemplate);
        jLayeredPaneTemplate.setLayout(jLayeredPaneTemplateLayout);
        jLayeredPaneTemplateLayout.setHorizontalGroup(
            jLayeredPaneTemplateLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPaneTemplateLayout.setVerticalGroup(
            jLayeredPaneTemplateLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 380, Short.MAX_VALUE)
        );

        cbTemplate.setToolTipText("Enables or disables the Sub-Particles detection.");
        cbTemplate.setMargin(new java.awt.Insets(0, 0, 0, 0));
        cbTemplate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbTemplateActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout PanelOutputLayout = new javax.swing.GroupLayout(PanelOutput);
        PanelOutput.setLayout(PanelOutputLayout);
        PanelOutputLayout.setHorizontalGroup(
            PanelOutputLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(PanelOutputLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(PanelOutputLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(PanelOutputLayout.createSequentialGroup()
                        .addComponent(jLabel48)
                        .addGap(5, 5, 5)
                        .addComponent(cbTemplate)
                        .addGap(0, 526, Short.MAX_VALUE))
                    .addComponent(jLayeredPaneTemplate))
                .addGap(5, 5, 5))
        );
        PanelOutputLayout.setVerticalGroup(
            PanelOutputLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(PanelOutputLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(PanelOutputLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel48, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbTemplate, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5)
                .addComponent(jLayeredPaneTemplate)
                .addGap(5, 5, 5))
        );

        // Index 4: templates, switched by cbTemplate.
        jTabbedPaneMain.addTab("Templates", PanelOutput);

        jLabel49.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        jLabel49.setText("Log");

        javax.swing.GroupLayout jLayeredLogPanelLayout = new javax.swing.GroupLayout(jLayeredLogPanel);
        jLayeredLogPanel.setLayout(jLayeredLogPanelLayout);
        jLayeredLogPanelLayout.setHorizontalGroup(
            jLayeredLogPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredLogPanelLayout.setVerticalGroup(
            jLayeredLogPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 379, Short.MAX_VALUE)
        );

        cbLog1.setToolTipText("Enables or disables the Particles detection.");
        cbLog1.setMargin(new java.awt.Insets(0, 0, 0, 0));
        cbLog1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbLog1ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLayeredLogPanel)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel49)
                        .addGap(5, 5, 5)
                        .addComponent(cbLog1)
                        .addGap(0, 571, Short.MAX_VALUE)))
                .addGap(5, 5, 5))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel49, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbLog1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLayeredLogPanel)
                .addGap(5, 5, 5))
        );

        // Index 5: the log, which also shows the warning icon.
        jTabbedPaneMain.addTab("Log", jPanel1);

        // The tab pane fills this panel with no margins, so the resize events caught here track
        // the size of the tab area.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jTabbedPaneMain)
                .addGap(0, 0, 0))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jTabbedPaneMain)
                .addGap(0, 0, 0))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Toggling bacteria detection recolours the tabs, then refreshes the bacteria and particle
     * controls, then notifies the parent frame.
     */
    private void cbParticleDetectionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbParticleDetectionActionPerformed
        refreshMainPanels();
        refreshBacteriaControls();
        refreshControls();
    }//GEN-LAST:event_cbParticleDetectionActionPerformed

    private void PanelDetectionFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_PanelDetectionFocusGained
    }//GEN-LAST:event_PanelDetectionFocusGained

    /**
     * Toggling maxima detection recolours the tabs and refreshes only the particle controls before
     * notifying the parent frame.
     */
    private void cbMaximaDetectionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbMaximaDetectionActionPerformed
        refreshMainPanels();
        refreshSubParticleControls();
        refreshControls();
    }//GEN-LAST:event_cbMaximaDetectionActionPerformed

    /**
     * Toggling templates recolours the tabs and refreshes the template controls before notifying
     * the parent frame.
     */
    private void cbTemplateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbTemplateActionPerformed
        refreshMainPanels();
        refreshTemplateControls();
        refreshControls();
    }//GEN-LAST:event_cbTemplateActionPerformed

    private void cbLog1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbLog1ActionPerformed
        // Passes the log check box state to MJ.initLog.
        MJ.initLog(cbLog1.isSelected());
    }//GEN-LAST:event_cbLog1ActionPerformed

    //</editor-fold>
}
