/*
 * Builds nine parameter boxes of particle settings and moves their values between a Property and
 * the controls as one set. Each box binds its controls to Property keys: two keys per range, one
 * per check, text, combo or colour. setParameters fills every box from a Property, getParameters
 * writes every box back into the Property it is given, and refreshControls passes the active state
 * to each box. addPages places the boxes on three tabs of the host's pane. The boundary and
 * accessory colour selectors are kept so the host can set and follow the boundary colour, and so a
 * missing accessory colour can copy it.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * The settings that ShapeFilter and Display read from a particle block, shared by the bacteria
 * and the maxima panels: the shape ranges and the outline ("Shape" page), the measured features
 * ("Features" page) and the overlay colours and label ("Display" page). Septa, buds, profiles and
 * cluster segmentation are bacteria settings and stay in BacteriaPanel.
 */
public class ShapeFilterSettings {

    /**
     * The order of the boxes is the order they are filled and saved. A box left out of this array
     * is neither loaded nor written back.
     */
    private final ParameterBox[] boxes;
    private final ParameterBox shape, outline, signal, contact, distance, orientation, results, display, label;
    private final ColorSelector boundaryColor, accessoryColor;

    public ShapeFilterSettings() {
        shape = new ParameterBox("Shape");
        shape.addCombo("MODE", "Outline:", Boundary.MODE_NAME, 2);
        shape.addCheck("EXCLUDE_ON_EDGE", "Exclude on edges:", false);
        // Ranges of whole numbers (area, poles) default their upper bound to Integer.MAX_VALUE.
        // Most other ranges default it to the text "max", and circularity to 1.
        shape.addRange("MIN_AREA", "MAX_AREA", "Area:", "0", "2147483647");
        shape.addRange("MIN_LENGTH", "MAX_LENGTH", "Length:", "0", "max");
        shape.addRange("MIN_WIDTH", "MAX_WIDTH", "Width:", "0", "max");
        shape.addRange("MIN_CIRCULARITY", "MAX_CIRCULARITY", "Circularity:", "0", "1");
        shape.addRange("MIN_CURVATURE", "MAX_CURVATURE", "Curvature:", "0", "max");
        shape.addRange("MIN_SINUOSITY", "MAX_SINUOSITY", "Sinuosity:", "0", "max");
        shape.addRange("MIN_ANGULARITY", "MAX_ANGULARITY", "Angularity:", "0", "max");
        shape.addRange("MIN_SOLIDITY", "MAX_SOLIDITY", "Solidity:", "0", "max");
        shape.addRange("MIN_INTENSITY", "MAX_INTENSITY", "Intensity:", "0", "max");
        shape.addRange("MIN_RANGE_WIDTH", "MAX_RANGE_WIDTH", "Width range:", "0", "max");
        shape.addRange("MIN_VARIATION_WIDTH", "MAX_VARIATION_WIDTH", "Width variation:", "0", "max");
        shape.addRange("MIN_NB_POLE", "MAX_NB_POLE", "Poles:", "0", "2147483647");
        shape.addRange("MIN_SKELETON", "MAX_SKELETON", "Skeleton:", "0", "max");
        // A free-text criteria field, empty by default.
        shape.addText("CRITERIA", "Criteria:", "");

        outline = new ParameterBox("Outline");
        outline.addText("BOUNDARY_RESOLUTION", "Resolution:", "1");
        outline.addText("BOUNDARY_SMOOTH", "Smoothing:", "1");
        outline.addText("BOUNDARY_DILATE", "Dilation:", "0");
        outline.addText("AXIS_RESOLUTION", "Axis resolution:", "1");
        outline.addText("AREA_CUTOFF", "Area cut-off:", "100");
        outline.addText("NB_LIMIT", "Count cut-off:", "10000");

        // This box also takes its own key, SIGNAL, besides the keys of its controls; so do
        // Contact, Distance and Orientation with theirs.
        signal = new ParameterBox("Intensity", "SIGNAL", false);
        signal.addText("SIGNAL_ZSCORE", "Z-score:", "2");
        signal.addText("SIGNAL_RESOLUTION", "Resolution:", "1");
        signal.addCheck("SIGNAL_RATIO", "Ratio:", false);
        signal.addCheck("SIGNAL_CORRELATION", "Correlation:", false);
        signal.addCheck("SIGNAL_RAW", "Pixels:", false);

        contact = new ParameterBox("Contact", "CONTACT", false);
        contact.addText("CONTACT_DISTMAX", "Max. distance:", "0");
        contact.addCheck("CONTACT_DISTANCE", "Distances:", false);

        distance = new ParameterBox("Distance", "DISTANCE", false);
        distance.addCheck("DISTANCE_CENTROID", "Vicinity:", false);
        distance.addText("DISTANCE_CENTROID_THRESHOLD", "Vicinity distance:", "0");
        distance.addCheck("DISTANCE_SUBPARTICLE", "Between maxima:", false);

        orientation = new ParameterBox("Orientation", "ORIENTATION", false);
        orientation.addText("ORIENTATION_LONGITUDINAL", "Longitudinal:", "");
        orientation.addText("ORIENTATION_LATERAL", "Lateral:", "");

        results = new ParameterBox("Results");
        // The shape results are on by default and the width profile off; these two checks sit on
        // the Features page.
        results.addCheck("SHAPE", "Shape:", true);
        results.addCheck("WIDTH_VARIATION", "Width profile:", false);

        // Colours set to none are not drawn; the defaults are those of Display.
        display = new ParameterBox("Display");
        // Only these two selectors are kept as fields; the other colours are reached only through
        // the box.
        boundaryColor = display.addColor("COLOR_BOUNDARY", "Boundary:", Color.green, true);
        accessoryColor = display.addColor("COLOR_ACCESSORY", "Accessory:", Color.green, true);
        display.addCheck("SHOW_REJECTED", "Rejected:", false);
        display.addColor("COLOR_LINK", "Link:", Color.green, false);
        display.addColor("COLOR_RAW_BOUNDARY", "Raw boundary:", Color.gray, false);
        display.addColor("COLOR_LONG_AXIS", "Long axis:", Color.yellow, true);
        display.addColor("COLOR_SHORT_AXIS", "Short axis:", Color.orange, false);
        display.addColor("COLOR_SIDE_1", "Side 1:", Color.cyan, false);
        display.addColor("COLOR_SIDE_2", "Side 2:", Color.magenta, false);
        display.addColor("COLOR_LONG_SUB_AXIS", "Long sub-axis:", Color.pink, false);
        display.addColor("COLOR_TRANSVERSAL_AXIS", "Transversal axis:", Color.orange, false);
        display.addColor("COLOR_MAIN_AXIS", "Main axis:", Color.yellow, false);
        display.addColor("COLOR_POLE_1", "Pole 1:", Color.red, false);
        display.addColor("COLOR_POLE_2", "Pole 2:", Color.blue, false);

        label = new ParameterBox("Label");
        label.addText("LABEL", "Label:", "");
        label.addColor("LABEL_COLOR", "Colour:", Color.green, false);
        label.addText("LABEL_OFFSET", "Offset:", "2");
        label.addText("LABEL_SIZE", "Size:", "4");

        boxes = new ParameterBox[]{shape, outline, signal, contact, distance, orientation, results, display, label};
    }

