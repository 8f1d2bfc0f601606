/*
 * Builds the tracking settings from twelve ParameterBox groups, two TypePanels and a LineagePanel,
 * laid out over seven tabs. setParameters pushes one Property into every box and sub-panel, then
 * overwrites the displacement colours and the lineage distance and offset fields with defaults
 * derived from other keys, and ends by refreshing the controls. getParameters collects the same
 * boxes and sub-panels into one Property. The active flag is the shared state: refreshControls,
 * setEnabled and setTrackingState all pass through refreshControls(boolean), which stores it and
 * hands it to each box and sub-panel.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Tracking settings: every key that TrackingParameters reads, with its defaults (the calibration
 * excepted, which the detection takes from the image), the time types and flags (TypePanel on
 * TIMETYPE and TIMEFLAG) and the lineage (LineagePanel). It is the settings panel of a list of
 * tracks and the tracking page of the particle panels.
 */
public class TimeParticlePanel extends JPanel implements ParameterPanel {

    /**
     * Last editable state given to the controls; refreshControls() with no argument applies it
     * again.
     */
    boolean active;
    /**
     * setParameters, getParameters and refreshControls walk only this array, so a box built but
     * left out of it would show on a tab yet never load, save or change its enabled state.
     */
    private final ParameterBox[] boxes;
    /**
     * Same order as BEHAVIOR_COLOR_KEY; kept so setParameters can give them the trajectory colour.
     */
    private final ColorSelector[] behaviorColors;
    /**
     * Kept so setParameters can write derived defaults into them after the boxes have loaded.
     */
    private final JTextField tLineageDistance, tDeltaX, tDeltaY;
    private final TypePanel typePanel, flagPanel;
    private final LineagePanel lineagePanel;
    private final JTabbedPane jTabbedPane1;

    /**
     * Keys of the colours of the displacement types, which default to TRAJECTORY_COLOR.
     */
    private static final String[] BEHAVIOR_COLOR_KEY = new String[]{"TRAJECTORY_COLOR_MOVING", "TRAJECTORY_COLOR_DIFFUSING", "TRAJECTORY_COLOR_MOVING_CONFINED",
        "TRAJECTORY_COLOR_DIFFUSING_CONFINED", "TRAJECTORY_COLOR_NOT_MOVING", "TRAJECTORY_COLOR_MIXED", "TRAJECTORY_COLOR_ROTATING"};
    /**
     * Parallel to BEHAVIOR_COLOR_KEY: index i of one labels index i of the other. The loop that
     * builds the selectors runs over the key array's length, so this array must be at least as
     * long.
     */
    private static final String[] BEHAVIOR_COLOR_LABEL = new String[]{"Moving:", "Diffusing:", "Moving confined:", "Diffusing confined:", "Not moving:", "Mixed:", "Rotating:"};

