package iu.ducret.MicrobeJ;

/**
 * Told when one of a set of numbered panels is selected, added or removed. Ids are 0-based.
 */
public interface SwitchPanelListener {

    void selectPanel(int id);

    void addPanel(int id);

    void removePanel(int id);
}
