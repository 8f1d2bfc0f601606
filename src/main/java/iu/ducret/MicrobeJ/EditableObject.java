package iu.ducret.MicrobeJ;

/**
 * Marks an object that the edit panels can change on the image (a particle, a lineage).
 */
public interface EditableObject {
}
