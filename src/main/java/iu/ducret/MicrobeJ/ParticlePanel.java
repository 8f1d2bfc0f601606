/*
 * Binds one particle list's settings to Swing controls: setParameters fans a Property out to the
 * ParameterBox arrays and sub-panels, and getParameters collects them back into one Property in
 * the same order. The channel and parent choices live in two stored indices rather than in the
 * combo boxes, so a value pointing at a list the host has not named yet survives loading and
 * saving unchanged. Enabling is recomputed in one place, refreshControls, from the host's activity
 * flag, the ACTIVE checkbox, the association flag, the tracking box and the loading state. The
 * host drives numbering through setIndex and the combo contents through setListPanel.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;

/**
 * Settings of one list of maxima (a particle_n block): whether it is detected (ACTIVE), the channel
 * or the earlier list it is taken from (CHANNEL_INDEX), the detection (MODE_DETECTION and the keys
 * of ListOfMaxima), the threshold, the shape, features and display shared with the bacteria, the
 * association with a parent list (AssociationParameter, ASSOCIATION_INDEX, COLOCALIZATION), the
 * types and the tracking. In the main window its numbered buttons, "+" and "-" select, add and
 * remove the panels of the host, which listens as a SwitchPanelListener.
 */
public class ParticlePanel extends JPanel implements ParameterPanel, ColorSelectorListener {

    /**
     * Indexed by MODE_DETECTION (ListOfParticle.getParticles).
     */
    private static final String[] DETECTION_NAME = new String[]{"Point", "Maxima", "Filament", "Bacteria"};
    /**
     * Indexed by IMAGE_TREATMENT (ListOfParticle.applyImageFilter).
     */
    private static final String[] FILTER_NAME = new String[]{"*none*", "Median", "Mean", "Minimum", "Maximum", "Variance", "Smooth", "Sharpen"};
    /**
     * Its length, four, is the boundary in CHANNEL_INDEX: 0 to 3 are image channels and 4 onwards
     * are the earlier lists appended by setListPanel.
     */
    private static final String[] CHANNEL_NAME = new String[]{"Channel 1", "Channel 2", "Channel 3", "Channel 4"};

    /**
     * Null when the host is not a SwitchPanelListener; then no numbered buttons are made and "+"
     * and "-" are hidden.
     */
    private final SwitchPanelListener listener;
    /**
     * Fixed at construction: when false the Association tab is never added, and neither
     * ASSOCIATION_INDEX nor the association boxes are loaded or written.
     */
    private final boolean association;
    private ImPlus image;
    /**
     * active is the host's permission to edit, associationActive whether a parent list exists,
     * trackingState whether the Tracking tab is shown and written, loading whether the host is
     * busy, which disables the test.
     */
    private boolean active, associationActive, trackingState, loading;
    /**
     * 1-based position among the host's panels; the "+" and "-" handlers pass index - 1 to the
     * host.
     */
    private int index;
    /**
     * The stored channel and parent indices: the lists they may point to are known only once the
     * host gives the names of the panels before this one (setListPanel).
     */
    private int channelIndex, associationIndex;
    /**
     * Names of the earlier panels, kept so setParameters can rebuild both combo boxes after new
     * indices are loaded.
     */
    private String[] listPanel;

    /**
     * The boxes built with a key and a default (segmentation, gaussian, parent, inside, outside,
     * filter, colocalization, tracking) carry their own on/off switch, as tracking.isSelected()
     * shows for the last one.
     */
    private final ParameterBox detection, maxima, segmentation, gaussian, threshold, parent, inside, outside, filter, colocalization, tracking;
    /**
     * These two arrays drive every load, save and enable loop; a new box reaches the settings only
     * if it is added to one of them.
     */
    private final ParameterBox[] boxes, associationBoxes;
    private final ShapeFilterSettings shape;
    private final ImageTreatmentPanel treatment;
    private final TypePanel typePanel;
    private final TimeParticlePanel timeParticlePanel;
    private final JComboBox<String> cbChannel, cbParent;
    private final JPanel trackingPage;

    private JLabel jTitle;
    private JCheckBox cbActive;
    private JPanel jButtons;
    private JButton bAdd, bRemove, bTest;
    private JButton[] bPanels;
    private JTabbedPane jTabbedPane1;

