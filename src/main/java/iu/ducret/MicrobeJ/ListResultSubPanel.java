/*
 * Keeps a group of result sub-panels and passes a Result, show calls and log calls on to each one.
 * Panels whose update returns false are dropped. The panels list is transient, so serialization
 * goes through the panelTemp array: writeObject copies the list into it first, and readObject
 * rebuilds the list from it. load reattaches the given Result, and returns an empty group if
 * reading fails.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class ListResultSubPanel implements Serializable {

    private transient ArrayList<ResultSubPanel> panels;
    private ResultSubPanel[] panelTemp;

    public ListResultSubPanel() {
        panels = new ArrayList<>();
    }

    public void add(ResultSubPanel panel) {
        panels.add(panel);
    }

    public void remove(ResultSubPanel panel) {
        panels.remove(panel);
    }

    public void addAndShow(ResultSubPanel panel) {
        panels.add(panel);
        panel.show();
    }

    public ResultSubPanel[] toArray() {
        return panels.toArray(new ResultSubPanel[0]);
    }

    public void update() {
        // Loops over an array copy so that removing a panel from the list inside the loop does not
        // upset the list's own iterator.
        for (ResultSubPanel panel : toArray())
            if (panel != null && !panel.update())
                panels.remove(panel);
    }

    public void setResult(Result result) {
        for (ResultSubPanel panel : panels)
            panel.setResult(result);
    }

    public void show() {
        for (ResultSubPanel panel : panels)
            panel.show();
    }

    public void log() {
        IJ.log("" + this);
        for (ResultSubPanel panel : panels)
            IJ.log(">" + panel);
    }

    public void store(String file) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(this);
            os.close();
            fos.close();
        } catch (IOException ex) {
            IJ.showStatus("exception:" + ex);
        }
    }

    static public ListResultSubPanel load(String file, Result result) {
        try {
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);

            ListResultSubPanel panel = (ListResultSubPanel) ois.readObject();
            ois.close();
            fis.close();
            panel.setResult(result);
            return panel;

        } catch (IOException ex) {
            IJ.showStatus("exception:" + ex);
        } catch (ClassNotFoundException ex) {
            IJ.showStatus("exception:" + ex);
        }
        // A failed read still yields a usable empty group rather than null.
        return new ListResultSubPanel();
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        // Must run before defaultWriteObject, because only panelTemp is written and the transient
        // list is skipped.
        panelTemp = panels.toArray(new ResultSubPanel[0]);
        os.defaultWriteObject();
    }

    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // Arrays.asList gives a fixed-size list, so it is wrapped in a new ArrayList to keep add
        // and remove working.
        panels = new ArrayList<>(Arrays.asList(panelTemp));
    }
}
