/*
 * A tabbed Swing panel that edits the bacteria detection settings and maps them to and from a flat
 * Property by key. The constructor builds ParameterBoxes and sub-panels, lays them into tabs, and
 * then loads the defaults through setParameters(null). setParameters and getParameters walk the
 * same components, so a key handled in one must be handled in the other. refreshControls enables
 * each group from the stored active flag combined, for optional groups, with that group's own box
 * (septum, segmentation, profiles, tracking). The Test button builds a tester from getParameters
 * and runs it on a new thread.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ij.process.AutoThresholder;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Bacteria tab: the settings of the bacteria outlines (the particle_0 block). The channel, the
 * slices and the threshold (ThresholdParameter, ImageTreatmentPanel with the mask calculator), the
 * shape, features and display shared with the maxima (ShapeFilterSettings), the septa and buds
 * (SeptumPanel), the cluster segmentation (SegmentationParameter), the profiles (ListProfilPanel), the types (TypePanel)
 * and the tracking (TimeParticlePanel). ACTIVE follows the bacteria detection of the host, since
 * the shape filter and the association only use an active list.
 */
public class BacteriaPanel extends JPanel implements ParameterPanel, ColorSelectorListener {

    /**
     * Rows offered for the user methods of the cluster segmentation.
     */
    private static final int USER_METHOD_COUNT = 4;

    /**
     * The image passed to the tester and forwarded to the treatment and tracking panels. It is an
     * empty ImPlus until setImage is called.
     */
    private ImPlus image;
    /**
     * active is the state last passed to refreshControls(boolean) and is written back as ACTIVE.
     * loading disables Test. trackingState decides whether getParameters writes the tracking keys.
     */
    private boolean active, loading, trackingState;

    /**
     * tracking is loaded and refreshed on its own, outside the boxes array. userMethods holds only
     * the hand-built rows, which the methods below read and write directly.
     */
    private final ParameterBox detection, threshold, septum, budding, profile, tracking, segmentation, userMethods;
    /**
     * boxes lists the boxes handled in the shared loops. segmentationMethods holds one box per
     * ClusterSegmentation.NB_MODE.
     */
    private final ParameterBox[] boxes, segmentationMethods;
    /**
     * Parallel arrays of USER_METHOD_COUNT entries: entry i is the active box, the macro text and
     * the mask box of user method i+1.
     */
    private final JCheckBox[] cbUserActive, cbUserMask;
    private final JTextField[] tUserMethod;
    private final ImageTreatmentPanel treatment;
    private final ShapeFilterSettings shape;
    private final SeptumPanel septumPanel;
    private final ListProfilPanel profilePanel;
    private final TypePanel typePanel;
    private final TimeParticlePanel timeParticlePanel;
    /**
     * Kept so that setTrackingState can remove and re-add the same page without rebuilding it.
     */
    private final JPanel trackingPage;
    private JButton bTest;
    private JTabbedPane jTabbedPane1;

