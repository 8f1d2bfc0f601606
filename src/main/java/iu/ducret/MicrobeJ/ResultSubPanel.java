package iu.ducret.MicrobeJ;

import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A chart or table built from a Result and its settings, shown in a window of its own. The settings
 * and the name are saved with results and templates; the result, its model and the window are set
 * again with setResult.
 */
public abstract class ResultSubPanel implements Serializable {

    protected Property parameters;
    protected String name;
    private String resultName;
    /**
     * Result, model and window are transient, so they are null after loading until setResult and
     * show set them again.
     */
    protected transient Result result;
    protected transient ResultModel resultModel;
    private transient JFrame frame;

    public ResultSubPanel(Result result, Property parameters) {
        this.parameters = parameters != null ? parameters : new Property();
        this.name = "";
        // The name is kept so getExtendedName still has a prefix while no result is set.
        this.resultName = result != null ? result.getName(true) : "";
        setResult(result);
        // This must come after setResult, which clears the model.
        this.resultModel = result != null ? result.getModel() : null;
    }

    public abstract ResultSubPanel duplicate();

    /**
     * Refreshes the shown panel; false when the window is no longer showing.
     */
    public abstract boolean update();

    public abstract JPanel getPanel();

    public abstract JPanel getPanel(int width, int height);

    public abstract String getType();

    /**
     * The model is taken again when the panel is shown, so a result being loaded builds none.
     */
    public void setResult(Result result) {
        this.result = result;
        this.resultModel = null;
    }

    public Result getResult() {
        return result;
    }

    /**
     * Opens the window, or refills the one already open. Nothing is shown without a result.
     */
    public void show() {
        if (result != null) {
            // The model and the name are read again each time, so a reopened window follows the
            // result's current state.
            resultModel = result.getModel();
            resultName = result.getName(true);
            if (frame == null) {
                frame = new JFrame();
                frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            }
            frame.setTitle(getExtendedName());
            // The old panel is removed first; otherwise each show would add one more panel to the
            // same window.
            frame.getContentPane().removeAll();
            frame.getContentPane().add(getPanel());
            frame.pack();
            frame.setVisible(true);
        }
    }

    public boolean isShowing() {
        return frame != null && frame.isShowing();
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The icon of the tab the panel comes from: type "result_fit" gives "fit_mini".
     */
    public Icon getIcon() {
        return MJ.getIcon(getType().replace("result_", "") + "_mini");
    }

    /**
     * The name preceded by the name of the result it was made from.
     */
    public String getExtendedName() {
        String resultName = result != null ? result.getName(true) : this.resultName;
        // With no result name the title is the name alone, without the " : " separator.
        return resultName.length() > 0 ? resultName + " : " + name : name;
    }
}