    /**
     * @param frame the host; when it is a SwitchPanelListener the panel buttons are shown
     * @param image the image the settings apply to
     * @param association whether the association settings are shown
     */
    public ParticlePanel(MicrobeJFrame frame, ImPlus image, boolean association) {
        this.listener = frame instanceof SwitchPanelListener ? (SwitchPanelListener) frame : null;
        this.image = image;
        this.association = association;
        this.active = true;
        this.associationActive = true;
        this.trackingState = true;
        this.index = 1;
        this.listPanel = new String[0];

        // Built before initComponents because the Detection box embeds it; its model is filled
        // later by setListPanel.
        cbChannel = new JComboBox<String>();
        cbChannel.setFont(new Font("Tahoma", 0, 10));
        cbChannel.setUI(new MicrobeJComboBoxUI());
        cbChannel.setToolTipText("Channel of the image, or an earlier list whose particles are taken again.");
        cbChannel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Index -1 (nothing selected, as when the stored index is beyond the list) is
                // ignored, so an out-of-range CHANNEL_INDEX survives and is written back
                // unchanged.
                if (cbChannel.getSelectedIndex() >= 0) {
                    channelIndex = cbChannel.getSelectedIndex();
                }
                // The channel decides whether the test button can run, so enabling is recomputed
                // on every change.
                refreshControls();
            }
        });
        cbParent = new JComboBox<String>();
        cbParent.setFont(new Font("Tahoma", 0, 10));
        cbParent.setUI(new MicrobeJComboBoxUI());
        cbParent.setToolTipText("List whose particles these particles are associated with.");
        cbParent.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Same -1 rule as the channel combo; no refresh is needed because the parent
                // affects no enabled state.
                if (cbParent.getSelectedIndex() >= 0) {
                    associationIndex = cbParent.getSelectedIndex();
                }
            }
        });

        detection = new ParameterBox("Detection");
        detection.addControl("Channel:", cbChannel);
        detection.addCombo("MODE_DETECTION", "Mode:", DETECTION_NAME, 0);
        detection.addText("TOLERANCE", "Tolerance:", "0")
                .setToolTipText("Noise tolerance of the maxima (prominence above their surroundings).");
        // The background defaults to ImProcessor.AUTO_BACKGROUND instead of the first entry.
        detection.addCombo("BACKGROUND", "Background:", new String[]{"Dark", "Bright", "Auto"}, ImProcessor.AUTO_BACKGROUND);
        detection.addCombo("IMAGE_TREATMENT", "Filter:", FILTER_NAME, 0);
        detection.addText("IMAGE_TREATMENT_RADIUS", "Filter radius:", "0");
        detection.addRange("SLICE_MIN", "SLICE_MAX", "Slices:", "1", "max");
        detection.addCheck("SLICE_MULTITHREAD", "Multithread:", false);

        maxima = new ParameterBox("Maxima");
        maxima.addText("MAX_BACKGROUND_AREA", "Max. background area:", "max");
        maxima.addText("ADJUSTED_ZSCORE", "Adjusted z-score:", "0");
        maxima.addCheck("REMOVE_OVERLAPPING", "Remove overlapping:", false);
        maxima.addText("OVERLAPPING_PROPERTY", "Overlapping property:", "");
        maxima.addText("FILAMENT_CORRECTION_WIDTH", "Filament width:", "2");

        segmentation = new ParameterBox("Segmentation", "SEGMENTATION", false);
        segmentation.addText("SEGMENTATION_THICKNESS", "Line width:", "1");

        gaussian = new ParameterBox("Gaussian fit", "GAUSSIAN_FIT", false);
        gaussian.addText("GAUSSIAN_FIT_MODE", "Fitted width:", "1");
        gaussian.addText("GAUSSIAN_FIT_ITERATION", "Background ring:", "100");

        threshold = new ParameterBox("Threshold");
        threshold.addChoice("THRESHOLD_METHOD", "Method:", ImProcessor.getThresholdMethods(), "Default");
        threshold.addText("THRESHOLD_OFFSET", "Offset:", "0");
        threshold.addText("THRESHOLD_LOCAL_RADIUS", "Local radius:", "0");
        threshold.addText("THRESHOLD_LOCAL_PARAMETER1", "Local parameter 1:", "0");
        threshold.addText("THRESHOLD_LOCAL_PARAMETER2", "Local parameter 2:", "0");
        // Its own setParameters, getParameters and setImage calls are made next to the boxes' in
        // every load and save.
        treatment = new ImageTreatmentPanel();

        shape = new ShapeFilterSettings();
        // The shape settings report a picked boundary colour back through selectColor, which
        // passes it to the types.
        shape.addColorSelectorListener(this);

        parent = new ParameterBox("Association", "ASSOCIATION", false);
        parent.addControl("Parent:", cbParent);
        parent.addCheck("ASSOCIATION_RESULT", "Results:", true);
        parent.addCheck("ASSOCIATION_CENTER", "From center:", false);
        parent.addCheck("ASSOCIATION_BEZIER", "Curved link:", false);

        inside = new ParameterBox("Inside", "INSIDE_ASSOCIATION", true);
        inside.addCombo("INSIDE_MODE", "Mode:", Particle.INSIDE_ASSOCIATION, 0);
        inside.addText("INSIDE_TOLERANCE", "Tolerance:", "0");
        inside.addText("INSIDE_DISTMAX", "Max. distance:", "max");
        inside.addText("INSIDE_ZSCORE", "Z-score:", "0");
        inside.addCheck("INSIDE_EXCLUSIVE", "Exclusive:", false);
        inside.addCheck("INSIDE_OVERLAP", "Overlap:", false);
        inside.addText("INSIDE_FILTER", "Criteria:", "");
        inside.addRange("INSIDE_ANGLE_MIN", "INSIDE_ANGLE_MAX", "Angle:", "0", "0");

        outside = new ParameterBox("Outside", "OUTSIDE_ASSOCIATION", false);
        outside.addCombo("OUTSIDE_MODE", "Mode:", Particle.OUTSIDE_ASSOCIATION, 0);
        outside.addText("OUTSIDE_DISTMAX", "Max. distance:", "nan");
        outside.addCheck("OUTSIDE_EXCLUSIVE", "Exclusive:", false);
        outside.addCheck("OUTSIDE_OVERLAP", "Overlap:", true);
        outside.addText("OUTSIDE_FILTER", "Criteria:", "");
        outside.addRange("OUTSIDE_ANGLE_MIN", "OUTSIDE_ANGLE_MAX", "Angle:", "0", "0");

        filter = new ParameterBox("Filter", "ASSOCIATION_FILTER", false);
        filter.addCombo("ASSOCIATION_FILTER_MODE", "Per:", new String[]{"*none*", "Cell", "Pole", "Side"}, 0);
        filter.addText("ASSOCIATION_FILTER_COUNT", "Max. count:", "1");
        filter.addText("ASSOCIATION_FILTER_PROPERTY", "Sorted by:", "");

        colocalization = new ParameterBox("Colocalization", "COLOCALIZATION", false);
        colocalization.addText("COLOCALIZATION_DISTMAX", "Max. distance:", "0");

        tracking = new ParameterBox("Tracking", "TRACKING", false);
        // Toggling the tracking box re-runs refreshControls, because the tracking sub-panel is
        // enabled only while the box is selected.
        tracking.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                refreshControls();
            }
        });

        // Both sub-panels receive this panel as their owner and are loaded, saved and enabled with
        // the boxes.
        typePanel = new TypePanel(this);
        timeParticlePanel = new TimeParticlePanel(this);

        boxes = new ParameterBox[]{detection, maxima, segmentation, gaussian, threshold};
        associationBoxes = new ParameterBox[]{parent, inside, outside, filter, colocalization};

        // Must come before the tabs are added, because it creates jTabbedPane1, the header
        // controls and the empty button array that setIndex clears.
        initComponents();

        // Tab order is Detection, Threshold, the shape pages, Association (only with association),
        // Types, then Tracking; Tracking must stay last because setTrackingState re-adds it at the
        // end.
        jTabbedPane1.addTab("Detection", ParameterBox.getPage(new JComponent[]{detection}, new JComponent[]{maxima, segmentation, gaussian}));
        jTabbedPane1.addTab("Threshold", ParameterBox.getPage(new JComponent[]{threshold, treatment}));
        shape.addPages(jTabbedPane1);
        if (this.association) {
            jTabbedPane1.addTab("Association", ParameterBox.getPage(new JComponent[]{parent, inside, colocalization}, new JComponent[]{outside, filter}));
        }
        jTabbedPane1.addTab("Types", typePanel);
        trackingPage = new JPanel();
        GroupLayout trackingLayout = new GroupLayout(trackingPage);
        trackingPage.setLayout(trackingLayout);
        // The tracking box keeps its preferred height while the time panel takes the remaining
        // space of the page.
        trackingLayout.setHorizontalGroup(trackingLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(trackingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(tracking)
                        .addComponent(timeParticlePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(5, 5, 5));
        trackingLayout.setVerticalGroup(trackingLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(tracking, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(timeParticlePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        jTabbedPane1.addTab("Tracking", trackingPage);

        // Runs only once every control exists: it fills the combo boxes, builds the title and
        // buttons, passes the image down, and loads the defaults; with no settings, ACTIVE falls
        // back to false, so a new panel starts switched off.
        setListPanel(listPanel);
        setIndex(1, 1);
        setImage(image);
        setParameters(null);
    }

    /**
     * The title of the panel, such as "Maxima 2"; the host lists it for the later panels.
     */
    @Override
    public String getName() {
        // Overrides Component.getName, so the title and the names the host passes to later panels
        // follow the index; index 2 gives "Maxima 2".
        return "Maxima " + index;
    }

    /**
     * @param index the 1-based position of the panel
     * @param count the number of panels
     */
    public void setIndex(int index, int count) {
        // The old number buttons are removed from jButtons before new ones replace them, otherwise
        // they would stay in the layout.
        this.index = index;
        jTitle.setText(getName());
        for (JButton b : bPanels) {
            jButtons.remove(b);
        }
        // One button per panel, but none without a listener.
        bPanels = new JButton[listener != null ? count : 0];
        for (int i = 0; i < bPanels.length; i++) {
            bPanels[i] = new JButton(Integer.toString(i + 1));
            bPanels[i].setFont(new Font("Tahoma", 1, 10));
            bPanels[i].setMargin(new Insets(0, 0, 0, 0));
            bPanels[i].setUI(new MicrobeJButtonUI());
            // The panel shown has its own number disabled.
            bPanels[i].setEnabled(i + 1 != index);
            // Buttons are labelled from 1, while the host receives the 0-based id; with index 2
            // and count 3 the buttons read 1, 2, 3, the button 2 is disabled, and button 3 selects
            // id 2.
            final int id = i;
            bPanels[i].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    listener.selectPanel(id);
                }
            });
        }
        bAdd.setVisible(listener != null);
        bRemove.setVisible(listener != null);
        // With a single panel "-" is disabled, so the last panel cannot be removed from here.
        bRemove.setEnabled(count > 1);
        layoutButtons();
    }

    /**
     * The names of the panels before this one: their particles can be taken again as the channel
     * of this one (CHANNEL_INDEX 4 and up) or be the parents of its particles (ASSOCIATION_INDEX 1
     * and up, 0 being the bacteria).
     */
    public void setListPanel(String[] names) {
        // Null counts as no earlier panels, leaving only the four channels and "Bacteria".
        listPanel = names != null ? names : new String[0];
        // With names {"Maxima 1"} the channel list becomes the four channels followed by "Maxima
        // 1" (index 4), and the parent list "Bacteria", "Maxima 1" (index 1).
        String[] channels = Arrays.copyOf(CHANNEL_NAME, CHANNEL_NAME.length + listPanel.length);
        System.arraycopy(listPanel, 0, channels, CHANNEL_NAME.length, listPanel.length);
        String[] parents = new String[1 + listPanel.length];
        parents[0] = "Bacteria";
        System.arraycopy(listPanel, 0, parents, 1, listPanel.length);
        // The stored indices are saved and restored around the model swap, so whatever the combo
        // boxes report while their models change, the loaded values survive.
        int channel = channelIndex, association = associationIndex;
        cbChannel.setModel(new DefaultComboBoxModel<String>(channels));
        cbParent.setModel(new DefaultComboBoxModel<String>(parents));
        channelIndex = channel;
        associationIndex = association;
        // An index past the end selects nothing; the listeners ignore -1, so for example
        // CHANNEL_INDEX 5 with one earlier panel is kept but shown empty.
        cbChannel.setSelectedIndex(channelIndex < cbChannel.getItemCount() ? channelIndex : -1);
        cbParent.setSelectedIndex(associationIndex < cbParent.getItemCount() ? associationIndex : -1);
    }

    @Override
    public final void setParameters(Property parameters) {
        // Null loads an empty Property, so every key falls back to the defaults passed here and in
        // the boxes.
        Property p = parameters == null ? new Property() : parameters;
        cbActive.setSelected(p.getB("ACTIVE", false));
        channelIndex = p.getI("CHANNEL_INDEX", 0);
        associationIndex = p.getI("ASSOCIATION_INDEX", 0);
        // Re-applies the just-loaded indices to the combo boxes through the stored panel names.
        setListPanel(listPanel);
        for (ParameterBox box : boxes) {
            box.setParameters(p);
        }
        treatment.setParameters(p);
        shape.setParameters(p);
        // The association boxes are loaded only when shown, matching getParameters.
        if (association) {
            for (ParameterBox box : associationBoxes) {
                box.setParameters(p);
            }
        }
        typePanel.setParameters(p);
        tracking.setParameters(p);
        timeParticlePanel.setParameters(p);
        // Enabling depends on the ACTIVE checkbox and tracking box just loaded, so it is
        // recomputed last.
        refreshControls();
    }

    @Override
    public Property getParameters() {
        return getParameters(null);
    }

    @Override
    public Property getParameters(Property parameters) {
        // The tracking keys are written only while the Tracking tab is shown (setTrackingState).
        return getParameters(parameters, trackingState);
    }

    /**
     * @param withTracking whether the tracking settings are written too; a list edited on its own
     * leaves them to its tracks' settings panel
     */
    public Property getParameters(Property parameters, boolean withTracking) {
        // Null writes into a new Property; otherwise the given one is filled in place and
        // returned, and keys this panel does not write are left as they were.
        Property p = parameters == null ? new Property() : parameters;
        p.set("ACTIVE", cbActive.isSelected());
        // Taken from the stored index, so a value pointing beyond the named lists is written back
        // unchanged.
        p.set("CHANNEL_INDEX", channelIndex);
        for (ParameterBox box : boxes) {
            box.getParameters(p);
        }
        treatment.getParameters(p);
        shape.getParameters(p);
        if (association) {
            // ASSOCIATION_INDEX 0 is the bacteria and 1 onwards the earlier panels, matching the
            // order of setListPanel.
            p.set("ASSOCIATION_INDEX", associationIndex);
            for (ParameterBox box : associationBoxes) {
                box.getParameters(p);
            }
        }
        typePanel.getParameters(p);
        if (withTracking) {
            tracking.getParameters(p);
            timeParticlePanel.getParameters(p);
        }
        return p;
    }

    /**
     * @param active whether the maxima are detected at all
     * @param association whether there is a list to associate with: the bacteria, or an earlier
     * panel
     */
    public void refreshControls(boolean active, boolean association) {
        // Both flags persist and are combined with the checkbox on every later refreshControls
        // call.
        this.active = active;
        this.associationActive = association;
        refreshControls();
    }

    @Override
    public final void refreshControls() {
        // Everything below the header needs both the host's permission and the ACTIVE checkbox;
        // the title and checkbox need only the permission, so a list can be switched back on.
        boolean on = active && cbActive.isSelected();
        jTitle.setEnabled(active);
        cbActive.setEnabled(active);
        for (ParameterBox box : boxes) {
            box.refreshControls(on);
        }
        treatment.refreshControls(on);
        shape.refreshControls(on);
        for (ParameterBox box : associationBoxes) {
            // Association boxes are enabled only when there is also a parent list.
            box.refreshControls(on && associationActive);
        }
        typePanel.refreshControls(on);
        tracking.refreshControls(on);
        timeParticlePanel.refreshControls(on && tracking.isSelected());
        // The test detects on a channel of the image, not on the particles of another list.
        bTest.setEnabled(on && !loading && channelIndex < CHANNEL_NAME.length);
    }

    /**
     * Enabling makes the panel editable on its own, as in the settings window of a list.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Sets the same flag refreshControls(boolean, boolean) uses, so the last of the two calls
        // decides.
        super.setEnabled(enabled);
        active = enabled;
        refreshControls();
    }

    @Override
    public final void setImage(ImPlus image) {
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
        // indexOfComponent returns -1 when the page is absent, so the tab is never added twice or
        // removed when missing.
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
        // The test button is recomputed at once so it follows the busy state.
        this.loading = loading;
        refreshControls();
    }

    /**
     * The first type's colour is the boundary colour.
     */
    @Override
    public void updateColor(Color color) {
        // Null is ignored; otherwise the colour chosen for the first type becomes the shape's
        // boundary colour, the reverse of selectColor.
        if (color != null) {
            shape.setBoundaryColor(color);
        }
    }

    /**
     * The boundary colour was picked: the first type follows.
     */
    @Override
    public void selectColor(Color color) {
        if (color != null) {
            typePanel.setMainColor(color);
        }
    }

    @Override
    public void close() {
        // Only the time sub-panel has something to release here.
        timeParticlePanel.close();
    }

    /**
     * Detects on the current slice with these settings and shows the result on the image.
     */
    private void test() {
        // The tester gets the stored channel index and the full current settings, tracking
        // included when its tab is shown; nothing happens when no tester is returned.
        Runnable tester = Experiment.getParticleTester(channelIndex, image, getParameters(), true);
        if (tester != null) {
            // Runs on its own thread, so the panel stays responsive during detection.
            new NotifyingThread(tester).start();
        }
    }

    private void layoutButtons() {
        // A fresh layout is built on each call because the set of number buttons changes with
        // setIndex.
        GroupLayout layout = new GroupLayout(jButtons);
        jButtons.setLayout(layout);
        GroupLayout.SequentialGroup horizontal = layout.createSequentialGroup();
        GroupLayout.ParallelGroup vertical = layout.createParallelGroup(GroupLayout.Alignment.CENTER);
        for (JButton b : bPanels) {
            // Each number button is a fixed 20 pixels with a 2-pixel gap; the test button is 22
            // pixels.
            horizontal.addComponent(b, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).addGap(2, 2, 2);
            vertical.addComponent(b, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE);
        }
        horizontal.addGap(5, 5, 5)
                .addComponent(bAdd, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(bRemove, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(bTest, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
        vertical.addComponent(bAdd, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addComponent(bRemove, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addComponent(bTest, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
        layout.setHorizontalGroup(horizontal);
        layout.setVerticalGroup(vertical);
        jButtons.revalidate();
        jButtons.repaint();
    }

    /**
     * Creates and lays out only the header and the empty tabbed pane; the constructor adds the
     * tabs afterwards.
     */
    private void initComponents() {
        jTitle = new JLabel();
        cbActive = new JCheckBox();
        jButtons = new JPanel();
        bAdd = new JButton();
        bRemove = new JButton();
        bTest = new JButton();
        // Starts empty so the removal loop in setIndex has nothing to remove on its first call.
        bPanels = new JButton[0];
        jTabbedPane1 = new JTabbedPane();

        jTitle.setFont(new Font("Tahoma", 1, 14));

        cbActive.setMargin(new Insets(0, 0, 0, 0));
        cbActive.setToolTipText("Detects these particles");
        cbActive.setUI(new MicrobeJCheckBoxUI());
        cbActive.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                refreshControls();
            }
        });

        bAdd.setFont(new Font("Tahoma", 1, 12));
        bAdd.setText("+");
        bAdd.setMargin(new Insets(0, 0, 0, 0));
        bAdd.setToolTipText("Adds a panel with the settings of this one");
        bAdd.setUI(new MicrobeJButtonUI());
        bAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The host copies this panel's settings into the new panel, positioned by the
                // 0-based index.
                listener.addPanel(index - 1);
            }
        });

        bRemove.setFont(new Font("Tahoma", 1, 12));
        bRemove.setText("-");
        bRemove.setMargin(new Insets(0, 0, 0, 0));
        bRemove.setToolTipText("Removes this panel");
        bRemove.setUI(new MicrobeJButtonUI());
        bRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                listener.removePanel(index - 1);
            }
        });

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

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The stretchable gap pushes the buttons to the right; the tabs span the full width with a
        // preferred width of 560.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGap(5, 5, 5)
                        .addComponent(jTitle)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cbActive)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(5, 5, 5))
                .addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE));
        // The header row is 22 pixels high; the tabs take a preferred 340 and grow with the panel.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGap(2, 2, 2)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(jTitle, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                        .addComponent(cbActive, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE));
    }
}