    public TimeParticlePanel(ParameterPanel parent) {
        // Set before the setParameters(null) at the end, whose refreshControls() then starts every
        // control editable.
        this.active = true;

        // Tracking: how particles are linked from one slice to the next.
        ParameterBox tracking = new ParameterBox("Tracking");
        tracking.addCombo("TRACKING_MODE", "Mode:", new String[]{"Motion", "Division"}, 0)
                .setToolTipText("Motion links moving particles; Division also follows the cells that divide.");
        tracking.addText("TIME_RESOLUTION", "Time resolution:", "1")
                .setToolTipText("Slices per time unit.");
        tracking.addRange("DIST_MIN", "DIST_MAX", "Distance:", "nan", "nan").setToolTipText("Distance between two linked positions (min-max); positions are linked only once a maximum is set.");
        tracking.addRange("ANGLE_MIN", "ANGLE_MAX", "Angle:", "nan", "nan");
        tracking.addRange("ACCELERATION_MIN", "ACCELERATION_MAX", "Acceleration:", "nan", "nan");
        tracking.addRange("AREA_MIN", "AREA_MAX", "Area:", "nan", "nan");
        tracking.addRange("INTENSITY_MIN", "INTENSITY_MAX", "Intensity:", "nan", "nan");
        tracking.addCombo("TRACKING_COORDINATE_MODE", "Coordinates:", new String[]{"Absolute", "Relative", "Elevation"}, 0);

        ParameterBox correction = new ParameterBox("Gap closing", "TIME_CORRECTION", false);
        correction.addText("TIME_CORRECTION_DELTA", "Gap [slices]:", "2");
        correction.addText("TIME_CORRECTION_DISTANCE", "Distance:", "15");
        correction.addCheck("TIME_CORRECTION_ANGLE", "Angle:", true);
        correction.addCheck("TIME_CORRECTION_ACCELERATION", "Acceleration:", true);

        ParameterBox filter = new ParameterBox("Filter", "FILTER", false);
        filter.addText("FILTER_CRITERIUM", "Criteria:", "");
        filter.addRange("LIFESPAN_MIN", "LIFESPAN_MAX", "Lifespan:", "0", "max");
        filter.addCheck("RELATIVE_FILTER", "Relative association:", true);

        // Motion: what is measured along each track.
        ParameterBox motion = new ParameterBox("Motion", "MOTION_DESCRIPTORS", false);
        motion.addCombo("TIME_FILTER_TYPE", "Filter:", new String[]{"*none*", "Mean", "Median"}, 1);
        motion.addText("TIME_FILTER_DELTA", "Filter size:", "1");
        motion.addCheck("TIME_ORIENTATION", "Orientation:", false);
        motion.addText("TIME_ORIENTATION_TOLERANCE", "Orientation tolerance:", "0");
        motion.addText("PROPERTIES", "Properties:", "")
                .setToolTipText("Additional properties followed over time, separated by ';'.");

        ParameterBox displacement = new ParameterBox("Displacement", "TYPE_DISPLACEMENT", false);
        displacement.addCheck("TYPE_DISPLACEMENT_ADVANCED", "Advanced:", false);
        displacement.addRange("MOVING_MIN", "MOVING_MAX", "Moving:", "nan", "nan");
        displacement.addRange("CONFINEMENT_MIN", "CONFINEMENT_MAX", "Confinement:", "0", "nan");
        displacement.addRange("ROTATION_MIN", "ROTATION_MAX", "Rotation:", "0", "nan");
        displacement.addCheck("TYPE_DISPLACEMENT_MSD", "MSD:", false);
        displacement.addText("TYPE_DISPLACEMENT_MSD_MAXLAG", "MSD max. lag:", "10");
        displacement.addCheck("TYPE_DISPLACEMENT_MSD_RESULT", "MSD results:", false);
        displacement.addCheck("TRAJECTORY_TYPE_DISPLACEMENT", "Colour by type:", true);

        // Built with no fields of its own; it still goes through boxes and sits on the Motion tab.
        ParameterBox behavior = new ParameterBox("Behavior", "TYPE_BEHAVIOR", false);

        // Sub-runs: parts of a track with a steady behaviour.
        ParameterBox subRun = new ParameterBox("Sub-runs", "SUBRUN_DETECTION", false);
        subRun.addText("SUBRUN_LIFESPAN", "Lifespan [slices]:", "1");
        subRun.addCheck("SUBRUN_RESULT", "Results:", true);
        subRun.addCheck("SUBRUN_TYPE", "Types:", true);
        subRun.addCheck("SUBRUN_DISPLACEMENT", "Displacement:", false);
        subRun.addCheck("SUBRUN_DISPLACEMENT_DIRECTION", "Direction:", false);
        subRun.addCheck("SUBRUN_DISPLACEMENT_DISTANCE", "Distance:", false);
        subRun.addRange("SUBRUN_DISPLACEMENT_DIRECTION_MIN", "SUBRUN_DISPLACEMENT_DIRECTION_MAX", "Direction range:", "0", "0");
        subRun.addCheck("SUBRUN_ROTATION", "Rotation:", false);
        subRun.addCheck("SUBRUN_ROTATION_DIRECTION", "Rotation direction:", false);
        subRun.addCheck("SUBRUN_ROTATION_DISTANCE", "Rotation distance:", false);

        ParameterBox subRunProperty = new ParameterBox("Property", "SUBRUN_PROPERTY", false);
        subRunProperty.addText("SUBRUN_PROPERTY_NAME", "Name:", "");
        subRunProperty.addRange("SUBRUN_PROPERTY_RATIO_MIN", "SUBRUN_PROPERTY_RATIO_MAX", "Ratio:", "1", "1");
        subRunProperty.addCheck("SUBRUN_PROPERTY_FILTER", "Filter:", false);
        subRunProperty.addText("SUBRUN_PROPERTY_FILTER_SIZE", "Filter size:", "1");

        // Display: what is drawn over the image. Colours set to none are not drawn.
        ParameterBox display = new ParameterBox("Display");
        // The trajectory is drawn in its colour whatever its active state, so it shows yellow by
        // default.
        display.addColor("TRAJECTORY_COLOR", "Trajectory:", Color.yellow, true);
        display.addCombo("TRAJECTORY_MODE", "Trajectory mode:", new String[]{"Point", "Axis", "None"}, 0);
        display.addColor("TRAJECTORY_LINKER", "Linker:", Color.cyan, false);
        display.addColor("VECTOR_VELOCITY", "Velocity:", Color.yellow, false);
        display.addColor("VECTOR_ACCELERATION", "Acceleration:", Color.red, false);
        display.addColor("CURVATURE", "Curvature:", Color.cyan, false);

        ParameterBox label = new ParameterBox("Label");
        label.addText("TIME_LABEL", "Label:", "");
        label.addColor("TIME_LABEL_COLOR", "Colour:", Color.green, false);
        label.addText("TIME_LABEL_OFFSET", "Offset:", "2");
        label.addText("TIME_LABEL_SIZE", "Size:", "4");

        ParameterBox behaviorColor = new ParameterBox("Displacement colours");
        behaviorColors = new ColorSelector[BEHAVIOR_COLOR_KEY.length];
        for (int i = 0; i < BEHAVIOR_COLOR_KEY.length; i++) {
            // Yellow matches the default of TRAJECTORY_COLOR; setParameters replaces it with the
            // trajectory colour whenever the key is absent.
            behaviorColors[i] = behaviorColor.addColor(BEHAVIOR_COLOR_KEY[i], BEHAVIOR_COLOR_LABEL[i], Color.yellow, true);
        }

        // Lineage: the daughters of a cell that divides.
        ParameterBox lineage = new ParameterBox("Lineage", "LINEAGE", false);
        lineage.addCheck("LINEAGE_DIVISION_RESULT", "Division results:", false);
        lineage.addCombo("LINEAGE_MODE", "Mode:", new String[]{"Distance", "Delta X/Y"}, 0);
        // The returned fields are kept for the derived defaults in setParameters.
        tLineageDistance = lineage.addText("LINEAGE_DIST_MAX", "Max. distance:", "nan");
        tDeltaX = lineage.addRange("LINEAGE_DELTAX_MIN", "LINEAGE_DELTAX_MAX", "Delta X:", "nan", "nan");
        tDeltaY = lineage.addRange("LINEAGE_DELTAY_MIN", "LINEAGE_DELTAY_MAX", "Delta Y:", "nan", "nan");
        lineage.addColor("LINEAGE_LINKER_COLOR", "Linker:", Color.cyan, true);

        // The order here is the order in which boxes load, save and refresh.
        boxes = new ParameterBox[]{tracking, correction, filter, motion, displacement, behavior, subRun, subRunProperty, display, label, behaviorColor, lineage};

        // TIMETYPE entries are keyed by TITLE and TIMEFLAG entries by OCCURENCE; both panels get
        // this panel as their parent.
        typePanel = new TypePanel(this, "TIMETYPE", "TITLE");
        flagPanel = new TypePanel(this, "TIMEFLAG", "OCCURENCE");
        lineagePanel = new LineagePanel(this);

        jTabbedPane1 = new JTabbedPane();
        jTabbedPane1.setFont(new Font("Tahoma", 0, 11));
        jTabbedPane1.setUI(new MicrobeJTabbedPaneUI());
        jTabbedPane1.addTab("Tracking", ParameterBox.getPage(new JComponent[]{tracking}, new JComponent[]{correction, filter}));
        jTabbedPane1.addTab("Motion", ParameterBox.getPage(new JComponent[]{motion, behavior}, new JComponent[]{displacement}));
        jTabbedPane1.addTab("Sub-runs", ParameterBox.getPage(new JComponent[]{subRun}, new JComponent[]{subRunProperty}));
        jTabbedPane1.addTab("Display", ParameterBox.getPage(new JComponent[]{display, label}, new JComponent[]{behaviorColor}));
        jTabbedPane1.addTab("Types", typePanel);
        jTabbedPane1.addTab("Flags", flagPanel);
        jTabbedPane1.addTab("Lineage", ParameterBox.getPage(new JComponent[]{lineage}, new JComponent[]{lineagePanel}));
        jTabbedPane1.setPreferredSize(new Dimension(560, 360));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));

        // Called last because setParameters touches typePanel, flagPanel, lineagePanel and the
        // lineage fields, which are all null before their assignments above.
        setParameters(null);
    }

    @Override
    public final void setParameters(Property parameters) {
        // A null argument gives an empty Property, so every box and sub-panel falls back to its
        // own defaults.
        Property p = parameters == null ? new Property() : parameters;
        for (ParameterBox box : boxes) {
            // The boxes load first so that the derived values written below replace what the boxes
            // put in those fields.
            box.setParameters(p);
        }
        // Defaults that TrackingParameters takes from other keys: the displacement colours from
        // the trajectory colour, the lineage distance from the tracking distance, and the lineage
        // offsets from half the lineage distance on each side.
        Color trajectory = p.getC("TRAJECTORY_COLOR", Color.yellow);
        // For example, with TRAJECTORY_COLOR red and no TRAJECTORY_COLOR_MOVING key, the Moving
        // selector shows red; a stored key keeps the colour its box loaded.
        for (int i = 0; i < BEHAVIOR_COLOR_KEY.length; i++) {
            if (!p.contains(BEHAVIOR_COLOR_KEY[i])) {
                behaviorColors[i].setColor(trajectory);
            }
        }
        // With no lineage distance stored, the field copies the text of DIST_MAX, or "nan" when
        // that is absent too.
        if (!p.contains("LINEAGE_DIST_MAX")) {
            tLineageDistance.setText(ParameterBox.getText(p, "DIST_MAX", "nan"));
        }
        // Falls back to DIST_MAX, then NaN. For example, DIST_MAX 10 with no lineage distance
        // gives distance 10 and bounds -5 and 5; with both keys absent both bounds are NaN.
        double distance = p.getD("LINEAGE_DIST_MAX", p.getD("DIST_MAX", Double.NaN));
        String min = ParameterBox.getText(-distance / 2), max = ParameterBox.getText(distance / 2);
        // Each bound falls back on its own, so a stored minimum with no stored maximum shows the
        // stored minimum beside the derived maximum. The two are joined with "-" in the min-max
        // form the range field shows.
        tDeltaX.setText(ParameterBox.getText(p, "LINEAGE_DELTAX_MIN", min) + "-" + ParameterBox.getText(p, "LINEAGE_DELTAX_MAX", max));
        tDeltaY.setText(ParameterBox.getText(p, "LINEAGE_DELTAY_MIN", min) + "-" + ParameterBox.getText(p, "LINEAGE_DELTAY_MAX", max));
        typePanel.setParameters(p);
        flagPanel.setParameters(p);
        lineagePanel.setParameters(p);
        // Applies the current active state to the controls just loaded.
        refreshControls();
    }

    @Override
    public Property getParameters() {
        // Returns a new Property holding only this panel's keys.
        return getParameters(null);
    }

    @Override
    public Property getParameters(Property parameters) {
        // A Property that is passed in is written into and returned, so several panels can fill
        // one Property.
        Property p = parameters == null ? new Property() : parameters;
        for (ParameterBox box : boxes) {
            box.getParameters(p);
        }
        typePanel.getParameters(p);
        flagPanel.getParameters(p);
        lineagePanel.getParameters(p);
        return p;
    }

    @Override
    public final void refreshControls() {
        refreshControls(active);
    }

    public final void refreshControls(boolean active) {
        // Stored first so that a later refreshControls() repeats this state.
        this.active = active;
        for (ParameterBox box : boxes) {
            box.refreshControls(active);
        }
        typePanel.refreshControls(active);
        flagPanel.refreshControls(active);
        lineagePanel.refreshControls(active);
    }

    /**
     * Enabling makes every control editable; the hosts enable the panel before they show it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // setEnabled, setTrackingState and refreshControls all write the same flag, so the last
        // call decides whether the controls are editable.
        super.setEnabled(enabled);
        refreshControls(enabled);
    }

    @Override
    public void setImage(ImPlus image) {
        // Of the parts of this panel, only the lineage panel is given the image.
        lineagePanel.setImage(image);
    }

    /**
     * The controls are editable only while tracking is on.
     */
    @Override
    public void setTrackingState(boolean state) {
        // Follows the same path as setEnabled but leaves the Swing enabled state of the panel
        // itself unchanged.
        refreshControls(state);
    }

    /**
     * The colour of the first time type is kept by the type panel itself; nothing else follows it.
     */
    @Override
    public void updateColor(Color color) {
    }

    @Override
    public void close() {
        // The lineage panel is the only part this panel closes.
        lineagePanel.close();
    }
}
