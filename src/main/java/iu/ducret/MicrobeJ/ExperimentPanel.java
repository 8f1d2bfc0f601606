/*
 * Shows an experiment in the tree view as a toolbar over a one-row summary table. The constructor
 * builds the Swing components, styles them, and fetches the experiment's images once;
 * updatePanel() then refreshes the table from the experiment and restores each image's full
 * overlay.
 */
package iu.ducret.MicrobeJ;

import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ExperimentPanel extends PanelTree {
    
    private Experiment experiment;
    private JTable table;
    private JPanel jPanelToolBar;
    private JScrollPane jScrollTable;
    private JButton openButton;
    /**
     * Fetched once in the constructor, so later changes to the experiment's image set are not
     * picked up here.
     */
    private ImPlus[] images;
   
    public ExperimentPanel(Experiment experiment) {
        // Must run first, because the following lines use jScrollTable and openButton, which it
        // creates.
        initComponents();
        this.experiment = experiment;
        images = experiment.getImages();
        // The one-cell placeholder model is replaced by the experiment's model in updatePanel() at
        // the end of the constructor.
        table = new MicrobeJTable(new DefaultTableModel(new Object[][]{{null}}, new String[]{""}));
        table.setFont(new Font("Tahoma", Font.PLAIN, 10));
        jScrollTable.setViewportView(table);
        openButton.setIcon(new ImageIcon(getClass().getResource("accept_mini.gif")));
        openButton.setUI(new MicrobeJButtonUI());
        jScrollTable.getVerticalScrollBar().setUI(new MicrobeJScrollBarUI());
        jScrollTable.getHorizontalScrollBar().setUI(new MicrobeJScrollBarUI());
        updatePanel();
    }
    
    public final void refreshControls() {
    }

    @Override
    public void updatePanel() {
        // Rebuilds the model from the current particle lists on each call, so counts follow the
        // latest run.
        table.setModel(experiment.getTableModel());
        updateDisplay();
    }
    
    public void updateDisplay() {
        // Images with a null entry or no overlayTotal are left unchanged.
        for(ImPlus image : images) if(image != null && image.overlayTotal != null) image.setOverlay(image.overlayTotal);
    }
    
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanelToolBar = new javax.swing.JPanel();
        openButton = new javax.swing.JButton();
        jScrollTable = new javax.swing.JScrollPane();

        openButton.setToolTipText("Add Existing Result");
        openButton.setEnabled(false);
        openButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openButtonActionPerformed(evt);
            }
        });

        // The toolbar holds the 22 by 22 button on the left and a stretchable gap after it.
        javax.swing.GroupLayout jPanelToolBarLayout = new javax.swing.GroupLayout(jPanelToolBar);
        jPanelToolBar.setLayout(jPanelToolBarLayout);
        jPanelToolBarLayout.setHorizontalGroup(
            jPanelToolBarLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelToolBarLayout.createSequentialGroup()
                .addComponent(openButton, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 302, Short.MAX_VALUE))
        );
        jPanelToolBarLayout.setVerticalGroup(
            jPanelToolBarLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(openButton, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
        );

        jScrollTable.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(204, 204, 204)));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanelToolBar, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jScrollTable)
        );
        // The table sits 2 pixels under the toolbar, takes any extra height and prefers 333
        // pixels.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanelToolBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(jScrollTable, javax.swing.GroupLayout.DEFAULT_SIZE, 333, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void openButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openButtonActionPerformed

    }//GEN-LAST:event_openButtonActionPerformed
}
