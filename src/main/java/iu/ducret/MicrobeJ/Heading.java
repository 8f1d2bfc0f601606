package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * A column of an EditListTableModel. Its text is "title#formula" for a computed column, or just
 * the title. The index is the column's raw position in the model (-1 for the item itself). It
 * also carries the column's flags and the direction of its last sort. Headings are ordered by
 * title.
 */
public class Heading implements Comparable<Heading>, Serializable {

    private String label;
    private String formula;
    private int index;
    private boolean active;
    private boolean hidden;
    private boolean deleted;
    private boolean selected;
    private boolean ascendingOrder;

    public Heading(String heading) {
        // Only the first '#' splits: "a#b#c" gives title "a" and formula "b#c"; text without '#'
        // gives an empty formula.
        int i = heading.indexOf('#');
        this.label = i >= 0 ? heading.substring(0, i) : heading;
        this.formula = i >= 0 ? heading.substring(i + 1) : "";
        this.active = true;
    }

    /**
     * The full text, "title#formula" when there is a formula.
     */
    public String getHeading() {
        // An empty formula drops the '#', so a heading built from "a#" gives back "a".
        return formula.length() > 0 ? label + "#" + formula : label;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        // Null is stored as "", so getHeading and its length check never meet a null formula.
        this.formula = formula != null ? formula : "";
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Columns offered in the lists of column names: neither hidden (added only to compute
     * values) nor deleted.
     */
    public boolean isListeable() {
        return !hidden && !deleted;
    }

    /**
     * Reverses the sort direction and returns it: true for ascending. The first sort of a column
     * is ascending.
     */
    public boolean switchSortingOrder() {
        // The field starts false, so the first call returns true.
        ascendingOrder = !ascendingOrder;
        return ascendingOrder;
    }

    @Override
    public int compareTo(Heading other) {
        // Only the title counts: two headings with the same title and different formulas compare
        // as equal.
        return label.compareTo(other.label);
    }
}
