/*
 * Sets up a tree frame on top of PanelTreeFrame by showing three of its buttons and giving icons
 * to the first two. The fifth button gets a mouse-wheel listener built from two tools. It shows
 * the panel list's result either way, passing false for the first tool and true for the second.
 */
package iu.ducret.MicrobeJ;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class EditTreeFrame extends PanelTreeFrame{
  private final PanelTreeList list;
  
  public EditTreeFrame(PanelTreeList listPanel){
    this("", listPanel);
  }
  
  public EditTreeFrame(String title, PanelTreeList listPanel){
    super(title, listPanel);
    this.list = listPanel;
    // getButton indices are 0-based, so these are the first, second and fifth buttons; the others
    // keep whatever the superclass set.
    JButton btn1 = getButton(0);
    JButton btn2 = getButton(1);
    JButton btn5 = getButton(4);
    btn1.setVisible(true);
    btn2.setVisible(true);
    btn5.setVisible(true);
    btn1.setIcon(new ImageIcon(getClass().getResource("experiment.gif")));
    btn2.setIcon(new ImageIcon(getClass().getResource("graph_mini.gif")));
    EditTool[] tools = {
      new EditTool(new ImageIcon(getClass().getResource("data_mini.gif")), "Runs the experiment(s) and display the numerical and the graphical outputs in a MicrobeJ ResultsTable", ""),
      new EditTool(new ImageIcon(getClass().getResource("data_table_mini.gif")), "Runs the experiment(s) and display the numerical outputs in a standard ImageJ ResultsTable", ""),
    };
    btn5.addMouseWheelListener(new JButtonWheelListener(btn5, tools){
      public void action(int btn) {
        Result result = EditTreeFrame.this.panelList.getResult();
        // Index 0 calls show(false) and index 1 calls show(true). Any other index does nothing.
        switch(btn){
          case  0:  
            result.show(false);  
            break;
          case  1: 
            result.show(true);  
            break;
        }
      }
    });
    setSize(500, 415);
  }
  
  public void toolAction1(){
    
  }
  
  public void toolAction2(){
    panelList.getResult();
  }
}
