package iu.ducret.MicrobeJ;

import ij.IJ;

import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Main window: the settings tabs of a MicrobeJPanel (Experiment, Images, Bacteria, Maxima,
 * Templates, Log) above a row of buttons that open and save the settings (.ini or .xml) and the
 * experiment (.exp), and run the detection on the chosen image. Built like its siblings TrackJ and
 * BatchJ; MJ creates the single instance and sends it statuses and the loading state.
 */
public class MicrobeJ extends JFrame implements MicrobeJFrame {

    private final MicrobeJPanel panel;
    private Experiment experiment;
    private String currentParametersFilePath = "";
    private boolean loading;
    private final ImageIcon loadingIcon;
    private JButton OpenButton;
    private JButton SaveButton;
    private JButton SaveAsButton;
    private JButton SaveExperimentButton;
    private JButton StartButton;
    private JButton TemplateButton;
    private JLabel jLabelLoading;

    public MicrobeJ() {
        super("MicrobeJ");
        // This frame is registered first, so MJ can reach it during construction; addStatus,
        // updateFrame and setLoadingState allow for a null panel.
        MJ.initMicrobeJ(this);
        // The look and feel is set before any component is built, so every component takes it.
        MJ.setLookAndFeel();
        loadingIcon = MJ.getIcon("loading");
        experiment = new Experiment();
        // The buttons must exist before the panel, since refreshControls, called back while the
        // panel is built, uses them without a null test.
        initButtons();
        // The panel loads MJ.INI_PATH and calls refreshControls back while it is built, before
        // this field is set.
        panel = new MicrobeJPanel(this);
        // The layout needs the panel, so this comes after it.
        initComponents();

        // Closing disposes only this window, and windowClosing runs before the dispose.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setIconImage(MJ.getIcon("icone").getImage());
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The next window starts from the settings in use when this one closed.
                getParameters().store(MJ.INI_PATH);
                panel.close();
                // Clears the frame registered at construction.
                MJ.initMicrobeJ(null);
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Only Escape is passed to MJ, with a beep. The listener fires only while the
                // frame itself has focus.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    IJ.beep();
                    MJ.setKeyDown(e.getKeyCode());
                }
            }
        });
        pack();
        // Sets the real button states now that the panel field is set; calls made during
        // construction saw a null panel and disabled the run buttons.
        refreshControls();
    }

    private void initButtons() {
        OpenButton = new JButton(MJ.getIcon("open_mini"));
        OpenButton.setToolTipText("Loads existing settings (*.ini or *.xml) or experiment (*.exp)");
        SaveButton = new JButton(MJ.getIcon("save_mini"));
        SaveAsButton = new JButton(MJ.getIcon("save_as_mini"));
        SaveAsButton.setToolTipText("Saves settings at the specified path");
        SaveExperimentButton = new JButton(MJ.getIcon("save_exp_mini"));
        SaveExperimentButton.setToolTipText("Saves the actual Experiment at the specified path");
        StartButton = new JButton();
        TemplateButton = new JButton(MJ.getIcon("graph_mini"));
        TemplateButton.setToolTipText("Runs the experiment and displays the specified Template");
        jLabelLoading = new JLabel();
        // All six buttons share the same UI and a zero margin so the icons fill their fixed sizes.
        for (JButton button : new JButton[]{OpenButton, SaveButton, SaveAsButton, SaveExperimentButton, StartButton, TemplateButton}) {
            button.setUI(new MicrobeJButtonUI());
            button.setMargin(new Insets(0, 0, 0, 0));
        }
        StartButton.setFont(new Font("Tahoma", 1, 18));
        // Turning the wheel over the run button switches between the results window (view 6), an
        // ImageJ ResultsTable (view 7) and the experiment editor (view 3); a click runs the view
        // shown.
        final int[] views = {6, 7, 3};
        StartButton.addMouseWheelListener(new JButtonWheelListener(StartButton, new EditTool[]{
            new EditTool(MJ.getIcon("data_mini"), "Runs the experiment and displays the numerical and the graphical outputs in a MicrobeJ ResultsTable", ""),
            new EditTool(MJ.getIcon("data_table_mini"), "Runs the experiment and displays the numerical outputs in a standard ImageJ ResultsTable", ""),
            new EditTool(MJ.getIcon("experiment"), "Runs the experiment and opens it in the editor, where the detected objects are edited on the image", "")}) {
            @Override
            public void action(int index) {
                start(views[index]);
            }
        });
        TemplateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // View 5 shows the active template.
                start(5);
            }
        });
        OpenButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                open();
            }
        });
        SaveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // This writes to the last opened or saved settings path; refreshControls disables
                // it while that path is empty.
                getParameters().store(currentParametersFilePath);
            }
        });
        SaveAsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The path is remembered only when the dialog is not cancelled.
                String path = getSavePath("Save Parameters As", ".ini");
                if (path != null) {
                    currentParametersFilePath = path;
                    getParameters().store(currentParametersFilePath);
                    refreshControls();
                }
            }
        });
        SaveExperimentButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                String path = getSavePath("Save Experiment As", ".exp");
                if (path != null) {
                    // The current settings are stored into the experiment, so the .exp file holds
                    // what the panel shows, not the settings of its last run.
                    experiment.setParameters(getParameters());
                    experiment.store(path);
                }
            }
        });
    }

    private void initComponents() {
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(panel, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                        .addGap(5)
                        .addComponent(OpenButton, 30, 30, 30)
                        .addComponent(SaveButton, 30, 30, 30)
                        .addComponent(SaveAsButton, 30, 30, 30)
                        .addComponent(SaveExperimentButton, 30, 30, 30)
                        .addGap(10)
                        .addComponent(jLabelLoading)
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(TemplateButton, 40, 40, 40)
                        .addComponent(StartButton, 40, 40, 40)
                        .addGap(5)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(panel, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(OpenButton, 30, 30, 30)
                        .addComponent(SaveButton, 30, 30, 30)
                        .addComponent(SaveAsButton, 30, 30, 30)
                        .addComponent(SaveExperimentButton, 30, 30, 30)
                        .addComponent(jLabelLoading)
                        .addComponent(TemplateButton, 40, 40, 40)
                        .addComponent(StartButton, 40, 40, 40))
                .addGap(5));
    }

    /**
     * Runs the experiment off the event thread on the image chosen in the Images tab, then shows
     * the given view of Experiment.show: 3 the experiment editor, 5 the active template, 6 the
     * results window, 7 an ImageJ ResultsTable.
     */
    private void start(final int view) {
        // Settings are read on the event thread before the worker starts; edits made during the
        // run do not change it.
        final Property parameters = getParameters();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Loading disables the run and save buttons through refreshControls.
                MJ.loadingState(true);
                // Each run replaces the held experiment, so Save Experiment then stores the
                // results of this run.
                experiment = new Experiment(panel.getExperimentName(), parameters);
                experiment.run();
                // With no image the run has logged "No Image found"; there is nothing to show.
                if (parameters.getImage() != null) {
                    experiment.show(view);
                }
                MJ.loadingState(false);
            }
        }).start();
    }

    private void open() {
        FileDialog fileDialog = new FileDialog(this, "Open Experiment/Parameters", FileDialog.LOAD);
        fileDialog.setVisible(true);
        if (fileDialog.getFile() != null) {
            String path = fileDialog.getDirectory() + fileDialog.getFile();
            // The extension check ignores case; any other file is read as settings.
            if (path.toLowerCase().endsWith(".exp")) {
                Experiment exp = Experiment.load(path);
                // When loading fails, the current experiment and settings are kept.
                if (exp != null) {
                    experiment = exp;
                    setParameters(experiment.getParameters());
                }
            } else {
                // Remembered so that Save writes back to the opened file, whether it is .ini or
                // .xml.
                currentParametersFilePath = path;
                panel.setParameters(path);
            }
            // Refreshes the Save button's state and its tooltip path.
            refreshControls();
        }
    }

    /**
     * A file name with no dot gets the given extension; null when the dialog is cancelled.
     */
    private String getSavePath(String title, String extension) {
        FileDialog fileDialog = new FileDialog(this, title, FileDialog.SAVE);
        fileDialog.setVisible(true);
        if (fileDialog.getFile() == null) {
            return null;
        }
        String path = fileDialog.getDirectory() + fileDialog.getFile();
        // Only the file name is checked, so a dot in a folder name does not count; "a.b" gets no
        // extension added.
        return fileDialog.getFile().contains(".") ? path : path + extension;
    }

    public Property getParameters() {
        return panel.getParameters();
    }

    public Property getDetectionParameters() {
        return panel.getDetectionParameters();
    }

    @Override
    public void setParameters(Property parameters) {
        panel.setParameters(parameters);
    }

    /**
     * Enables the run buttons when a detection is ticked, the template button when a template is
     * active too, and the save button once a settings file is known; nothing runs while loading.
     * It does not call panel.refreshControls, which calls this method back.
     */
    @Override
    public final void refreshControls() {
        // The panel is null while it is being built, which keeps the run buttons disabled.
        boolean detection = panel != null && (panel.isBacteriaActive() || panel.isMaximaActive());
        StartButton.setEnabled(!loading && detection);
        TemplateButton.setEnabled(!loading && detection && panel.isTemplateActive());
        // An empty path disables Save even when nothing is loading.
        SaveButton.setEnabled(!loading && currentParametersFilePath.length() > 0);
        SaveButton.setToolTipText("Saves settings to " + currentParametersFilePath);
        SaveExperimentButton.setEnabled(!loading);
    }

    @Override
    public void updateFrame() {
        if (panel != null) {
            panel.updateFrame();
        }
    }

    @Override
    public void setLoadingState(boolean loading) {
        this.loading = loading;
        jLabelLoading.setIcon(loading ? loadingIcon : null);
        refreshControls();
        if (panel != null) {
            panel.setLoadingState(loading);
        }
    }

    @Override
    public void addStatus(Status status) {
        if (panel != null) {
            panel.addStatus(status);
        }
    }
}
