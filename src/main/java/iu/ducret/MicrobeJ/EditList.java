package iu.ducret.MicrobeJ;

import java.util.ArrayList;

import javax.swing.Icon;

/**
 * A list of items edited in a table and on the images: ListOfParticle, ListOfTimeParticle and
 * Result. Its EditListTableModel listens to it and rebuilds the rows when it fires a change; its
 * edit panel is shown in the tree of an experiment or of a result.
 */
public interface EditList {

    /**
     * The items in list order, one table row each.
     */
    ArrayList<? extends EditListItem> getListItem();

    ImPlus[] getImages();

    EditListTableModel getModel();

    void addObject(Object object);

    /**
     * Every object in the list is removed.
     */
    void removeObject(ArrayList<Object> objects);

    /**
     * Called after the active state of some items changed, so lists built from them follow.
     */
    void updateChildList();

    /**
     * Runs the detection again with the current parameters.
     */
    void reset();

    ParameterPanel getParametersPanel(MicrobeJFrame frame);

    /**
     * Reads the parameters panel back into the list's parameters.
     */
    void updateParametersPanel();

    void addListListener(ListListener listener);

    void removeListListener(ListListener listener);

    /**
     * Listeners, the table model among them, rebuild from the list.
     */
    void fireListChanged();

    void fireListOverlayChanged();

    /**
     * Returns the previous state.
     */
    boolean setSilent(boolean silent);

    boolean isSilent();

    PanelTreeNode getPanelTree();

    EditListPanel getEditPanel(boolean active);

    Icon getIcon();
}
