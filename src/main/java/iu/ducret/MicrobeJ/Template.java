package iu.ducret.MicrobeJ;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

/**
 * A named set of result templates, one per result of a result tree, saved as a .graph file and
 * given back to new results of the same names.
 */
public class Template implements Serializable {

    private String name;
    private final ArrayList<ResultTemplate> list;

    public Template() {
        name = "";
        list = new ArrayList<ResultTemplate>();
    }

    public void add(ResultTemplate template) {
        // Nulls are dropped, so the loops over list need no null check on templates; sub-panels
        // can still be null.
        if (template != null) list.add(template);
    }

    public void addAll(Template template) {
        if (template != null) list.addAll(template.list);
    }

    public ResultTemplate[] toArray() {
        return list.toArray(new ResultTemplate[0]);
    }

    public String getName() {
        return name;
    }

    /**
     * True while one of the sub-windows is open.
     */
    public boolean isShowing() {
        for (ResultTemplate template : list)
            for (ResultSubPanel panel : template.toArray())
                if (panel != null && panel.isShowing())
                    return true;
        return false;
    }

    /**
     * The sub-windows of all results, for the template list.
     */
    public ListModel getPanelListModel() {
        DefaultListModel<ResultSubPanel> model = new DefaultListModel<ResultSubPanel>();
        for (ResultTemplate template : list)
            for (ResultSubPanel panel : template.toArray())
                if (panel != null)
                    model.addElement(panel);
        return model;
    }

    /**
     * Saves the template; its name is the file name without extension.
     */
    public void store(String path) {
        // ".graph" is added only when the file name itself has no dot; dots in directory names do
        // not count. "cells" is saved as "cells.graph", while "cells.v2" is saved as is and named
        // "cells".
        path += !new File(path).getName().contains(".") ? ".graph" : "";
        // The name is set before writing, so the saved object carries it.
        name = getFileName(path);
        Serializer.writeObject(this, path);
    }

    /**
     * Null when the file holds no template.
     */
    public static Template load(String path) {
        Object object = Serializer.readObject(path);
        if (object instanceof Template) {
            Template template = (Template) object;
            // The name always comes from the path, so a renamed file loads under its new name.
            template.name = getFileName(path);
            return template;
        }
        return null;
    }

    private static String getFileName(String path) {
        String fileName = new File(path).getName();
        // Only the last extension is cut: "a.b.graph" gives "a.b".
        return fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
    }

    /**
     * Templates are the same when they have the same name, so a file loaded twice is listed once.
     */
    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the name. Since store() changes the name, a template inside a
        // hash set or map must not be stored under a new path.
        return o instanceof Template && name.equals(((Template) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
