package iu.ducret.MicrobeJ;

import javax.swing.JPanel;

/**
 * One row of the mask calculator (MaskCalculatorPanel): it shows one mask action and gives it
 * back. Rows are numbered from 1 by the calculator.
 */
public abstract class ImMaskActionPanel extends JPanel {

    /**
     * The row number, shown in the row's label and used when the row is tested.
     */
    public abstract void setIndex(int index);

    /**
     * Builds the action from the row's controls.
     */
    public abstract ImMaskAction getImMaskAction();

    /**
     * Shows the given action in the row; actions of another kind leave it unchanged.
     */
    public abstract void setImMaskAction(ImMaskAction imMaskAction);
}
