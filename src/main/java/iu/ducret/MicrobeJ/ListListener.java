package iu.ducret.MicrobeJ;

/**
 * Told when an EditList changes: listChanged when items are added or removed, listUpdated when
 * the items stay but their values or active states changed, listOverlayChanged when only their
 * drawing changed.
 */
public interface ListListener {

    void listChanged();

    void listUpdated();

    void listOverlayChanged();
}
