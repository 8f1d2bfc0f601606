/*
 * Adds a one-row toolbar above the list panel of its superclass, with tool buttons, a reset button
 * and a parameters button. Tool clicks and key shortcuts both reach toolAction with a 1-based tool
 * number. The constructor builds the toolbar with no tools, so only the reset and parameters
 * buttons exist until initTools is called with a tool array. The parameters panel comes from the
 * EditList and is shown in its own frame on demand. setList, setImage and close keep that panel
 * and frame in step with the current list.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.gui.YesNoCancelDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class EditListPanelTool extends EditListPanel{
  public JButton[] buttons;
  public JButton buttonParameter, buttonReset;
  public JPanel toolbar;
  public JFrame parametersFrame;
  public ParameterPanel pParameters;
  public EditList listObject;
  /**
   * Key strings parallel to buttons: entry i triggers tool number i+1 in keyAction.
   */
  public String[] shortCut;
  /**
   * updateTools shows resetIcon when the level is above zero and testIcon otherwise.
   */
  private ImageIcon resetIcon, testIcon;
  
  public EditListPanelTool(EditList list){ 
    this(list, true); 
  }
  
  public EditListPanelTool(EditList listObject, boolean showTable){
    super(listObject, showTable);
    // Must run before the last line of this constructor, because buttonParameter is only created
    // inside initTools.
    initTools(new EditTool[0]);
    this.listObject = listObject; 
    // pParameters stays null when there is no list or the list gives no panel, and the parameters
    // button is then disabled.
    pParameters = this.listObject != null ? this.listObject.getParametersPanel(null) : null;
    resetIcon = MJ.getIcon("refresh_small");
    testIcon = MJ.getIcon("test");
    buttonParameter.setEnabled(pParameters != null);
  }
  
  public void setList(EditList list){
    super.setList(list);
    this.listObject = list;
    // The panel is only refreshed when one already existed, so a panel built without parameters
    // keeps pParameters null. An open frame holds the old panel, so it is disposed.
    if (pParameters != null){
      pParameters = list != null ? list.getParametersPanel(null) : null;
      if (parametersFrame != null){
        parametersFrame.dispose();
        parametersFrame = null;
      }
    }
  }
  
  public final void initTools(EditTool[] tools){
    ActionListener toolListener = new ActionListener(){
      public void actionPerformed(ActionEvent event){
        Object source = event.getSource();
        if (source instanceof JButton){
          JButton button = (JButton)source;
          // button names hold the 1-based tool index
          toolAction(Integer.parseInt(button.getName()));
        }
      }
    };
    // Each entry of tools must be non-null, since its icon, tip and key are read directly.
    int length = tools.length;
    buttons = new JButton[length];
    shortCut = new String[length];
    for (int i=0; i<length; i++){
      buttons[i] = new JButton();
      buttons[i].setVisible(true);
      // The listener parses this name back, so the third button, named "3", calls toolAction(3).
      buttons[i].setName(Integer.toString(i+1));
      // A tool without an icon still gets a button, but that button is disabled.
      if (tools[i].icon != null) buttons[i].setIcon(tools[i].icon);
      else buttons[i].setEnabled(false);
      buttons[i].setToolTipText(tools[i].tip);
      buttons[i].addActionListener(toolListener);
      buttons[i].setUI(new MicrobeJButtonUI());
      shortCut[i] = tools[i].key;
    }
    buttonParameter = new JButton();
    buttonParameter.setIcon(new ImageIcon(getClass().getResource("parameters_mini.gif")));
    buttonParameter.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent event){ 
        openParameters();
      }
    });
    buttonParameter.setUI(new MicrobeJButtonUI());
    buttonReset = new JButton();
    buttonReset.setIcon(new ImageIcon(getClass().getResource("refresh_small.gif")));
    buttonReset.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent event){ 
        reset();
      }
    });
    buttonReset.setUI(new MicrobeJButtonUI());
    // Tool buttons sit on the left, 22 pixels wide with 2-pixel gaps. A stretchable gap pushes
    // reset and parameters to the right edge, and every button shares one row.
    toolbar = getToolBarPanel();
    GroupLayout layout = new GroupLayout(toolbar);
    toolbar.setLayout(layout);
    GroupLayout.SequentialGroup horizontalGroup = layout.createSequentialGroup();
    GroupLayout.ParallelGroup verticalGroup = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
    for (int i=0; i<length; i++){
      horizontalGroup.addComponent(buttons[i], GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
      horizontalGroup.addGap(2, 2, 2);
      verticalGroup.addComponent(buttons[i], GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
    }
    horizontalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
    horizontalGroup.addComponent(buttonReset, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
    horizontalGroup.addGap(2, 2, 2);
    horizontalGroup.addComponent(buttonParameter, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
    verticalGroup.addComponent(buttonReset, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
    verticalGroup.addComponent(buttonParameter, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(horizontalGroup)
    );
    layout.setVerticalGroup(verticalGroup);
  }
  
  public void toolAction(int btn) { }
  
  public void addItem(){ }
    
  /**
   * Takes a 0-based index, unlike toolAction. Returns null when the index is out of range.
   */
  public JButton getTool(int i){
    if (buttons!=null && i>=0 && i<buttons.length) return buttons[i];
    return null;
  }
  
  public void setToolActive(int i, boolean status){
    if (buttons!=null && i>=0 && i<buttons.length) buttons[i].setEnabled(status);
  }
  
  public void setImage(ImPlus image){
    super.setImage(image);
    if (image!=null && pParameters != null) pParameters.setImage(image);
  }
  
  public void updateTools(int level){
    super.updateTools(level);
    buttonReset.setIcon(level > 0 ? resetIcon : testIcon);
  }
  
  public void close(){
    super.close();
    if (pParameters != null) pParameters.close();
    if (parametersFrame != null) parametersFrame.dispose();
  }
  
  public boolean isParameterActive(){
    return parametersFrame != null && parametersFrame.isShowing();
  }
    
  public void setParameters(Property property){
    if ( pParameters != null){
      pParameters.setParameters(property);
      pParameters.setEnabled(true);
    }
  }
  
  public void openParameters(){
    // Does nothing when there is no panel, when the panel is not a JPanel, or when a frame is
    // already showing. A frame that exists but is hidden gets replaced by a new one.
    if (pParameters==null || !(pParameters instanceof JPanel) || (parametersFrame != null && parametersFrame.isShowing())) return;
    parametersFrame = new JFrame();
    pParameters.setEnabled(true);
    JPanel panel = (JPanel)pParameters;
    parametersFrame.getContentPane().add(panel);
    parametersFrame.pack();
    parametersFrame.setTitle("Parameters");
    parametersFrame.setResizable(false);
    parametersFrame.setIconImage(new ImageIcon(getClass().getResource("icone.gif")).getImage());
    parametersFrame.setVisible(true);
    // When the frame loses focus or closes, listObject.updateParametersPanel is called. Closing
    // also closes the panel.
    parametersFrame.addWindowListener(new WindowAdapter(){
      public void windowDeactivated(WindowEvent evt){  
        if (listObject != null) listObject.updateParametersPanel();
      }
      public void windowClosing(WindowEvent evt){
        if (listObject != null) listObject.updateParametersPanel();
        pParameters.close();
      }
    });
  }
  
  /**
   * Asks for confirmation only when the table has rows. An empty table resets straight away, with
   * loading state switched on around listObject.reset.
   */
  public void reset(){
    if (table.getRowCount() > 0){
      if (new YesNoCancelDialog(IJ.getInstance(), "Detection", "Are you sure you want to re-detect these Particles?").yesPressed()){
        MJ.loadingState(true);
        listObject.reset();
        MJ.loadingState(false);
      }
    }else{
      MJ.loadingState(true);
      listObject.reset();
      MJ.loadingState(false);
    }
  }
  
	/**
	 * The first non-empty shortcut equal to key wins. Null or empty shortcuts never match, and an
	 * unmatched key does nothing.
	 */
	public void keyAction(String key){
		for (int i=0; i<shortCut.length; i++){
			if (shortCut[i] != null && shortCut[i].length()>0 && shortCut[i].equals(key)){
        toolAction(i+1);
				return;
			}
		}
	}
  
  public void handleOverlayEvent(OverlaySelectionEvent event){}
}