    /**
     * Adds the Shape, Features and Display pages to the host's tabs.
     */
    public void addPages(JTabbedPane tabs) {
        // Shape and Outline go to the Shape page. Intensity, Contact and Results go in the first
        // group of the Features page, with Distance and Orientation in the second. Display and
        // Label go to the Display page.
        tabs.addTab("Shape", ParameterBox.getPage(new JComponent[]{shape}, new JComponent[]{outline}));
        tabs.addTab("Features", ParameterBox.getPage(new JComponent[]{signal, contact, results}, new JComponent[]{distance, orientation}));
        tabs.addTab("Display", ParameterBox.getPage(new JComponent[]{display}, new JComponent[]{label}));
    }

    public void setParameters(Property p) {
        for (ParameterBox box : boxes) {
            // The boxes must be filled first, since the accessory override below would otherwise
            // be written over by the display box.
            box.setParameters(p);
        }
        // The accessory colour defaults to the boundary colour (Display).
        Object o = p.get("COLOR_ACCESSORY");
        // When the Property holds no Color for the accessory and that colour is active, which is
        // the default when unset, the selector takes the boundary colour, or green without one.
        // For example, a boundary set to red and no accessory entry shows the accessory as red.
        if (!(o instanceof Color) && p.isColorActive("COLOR_ACCESSORY", true)) {
            accessoryColor.setColor(p.getC("COLOR_BOUNDARY", Color.green));
        }
    }

    public Property getParameters(Property p) {
        for (ParameterBox box : boxes) {
            // Writes into the caller's Property and returns that same object, so the call can be
            // chained.
            box.getParameters(p);
        }
        return p;
    }

    public void refreshControls(boolean active) {
        for (ParameterBox box : boxes) {
            // The same active state goes to all nine boxes.
            box.refreshControls(active);
        }
    }

    /**
     * The boundary colour, which the first row of the types shows too.
     */
    public void setBoundaryColor(Color color) {
        // Only the selector changes; the Property gets the new colour at the next getParameters.
        boundaryColor.setColor(color);
    }

    public void addColorSelectorListener(ColorSelectorListener listener) {
        // Only the boundary selector reports changes; a change of the accessory colour reaches no
        // listener added here.
        boundaryColor.addColorSelectorListener(listener);
    }
}
