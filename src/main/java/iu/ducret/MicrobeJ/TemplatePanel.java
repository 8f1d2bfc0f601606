/*
 * Swing panel that keeps a user-built list of templates, shows their names in one list followed by
 * a final "*none*" row, and shows the panel list of the selected template in a second list.
 * Templates are loaded from files with the "+" button and inserted at the front, removed one at a
 * time with "-", or removed all at once with the clear button. The list and the chosen template
 * move in and out through a Property under RESULT_TEMPLATE_LIST and RESULT_TEMPLATE. Selection in
 * the names list sets the public template field, so updateList and the button handlers change the
 * current template through the selection listener. The parent frame is told to update after loads
 * and selection changes.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;

import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

/**
 * Every path that edits list (setParameters and the load, clear and delete handlers) then calls
 * updateList and then refreshControls, so the names list and button states follow it.
 */
public class TemplatePanel extends JPanel {
    /**
     * Optional owner; when it is non-null, its updateFrame is called after a template is loaded or
     * the selection changes.
     */
    private final MicrobeJFrame     parentFrame;
    /**
     * Templates in display order: row i of the names list maps to list.get(i), and newly loaded
     * templates go to index 0.
     */
    private ArrayList<Template>     list;
    /**
     * Remembers the enable state, so refreshControls() can reapply the last value passed to
     * refreshControls(boolean).
     */
    private boolean                 active;
    /**
     * Current template, or null for the *none* row or no selection; isActive tests it and callers
     * may read it directly.
     */
    public  Template                template;
    
    /**
     * initComponents must run first because it creates every widget that the following lines
     * style.
     */
    public TemplatePanel(MicrobeJFrame parent) {
        initComponents();
        parentFrame     = parent;
        list            = new ArrayList();
        active          = true;
        jListTemplates.setBorder(new EmptyBorder(2, 2, 2, 2));
        jListPanelTemplate.setCellRenderer(new ListTemplateRenderer());
        jListPanelTemplate.setBorder(new EmptyBorder(5, 5, 5, 5));
        ClearTemplate.setIcon(new ImageIcon(getClass().getResource("erase.gif")));
        ClearTemplate.setUI(new MicrobeJButtonUI());
        OpenFileFolder1.setUI(new MicrobeJButtonUI());
        DeleteTemplate.setUI(new MicrobeJButtonUI());
        jScrollPane1.getVerticalScrollBar().setUI(new MicrobeJScrollBarUI());
        jScrollPane2.getVerticalScrollBar().setUI(new MicrobeJScrollBarUI());
    }
    
    /**
     * A null argument is treated as an empty Property, which gives no template and an empty list.
     */
    public void setParameters(Property parameters){
        parameters =  parameters==null ? new Property() : parameters;
        template    = (Template)parameters.get("RESULT_TEMPLATE");
        Template[] tList = (Template[])parameters.get("RESULT_TEMPLATE_LIST", new Template[]{});
        // Copied into an ArrayList because Arrays.asList returns a fixed-size view, and the load
        // and delete handlers add to and remove from this list.
        list        = new ArrayList(Arrays.asList(tList));
        updateList();
        refreshControls();
    }
    
    public Property getParameters() {
        return getParameters(null);
    }
    
    /**
     * Writes both keys into the given Property, or into a new one when null, and returns it; the
     * list is exported as an array in display order.
     */
    public Property getParameters(Property parameters) {
        parameters =  parameters==null ? new Property() : parameters;
        parameters.set("RESULT_TEMPLATE", template);
        parameters.set("RESULT_TEMPLATE_LIST", list.toArray(new Template[]{}));
        return parameters;
    }
    
    /**
     * Reports whether a template is chosen, independently of the active flag.
     */
    public boolean isActive(){
        return template!=null;
    }

    public final void refreshControls(){
        refreshControls(active);
    }
    
    /**
     * Clear needs a non-empty list. Delete needs a selected row whose first index is not the last
     * row, which is always *none*. For example, with two templates the model has three rows, so
     * selecting row 2 disables Delete.
     */
    public final void refreshControls(boolean acti){
        active      = acti;
        OpenFileFolder1.setEnabled(active);
        jListTemplates.setEnabled(active);
        jListPanelTemplate.setEnabled(active);
        ClearTemplate.setEnabled(active && list.size()>0);

        int[]   selection   = jListTemplates.getSelectedIndices();
        int     size        = jListTemplates.getModel().getSize();
        DeleteTemplate.setEnabled(active && selection.length>0 && selection[0]!=size-1);
    }


