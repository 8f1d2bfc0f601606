package iu.ducret.MicrobeJ;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a PanelTreeFrame's tree: a title, the panel shown when the node is selected, and the
 * icon drawn beside the title.
 */
public class PanelTreeNode extends DefaultMutableTreeNode {

    private final PanelTree panel;
    private final Icon icon;

    /**
     * The title is the user object, which DefaultMutableTreeNode.toString returns, so the tree
     * draws it as the node text.
     */
    public PanelTreeNode(String title, PanelTree panel, Icon icon) {
        super(title);
        this.panel = panel;
        this.icon = icon;
    }

    public PanelTree getPanel() {
        return panel;
    }

    public Icon getIcon() {
        return icon;
    }
}
