/*
 * Swing panel in the ParameterPanel role for lineage settings, with no controls of its own, only
 * an empty GroupLayout. The getParameters methods return the given Property, or a new empty one
 * when given null, without reading or writing settings. refreshControls only records the active
 * flag.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;

import javax.swing.JPanel;

public class LineagePanel extends JPanel implements ParameterPanel {

    boolean active;
    boolean enabled;
    
    private ParameterPanel parent;
    
    public LineagePanel(ParameterPanel parent) {
        initComponents();
        this.parent = parent;
    }
    
    public void setParameters(Property parameters) {
        if (parameters == null) parameters = new Property();
    }
    
    public Property getParameters() {
        return getParameters(null);
    }
    
    public Property getParameters(Property parameters) {
        if (parameters == null) parameters = new Property();
        return parameters;
    }
    
    public final void refreshControls() {
        refreshControls(active);
    }
    
    public final void refreshControls(boolean active) {
        this.active = active;
    }
    
    public void setTrackingState(boolean state) {
        
    }
    
    public boolean isDarkBackground() {
        return true;
    }
    
    public final void setImage(ImPlus image) {
        // With no image, the units fall back to "p" for length and "sec" for time.
        setUnits((image != null) ? image.getShortLengthUnit() : "p", (image != null) ? image.getTimeUnit() : "sec");
    }
    
    public final void setUnits(String lengthUnit, String timeUnit) {
        
    }
    
    public void updateColor(Color color) {}
    
    @Override
    public void setEnabled(boolean b) {
        // Sets active and refreshes the same way whatever value b has.
        this.active = true;
        refreshControls();
    }
    
    public void close() {}

    
    private void initComponents() {

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Each gap has minimum 0, preferred 240 wide or 153 high, and an unbounded maximum, so the
        // empty panel stretches in both directions.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 240, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 153, Short.MAX_VALUE)
        );
    }

    
}