    /**
     * Replacing the model and then selecting a row both fire jListTemplatesValueChanged, which
     * reassigns template, so the current name is read before the model is replaced.
     */
    public void updateList(){
        DefaultListModel listModel = new DefaultListModel();
        int index = 0;
        // sIndex stays 0 when nothing matches. With template null and a non-empty list, row 0 is
        // selected and the listener makes the first template current.
        int sIndex = 0;
        String name = template!=null ? template.getName() : "";
        for(Template temp: list){
            if(temp!=null){
                String n = temp.getName();
                listModel.addElement(n);
                // With duplicate names, each match overwrites sIndex, so the last one wins; index
                // counts only non-null entries, which are the rows actually added.
                if(name.equals(n))
                    sIndex=index;
                index++;
            }
        }
        listModel.addElement("*none*");
        jListTemplates.setModel(listModel);
        jListTemplates.setSelectedIndex(sIndex);
    }

    /**
     * Linear scan with equals; an empty array gives false.
     */
    private boolean contains(String[] list, String name){
        for(String n: list){
            if(n.equals(name))
                return true;
        }
        return false;
    }


    /************************************************************************************************************
     *
     * list template render
     *
     ************************************************************************************************************/

    class ListTemplateRenderer  extends JLabel implements ListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
            // Icon and text are set only for ResultSubPanel values. For any other value, this
            // single reused label keeps what the previous cell set.
            if(value instanceof ResultSubPanel ) {
                ResultSubPanel panel = (ResultSubPanel)value;
                setIcon(panel.getIcon());
                setText(panel.getExtendedName());
            }

            // Selected cells get a gray background, and the others get the list's own background.
            if (isSelected) {
                setBackground(Color.GRAY);
            }
            else{
                setBackground(list.getBackground());
            }

