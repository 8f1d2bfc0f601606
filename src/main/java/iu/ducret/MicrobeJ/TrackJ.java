/*
 * Hosts a six-tab tracking window (Experiment, Images, Detection, Tracking, Templates, Log) built
 * around one shared Experiment, ListOfParticle and Property parameter set. The constructor reads
 * parameters from TrackJ.ini, builds the particle list for the current index and registers it in
 * the experiment, then mounts each panel in its layered pane and pushes the parameters into them
 * through setParameters. Values flow back out through getParameters, which gathers every panel's
 * settings into a fresh Property that storeParameters writes to disk and save attaches to the
 * experiment. Loading an .exp or .txt file replaces the experiment and particle list, re-points
 * the detection and tracking panels at the new lists, and then calls updateFrame, which hands the
 * current image to all of them. Tab switches and incoming status messages decide which editing
 * panel is active and which icon the Log tab shows.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.gui.Overlay;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Main frame; the fields below are public so other classes can read and replace the current image,
 * particle list, experiment and parameters directly.
 */
public class TrackJ extends JFrame implements MicrobeJFrame {

    /**
     * Relative file name read once at startup and written again on every storeParameters call, in
     * addition to any user-chosen path.
     */
    public static final String INI_PATH = "TrackJ.ini";
    public ImPlus image;
    public ListOfParticle particles;
    public Experiment experiment;
    public Property parameters;
    /**
     * Suffix of the "particle_" sub-property key and the key into experiment.listParticle; starts
     * at 1 and is replaced by load from PARTICLE_INDEX or the first non-empty list.
     */
    public int particleIndex = 1;
    public int particleChannelIndex = 0;
    public boolean associationActive = false;
    /**
     * Empty until the user opens or saves an .ini/.xml file; while empty, refreshControls keeps
     * SaveButton1 disabled and storeParameters writes only to INI_PATH.
     */
    public String currentParametersFilePath = "";
    /**
     * Written to and read from the PREVIOUS_EXPERIMENT key, so the last opened or saved experiment
     * path survives a restart through the ini file.
     */
    public String currentExperimentFilePath = "";
    public String currentTemplatePath = "";
    /**
     * Index of the selected tab, kept current by the tab change listener; 2 is Detection, 3 is
     * Tracking and 5 is Log, following the addTab order in initComponents.
     */
    private int indexPanel;
    private final InfoPanel infoPanel;
    private final ImagePanel imagePanel;
    private final EditListPanel jPanelDetection;
    private final EditListPanel jPanelEditing;
    private final TemplatePanel templatePanel;
    private final LogPanel logPanel;
    public boolean displayParticle = false;
    /**
     * While true, updateFrame clears the experiment whenever the image panel reports a different
     * image; load sets it false around its own updateFrame call so the experiment it just built is
     * not wiped.
     */
    public boolean clear = true;
    /**
     * Raised by addStatus for any status whose type is non-zero and lowered when the Log tab is
     * opened; refreshMainPanels uses it to pick the Log tab icon.
     */
    private boolean warning;
    private final ImageIcon warningIconActive, warningIconInactive;
    private final ImageIcon experimentIconActive;
    private final ImageIcon imageIconActive;
    private final ImageIcon templateIconActive;
    private final ImageIcon maximaIconActive;
    private final ImageIcon trackingIconActive;
    /**
     * Set through setLoadingState; while true refreshControls disables the save and result
     * buttons.
     */
    private boolean loading;
    private final ImageIcon loadingIcon;
    private JButton OpenButton1;
    private JButton SaveButton1;
    private JButton SaveButton2;
    private JButton SaveExperimentButton1;
    private JButton StartButton1;
    private JButton StartButton5;
    private JCheckBox cbLog1;
    private JLabel jLabel269;
    private JLabel jLabel270;
    private JLabel jLabel276;
    private JLabel jLabel277;
    private JLabel jLabel278;
    private JLabel jLabel4;
    private JLabel jLabelLoading;
    private JLayeredPane jLayeredLogPanel;
    private JLayeredPane jLayeredPane4;
    private JLayeredPane jLayeredPaneDetection;
    private JLayeredPane jLayeredPaneEdit;
    private JLayeredPane jLayeredPaneImage;
    private JLayeredPane jLayeredPaneTemplate;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanelInfo;
    private JTabbedPane jTabbedPane1;

