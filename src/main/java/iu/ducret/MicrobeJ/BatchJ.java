/*
 * Provides a Swing window for batch analysis. The user picks a main folder, and each directory
 * that Experiment.getListOfFinalFolder returns becomes an Exp row in a table. The run buttons
 * analyze the active rows that have no result yet, one after another. startExperiment copies the
 * table and the parameter panel into every Exp. run then chains NotifyingThread workers, one per
 * Exp and a last one for Output, and threadCompleted starts each next step until the index passes
 * the last experiment. Exp holds each folder's status, its .res result file and the user-edited
 * name, description and active flag. Parameters, with the folder stored under BATCH_FOLDER, are
 * saved to MJ.INI_PATH on close and loaded from it at start.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.io.DirectoryChooser;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class BatchJ extends javax.swing.JFrame implements MicrobeJFrame, KeyListener, WindowListener, ThreadListener, ComponentListener {

    /**
     * active holds the flag last passed to refreshControls and gates the icon swap in
     * setStopButton; enabled is a copy of it that each refreshControls pass writes.
     */
    public boolean active, enabled;
    private final MicrobeJPanel pParameters;
    private JFrame parameterFrame;
    private String currentPath;
    /**
     * One Exp per directory of the chosen folder. Table row i is built from experiments[i], and
     * updateExperiments and tabAction rely on that one-to-one order. The array starts empty so
     * setModel can run before any folder is loaded.
     */
    private Exp[] experiments;
    /**
     * Indexed by Exp status: 0 play, 1 in progress, 2 done, 3 error, 4 pending. Exp.getModel reads
     * it, so it must be filled before the table is built from any Exp.
     */
    private final ImageIcon[] statusIcon;
    private final ImageIcon resetIcon;
    private final ImageIcon openImage;
    private boolean running;
    /**
     * mode is the run mode of the current batch. index is the chain position last started: a value
     * below experiments.length points at an Exp, and experiments.length means the Output step.
     */
    private int mode, index;
    private final LogPanel logPanel;
    /**
     * Selected tab of jTabbedPane1, kept up to date by the change listener; 1 is the Log tab,
     * where new statuses are drawn at once.
     */
    private int indexPanel;
    /**
     * Set by addStatus when a status of non-zero type arrives and cleared when the Log tab is
     * selected; refreshMainPanels picks the Log tab icon from it.
     */
    private boolean warning;
    private final ImageIcon warningIconActive;
    private final ImageIcon warningIconInactive;
    private final ImageIcon batchIconActive;
    private boolean loading;
    private final ImageIcon loadingIcon;
    /**
     * Run button that currently shows the stop icon. While loading, refreshControls keeps only
     * this run button enabled, so it can be clicked to stop.
     */
    private JButton tempButton;
    /**
     * Icon tempButton had before the stop icon replaced it; resetStopButton puts it back.
     */
    private ImageIcon tempIcon;
    private final ImageIcon stop;
    /**
     * Worker of the step in progress. startExperiment treats a live worker as a stop request
     * instead of a new start.
     */
    private NotifyingThread analyzeThread;
    /**
     * Final step of the chain, built by startExperiment from the same experiments array and
     * parameters the run uses.
     */
    private Output outputs;
    /**
     * Parameters snapshot taken when a run starts. outputs(int) reads the template from it, so it
     * stays null until a first run has started.
     */
    private Property parameters;
    /**
     * Maps run mode to the button that turns into a stop button: 0 reAnalyze, 1 StartDisplay, 2
     * and 3 both StartResult, 4 StartTemplate.
     */
    private final javax.swing.JButton[] runModeButton;
    /**
     * Stop request set by a second click on a run button. threadCompleted checks it after every
     * step and ends the chain when it is set; startExperiment clears it for each new run.
     */
    private boolean interrupted;

    /**
     * Creates new form BatchJ
     */
    public BatchJ() {
        super("BatchJ");
        // Registers this frame with MJ before anything else runs; windowClosing undoes this by
        // passing null.
        MJ.initBatchJ(this);
        MJ.setLookAndFeel();
        initComponents();
        // Runs after initComponents, which sets DO_NOTHING_ON_CLOSE, so disposal on close is the
        // setting that applies. windowClosing still runs first and saves the parameters.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setTitle("Batch");
        setResizable(true);
        setIconImage(MJ.getIcon("icone").getImage());

        this.active = true;
        currentPath = "";
        experiments = new Exp[0];
        
        // indexed by run mode
        runModeButton = new javax.swing.JButton[] { reAnalyze, StartDisplay, StartResult, StartResult, StartTemplate };
        pParameters = new MicrobeJPanel(this, true);
        stop = MJ.getIcon("stop2");
        this.OpenParameters.setIcon(MJ.getIcon("open_mini"));
        this.SaveParameters.setIcon(MJ.getIcon("save_mini"));
        this.SaveAsParameters.setIcon(MJ.getIcon("save_as_mini"));
        this.PanelParameters.setIcon(MJ.getIcon("parameters_mini"));

        // Must be filled before setParameters below. That call loads the folder, and
        // setExperimentList then builds the table from Exp.getModel, which reads statusIcon,
        // resetIcon and openImage.
        statusIcon = new ImageIcon[5];
        statusIcon[0] = MJ.getIcon("play");
        statusIcon[1] = MJ.getIcon("inProgress");
        statusIcon[2] = MJ.getIcon("done");
        statusIcon[3] = MJ.getIcon("error");
        statusIcon[4] = MJ.getIcon("pending");

        this.StartDisplay.setIcon(MJ.getIcon("test_2"));
        this.StartTemplate.setIcon(MJ.getIcon("graph_mini"));

        resetIcon = MJ.getIcon("redo");
        openImage = MJ.getIcon("image2");
        this.reAnalyze.setIcon(MJ.getIcon("redo"));
        EditTool toolRedraw = new EditTool(MJ.getIcon("data_mini"), "Runs the experiment(s) and display the numerical and the graphical outputs in a MicrobeJ ResultsTable", "");
        EditTool toolReset = new EditTool(MJ.getIcon("data_table_mini"), "Runs the experiment(s) and display the numerical outputs in a standard ImageJ ResultsTable", "");
        // StartResult gets no ActionListener in initComponents; runs from it come through this
        // listener's action. Tool 0 starts mode 2 and tool 1 mode 3. The tool descriptions pair
        // mode 2 with the MicrobeJ ResultsTable and mode 3 with the standard ImageJ one.
        this.StartResult.addMouseWheelListener(new JButtonWheelListener(this.StartResult, new EditTool[] { toolRedraw, toolReset }) {
            @Override
            public void action(int indexTool) {
                switch (indexTool) {
                    case 0:
                        startExperiment(2);
                        break;
                    case 1: 
                        startExperiment(3);
                        break;
                }
            }
        });
        // A click in column 3 or 4 of a row opens the reset or open-image dialog through
        // tabAction. rowAtPoint and columnAtPoint return -1 outside the cells, and the check
        // filters that out.
        this.jTableExperiment1.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int row = jTableExperiment1.rowAtPoint(e.getPoint());
                int col = jTableExperiment1.columnAtPoint(e.getPoint());
                if (row >= 0 && col >= 0)
                    tabAction(row, col);
            }
        });
        // experiments is still empty here, so this only installs a model with no rows and no
        // columns, replacing the placeholder table from initComponents.
        setModel();

        // The log panel sits at the origin of the layered pane and is sized by hand through
        // updateComponentDimension. The component listener on jTabbedPane1 repeats that sizing on
        // every resize.
        logPanel = new LogPanel(this);
        this.jLayeredLogPanel.add(logPanel, JLayeredPane.DEFAULT_LAYER);
        this.logPanel.setLocation(0, 0);
        updateComponentDimension();
        this.jTabbedPane1.addComponentListener(this);
        warning = false;

        this.batchIconActive = MJ.getIcon("batch_active");
        this.warningIconActive = MJ.getIcon("warning_active");
        this.warningIconInactive = MJ.getIcon("warning_inactive");
        this.loadingIcon = MJ.getIcon("loading");
        this.addWindowListener(this);
        this.addKeyListener(this);
        
        this.OpenFileFolder.setUI(new MicrobeJButtonUI());
        this.OpenParameters.setUI(new MicrobeJButtonUI());
        this.PanelParameters.setUI(new MicrobeJButtonUI());
        this.reAnalyze.setUI(new MicrobeJButtonUI());
        this.SaveAsParameters.setUI(new MicrobeJButtonUI());
        this.SaveParameters.setUI(new MicrobeJButtonUI());
        this.StartDisplay.setUI(new MicrobeJButtonUI());
        this.StartResult.setUI(new MicrobeJButtonUI());
        this.StartTemplate.setUI(new MicrobeJButtonUI());
        this.PathFolder.setUI(new MicrobeJTextUI());
        this.jTabbedPane1.setUI(new MicrobeJTabbedPaneUI());
        this.cbLog1.setUI(new MicrobeJCheckBoxUI());
        pack();
        validate();
        refreshControls();
        // Restores the parameters and batch folder stored at MJ.INI_PATH, which also rebuilds the
        // experiment list and its table.
        setParameters(MJ.INI_PATH);
        refreshMainPanels();
        
        ChangeListener changeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent changeEvent) {
                JTabbedPane sourceTabbedPane = (JTabbedPane) changeEvent.getSource();
                indexPanel = sourceTabbedPane.getSelectedIndex();
                // Index 1 is the Log tab, the second tab added in initComponents. Opening it
                // clears the warning flag and redraws the log.
                if (indexPanel == 1) {
                    warning = false;
                    logPanel.updatePanel();
                }
            }
        };
        this.jTabbedPane1.addChangeListener(changeListener);
    }

    @Override
    public void keyPressed(KeyEvent e) {
        int keyCode = e.getKeyCode();
        // Only Escape is handled here. It beeps and is recorded through MJ.setKeyDown, and
        // startExperiment calls MJ.resetEscape before each new run.
        if (keyCode == KeyEvent.VK_ESCAPE) {
            IJ.beep();
            MJ.setKeyDown(keyCode);
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {}

    @Override
    public void keyTyped(KeyEvent e) {}

    @Override
    public void windowClosing(WindowEvent e) {
        // Saves the panel parameters plus the current batch folder so the next BatchJ starts from
        // them. It then closes the separate parameter window if one was opened and clears the MJ
        // registration.
        getParameters().store(MJ.INI_PATH);
        if (parameterFrame != null)
            parameterFrame.dispose();
        MJ.initBatchJ(null);
    }

    @Override
    public void windowOpened(WindowEvent e) {}

    @Override
    public void windowClosed(WindowEvent e) {}

    @Override
    public void windowIconified(WindowEvent e) {}

    @Override
    public void windowDeiconified(WindowEvent e) {}

    @Override
    public void windowActivated(WindowEvent e) {}

    @Override
    public void windowDeactivated(WindowEvent e) {}
   
    @Override
    public void threadStarted(Thread thread) {
        // Every step of the chain, Output included, raises the loading state again. It is lowered
        // only when the chain ends or stops.
        MJ.loadingState(true);
    }

    @Override
    public void threadCompleted(Thread thread) {
        // The stop flag is checked only after a step ends, so a stop request lets the running step
        // finish. With 2 experiments the chain is run(0), run(1), then run(2) for Output. When
        // Output completes, index is 2, equal to the length, and the batch ends with status Done.
        // With no experiments, run(0) goes straight to Output.
        if (!thread.isInterrupted() && !interrupted) {
            if (this.index < this.experiments.length)
                run(this.index + 1);
            else {    
                MJ.loadingState(false);
                resetStopButton();
                MJ.showStatus("Done");
            }
        }
        else {
            // A stop by the flag or by the thread's own interrupt status restores the button icon
            // and clears the loading state before the error is shown.
            resetStopButton();
            MJ.loadingState(false);
            MJ.showError("The Batch Analysis was interrupted");
        }
    }
    
    @Override
    public void threadInterrupted(Thread thread) {}

    @Override
    public void componentHidden(ComponentEvent e) {}

    @Override
    public void componentMoved(ComponentEvent e) {}

    @Override
    public void componentResized(ComponentEvent e) {
        updateComponentDimension();
    }

    @Override
    public void componentShown(ComponentEvent e) {}

    public final void updateComponentDimension() {
        // Guards against calls made before the layered pane or the log panel exists.
        if (jLayeredLogPanel != null && logPanel != null) {
            Dimension d = jLayeredLogPanel.getSize();
            // Leaves 2 pixels of the pane's height unused; a 339 x 371 pane gives a 339 x 369 log
            // panel.
            logPanel.setSize(d.width, d.height - 2);
        }
    }

    public void setParameters(String fileName) {
        // An empty file name leaves the current parameters and experiment list untouched.
        if (fileName.length() > 0)
            setParameters(Property.load(fileName));
    }

    @Override
    public void setParameters(Property parameters) {
        // Loading parameters also reloads the folder list from BATCH_FOLDER, default empty.
        // getParameters writes that same key, so saved settings bring back the same experiment
        // table.
        pParameters.setParameters(parameters);
        setExperimentList(parameters.getS("BATCH_FOLDER", ""));
    }

    public void setLoadingState(boolean state) {
        // Shows the loading icon while work is in progress and recomputes the button states, most
        // of which depend on loading. The state is then forwarded to the parameter panel when it
        // exists.
        this.loading = state;
        this.jLabelLoading.setIcon(this.loading ? this.loadingIcon : null);
        refreshControls();
        if (pParameters != null)
            pParameters.setLoadingState(state);
    }

    public Property getParameters() {
        // Adds BATCH_FOLDER from the path field. Whatever is typed there is saved, even if the
        // table was not rebuilt for it.
        Property parameters = pParameters.getParameters();
        parameters.set("BATCH_FOLDER", PathFolder.getText());
        return parameters;
    }

    public Property getDetectionParameters() {
        // Always returns a new, empty Property; this window supplies no detection settings of its
        // own.
        return new Property();
    }

    public void addStatus(Status status) {
        // A status of non-zero type marks a warning and switches the Log tab to its active warning
        // icon. The status is passed to the log in every case; a null status skips the warning
        // check but still reaches logPanel.
        if (status != null && status.getType() != 0) {
            warning = true;
            refreshMainPanels();
        }
        
        if (logPanel != null) {
            // When the Log tab is showing, the entry is added and drawn at once; otherwise it is
            // only stored.
            if (indexPanel == 1)
                logPanel.addAndUpdate(status);
            else
                logPanel.add(status);
        }
    }

    public final void refreshMainPanels() {
        if (this.jTabbedPane1 != null) {
            // Tab 0 always gets the batch icon; the icon of tab 1 follows warning.
            this.jTabbedPane1.setIconAt(0, this.batchIconActive);
            this.jTabbedPane1.setIconAt(1, this.warning ? this.warningIconActive : this.warningIconInactive);
        }
    }

    @Override
    public void updateFrame() {
        refreshControls();
    }

    public final void refreshControls() {
        refreshControls(this.active);
    }

    public final void refreshControls(boolean active) {
        this.active = active;
        enabled = active;

        // Parameter buttons are off while loading. Run buttons are off too, except the one holding
        // the stop icon, which stays clickable so startExperiment can get the stop request.
        // Example: during a StartTemplate run, StartTemplate stays enabled and StartDisplay,
        // StartResult and reAnalyze are disabled.
        OpenParameters.setEnabled(enabled && !loading);
        SaveParameters.setEnabled(enabled && !loading);
        SaveAsParameters.setEnabled(enabled && !loading);
        PanelParameters.setEnabled(enabled && !loading);
        reAnalyze.setEnabled(enabled && (!loading || reAnalyze.equals(tempButton)));
        
        StartDisplay.setEnabled(enabled && (!loading || StartDisplay.equals(tempButton)));
        StartTemplate.setEnabled(enabled && (!loading || StartTemplate.equals(tempButton)));
        StartResult.setEnabled(enabled && (!loading || StartResult.equals(tempButton)));
    }

    public void setExperimentList(String mainFolder) {
        PathFolder.setText(mainFolder);
        // Keeps only the directories from the list, filling the array from the front and trimming
        // it afterwards; 5 entries that include one plain file give a 4-element array. Each Exp
        // looks for a .res file as it is built, so folders analyzed earlier show as done.
        ArrayList<File> list = Experiment.getListOfFinalFolder(mainFolder);
        experiments = new Exp[list.size()];
        int i = 0;
        for (File file : list) {
             if (file.isDirectory()) {
                experiments[i] = new Exp(this, file, mainFolder);
                ++i;
            }
         }
        experiments = Arrays.copyOf(experiments, i);
        // The table is rebuilt from new Exp objects, which drops any names, descriptions or active
        // flags edited for the previous folder.
        setModel();
        refreshControls();
    }

    public void tabAction(int row, int col) {
        Integer choice = null;
        String message;
        // Column 3 holds the reset icon and column 4 the open-image icon; other columns do nothing
        // here. A reset makes that row forget its result file, which sets status 0 so the next run
        // analyzes it again. Opening an image first copies the table edits and current parameters
        // into the Exp, because getImage uses its name, directory and parameters. A null image is
        // ignored.
        switch (col) {
            case 3:
                message = "Do you want to reset this Experiment?";
                choice = JOptionPane.showConfirmDialog(new JFrame("Reset Experiment"), message, "Batch Mode", JOptionPane.YES_NO_OPTION);
                if (choice.equals(JOptionPane.YES_OPTION))
                    experiments[row].setResult(null);
                break;
            case 4:
                message = "Do you want to open the Image(s) associated with this Experiment?";
                choice = JOptionPane.showConfirmDialog(new JFrame("Open Image"), message, "Batch Mode", JOptionPane.YES_NO_OPTION);
                if (choice.equals(JOptionPane.YES_OPTION)) {
                    updateExperiments();
                    ImPlus imp = experiments[row].getImage();
                    if (imp != null)
                        imp.show();
                }
                break;
        }
    }

    public void startExperiment(int mode) {
        // The same start button also stops a run: a click while a worker is alive sets the flag,
        // and threadCompleted then ends the chain once the running step has written its result,
        // instead of starting the next step.
        if (analyzeThread != null && analyzeThread.isAlive()) {
            interrupted = true;
        }
        else {
            // A new run clears the stop flag and the Escape state and pulls the table edits into
            // every Exp. It takes one parameters snapshot for all of them and marks each active
            // row without a result as pending (status 4). Rows already done keep status 2, and
            // Exp.run skips them.
            interrupted = false;
            MJ.resetEscape();
            updateExperiments();
            this.mode = mode;
            parameters = getParameters();
            for (Exp experiment : experiments) {
                experiment.set(parameters);
                if (experiment.isAnalyzable())
                    experiment.setStatus(4); // pending
            }
            // Output is built before the chain starts, so its template comes from the same
            // snapshot as the experiments.
            outputs = new Output(this.mode, experiments, parameters);
            // Swaps the icon of the mode's button for the stop icon; resetStopButton restores it
            // when the chain ends or stops.
            setStopButton(this.mode);
            run(0);
        }
    }

    public void run(int index) {
        this.index = index;
        // An index below experiments.length runs that Exp; any other index runs outputs. Each step
        // gets a new NotifyingThread with this frame as listener, so threadCompleted can start the
        // next step.
        if (this.index < experiments.length)
            analyzeThread = new NotifyingThread(experiments[this.index]); 
        else
            analyzeThread = new NotifyingThread(outputs);
        analyzeThread.addListener(this); 
        analyzeThread.setPriority(Thread.NORM_PRIORITY);
        analyzeThread.start();
     }

    public void setStopButton(int mode) {
        // mode must be 0 to 4, the range of runModeButton. The icon is swapped only while the
        // frame is active.
        tempButton = runModeButton[mode];
        if (tempButton != null && active) {
            tempIcon = (ImageIcon) tempButton.getIcon();
            tempButton.setIcon(stop); 
        }
    }
    
    public void resetStopButton() {
        if (tempButton != null)
            tempButton.setIcon(tempIcon);
    }

    public void setStatus(int index, int status) {
        // Out-of-range indices are ignored.
        if (index >= 0 && index < experiments.length)
            experiments[index].setStatus(status);
    }

    public void outputs(int mode) {
         // Only modes above 1 produce output; mode 1 only analyzes. This reads the parameters
         // field, so a run must have started first.
         if (mode > 1) {
             Result resultBatch = new Result("Batch", MJ.getIcon("experiment"));
             for (Exp experiment : experiments) {
                 if (experiment.isActive())
                     resultBatch.add(experiment.getResult());
             }
             // The template is used only when TEMPLATE is true; otherwise null is passed to modes
             // 2 and 4. Mode 2 shows the batch result and applies the template, mode 3 only shows
             // it, with the flag true, and mode 4 only applies the template.
             Template template = parameters.getB("TEMPLATE", false) ? (Template) parameters.get("RESULT_TEMPLATE") : null;
             switch (mode)
             {
                 case 2:
                     resultBatch.show(false);
                     resultBatch.setTemplate(template);
                     break;
                 case 3:
                     resultBatch.show(true);
                     break;
                 case 4:
                     resultBatch.setTemplate(template);
                     break;
             }
         }
    }

    public void setModel() {
        // The heading comes from the Exp objects, which all return the same array. With no
        // experiments it stays null, and setModel(data, heading) makes an empty column list.
        Object[][] data = new Object[experiments.length][];
        String[] heading = null;
        for (int i = 0; i < experiments.length; ++i) {
            data[i] = experiments[i].getModel();
            heading = experiments[i].getHeading();
        }
        setModel(data, heading);
    }

    public void updateModel() {
        // Writes each Exp's current values into the existing model cell by cell instead of
        // replacing the model, so the column widths set by setModel are kept. Rows or columns
        // beyond the model's size are skipped. Null entries are skipped too; they occur while
        // setExperimentList is still filling a new array and each new Exp's status change calls
        // back here.
        if (experiments != null) {
            TableModel model = jTableExperiment1.getModel();
            if (model != null) {
                int nRow = model.getRowCount();
                int nCol = model.getColumnCount();
                for (int i = 0; i < experiments.length; ++i) {
                    if (experiments[i] != null) {
                        if (i < nRow) {
                            Object[] values = experiments[i].getModel();
                            for (int j = 0; j < values.length; ++j) {
                                if (j < nCol) {
                                    model.setValueAt(values[j], i, j);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void setModel(Object[][] data, String[] columnsNames) {
        if (columnsNames == null) {
            // Without headings, one empty name is made per column of the first row, or none when
            // data is empty.
            columnsNames = new String[data.length > 0 ? data[0].length : 0];
            Arrays.fill(columnsNames, "");
        }
        // Column types match Exp.getModel: columns 1 and 2 hold text, column 5 a Boolean drawn as
        // a check box, and the rest icons. Cells are editable while running is false.
        DefaultTableModel dm = new DefaultTableModel(data, columnsNames) {
            @Override
            public Class getColumnClass(int columnIndex) {
                switch (columnIndex) {
                    case 1:
                        return String.class;
                    case 2:
                        return String.class;
                    case 5:
                        return Boolean.class;
                    default:
                        return ImageIcon.class;
                }
            }
            
            @Override
            public boolean isCellEditable(int row, int column) {
                return !running;
            }
        };
        jTableExperiment1.setModel(dm);
        jTableExperiment1.setRowHeight(20);
        TableColumnModel columnModel = jTableExperiment1.getColumnModel();
        // Widths are set only when the model has columns. They assume the six columns of
        // Exp.getModel, and an empty model skips them.
        if (columnModel.getColumnCount() > 0) {
             columnModel.getColumn(0).setMaxWidth(30);
             columnModel.getColumn(3).setMaxWidth(20);
             columnModel.getColumn(4).setMaxWidth(20);
             columnModel.getColumn(5).setMaxWidth(20);
        }
    }

    public Object[][] getModel() {
        // Returns a copy of every cell of the table as it stands now, user edits included.
        TableModel model = jTableExperiment1.getModel();
        int nRow = model.getRowCount();
        int nCol = model.getColumnCount();
        Object[][] values = new Object[nRow][nCol];
        for (int i = 0; i < nRow; ++i)
            for (int j = 0; j < nCol; ++j)
                values[i][j] = model.getValueAt(i, j);
        return values;
    }

    public void updateExperiments() {
        if (experiments != null) {
            if (experiments.length > 0) {
                Property parameters = getParameters();
                TableModel model = jTableExperiment1.getModel();
                int nRow = model.getRowCount();
                int nCol = model.getColumnCount();
                // Copies each table row back into the Exp at the same index, which picks up edited
                // names, descriptions and active check boxes. Every Exp gets the same current
                // parameters. The row count comes from the table, which setModel built from
                // experiments, so the two must keep the same length.
                for (int i = 0; i < nRow; ++i) {
                    Object[] values = new Object[nCol];
                    for (int j = 0; j < nCol; ++j)
                        values[j] = model.getValueAt(i, j);
                    experiments[i].setModel(values);
                    experiments[i].set(parameters);
                }
            }
        }
    }
    
    /** Displays this batch window inside a new frame */
    public void display() {
        // Adding this frame's content pane to the new frame moves it there, because a Swing
        // component has only one parent; this frame no longer shows it.
        JFrame fr = new JFrame();
        fr.getContentPane().add(getContentPane());
        fr.pack();
        fr.setTitle("MicrobeJ Batch Mode");
        fr.setResizable(false);
        fr.setIconImage(MJ.getIcon("icone").getImage());
        fr.setVisible(true);
    }
   
    /**
     * Collects the results of the active experiments once the batch has run.
     */
    public class Output implements Runnable {
        
        /**
         * New Result for each run, filled in run().
         */
        private final Result result;
        private final Exp[] experiments;
        private final int mode;
        private final Template template;
       
        /**
         * Keeps the experiments array itself, so run() sees the result each Exp holds once the
         * chain reaches this step. The template is fixed here and is null unless TEMPLATE is true.
         */
        public Output(int mode, Exp[] experiments, Property parameters) {
            this.mode = mode;
            result = new Result("Batch", MJ.getIcon("experiment"));
            this.experiments = experiments;
            template = parameters.getB("TEMPLATE", false) ? (Template) parameters.get("RESULT_TEMPLATE") : null;
        }

        @Override
        public void run() {
            // Mode 1 makes no output. getResult loads each active row's .res file and gives null
            // when there is none; that null is added as is.
            if (mode > 1) {
                for (Exp experiment : experiments) {
                    if (experiment.isActive())
                        result.add(experiment.getResult());
                }
                switch (mode) {
                    case 2:
                        result.show(false);
                        result.setTemplate(template);
                        break;
                    case 3:
                        result.show(true);
                        break;
                    case 4:
                        result.setTemplate(template);
                        break;
                }
            }
        }
    }

    /**
     * One experiment folder of the batch.
     * Status: 0 none, 1 in progress, 2 done, 3 error, 4 pending.
     */
    public class Exp implements Runnable {
        private final File file;
        private final String directory;
        /**
         * The .res file of this folder, or null; done is true only while it is set and exists on
         * disk.
         */
        private File result;
        private boolean done, active;
        /**
         * name and description are shown and edited in the table and passed to the analysis;
         * savingName is set alongside them in the constructor.
         */
        private String name, savingName, description;
        private int status;
        /**
         * Stays null until set() is called; run and getImage pass it on as is.
         */
        private Property parameters;
        private final BatchJ parent;

        public Exp(BatchJ parent, File file, String commonPath) {
            this.parent = parent;
            this.file = file;
            this.directory = file.getPath();
            // The folder path minus the common path gives the name and description. With
            // commonPath /data/ and folder /data/strainA/day1/pos2, the rest is strainA/day1/pos2,
            // so name is strainA and description, also savingName, is day1.pos2. A folder one
            // level deep, such as /data/strainA, leaves no separator, so name is strainA and
            // description is empty.
            String subString = directory.replace(commonPath, "");
            if (subString.contains(File.separator)) {
                name = subString.substring(0, subString.indexOf(File.separator));
                description = subString.substring(subString.indexOf(File.separator) + 1, subString.length()).replace(File.separator, ".");
                savingName = description;
            }
            else {
                name = file.getName();
                description = "";
                savingName = name;
            }
            active = true;
            done = false;
            status = 0;
            // Starts with status 0, then adopts any .res file found, which makes it an analyzed
            // row with status 2.
            checkResult();

        }

        public final void checkResult() {
            if (file != null && file.isDirectory()) {
                // Takes the first plain file whose name ends in .res, in the order listFiles
                // returns them. If none is found, the result stays as it was.
                for (File fileResult : file.listFiles()) {
                    if (fileResult.isFile()) {
                        if (fileResult.getName().endsWith(".res")) {
                            setResult(fileResult);
                            break;
                        }
                    }
                }
            }
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return this.description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            // status must be 0 to 4 because getModel indexes statusIcon with it. Every change
            // rewrites all rows of the table through the parent.
            this.status = status;
            if (parent != null)
                parent.updateModel();
        }

        private void setResult(File result) {
            // A null file, or one that does not exist, counts as not analyzed: status 0, and an
            // active row becomes analyzable again. Both reset actions rely on this by passing
            // null; the file itself is not touched.
            this.result = result;
            done = result != null && result.exists();
            setStatus(done ? 2 : 0);
        }

        public ImPlus getImage() {
            return Experiment.getImage(this.name, this.directory, parameters);
        }

        public Result getResult() {
            // Loads the result from disk on every call and returns null when there is no file or
            // it has been removed.
            if (result != null && result.exists())
                return Result.load(result.getPath());
            return null;
        }

        public boolean isAnalyzable() {
            // Only active rows without an existing result are marked pending at start and analyzed
            // by run().
            return active && !isAnalyzed();
        }

        public boolean isActive() {
            return active;
        }

        public boolean isAnalyzed() {
            return done;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public String getDirectory() {
            return directory;
        }

        public void setModel(Object[] model) {
            // Reads back the editable columns 1, 2 and 5 in the layout getModel writes; the status
            // and icon columns are ignored.
            name = (String)model[1];
            description = (String)model[2];
            active = (boolean)model[5];
        }

        public Object[] getModel() {
            Object[] model = new Object[6];
            // status selects the icon, so it must stay within 0 to 4.
            model[0] = statusIcon[status];
            model[1] = name;
            model[2] = description;
            model[3] = resetIcon;
            model[4] = openImage;
            model[5] = active;
            return model;
        }

        public String[] getHeading() {
            return new String[] {"", "Name", "Description", "", "", ""};
        }

        public void set(Property parameters) {
            this.parameters = parameters;
        }

        @Override
        public void run() {
            // Inactive or already analyzed rows return at once, so the batch chain still passes
            // through them. Otherwise status goes to 1 and the old result is dropped, so getResult
            // yields null until runAndFlush returns. The file returned then sets the final status:
            // 2 if it exists, 0 otherwise.
            if (isAnalyzable()) {
                setStatus(1);
                result = null;
                setResult(Experiment.runAndFlush(name, description, directory, parameters));
            }
        }

        @Override
        public String toString() {
            return directory;
        }
    }

    /** This method is called from within the constructor to
     * initialize the form components.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        OpenParameters = new javax.swing.JButton();
        SaveParameters = new javax.swing.JButton();
        SaveAsParameters = new javax.swing.JButton();
        StartResult = new javax.swing.JButton();
        reAnalyze = new javax.swing.JButton();
        StartDisplay = new javax.swing.JButton();
        StartTemplate = new javax.swing.JButton();
        PanelParameters = new javax.swing.JButton();
        jLabelLoading = new javax.swing.JLabel();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jPanel3 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableExperiment1 = new javax.swing.JTable();
        PathFolder = new javax.swing.JTextField();
        OpenFileFolder = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jLayeredLogPanel = new javax.swing.JLayeredPane();
        cbLog1 = new javax.swing.JCheckBox();
        jLabel49 = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Batch Experiment");
        setIconImages(null);

        OpenParameters.setToolTipText("Loads existing parameters.");
        OpenParameters.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                OpenParametersActionPerformed(evt);
            }
        });

        SaveParameters.setToolTipText("Saves parameters at the current path.");
        SaveParameters.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SaveParametersActionPerformed(evt);
            }
        });

        SaveAsParameters.setToolTipText("Saves parameters at the specified path.");
        SaveAsParameters.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SaveAsParametersActionPerformed(evt);
            }
        });

        StartResult.setToolTipText("Analyzes active experiments and displays Results");

        reAnalyze.setToolTipText("Reset Experiment(s)");
        reAnalyze.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                reAnalyzeActionPerformed(evt);
            }
        });

        StartDisplay.setToolTipText("Analyzes active experiments");
        StartDisplay.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                StartDisplayActionPerformed(evt);
            }
        });

        StartTemplate.setToolTipText("Analyzes active experiments and displays outputs");
        StartTemplate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                StartTemplateActionPerformed(evt);
            }
        });

        PanelParameters.setToolTipText("Saves parameters at the specified path.");
        PanelParameters.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                PanelParametersActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(OpenParameters, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(SaveParameters, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(SaveAsParameters, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(PanelParameters, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabelLoading, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(42, 42, 42)
                .addComponent(reAnalyze, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(StartDisplay, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(StartTemplate, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(StartResult, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(OpenParameters, javax.swing.GroupLayout.DEFAULT_SIZE, 25, Short.MAX_VALUE)
                    .addComponent(SaveParameters, javax.swing.GroupLayout.DEFAULT_SIZE, 25, Short.MAX_VALUE)
                    .addComponent(SaveAsParameters, javax.swing.GroupLayout.DEFAULT_SIZE, 25, Short.MAX_VALUE)
                    .addComponent(StartResult, javax.swing.GroupLayout.DEFAULT_SIZE, 25, Short.MAX_VALUE)
                    .addComponent(StartTemplate, javax.swing.GroupLayout.DEFAULT_SIZE, 25, Short.MAX_VALUE)
                    .addComponent(StartDisplay, javax.swing.GroupLayout.DEFAULT_SIZE, 25, Short.MAX_VALUE)
                    .addComponent(reAnalyze, javax.swing.GroupLayout.DEFAULT_SIZE, 25, Short.MAX_VALUE)
                    .addComponent(PanelParameters, javax.swing.GroupLayout.DEFAULT_SIZE, 25, Short.MAX_VALUE)
                    .addComponent(jLabelLoading, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jScrollPane1.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(204, 204, 204)));

        // Placeholder model; the constructor replaces it through setModel.
        jTableExperiment1.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane1.setViewportView(jTableExperiment1);

        PathFolder.setAutoscrolls(false);
        PathFolder.setMaximumSize(new java.awt.Dimension(6, 40));
        PathFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                PathFolderActionPerformed(evt);
            }
        });

        OpenFileFolder.setFont(new java.awt.Font("Tahoma", 0, 10));
        OpenFileFolder.setText("...");
        OpenFileFolder.setToolTipText("Selects the folder to be analyzed");
        OpenFileFolder.setMaximumSize(new java.awt.Dimension(45, 21));
        OpenFileFolder.setMinimumSize(new java.awt.Dimension(45, 21));
        OpenFileFolder.setPreferredSize(new java.awt.Dimension(45, 21));
        OpenFileFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                OpenFileFolderActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 339, Short.MAX_VALUE)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(PathFolder, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(2, 2, 2)
                        .addComponent(OpenFileFolder, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addGap(5, 5, 5))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(OpenFileFolder, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(PathFolder, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 372, Short.MAX_VALUE)
                .addGap(5, 5, 5))
        );

        // Tab index 0. The Log tab added next is index 1, which indexPanel, refreshMainPanels and
        // the change listener depend on.
        jTabbedPane1.addTab("Batch", jPanel3);

        javax.swing.GroupLayout jLayeredLogPanelLayout = new javax.swing.GroupLayout(jLayeredLogPanel);
        jLayeredLogPanel.setLayout(jLayeredLogPanelLayout);
        jLayeredLogPanelLayout.setHorizontalGroup(
            jLayeredLogPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 339, Short.MAX_VALUE)
        );
        jLayeredLogPanelLayout.setVerticalGroup(
            jLayeredLogPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 371, Short.MAX_VALUE)
        );

        cbLog1.setToolTipText("Enables or disables the Particles detection.");
        cbLog1.setMargin(new java.awt.Insets(0, 0, 0, 0));
        cbLog1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbLog1ActionPerformed(evt);
            }
        });

        jLabel49.setFont(new java.awt.Font("Tahoma", 1, 14));
        jLabel49.setText("Log");

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jLayeredLogPanel)
                        .addGap(5, 5, 5))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabel49)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cbLog1)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
            )
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(cbLog1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel49, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLayeredLogPanel)
                .addGap(5, 5, 5))
        );

        jTabbedPane1.addTab("Log", jPanel2);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jTabbedPane1))
                .addGap(5, 5, 5))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jTabbedPane1)
                .addGap(2, 2, 2)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void SaveParametersActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_SaveParametersActionPerformed
        // Writes only to MJ.INI_PATH, not to currentPath, so it changes the settings the next
        // BatchJ opens with.
        getParameters().store(MJ.INI_PATH);
    }//GEN-LAST:event_SaveParametersActionPerformed

    private void OpenParametersActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_OpenParametersActionPerformed
        FileDialog fd = new FileDialog(IJ.getInstance(), "Open Settings", FileDialog.LOAD);
        fd.setVisible(true);
        if (fd.getFile() != null) {
            String filepath = fd.getDirectory() + fd.getFile();
            // Only .ini and .xml files, in any letter case, are loaded; other picks and a
            // cancelled dialog change nothing. Loading also reloads the batch folder stored in the
            // file.
            if (filepath.toLowerCase().endsWith(".ini") || filepath.toLowerCase().endsWith(".xml")) {
                currentPath = filepath;
                setParameters(currentPath);
            }
        }
    }//GEN-LAST:event_OpenParametersActionPerformed

    private void SaveAsParametersActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_SaveAsParametersActionPerformed
        FileDialog fd = new FileDialog(IJ.getInstance(), "Save Settings", FileDialog.SAVE);
        fd.setVisible(true);
        if (fd.getFile() != null) {
            currentPath = fd.getDirectory() + fd.getFile();
            // Adds .xml when the chosen path has no dot, so settings becomes settings.xml.
            if (!currentPath.contains("."))
                currentPath += ".xml";
            Property parameters = getParameters();
            // The same parameters go to MJ.INI_PATH and to the chosen file.
            parameters.store(MJ.INI_PATH);
            parameters.store(currentPath);
            refreshControls();
        }
    }//GEN-LAST:event_SaveAsParametersActionPerformed

    private void StartTemplateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_StartTemplateActionPerformed
        startExperiment(4);
    }//GEN-LAST:event_StartTemplateActionPerformed

    private void EditBlank1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_EditBlank1ActionPerformed
    }//GEN-LAST:event_EditBlank1ActionPerformed

    private void PathFolderActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_PathFolderActionPerformed
        // Pressing Enter in the path field only refreshes the buttons. The table is rebuilt
        // through the folder chooser or loaded parameters, although getParameters still saves the
        // typed path.
        refreshControls();
    }//GEN-LAST:event_PathFolderActionPerformed

    private void OpenFileFolderActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_OpenFileFolderActionPerformed
        DirectoryChooser dc = new DirectoryChooser("Choose your directory");
        // DirectoryChooser returns null when cancelled, which leaves the list as it is.
        String dir = dc.getDirectory();
        if (dir != null)
            setExperimentList(dir);
    }//GEN-LAST:event_OpenFileFolderActionPerformed

    private void PanelParametersActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_PanelParametersActionPerformed
        // A new window is made only when none is showing. The same pParameters panel moves into
        // it, so its settings survive closing and reopening the window.
        if (parameterFrame == null || !parameterFrame.isShowing()) {
            parameterFrame = new JFrame();
            pParameters.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 0, 0));
            parameterFrame.getContentPane().add(pParameters);
            parameterFrame.pack();
            parameterFrame.setTitle("Batch Parameters");
            parameterFrame.setResizable(false);
            parameterFrame.setIconImage(MJ.getIcon("icone").getImage());
            parameterFrame.setVisible(true);
        }
    }//GEN-LAST:event_PanelParametersActionPerformed

    private void reAnalyzeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_reAnalyzeActionPerformed
        Integer choice;
        String message = "Do you want to reset all the Experiments?";
        choice = JOptionPane.showConfirmDialog(new JFrame("Reset Experiment"), message, "Batch Mode", JOptionPane.YES_NO_OPTION);
        if (choice.equals(JOptionPane.YES_OPTION)) {
            // Table edits are read first so the active check boxes decide which rows are reset;
            // inactive rows keep their results.
            updateExperiments();
            for (Exp experiment : experiments) {
                if (experiment.isActive())
                    experiment.setResult(null);
            }
        }
    }//GEN-LAST:event_reAnalyzeActionPerformed

    private void StartDisplayActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_StartDisplayActionPerformed
    	startExperiment(1);
    }//GEN-LAST:event_StartDisplayActionPerformed

    private void cbLog1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbLog1ActionPerformed
        // The check box state goes straight to MJ.initLog.
        MJ.initLog(cbLog1.isSelected());
    }//GEN-LAST:event_cbLog1ActionPerformed

    /**
     * Takes no arguments, so it is not a JVM entry point and is called directly. The Windows look
     * and feel fails where it is unavailable, and that failure only prints the trace. The window
     * is then shown on the event thread, reusing the instance MJ holds, which the constructor
     * registers, or creating one.
     */
    public static void main() {
        try {
            javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                BatchJ batch = MJ.getBatchJInstance() == null ? new BatchJ() : MJ.getBatchJInstance();
                batch.setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton OpenFileFolder;
    private javax.swing.JButton OpenParameters;
    private javax.swing.JButton PanelParameters;
    private javax.swing.JTextField PathFolder;
    private javax.swing.JButton SaveAsParameters;
    private javax.swing.JButton SaveParameters;
    private javax.swing.JButton StartDisplay;
    private javax.swing.JButton StartResult;
    private javax.swing.JButton StartTemplate;
    private javax.swing.JCheckBox cbLog1;
    private javax.swing.JLabel jLabel49;
    private javax.swing.JLabel jLabelLoading;
    private javax.swing.JLayeredPane jLayeredLogPanel;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JTable jTableExperiment1;
    private javax.swing.JButton reAnalyze;
    // End of variables declaration//GEN-END:variables
}