            return this;
        }

    }

    /************************************************************************************************************
     *
     * Form
     *
     ************************************************************************************************************/

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        // All widgets are created before any is configured, because the layout code below refers
        // to all of them.
        jPanel1 = new javax.swing.JPanel();
        OpenFileFolder1 = new javax.swing.JButton();
        ClearTemplate = new javax.swing.JButton();
        DeleteTemplate = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jListTemplates = new javax.swing.JList();
        jScrollPane2 = new javax.swing.JScrollPane();
        jListPanelTemplate = new javax.swing.JList();

        jPanel1.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(204, 204, 204)));

        OpenFileFolder1.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        OpenFileFolder1.setText("+");
        OpenFileFolder1.setToolTipText("Selects the folder to be analyzed");
        OpenFileFolder1.setMargin(new java.awt.Insets(0, 0, 0, 0));
        OpenFileFolder1.setMaximumSize(new java.awt.Dimension(45, 21));
        OpenFileFolder1.setMinimumSize(new java.awt.Dimension(45, 21));
        OpenFileFolder1.setPreferredSize(new java.awt.Dimension(45, 21));
        OpenFileFolder1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                OpenFileFolder1ActionPerformed(evt);
            }
        });

        ClearTemplate.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        ClearTemplate.setToolTipText("Selects the folder to be analyzed");
        ClearTemplate.setMaximumSize(new java.awt.Dimension(45, 21));
        ClearTemplate.setMinimumSize(new java.awt.Dimension(45, 21));
        ClearTemplate.setPreferredSize(new java.awt.Dimension(45, 21));
        ClearTemplate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ClearTemplateActionPerformed(evt);
            }
        });

        DeleteTemplate.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        DeleteTemplate.setText("-");
        DeleteTemplate.setToolTipText("Selects the folder to be analyzed");
        DeleteTemplate.setMargin(new java.awt.Insets(0, 0, 0, 0));
        DeleteTemplate.setMaximumSize(new java.awt.Dimension(45, 21));
        DeleteTemplate.setMinimumSize(new java.awt.Dimension(45, 21));
        DeleteTemplate.setPreferredSize(new java.awt.Dimension(45, 21));
        DeleteTemplate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                DeleteTemplateActionPerformed(evt);
            }
        });

        jScrollPane1.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(204, 204, 204)));

        jListTemplates.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        jListTemplates.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                jListTemplatesValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(jListTemplates);

        jScrollPane2.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(204, 204, 204)));

        jListPanelTemplate.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        jListPanelTemplate.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                jListPanelTemplateValueChanged(evt);
            }
        });
        jScrollPane2.setViewportView(jListPanelTemplate);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontally there is a left column of three 20-pixel buttons above the names list, and
        // a right column holding the panel list, with preferred width 302, that grows with the
        // panel.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                        .addComponent(OpenFileFolder1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(2, 2, 2)
                        .addComponent(DeleteTemplate, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(67, 67, 67)
                        .addComponent(ClearTemplate, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addGap(5, 5, 5)
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 302, Short.MAX_VALUE)
                .addGap(5, 5, 5))
        );
        // Vertically the button row sits above the names list, which grows from a preferred 397,
        // while the panel list spans the full height beside them.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(OpenFileFolder1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(DeleteTemplate, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(ClearTemplate, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(2, 2, 2)
                        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 397, Short.MAX_VALUE)))
                .addGap(5, 5, 5))
        );

        // The outer layout makes jPanel1 fill this panel with no margins.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );
    }// </editor-fold>                        

    /**
     * The load dialog blocks until closed, and getFile is null on cancel. A path with no dot
     * anywhere, directory included, gets .graph appended, so /data/t becomes /data/t.graph.
     */
    private void OpenFileFolder1ActionPerformed(java.awt.event.ActionEvent evt) {                                                
        FileDialog      fd      = new FileDialog(IJ.getInstance(), "Select Template", FileDialog.LOAD);
        fd.setVisible(true);
        if(fd.getFile()!=null){
            String    path    = fd.getDirectory() + fd.getFile();
            if(!path.contains(".")) path += ".graph";
            if(path.length()>0){
                // The result is stored straight into template, so a load that returns null leaves
                // no template chosen and skips the updates below.
                template = Template.load(path);
                if(template!=null){
                    // Membership uses Template's equals. A new template goes to the front, and
                    // updateList then selects it by name.
                    if(!list.contains(template)){
                        list.add(0, template);
                        updateList();
                        refreshControls();
                    }
                    // The frame is updated even when the loaded template was already in the list.
                    if(parentFrame!=null) parentFrame.updateFrame();
                }
            }
        }
    }                                               

    private void jListTemplatesValueChanged(javax.swing.event.ListSelectionEvent evt) {                                            
        int index   = jListTemplates.getSelectedIndex();
        // The *none* row (index list.size() when the list has no nulls) and no selection (-1) both
        // give null, which empties the panel list below.
        template    = index>=0 && index<list.size() ? list.get(index) : null;
        if(template!=null)
            jListPanelTemplate.setModel(template.getPanelListModel());
        else
            jListPanelTemplate.setModel(new DefaultListModel());
        refreshControls();
        if(parentFrame!=null) parentFrame.updateFrame();
    }                                           

    private void jListPanelTemplateValueChanged(javax.swing.event.ListSelectionEvent evt) {                                                
        
    }                                               

    private void ClearTemplateActionPerformed(java.awt.event.ActionEvent evt) {                                              
        // Empties the list and template; updateList leaves only *none*, and refreshControls then
        // disables Clear and Delete.
        list.clear();
        template = null;
        jListPanelTemplate.setModel(new DefaultListModel());
        updateList();
        refreshControls();
    }                                             

    private void DeleteTemplateActionPerformed(java.awt.event.ActionEvent evt) {                                               
        // Relies on Delete being enabled only with a row selected that is not *none*, so index is
        // a valid list position. list.remove(Object) drops the first element equal to that one.
        int index = jListTemplates.getSelectedIndex();
        list.remove(list.get(index));
        // With template null, updateList selects row 0, which makes the first remaining template
        // current, or *none* if the list is now empty.
        template    = null;
        updateList();
        refreshControls();
    }                                              

    // Variables declaration - do not modify                     
    private javax.swing.JButton ClearTemplate;
    private javax.swing.JButton DeleteTemplate;
    private javax.swing.JButton OpenFileFolder1;
    /**
     * Shows the panel list model of the current template, or an empty model.
     */
    private javax.swing.JList jListPanelTemplate;
    /**
     * Names from list in order, plus a final *none* row.
     */
    private javax.swing.JList jListTemplates;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    // End of variables declaration                   
}