    public TrackJ() {
        // Hands this frame to MJ before anything else is built; the window closing handler calls
        // the same method with null.
        MJ.initTrackJ(this);

        MJ.setLookAndFeel();

        indexPanel = 0;
        experimentIconActive = new ImageIcon(getClass().getResource("experiment_active.gif"));
        warningIconActive = new ImageIcon(getClass().getResource("warning_active.gif"));
        warningIconInactive = new ImageIcon(getClass().getResource("warning_inactive.gif"));
        imageIconActive = new ImageIcon(getClass().getResource("image_active.gif"));
        maximaIconActive = new ImageIcon(getClass().getResource("maxima_active.gif"));
        templateIconActive = new ImageIcon(getClass().getResource("template_active.gif"));
        trackingIconActive = new ImageIcon(getClass().getResource("tracking_inactive.gif"));
        loadingIcon = new ImageIcon(getClass().getResource("loading.gif"));

        // Must run before the panels are added below, because it creates the layered panes that
        // host them.
        initComponents();

        warning = false;

        // initialize components
        parameters = getParameters(INI_PATH);
        // Placeholder image; updateFrame replaces it with whatever the image panel returns.
        image = new ImPlus();
        experiment = new Experiment();

        // The list is configured from the "particle_1" sub-property of the ini parameters, and the
        // next line registers this same object in the experiment, so edits made through the panels
        // are what the experiment saves and displays.
        particles = new ListOfParticle(parameters.getP("particle_" + particleIndex));
        experiment.listParticle.put(particleIndex, particles);

        infoPanel = new InfoPanel(this);
        infoPanel.setLocation(0, 0);
        jLayeredPane4.add(infoPanel, JLayeredPane.DEFAULT_LAYER);

        // The detection panel edits the particle list itself, while the editing panel below works
        // on its timeParticle collection of tracks.
        jPanelDetection = new EditListOfParticlePanel(particles);
        jPanelDetection.setEnabled(true);
        jPanelDetection.setLocation(0, 0);
        jLayeredPaneDetection.add(jPanelDetection, JLayeredPane.DEFAULT_LAYER);

        jPanelEditing = new EditListOfTimeParticlePanel(particles.timeParticle);
        jLayeredPaneEdit.setLocation(0, 0);
        jLayeredPaneEdit.add(jPanelEditing, JLayeredPane.DEFAULT_LAYER);

        // ImagePanel needs this frame, so it is created only after parameters, experiment and
        // particles exist.
        imagePanel = new ImagePanel(this, false);
        jLayeredPaneImage.add(imagePanel, JLayeredPane.DEFAULT_LAYER);
        imagePanel.setLocation(0, 0);

        templatePanel = new TemplatePanel(this);
        jLayeredPaneTemplate.add(templatePanel, JLayeredPane.DEFAULT_LAYER);
        templatePanel.setLocation(0, 0);

        logPanel = new LogPanel(this);
        jLayeredLogPanel.add(logPanel, JLayeredPane.DEFAULT_LAYER);
        logPanel.setLocation(0, 0);

        // set values of components and signals    	
        imagePanel.refreshListOfImages();

        // frame setup
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Fixed size window; updateDimension sizes the hosted panels only once, so the frame is
        // not resizable.
        setTitle("TrackJ v.2.1");
        setIconImages(null);
        setResizable(false);
        setIconImage(new ImageIcon(getClass().getResource("icone_tracking.gif")).getImage());
        // Window listener that tears the frame down when the user closes it.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowDeactivated(WindowEvent e) {
            }

