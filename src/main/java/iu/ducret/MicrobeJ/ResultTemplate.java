package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * The sub-windows of one result, with the columns of its table, kept under the result's full name
 * so a template can give them back to a result of the same name.
 */
public class ResultTemplate extends ListResultSubPanel implements Serializable {

    private String name;
    private Heading[] rawHeading;
    private Heading[] activeHeading;

    public ResultTemplate() {
        super();
        name = "";
        rawHeading = new Heading[0];
        activeHeading = new Heading[0];
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * New headings with the same text, so the models of several results never share one.
     */
    public Heading[] getRawHeading() {
        Heading[] heading = new Heading[rawHeading.length];
        for (int i = 0; i < heading.length; i++)
            heading[i] = new Heading(rawHeading[i].getHeading());
        return heading;
    }

    public void setRawHeading(Heading[] heading) {
        this.rawHeading = heading;
    }

    public Heading[] getActiveHeading() {
        return activeHeading;
    }

    public void setActiveHeading(Heading[] heading) {
        this.activeHeading = heading;
    }

    /**
     * Drops the sub-windows that were closed.
     */
    public void removeNotShowing() {
        // Null entries are left in place; only panels whose window is no longer showing are
        // removed.
        for (ResultSubPanel panel : toArray())
            if (panel != null && !panel.isShowing())
                remove(panel);
    }

    /**
     * Takes the headings of the given template and a copy of each of its sub-windows.
     */
    public void add(ResultTemplate template) {
        // Adding the template to itself is skipped, since it would copy every sub-window a second
        // time.
        if (template != null && template != this) {
            // Empty headings in the given template keep the current ones; the arrays are taken by
            // reference.
            if (template.rawHeading.length > 0) rawHeading = template.rawHeading;
            if (template.activeHeading.length > 0) activeHeading = template.activeHeading;
            for (ResultSubPanel panel : template.toArray())
                if (panel != null)
                    add(panel.duplicate());
        }
    }
}