    public BacteriaPanel(MicrobeJFrame parent) {
        // Starts active with tracking shown. The setParameters call at the end of the constructor
        // then loads the defaults.
        this.active = true;
        this.trackingState = true;
        this.image = new ImPlus();

        detection = new ParameterBox("Detection");
        detection.addCombo("CHANNEL_INDEX", "Channel:", new String[]{"Channel 1", "Channel 2", "Channel 3", "Channel 4"}, 0);
        detection.addCombo("BACKGROUND", "Background:", new String[]{"Dark", "Bright"}, ImProcessor.DARK_BACKGROUND);
        detection.addRange("SLICE_MIN", "SLICE_MAX", "Slices:", "1", "max");
        detection.addCheck("SLICE_MULTITHREAD", "Multithread:", false);

        threshold = new ParameterBox("Threshold");
        threshold.addChoice("THRESHOLD_METHOD", "Method:", ImProcessor.getThresholdMethods(), "Default");
        threshold.addText("THRESHOLD_OFFSET", "Offset:", "0");
        threshold.addText("THRESHOLD_LOCAL_RADIUS", "Local radius:", "0");
        threshold.addText("THRESHOLD_LOCAL_PARAMETER1", "Local parameter 1:", "0");
        threshold.addText("THRESHOLD_LOCAL_PARAMETER2", "Local parameter 2:", "0");
        treatment = new ImageTreatmentPanel();

        shape = new ShapeFilterSettings();
        shape.addColorSelectorListener(this);

        // Boxes built with a key and a flag answer isSelected(). This listener re-runs
        // refreshControls whenever the septum box is acted on, so the septum sub-panel follows its
        // selection.
        septum = new ParameterBox("Septum", "SEPTUM", false);
        septum.addRange("SEPTUM_NB_MIN", "SEPTUM_NB_MAX", "Septa:", "0", "max");
        septum.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                refreshControls();
            }
        });
        septumPanel = new SeptumPanel(this);

        budding = new ParameterBox("Budding", "BUDDING", false);
        budding.addRange("BUDDING_MIN", "BUDDING_MAX", "Buds:", "0", "max");

        // Cluster segmentation (SegmentationParameter): the built-in methods, each a filter then
        // an auto-threshold, and the user methods, each an image treatment.
        segmentation = new ParameterBox("Segmentation", "SEGMENTATION", false);
        segmentation.addText("SEGMENTATION_MAX_ITERATION", "Iterations:", "2");
        segmentation.addText("SEGMENTATION_MIN_COUNT", "Min. count:", "2");
        segmentation.addCheck("SEGMENTATION_DEBUG", "Debug:", false);
        segmentation.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                refreshControls();
            }
        });
        // Supplies the per-method defaults, so the boxes start from the values that
        // SegmentationParameter reads from an empty Property.
        SegmentationParameter defaults = new SegmentationParameter(new Property());
        segmentationMethods = new ParameterBox[ClusterSegmentation.NB_MODE];
        // Keys take a 1-based suffix, so the first method uses SEGMENTATION_FILTER_1,
        // SEGMENTATION_THRESHOLD_1 and so on. The default arrays must hold at least NB_MODE
        // entries.
        for (int i = 0; i < segmentationMethods.length; i++) {
            String k = "_" + (i + 1);
            segmentationMethods[i] = new ParameterBox("Method " + (i + 1), "SEGMENTATION_METHOD" + k, true);
            segmentationMethods[i].addCombo("SEGMENTATION_FILTER" + k, "Filter:", ClusterSegmentation.FILTER_NAME, defaults.filter[i]);
            segmentationMethods[i].addText("SEGMENTATION_FILTER_SIZE" + k, "Filter size:", ParameterBox.getText(defaults.filterSize[i]));
            segmentationMethods[i].addCheck("SEGMENTATION_FILTER_SMOOTH" + k, "Smooth:", defaults.filterSmooth[i]);
            segmentationMethods[i].addCombo("SEGMENTATION_THRESHOLD" + k, "Threshold:", AutoThresholder.getMethods(), defaults.thresholdMethod[i]);
            segmentationMethods[i].addCheck("SEGMENTATION_THRESHOLD_MASK" + k, "Particle mask:", defaults.thresholdMask[i]);
        }
        userMethods = new ParameterBox("User methods");
        cbUserActive = new JCheckBox[USER_METHOD_COUNT];
        tUserMethod = new JTextField[USER_METHOD_COUNT];
        cbUserMask = new JCheckBox[USER_METHOD_COUNT];
        // Each user method is a row with an active checkbox, a macro field whose preferred width
        // is 120 pixels and which stretches, and a mask checkbox.
        for (int i = 0; i < USER_METHOD_COUNT; i++) {
            cbUserActive[i] = new JCheckBox();
            cbUserActive[i].setMargin(new Insets(0, 0, 0, 0));
            cbUserActive[i].setUI(new MicrobeJCheckBoxUI());
            tUserMethod[i] = new JTextField();
            tUserMethod[i].setFont(new Font("Tahoma", 0, 10));
            tUserMethod[i].setUI(new MicrobeJTextUI());
            tUserMethod[i].setToolTipText("ImageJ macro code run on the particle's image; empty for none.");
            cbUserMask[i] = new JCheckBox("Mask");
            cbUserMask[i].setFont(new Font("Tahoma", 0, 10));
            cbUserMask[i].setMargin(new Insets(0, 0, 0, 0));
            cbUserMask[i].setUI(new MicrobeJCheckBoxUI());
            cbUserMask[i].setToolTipText("Splits the result along the Voronoi lines of the particle's mask.");
            JPanel row = new JPanel();
            GroupLayout rowLayout = new GroupLayout(row);
            row.setLayout(rowLayout);
            rowLayout.setHorizontalGroup(rowLayout.createSequentialGroup()
                    .addComponent(cbUserActive[i])
                    .addGap(2, 2, 2)
                    .addComponent(tUserMethod[i], GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
                    .addGap(2, 2, 2)
                    .addComponent(cbUserMask[i]));
            rowLayout.setVerticalGroup(rowLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(cbUserActive[i], GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(tUserMethod[i], GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbUserMask[i], GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE));
            // The row label is the 1-based number, for example "1:" for the first row.
            userMethods.addControl((i + 1) + ":", row);
        }

        profile = new ParameterBox("Profiles", "PROFILE", false);
        profile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                refreshControls();
            }
        });
        profilePanel = new ListProfilPanel(this);

        tracking = new ParameterBox("Tracking", "TRACKING", false);
        tracking.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                refreshControls();
            }
        });
        timeParticlePanel = new TimeParticlePanel(this);

        typePanel = new TypePanel(this);

        // Only these six boxes go through the shared loops in setParameters, getParameters and
        // refreshControls(boolean).
        boxes = new ParameterBox[]{detection, threshold, septum, budding, segmentation, profile};

        // Creates bTest and jTabbedPane1, which the page building below needs.
        initComponents();

        JPanel detectionPage = new JPanel();
        // The detection and threshold boxes fill the page, with the Test button right-aligned
        // below them and 5 pixels above the bottom.
        JComponent detectionBoxes = ParameterBox.getPage(new JComponent[]{detection}, new JComponent[]{threshold});
        GroupLayout detectionLayout = new GroupLayout(detectionPage);
        detectionPage.setLayout(detectionLayout);
        detectionLayout.setHorizontalGroup(detectionLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(detectionBoxes)
                .addGroup(detectionLayout.createSequentialGroup()
                        .addComponent(bTest, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                        .addGap(5, 5, 5)));
        detectionLayout.setVerticalGroup(detectionLayout.createSequentialGroup()
                .addComponent(detectionBoxes)
                .addComponent(bTest, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5));
        jTabbedPane1.addTab("Detection", detectionPage);
        jTabbedPane1.addTab("Image", ParameterBox.getPage(new JComponent[]{treatment}));
        // ShapeFilterSettings adds its own tabs at this point, so they come between "Image" and
        // "Septum".
        shape.addPages(jTabbedPane1);
        jTabbedPane1.addTab("Septum", ParameterBox.getPage(new JComponent[]{septum, budding, septumPanel}));
        // The method boxes are copied into a JComponent array so they can be passed as the page's
        // second group.
        JComponent[] methods = new JComponent[segmentationMethods.length];
        System.arraycopy(segmentationMethods, 0, methods, 0, methods.length);
        jTabbedPane1.addTab("Segmentation", ParameterBox.getPage(new JComponent[]{segmentation, userMethods}, methods));
        jTabbedPane1.addTab("Profiles", getPage(profile, profilePanel));
        jTabbedPane1.addTab("Types", typePanel);
        // The tracking tab is added last, so when setTrackingState re-adds it, it returns to the
        // same place.
        trackingPage = getPage(tracking, timeParticlePanel);
        jTabbedPane1.addTab("Tracking", trackingPage);

        // Loads the defaults and sets the enabled states. Every component must exist by now, since
        // both steps touch all of them.
        setParameters(null);
    }

    @Override
    public final void setParameters(Property parameters) {
        // A null argument loads every default from an empty Property.
        Property p = parameters == null ? new Property() : parameters;
        for (ParameterBox box : boxes) {
            box.setParameters(p);
        }
        treatment.setParameters(p);
        shape.setParameters(p);
        septumPanel.setParameters(p);
        profilePanel.setParameters(p);
        for (ParameterBox box : segmentationMethods) {
            box.setParameters(p);
        }
        // Only the rows below SEGMENTATION_USER_COUNT are read.
        int n = p.getI("SEGMENTATION_USER_COUNT", 0);
        // Rows at or past n are reset: active checked, empty text and mask cleared. For example, n
        // = 2 reads rows 1 and 2 from the _1 and _2 keys and blanks rows 3 and 4; any n above 4
        // reads all four rows.
        for (int i = 0; i < USER_METHOD_COUNT; i++) {
            String k = "_" + (i + 1);
            cbUserActive[i].setSelected(i >= n || p.getB("SEGMENTATION_USER" + k, true));
            tUserMethod[i].setText(i < n ? p.getS("SEGMENTATION_USER_METHOD" + k, "") : "");
            cbUserMask[i].setSelected(i < n && p.getB("SEGMENTATION_USER_MASK" + k, false));
        }
        typePanel.setParameters(p);
        tracking.setParameters(p);
        timeParticlePanel.setParameters(p);
        refreshControls();
    }

    @Override
    public Property getParameters() {
        return getParameters(null);
    }

    @Override
    public Property getParameters(Property parameters) {
        // Writes into the given Property, or a new one, and returns it, so callers can pass an
        // existing set to be filled.
        Property p = parameters == null ? new Property() : parameters;
        // Comes from the stored flag rather than from a control, so it reflects the last
        // refreshControls(boolean) or setEnabled call.
        p.set("ACTIVE", active);
        for (ParameterBox box : boxes) {
            box.getParameters(p);
        }
        treatment.getParameters(p);
        shape.getParameters(p);
        septumPanel.getParameters(p);
        profilePanel.getParameters(p);
        for (ParameterBox box : segmentationMethods) {
            box.getParameters(p);
        }
        // The rows up to the last one holding a method.
        int n = 0;
        // n ends one past the last non-empty macro field, so empty rows in between are still
        // saved. Text in rows 1 and 3 gives n = 3, and row 2 is saved with an empty method. Rows
        // after n are not written.
        for (int i = 0; i < USER_METHOD_COUNT; i++) {
            if (tUserMethod[i].getText().length() > 0) {
                n = i + 1;
            }
        }
        p.set("SEGMENTATION_USER_COUNT", n);
        for (int i = 0; i < n; i++) {
            String k = "_" + (i + 1);
            p.set("SEGMENTATION_USER" + k, cbUserActive[i].isSelected());
            p.set("SEGMENTATION_USER_METHOD" + k, tUserMethod[i].getText());
            p.set("SEGMENTATION_USER_MASK" + k, cbUserMask[i].isSelected());
        }
        typePanel.getParameters(p);
        // With tracking hidden, no tracking keys are written here, so a passed-in Property keeps
        // whatever it already held for them.
        if (trackingState) {
            tracking.getParameters(p);
            timeParticlePanel.getParameters(p);
        }
        return p;
    }

    @Override
    public final void refreshControls() {
        // Re-applies the stored active flag, for example after one of the boxes is toggled.
        refreshControls(active);
    }

    /**
     * @param active whether the bacteria are detected
     */
    public final void refreshControls(boolean active) {
        // Stored first, so that a later getParameters writes this value as ACTIVE.
        this.active = active;
        for (ParameterBox box : boxes) {
            box.refreshControls(active);
        }
        treatment.refreshControls(active);
        shape.refreshControls(active);
        // The sub-panels of an optional feature are enabled only when the panel is active and that
        // feature's box is selected.
        septumPanel.refreshControls(active && septum.isSelected());
        profilePanel.refreshControls(active && profile.isSelected());
        for (ParameterBox box : segmentationMethods) {
            box.refreshControls(active && segmentation.isSelected());
        }
        userMethods.refreshControls(active && segmentation.isSelected());
        for (int i = 0; i < USER_METHOD_COUNT; i++) {
            cbUserActive[i].setEnabled(active && segmentation.isSelected());
            tUserMethod[i].setEnabled(active && segmentation.isSelected());
            cbUserMask[i].setEnabled(active && segmentation.isSelected());
        }
        typePanel.refreshControls(active);
        tracking.refreshControls(active);
        timeParticlePanel.refreshControls(active && tracking.isSelected());
        // Test needs an active panel and a host that is not loading.
        bTest.setEnabled(active && !loading);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling the panel also sets active to false, which getParameters then writes as
        // ACTIVE.
        super.setEnabled(enabled);
        refreshControls(enabled);
    }

    @Override
    public void setImage(ImPlus image) {
        // Stored for the Test button and forwarded to the two panels that use it.
        this.image = image;
        treatment.setImage(image);
        timeParticlePanel.setImage(image);
    }

    /**
     * Shows the tracking settings, or hides them when the tracks have a settings panel of their
     * own.
     */
    @Override
    public void setTrackingState(boolean state) {
        trackingState = state;
        // indexOfComponent returns -1 when the page is not a tab, so each branch acts only when
        // the state actually changes. addTab appends, so a re-added tab comes last.
        int i = jTabbedPane1.indexOfComponent(trackingPage);
        if (state && i < 0) {
            jTabbedPane1.addTab("Tracking", trackingPage);
        } else if (!state && i >= 0) {
            jTabbedPane1.removeTabAt(i);
        }
    }

    /**
     * No test runs while the host is busy.
     */
    public void setLoadingState(boolean loading) {
        // Refreshes at once so the Test button follows the new loading state.
        this.loading = loading;
        refreshControls();
    }

    /**
     * Lays the pages out again at the size the host gave the panel.
     */
    public void updateDimension() {
        validate();
    }

    /**
     * The first type's colour is the boundary colour.
     */
    @Override
    public void updateColor(Color color) {
        // A null colour is ignored and the boundary colour stays as it was.
        if (color != null) {
            shape.setBoundaryColor(color);
        }
    }

    /**
     * The boundary colour was picked: the first type follows.
     */
    @Override
    public void selectColor(Color color) {
        // A null colour leaves the first type's colour unchanged.
        if (color != null) {
            typePanel.setMainColor(color);
        }
    }

    @Override
    public void close() {
        // Only the tracking panel is closed here.
        timeParticlePanel.close();
    }

    /**
     * Detects the bacteria on the current slice with these settings and shows them on the image.
     */
    private void test() {
        // The tester gets a snapshot of the current settings, so edits made after the click do not
        // affect it. A null tester means nothing runs. A tester that is built runs on its own
        // thread, off the Swing event thread.
        Runnable tester = Experiment.getBacteriaTester(image, getParameters(), true);
        if (tester != null) {
            new NotifyingThread(tester).start();
        }
    }

    /**
     * A box above a sub-panel that fills the rest of the page.
     */
    private static JPanel getPage(ParameterBox box, JComponent panel) {
        // Both components get 5-pixel side margins. The box keeps its preferred height and the
        // sub-panel takes the remaining height.
        JPanel page = new JPanel();
        GroupLayout layout = new GroupLayout(page);
        page.setLayout(layout);
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(box)
                        .addComponent(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(5, 5, 5));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(box, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        return page;
    }

    private void initComponents() {
        // Creates the icon-only Test button with zero margins, which calls test(), and the tab
        // pane.
        bTest = new JButton();
        jTabbedPane1 = new JTabbedPane();

        bTest.setIcon(MJ.getIcon("test"));
        bTest.setMargin(new Insets(0, 0, 0, 0));
        bTest.setToolTipText("Tests the detection on the current slice");
        bTest.setUI(new MicrobeJButtonUI());
        bTest.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                test();
            }
        });

        jTabbedPane1.setFont(new Font("Tahoma", 0, 11));
        jTabbedPane1.setUI(new MicrobeJTabbedPaneUI());

        // The tabs fill the whole panel, with a preferred size of 560 by 340 pixels.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE));
    }
}