            @Override
            public void windowClosing(WindowEvent e) {
                // Panels are closed first, parameters are then saved to the current path (if any)
                // and to INI_PATH, and finally the frame is unregistered from MJ.
                close();
                storeParameters(currentParametersFilePath);
                MJ.initTrackJ(null);
            }
        });
        // On each tab switch, pushes the Experiment tab's detection settings into the particle
        // list and arranges which list editor is active.
        jTabbedPane1.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                indexPanel = jTabbedPane1.getSelectedIndex();
                if (image != null) {
                    new Overlay();
                    // Copies the Experiment tab settings into the particle list on every switch,
                    // so changes made there reach detection and tracking before those tabs are
                    // shown.
                    particles.addParameters(getDetectionParameters());
                    // Only one of the two list editors is active at a time: Detection (2)
                    // activates the detection panel, Tracking (3) the editing panel; other tabs
                    // leave both unchanged.
                    if (indexPanel == 2) {
                        jPanelDetection.setActive(true);
                        jPanelEditing.setActive(false);
                    } else if (indexPanel == 3) {
                        jPanelDetection.setActive(false);
                        jPanelEditing.setActive(true);
                    } else if (indexPanel == 5) {
                        // Opening the Log tab clears the warning flag and refreshes the log, which
                        // addStatus only appends to while another tab is showing.
                        warning = false;
                        logPanel.updatePanel();
                    }
                }
            }
        });

        // set icons of components
        OpenButton1.setIcon(new ImageIcon(getClass().getResource("open_mini.gif")));
        SaveExperimentButton1.setIcon(new ImageIcon(getClass().getResource("save_exp_mini.gif")));
        SaveButton1.setIcon(new ImageIcon(getClass().getResource("save_mini.gif")));
        SaveButton2.setIcon(new ImageIcon(getClass().getResource("save_as_mini.gif")));
        StartButton5.setIcon(new ImageIcon(getClass().getResource("graph_mini.gif")));
        // Two icons the result button cycles through with the mouse wheel; their order matches the
        // indices handled below.
        ImageIcon[] icons = new ImageIcon[]{
            new ImageIcon(this.getClass().getResource("data_mini.gif")),
            new ImageIcon(this.getClass().getResource("data_table_mini.gif"))};
        // The wheel listener's action receives an index into icons: 0 (data_mini) shows result
        // view 6 and 1 (data_table_mini) shows result view 7 through displayResult.
        StartButton1.addMouseWheelListener(new JButtonWheelListener(StartButton1, icons) {
            @Override
            public void action(int index) {
                switch (index) {
                    case 0:
                        displayResult(6);
                        break;
                    case 1:
                        displayResult(7);
                        break;
                }
            }
        });

        // set layout of components
        OpenButton1.setUI(new MicrobeJButtonUI());
        // All toolbar buttons, the tab pane and the log checkbox share the MicrobeJ look via
        // custom UI delegates.
        SaveButton1.setUI(new MicrobeJButtonUI());
        SaveButton2.setUI(new MicrobeJButtonUI());
        SaveExperimentButton1.setUI(new MicrobeJButtonUI());
        StartButton1.setUI(new MicrobeJButtonUI());
        StartButton5.setUI(new MicrobeJButtonUI());
        jTabbedPane1.setUI(new MicrobeJTabbedPaneUI());
        cbLog1.setUI(new MicrobeJCheckBoxUI());

        // show components
        pack();
        // The layered panes have their real sizes only after pack and validate, and
        // updateDimension reads those sizes, so this order is required.
        validate();
        updateDimension();

        // refresh data and panels
        setParameters(parameters);
        // Once setParameters has applied the stored settings, updateFrame gives every panel the
        // selected image and the current template, and refreshMainPanels sets the tab icons.
        updateFrame();
        imagePanel.updatePanel();
        refreshMainPanels();
    }

    /**
     * Sizes each hosted panel to fill its layered pane, one pixel shorter, because the panels are
     * placed with setLocation rather than through the pane's layout.
     */
    public final void updateDimension() {
        // The info panel is sized from the detection pane's dimensions rather than from its own
        // pane.
        Dimension dim = jLayeredPaneDetection.getSize();
        infoPanel.setSize(dim.width, dim.height - 1);

        dim = jLayeredPaneDetection.getSize();
        jPanelDetection.setSize(dim.width, dim.height - 1);

        dim = jLayeredPaneEdit.getSize();
        jPanelEditing.setSize(dim.width, dim.height - 1);

        dim = jLayeredPaneImage.getSize();
        imagePanel.setSize(dim.width, dim.height - 1);

        dim = jLayeredPaneTemplate.getSize();
        templatePanel.setSize(dim.width, dim.height - 1);

        dim = jLayeredLogPanel.getSize();
        logPanel.setSize(dim.width, dim.height - 1);
    }

    /**
     * Shows or hides the animated loading icon, updates button states and forwards the flag to
     * both list editors; the null checks let it run before the constructor has assigned those
     * panels.
     */
    public void setLoadingState(boolean loading) {
        this.loading = loading;
        jLabelLoading.setIcon(this.loading ? loadingIcon : null);
        refreshControls();
        if (jPanelDetection != null) {
            jPanelDetection.setLoadingState(loading);
        }
        if (jPanelEditing != null) {
            jPanelEditing.setLoadingState(loading);
        }
    }

    /**
     * Recomputes the enabled state of the toolbar from loading, the current parameters path and
     * the template panel.
     */
    public final void refreshControls() {
        SaveButton1.setEnabled(!loading && currentParametersFilePath.length() > 0);
        // With no path yet the tooltip reads just "Saves settings to ", matching the disabled
        // button.
        SaveButton1.setToolTipText("Saves settings to " + currentParametersFilePath);
        StartButton1.setEnabled(!loading);
        // The template button needs a template panel that reports itself active, besides not
        // loading.
        StartButton5.setEnabled(!loading && templatePanel != null && templatePanel.isActive());
    }

    /**
     * Makes the image panel's image the current image for the frame, both list editors and the
     * particle parameters, then passes the template panel's template to the experiment.
     */
    public final void updateFrame() {
        if (imagePanel != null) {
            // Compares against the image panel's image field before adopting getImage(); a
            // different image while clear is true empties the experiment, so old particles are
            // never paired with a new image.
            if (image != imagePanel.image && clear) {
                experiment.clear();
            }
            image = imagePanel.getImage();
            jPanelDetection.setImage(image);
            jPanelEditing.setImage(image);
            particles.getParameters().setImage(image);
        }
        // The template is taken even when no image panel exists, and becomes null while the
        // template panel is missing.
        experiment.setTemplate(templatePanel != null ? templatePanel.template : null);

        refreshControls();
    }

    /**
     * Releases the image panel and both list editors; called from windowClosing before the
     * parameters are stored.
     */
    public void close() {
        imagePanel.close();
        jPanelDetection.close();
        jPanelEditing.close();
    }

    /**
     * Loads an experiment file or a tab-separated track table and rebuilds the lists from it; the
     * type is chosen by substring, so a name containing ".exp" anywhere takes the first branch,
     * and the method returns false in every case.
     */
    public final boolean load(String fullPath) {
        IJ.showStatus("Loading...");
        if (fullPath.contains(".exp")) {
            Experiment exp = Experiment.load(fullPath);
            if (null != exp) {
                experiment = exp;

                // Uses the stored PARTICLE_INDEX; when it is missing (-1), the first non-empty
                // list wins, e.g. an array of [null, empty, 12 particles] gives index 2, and if
                // every list is empty or null the index stays 1.
                particleIndex = experiment.getParameters().getI("PARTICLE_INDEX", -1);
                if (particleIndex < 0) {
                    particleIndex = 1;
                    ListOfParticle[] ch_lp = experiment.listParticle.toArray();

                    for (int i = 0; i < ch_lp.length; i++) {
                        if (ch_lp[i] != null && ch_lp[i].size() > 0) {
                            particleIndex = i;
                            break;
                        }
                    }

                }
                // Keeps updateFrame from clearing the experiment that has just been loaded when it
                // sees the new image.
                clear = false;
                particles = experiment.listParticle.get(particleIndex);
                parameters = experiment.getParameters();
                // The image comes from the experiment's parameters and is shown before the panels
                // are set up.
                image = parameters.getImage();
                image.show();
                // Runs after particles and particleIndex are reassigned, because setParameters
                // applies "particle_" + particleIndex to the current particle list.
                setParameters(parameters);
                // Both editors are pointed at the new list objects; without this they would keep
                // editing the lists the previous experiment owned.
                jPanelDetection.setList(particles);
                jPanelEditing.setList(particles.timeParticle);
                updateFrame();
                clear = true;
            }
        } else if (fullPath.contains(".txt")) {
            // A track table starts a fresh experiment whose parameters are taken from the panels
            // as they stand, with a ListOfMaxima for the current index.
            experiment = new Experiment();
            parameters = getParameters();
            particles = new ListOfMaxima(parameters.getP("particle_" + particleIndex));
            // the image's calibration, as a detection gives it, so the tracks are measured in its
            // units
            if (image != null) {
                particles.calibration = (float) image.getLengthCalibration();
                particles.getParameters().set("CALIBRATION", particles.calibration);
            }
            // Registered before tracks are added, so the experiment holds the same list the loop
            // fills.
            experiment.listParticle.put(particleIndex, particles);

            // Coordinates in the file are treated as calibrated lengths; l converts them back to
            // pixels, e.g. a length calibration of 0.1 gives l = 10 and X = 2.5 becomes 25, while
            // with no image they are used unchanged.
            Hashtable<String, double[][]> avgVPT = loadFromTxt(fullPath);
            double l = image != null ? 1d / image.getLengthCalibration() : 1;
            clear = false;
            // Hashtable iteration order is unspecified, so tracks are created in no fixed order
            // relative to the file.
            for (String particleName : avgVPT.keySet()) {
                double[][] pMaxima = avgVPT.get(particleName);
                TimeParticle tp = null;

                if (pMaxima != null && pMaxima.length > 0) {
                    for (int j = 0; j < pMaxima.length; j++) {
                        // The SLICE column is 1-based and slices here are 0-based, so SLICE 1
                        // becomes slice 0.
                        int slice = (int) (pMaxima[j][0] - 1);
                        double x = pMaxima[j][1] * l;
                        double y = pMaxima[j][2] * l;

                        // The first point of a name creates a track holding that particle; every
                        // later point is placed into the same track at its slice.
                        Particle p = particles.add(slice, x, y);
                        if (null == tp) {
                            tp = particles.timeParticle.add(particleName, p, slice);
                        } else {
                            tp.set(slice, p);
                        }
                    }
                    if (null != tp) {
                        // Temporal data is computed once per track, after all its points are in
                        // place.
                        tp.updateTemporalData(particles.getParameters());
                    }
                }
            }

            jPanelDetection.setList(particles);
            jPanelEditing.setList(particles.timeParticle);
            updateFrame();
            clear = true;
        }
        IJ.showStatus("done");
        return false;
    }

    /**
     * Parses a tab-separated table whose first line names the columns, and returns each T_NAME's
     * rows as [slice, x, y] triples.
     */
    private Hashtable<String, double[][]> loadFromTxt(String filePath) {
        // readFile returns an empty array on a read failure, which leads straight to an empty
        // table.
        String[] str = readFile(filePath);

        Hashtable<String, double[][]> particles = new Hashtable<String, double[][]>();
        if (str.length > 0) {
            String[][] pos = new String[str.length][];
            for (int i = 0; i < str.length; i++) {
                pos[i] = str[i].split("\t");
            }

            // The header must contain all four names exactly; tID maps each to its column and, if
            // a name repeats, the last matching column wins.
            String[] tFields = new String[]{"T_NAME", "SLICE", "X", "Y"};

            int[] tID = new int[tFields.length];
            for (int i = 0; i < tFields.length; i++) {
                tID[i] = -1;
                for (int j = 0; j < pos[0].length; j++) {
                    if (tFields[i].equals(pos[0][j])) {
                        tID[i] = j;
                    }
                }
                // Any missing required column ends parsing with an empty table rather than partial
                // data.
                if (tID[i] < 0) {
                    return particles;
                }
            }

            // Collects the distinct track names from every data row; row 0 is the header and is
            // skipped.
            Set<String> particleNameSet = new HashSet<String>();

            for (int i = 1; i < pos.length; i++) {
                particleNameSet.add(pos[i][tID[0]]);
            }

            for (String particleName : particleNameSet) {
                // Sized for the whole file as an upper bound; copyOf then trims to the c rows that
                // matched, e.g. 3 matches in a 100-line file yield a 3-row array.
                double[][] pComp = new double[pos.length][3];
                int c = 0;

                for (int j = 1; j < pos.length; j++) {
                    if (particleName.equals(pos[j][tID[0]])) {
                        pComp[c][0] = Property.toDouble(pos[j][tID[1]]);
                        pComp[c][1] = Property.toDouble(pos[j][tID[2]]);
                        pComp[c][2] = Property.toDouble(pos[j][tID[3]]);
                        c++;
                    }
                }
                double[][] pMaxima = Arrays.copyOf(pComp, c);
                // Rows are sorted on column 0, the slice, so each track's points run in slice
                // order whatever the file's row order.
                Geometry.sort(pMaxima, 0);
                particles.put(particleName, pMaxima);
            }
        }
        return particles;
    }

    /**
     * Reads all lines of the file; on any exception it reports the error through MJ and returns
     * whatever lines were read before the failure.
     */
    private String[] readFile(String filePath) {
        File file = new File(filePath);
        ArrayList<String> str = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                str.add(line);
            }
        } catch (Exception e) {
            MJ.showError("Unable to read the file : " + e);
        }
        return str.toArray(new String[0]);
    }

    /**
     * Stores the current settings only to INI_PATH.
     */
    public void storeParameters() {
        storeParameters("");
    }

    /**
     * Always writes the collected parameters to INI_PATH and also to filePath when it is
     * non-empty, e.g. "a/b.ini" writes both files while "" writes only the ini.
     */
    public void storeParameters(String filePath) {
        Property p = getParameters();
        if (filePath.length() > 0) {
            p.store(filePath);
        }
        p.store(INI_PATH);
    }

    /**
     * Copies the current panel settings into the experiment before storing it, so the file carries
     * PARTICLE_INDEX and PREVIOUS_EXPERIMENT that load reads back.
     */
    public void save(String fullPath) {
        IJ.showStatus("Saving...");
        experiment.setParameters(getParameters());
        experiment.store(fullPath);
        IJ.showStatus("done");
    }

    /**
     * Shows result view number result: 5 from the template button, 6 and 7 from the wheel on the
     * result button; loading state wraps the work.
     */
    public void displayResult(int result) {
        MJ.loadingState(true);
        // The experiment takes its name from the Experiment tab and the current image before its
        // results are computed and shown.
        experiment.setName(getExperimentName());
        experiment.setImage(image);
        experiment.setResult();
        experiment.show(result);
        MJ.loadingState(false);
    }

    /**
     * Thin wrapper over Property.load; used for INI_PATH at startup and for user-chosen .ini/.xml
     * files.
     */
    public final Property getParameters(String filePath) {
        return Property.load(filePath);
    }

    /**
     * Applies a parameter set to every panel; the "particle_" + particleIndex sub-property goes to
     * the particle list and both list editors so all three share one set.
     */
    public final void setParameters(Property p) {
        currentExperimentFilePath = p.getS("PREVIOUS_EXPERIMENT");

        infoPanel.setParameters(p);
        imagePanel.setParameters(p);
        templatePanel.setParameters(p);
        Property pp = p.getP("particle_" + particleIndex);
        particles.setParameters(pp);
        jPanelDetection.setParameters(pp);
        jPanelEditing.setParameters(pp);
    }

    /**
     * Builds a new Property from each panel's current state plus the current experiment path and
     * particle index; it is the reverse of setParameters.
     */
    public Property getParameters() {
        Property p = new Property();
        infoPanel.getParameters(p);
        imagePanel.getParameters(p);
        templatePanel.getParameters(p);
        p.set("PREVIOUS_EXPERIMENT", currentExperimentFilePath);
        p.set("PARTICLE_INDEX", particleIndex);
        // The particle list's parameters are copied into a new Property before being nested under
        // "particle_" + particleIndex.
        Property pp = new Property(particles.getParameters(true));
        p.set("particle_" + particleIndex, pp);

        return p;
    }

    /**
     * Returns an empty Property while the info panel does not exist yet, so the tab listener never
     * receives null.
     */
    public Property getDetectionParameters() {
        return infoPanel != null ? infoPanel.getParameters() : new Property();
    }

    /**
     * Returns an empty name while the info panel does not exist yet.
     */
    public String getExperimentName() {
        return infoPanel != null ? infoPanel.getExperimentName() : "";
    }

    /**
     * Sets a fixed icon on tabs 0 to 4 and chooses the Log tab (5) icon from the warning flag; the
     * indices follow the addTab order in initComponents.
     */
    public final void refreshMainPanels() {
        if (jTabbedPane1 != null) {
            jTabbedPane1.setIconAt(0, experimentIconActive);
            jTabbedPane1.setIconAt(1, imageIconActive);
            jTabbedPane1.setIconAt(2, maximaIconActive);
            jTabbedPane1.setIconAt(3, trackingIconActive);
            jTabbedPane1.setIconAt(4, templateIconActive);
            jTabbedPane1.setIconAt(5, warning ? warningIconActive : warningIconInactive);
        }
    }

    /**
     * Records a status message; a non-null status with a non-zero type raises the warning icon,
     * and a null or type-0 status only reaches the log.
     */
    public void addStatus(Status status) {
        if (status != null && status.getType() != 0) {
            warning = true;
            refreshMainPanels();
        }
        if (logPanel != null) {
            // When the Log tab is visible the entry is shown at once; otherwise it is only queued,
            // and the tab listener refreshes the log when the tab is opened.
            if (indexPanel == 5) {
                logPanel.addAndUpdate(status);
            } else {
                logPanel.add(status);
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds the tabs and toolbar; each layered pane gets a GroupLayout holding only gaps,
        // which fixes a minimum height (442 to 448) while the hosted panels are placed by
        // setLocation and sized by updateDimension.
        jTabbedPane1 = new JTabbedPane();
        jPanelInfo = new JPanel();
        jLabel4 = new JLabel();
        jLayeredPane4 = new JLayeredPane();
        jPanel1 = new JPanel();
        jLayeredPaneImage = new JLayeredPane();
        jLabel269 = new JLabel();
        jPanel4 = new JPanel();
        jLabel270 = new JLabel();
        jLayeredPaneDetection = new JLayeredPane();
        jPanel3 = new JPanel();
        jLabel276 = new JLabel();
        jLayeredPaneEdit = new JLayeredPane();
        jPanel2 = new JPanel();
        jLabel277 = new JLabel();
        jLayeredPaneTemplate = new JLayeredPane();
        jPanel5 = new JPanel();
        jLayeredLogPanel = new JLayeredPane();
        jLabel278 = new JLabel();
        cbLog1 = new JCheckBox();
        jPanel6 = new JPanel();
        OpenButton1 = new JButton();
        SaveButton1 = new JButton();
        SaveButton2 = new JButton();
        SaveExperimentButton1 = new JButton();
        StartButton1 = new JButton();
        StartButton5 = new JButton();
        jLabelLoading = new JLabel();

        jTabbedPane1.setFont(new Font("Tahoma", 0, 12)); // NOI18N

        jLabel4.setFont(new Font("Tahoma", 1, 14));
        jLabel4.setText("Experiment");

        GroupLayout jLayeredPane4Layout = new GroupLayout(jLayeredPane4);
        jLayeredPane4.setLayout(jLayeredPane4Layout);
        jLayeredPane4Layout.setHorizontalGroup(
            jLayeredPane4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPane4Layout.setVerticalGroup(
            jLayeredPane4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 445, Short.MAX_VALUE)
        );

        GroupLayout jPanelInfoLayout = new GroupLayout(jPanelInfo);
        jPanelInfo.setLayout(jPanelInfoLayout);
        jPanelInfoLayout.setHorizontalGroup(
            jPanelInfoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelInfoLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanelInfoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelInfoLayout.createSequentialGroup()
                        .addComponent(jLabel4)
                        .addGap(0, 465, Short.MAX_VALUE))
                    .addComponent(jLayeredPane4, GroupLayout.Alignment.TRAILING))
                .addGap(5, 5, 5))
        );
        jPanelInfoLayout.setVerticalGroup(
            jPanelInfoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelInfoLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel4)
                .addGap(5, 5, 5)
                .addComponent(jLayeredPane4)
                .addGap(5, 5, 5))
        );

        // Tabs are added in this order, which fixes the indices 0 to 5 used by the tab listener,
        // addStatus and refreshMainPanels.
        jTabbedPane1.addTab("Experiment", jPanelInfo);

        GroupLayout jLayeredPaneImageLayout = new GroupLayout(jLayeredPaneImage);
        jLayeredPaneImage.setLayout(jLayeredPaneImageLayout);
        jLayeredPaneImageLayout.setHorizontalGroup(
            jLayeredPaneImageLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPaneImageLayout.setVerticalGroup(
            jLayeredPaneImageLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 442, Short.MAX_VALUE)
        );

        jLabel269.setFont(new Font("Tahoma", 1, 14));
        jLabel269.setText("Images");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel269, GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE)
                        .addGap(56, 448, Short.MAX_VALUE))
                    .addComponent(jLayeredPaneImage, GroupLayout.Alignment.LEADING))
                .addGap(5, 5, 5))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel269, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(jLayeredPaneImage)
                .addGap(5, 5, 5))
        );

        jTabbedPane1.addTab("Images", jPanel1);

        jLabel270.setFont(new Font("Tahoma", 1, 14));
        jLabel270.setText("Detection");

        GroupLayout jLayeredPaneDetectionLayout = new GroupLayout(jLayeredPaneDetection);
        jLayeredPaneDetection.setLayout(jLayeredPaneDetectionLayout);
        jLayeredPaneDetectionLayout.setHorizontalGroup(
            jLayeredPaneDetectionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPaneDetectionLayout.setVerticalGroup(
            jLayeredPaneDetectionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 442, Short.MAX_VALUE)
        );

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLayeredPaneDetection)
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addComponent(jLabel270, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 392, Short.MAX_VALUE)))
                .addGap(5, 5, 5))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel270, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(jLayeredPaneDetection)
                .addGap(5, 5, 5))
        );

        jTabbedPane1.addTab("Detection", jPanel4);

        jLabel276.setFont(new Font("Tahoma", 1, 14));
        jLabel276.setText("Tracking");

        GroupLayout jLayeredPaneEditLayout = new GroupLayout(jLayeredPaneEdit);
        jLayeredPaneEdit.setLayout(jLayeredPaneEditLayout);
        jLayeredPaneEditLayout.setHorizontalGroup(
            jLayeredPaneEditLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPaneEditLayout.setVerticalGroup(
            jLayeredPaneEditLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 442, Short.MAX_VALUE)
        );

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLayeredPaneEdit)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jLabel276, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 392, Short.MAX_VALUE)))
                .addGap(5, 5, 5))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel276, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(jLayeredPaneEdit)
                .addGap(5, 5, 5))
        );

        jTabbedPane1.addTab("Tracking", jPanel3);

        jLabel277.setFont(new Font("Tahoma", 1, 14));
        jLabel277.setText("Templates");

        GroupLayout jLayeredPaneTemplateLayout = new GroupLayout(jLayeredPaneTemplate);
        jLayeredPaneTemplate.setLayout(jLayeredPaneTemplateLayout);
        jLayeredPaneTemplateLayout.setHorizontalGroup(
            jLayeredPaneTemplateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPaneTemplateLayout.setVerticalGroup(
            jLayeredPaneTemplateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 442, Short.MAX_VALUE)
        );

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabel277, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 392, Short.MAX_VALUE))
                    .addComponent(jLayeredPaneTemplate))
                .addGap(5, 5, 5))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel277, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(jLayeredPaneTemplate)
                .addGap(5, 5, 5))
        );

        jTabbedPane1.addTab("Templates", jPanel2);

        GroupLayout jLayeredLogPanelLayout = new GroupLayout(jLayeredLogPanel);
        jLayeredLogPanel.setLayout(jLayeredLogPanelLayout);
        jLayeredLogPanelLayout.setHorizontalGroup(
            jLayeredLogPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 544, Short.MAX_VALUE)
        );
        jLayeredLogPanelLayout.setVerticalGroup(
            jLayeredLogPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 448, Short.MAX_VALUE)
        );

        jLabel278.setFont(new Font("Tahoma", 1, 14));
        jLabel278.setText("Log");

        // The checkbox action turns MJ logging on or off according to its selection.
        cbLog1.setToolTipText("Enables or disables the Particles detection.");
        cbLog1.setMargin(new Insets(0, 0, 0, 0));
        cbLog1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cbLog1ActionPerformed(evt);
            }
        });

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLayeredLogPanel, GroupLayout.Alignment.TRAILING)
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addComponent(jLabel278)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cbLog1)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addGap(5, 5, 5))
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel5Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel278, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbLog1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5)
                .addComponent(jLayeredLogPanel)
                .addGap(5, 5, 5))
        );

        jTabbedPane1.addTab("Log", jPanel5);

        OpenButton1.setToolTipText("Loads existing settings(*.ini or *.xml) or experiment (*.exp)");
        OpenButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                OpenButton1ActionPerformed(evt);
            }
        });

        // Starts disabled; refreshControls enables it once a parameters path is known.
        SaveButton1.setToolTipText("Saves settings to");
        SaveButton1.setEnabled(false);
        SaveButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                SaveButton1ActionPerformed(evt);
            }
        });

        SaveButton2.setToolTipText("Saves settings at the specified path");
        SaveButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                SaveButton2ActionPerformed(evt);
            }
        });

        SaveExperimentButton1.setToolTipText("Saves the actual Experiment at the specified path");
        SaveExperimentButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                SaveExperimentButton1ActionPerformed(evt);
            }
        });

        StartButton1.setFont(new Font("Tahoma", 1, 18));
        StartButton1.setToolTipText("Displays the numerical and the graphical outputs into a MicrobeJ ResultsTable");
        StartButton1.setMargin(new Insets(0, 0, 0, 0));

        StartButton5.setFont(new Font("Tahoma", 1, 18));
        StartButton5.setToolTipText("Displays the specified Template");
        StartButton5.setMargin(new Insets(0, 0, 0, 0));
        StartButton5.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                StartButton5ActionPerformed(evt);
            }
        });

        // Toolbar layout: file buttons on the left, the loading label in the middle, and a
        // flexible gap that pushes the template and result buttons to the right edge.
        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(OpenButton1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(SaveButton1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(SaveButton2, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addGap(22, 22, 22)
                .addComponent(SaveExperimentButton1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addGap(97, 97, 97)
                .addComponent(jLabelLoading, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(StartButton5, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(StartButton1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(StartButton5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(StartButton1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(SaveExperimentButton1, GroupLayout.DEFAULT_SIZE, 25, Short.MAX_VALUE)
                    .addComponent(SaveButton2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(SaveButton1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(OpenButton1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelLoading, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jTabbedPane1)
                    .addComponent(jPanel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(5, 5, 5))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jTabbedPane1)
                .addGap(2, 2, 2)
                .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5))
        );

        // Packs the frame at its preferred size; the constructor packs again after the panels are
        // added.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Lets the user pick a file and routes it by lower-cased extension: .ini/.xml replace the
     * parameters, .exp/.txt load data, and any other extension is ignored apart from the control
     * refresh.
     */
    private void OpenButton1ActionPerformed(ActionEvent evt) {
        // Get the settings or experiment path
        FileDialog fileDialog = new FileDialog(this, "Open Experiment/Parameters", FileDialog.LOAD);
        fileDialog.setVisible(true);
        // getFile() is null when the dialog is cancelled, in which case nothing changes.
        if (fileDialog.getFile() != null) {
            String path = fileDialog.getDirectory() + fileDialog.getFile();
            if (path.toLowerCase().endsWith(".ini") || path.toLowerCase().endsWith(".xml")) {
                currentParametersFilePath = path;
                // The path is kept so SaveButton1 can later write back to the same file.
                setParameters(getParameters(currentParametersFilePath));
            } else if (path.toLowerCase().endsWith(".exp") || path.toLowerCase().endsWith(".txt")) {
                currentExperimentFilePath = path;
                load(currentExperimentFilePath);
            }
            refreshControls();
        }
    }

    private void SaveButton1ActionPerformed(ActionEvent evt) {
        // Saves to the remembered parameters path and to INI_PATH; the button is enabled only when
        // that path is non-empty.
        storeParameters(currentParametersFilePath);
    }

    /**
     * Asks for a parameters file, remembers the path and stores the current settings there and to
     * INI_PATH.
     */
    private void SaveButton2ActionPerformed(ActionEvent evt) {
        // Get the xml or ini path
        FileDialog fileDialog = new FileDialog(this, "Save Tracking Parameters As", FileDialog.SAVE);
        fileDialog.setVisible(true);
        if (fileDialog.getFile() != null) {
            currentParametersFilePath = fileDialog.getDirectory() + fileDialog.getFile();
            // Appends ".ini" only when the path has no dot at all; the check covers the whole
            // path, so a dot in a directory name also prevents the suffix.
            if (!currentParametersFilePath.contains(".")) {
                currentParametersFilePath += ".ini";
            }
            storeParameters(currentParametersFilePath);
        }

        refreshControls();
    }

    /**
     * Asks for an experiment file, remembers the path and saves the experiment with the current
     * settings.
     */
    private void SaveExperimentButton1ActionPerformed(ActionEvent evt) {
        // Get the experiment path
        FileDialog fileDialog = new FileDialog(this, "Save Experiment As", FileDialog.SAVE);
        fileDialog.setVisible(true);
        if (fileDialog.getFile() != null) {
            currentExperimentFilePath = fileDialog.getDirectory() + fileDialog.getFile();
            // Appends ".exp" only when the whole path contains no dot, the same rule as for
            // parameters files.
            if (!currentExperimentFilePath.contains(".")) {
                currentExperimentFilePath += ".exp";
            }
            save(currentExperimentFilePath);
        }

        refreshControls();
    }

    private void StartButton5ActionPerformed(ActionEvent evt) {
        // Result view 5 is the template display; the button is enabled only while the template
        // panel is active.
        displayResult(5);
    }

    private void cbLog1ActionPerformed(ActionEvent evt) {
        // Passes the checkbox selection straight to MJ.initLog.
        MJ.initLog(cbLog1.isSelected());
    }
}
