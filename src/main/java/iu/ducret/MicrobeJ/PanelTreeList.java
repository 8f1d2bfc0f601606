package iu.ducret.MicrobeJ;

import javax.swing.Icon;

/**
 * What a PanelTreeFrame shows: an experiment, a list of particles or a result. It gives the tree
 * of its panels, its images, its results, and opens or saves itself as a file.
 */
public interface PanelTreeList {

    /**
     * The root of the frame's tree; each node carries the panel shown when it is selected.
     */
    PanelTreeNode getPanelTree();

    ImPlus[] getImages();

    Result getResult();

    Icon getIcon();

    /**
     * Returns what the frame shows once the file is opened.
     */
    PanelTreeList open(String path);

    void save(String path);
}
