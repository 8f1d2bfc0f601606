package iu.ducret.MicrobeJ;

import java.awt.FileDialog;

import javax.swing.JButton;

/**
 * The results window: a result and its sub-results as a tree, each shown by its ResultPanel. Its
 * first button saves the sub-windows open on the results as a template (.graph file); it is
 * enabled while one of them is open.
 */
public class ResultTreeFrame extends PanelTreeFrame {

    public ResultTreeFrame(String title, Result result) {
        super(title, result);
        // Button 0 is the one that toolAction1 serves.
        JButton button = getButton(0);
        button.setVisible(true);
        button.setToolTipText("Saves the open charts and tables as a template");
        updateTemplate();
    }

    public void updateTemplate() {
        // The icon and enabled state reflect open sub-windows only as of the last call.
        boolean showing = panelList.getResult().isTemplateShowing();
        getButton(0).setIcon(MJ.getIcon(showing ? "template_active" : "template_inactive"));
        getButton(0).setEnabled(showing);
    }

    @Override
    public void toolAction1() {
        FileDialog dialog = new FileDialog(this, "Save Template", FileDialog.SAVE);
        dialog.setVisible(true);
        // getFile is null when the dialog is cancelled, and nothing is stored then.
        if (dialog.getFile() != null)
            panelList.getResult().getTemplate().store(dialog.getDirectory() + dialog.getFile());
    }
}
