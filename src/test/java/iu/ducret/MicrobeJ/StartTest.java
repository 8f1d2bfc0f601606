package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.text.TextWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Start: the commands of plugins.config, run as ImageJ runs them, open their windows without an
 * exception, a message in ImageJ's log or an error in the windows' Log tab; the main window runs
 * the detection on the chosen image.
 */
public class StartTest {

    /**
     * The settings file of each test goes into this folder, which is removed after the test, so
     * runs don't share or keep settings.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Synchronized because the handler runs on whichever thread throws, often the event thread,
     * while the test thread reads the list.
     */
    private final List<Throwable> thrown = Collections.synchronizedList(new ArrayList<Throwable>());
    private Thread.UncaughtExceptionHandler previous;

    @Before
    public void setUp() {
        // Created only once per JVM; later tests reuse the running instance, and NO_SHOW keeps its
        // main window hidden.
        if (IJ.getInstance() == null) {
            new ImageJ(ImageJ.NO_SHOW);
        }
        // The main window reads and writes its settings here; the second start of the first test
        // relies on this file being written at closing.
        MJ.INI_PATH = new File(folder.getRoot(), "MicrobeJ.ini").getPath();
        previous = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from the event thread or worker threads are collected so
        // assertNothingThrown can fail the test, instead of only being printed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        if (IJ.getLog() != null) {
            // Empties the Log window so checkAndClose sees only what this test wrote.
            IJ.log("\\Clear");
        }
    }

    @After
    public void tearDown() throws Exception {
        // windows left open by a failure are closed, so the next start makes new ones
        for (Frame f : Frame.getFrames()) {
            // Only the three launcher windows are closed; isDisplayable skips those already
            // disposed.
            if ((f instanceof MicrobeJ || f instanceof BatchJ || f instanceof TrackJ) && f.isDisplayable()) {
                close(f);
            }
        }
        // Restored so later test classes keep the JVM's own handler.
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    /**
     * Lets the event thread run what is queued (layout, painting, invokeLater).
     */
    private static void settle() throws Exception {
        // Several rounds, because work run in one round can queue more; the pause lets other
        // threads post theirs.
        for (int i = 0; i < 3; i++) {
            SwingUtilities.invokeAndWait(() -> { });
            Thread.sleep(100);
        }
    }

    private static <T> T waitFor(Callable<T> condition) throws Exception {
        // 600 polls of 100 ms give up after about a minute and return null, which callers turn
        // into a failed assertion.
        for (int i = 0; i < 600; i++) {
            T t = condition.call();
            if (t != null) {
                return t;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Depth-first in component order, so get(0) is the first match in that order; nested
     * containers are searched too.
     */
    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /**
     * Closes the window as its close box does, so its closing code runs.
     */
    private static void close(Frame w) throws Exception {
        // Sent on the event thread; a WINDOW_CLOSING event runs the window listeners, which
        // dispose() alone would skip.
        SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
        settle();
    }

    private void assertNothingThrown(String title) {
        if (!thrown.isEmpty()) {
            StringWriter trace = new StringWriter();
            // Only the first collected throwable is reported.
            thrown.get(0).printStackTrace(new PrintWriter(trace));
            throw new AssertionError(title + ": " + trace);
        }
    }

    /**
     * getDeclaredField looks only in the object's own class, so a field declared in a superclass
     * is not found. Renaming the field breaks the test.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Runs the command as ImageJ does and returns the window of the given class it shows.
     */
    private static JFrame launch(String arg, Class<? extends JFrame> type) throws Exception {
        IJ.runPlugIn("iu.ducret.MicrobeJ.Launcher", arg);
        settle();
        for (Frame f : Frame.getFrames()) {
            // Disposed windows from earlier starts are not visible, so the new window is the one
            // returned.
            if (type.isInstance(f) && f.isVisible()) {
                return (JFrame) f;
            }
        }
        throw new AssertionError(arg + " shows no " + type.getSimpleName());
    }

    /**
     * Nothing was thrown, nothing written to ImageJ's log, no warning or error in the window's Log
     * tab; then the window is closed as by its close box.
     */
    private void checkAndClose(JFrame w) throws Exception {
        settle();
        for (Status s : logged(w)) {
            // Any entry whose type is not 0 fails, and the label is put in the message.
            assertEquals(w.getTitle() + " log: " + s.getLabel(), 0, s.getType());
        }
        assertNothingThrown(w.getTitle());
        String log = IJ.getLog();
        // getLog is null when no Log window exists, which counts as empty.
        assertTrue(w.getTitle() + " logged: " + log, log == null || log.trim().isEmpty());
        close(w);
        assertFalse(w.getTitle() + " still open", w.isDisplayable());
        assertNothingThrown(w.getTitle() + " closing");
    }

    /**
     * What the window's Log tab shows.
     */
    private static List<Status> logged(JFrame w) throws Exception {
        List<Status> statuses = new ArrayList<Status>();
        for (final LogPanel log : find(w.getContentPane(), LogPanel.class)) {
            // Refreshed on the event thread so the list shows the current entries before it is
            // read.
            SwingUtilities.invokeAndWait(() -> log.updatePanel());
            for (JList<?> list : find(log, JList.class)) {
                ListModel<?> m = list.getModel();
                for (int i = 0; i < m.getSize(); i++) {
                    statuses.add((Status) m.getElementAt(i));
                }
            }
        }
        return statuses;
    }

    private static List<String> tabs(JFrame w) {
        // The first tabbed pane in depth-first order. Throws if the window has none.
        JTabbedPane pane = find(w.getContentPane(), JTabbedPane.class).get(0);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < pane.getTabCount(); i++) {
            titles.add(pane.getTitleAt(i));
        }
        return titles;
    }

    @Test
    public void eachPluginsCommandOpensItsWindow() throws Exception {
        // Plugins, "label", class("arg") or class
        Pattern line = Pattern.compile("Plugins, \"([^\"]+)\", ([\\w.$]+)(?:\\(\"(\\w*)\"\\))?");
        // Read from the classpath root, the same plugins.config that ImageJ reads from the jar.
        BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/plugins.config"), "UTF-8"));
        List<String> launched = new ArrayList<String>();
        for (String s = in.readLine(); s != null; s = in.readLine()) {
            if (s.startsWith("#") || s.trim().isEmpty()) {
                continue;
            }
            Matcher m = line.matcher(s.trim());
            // Every line that is not a comment or blank must match the whole pattern once trimmed.
            assertTrue(s, m.matches());
            // ImageJ finds the class by this name (T_Project has its own test, TProjectTest)
            assertTrue(s, ij.plugin.PlugIn.class.isAssignableFrom(Class.forName(m.group(2)))
                    || ij.plugin.filter.PlugInFilter.class.isAssignableFrom(Class.forName(m.group(2))));
            if (m.group(2).equals(Launcher.class.getName())) {
                // For Launcher entries the menu label must equal the argument, and the test relies
                // on that when it launches by name.
                assertEquals(s, m.group(1), m.group(3));
                launched.add(m.group(3));
            }
        }
        in.close();
        // The order of the file is checked as well.
        assertEquals(Arrays.asList("MicrobeJ", "BatchJ", "TrackJ"), launched);

        // This path is not redirected to the temporary folder, so the test remembers whether the
        // file was there before.
        File trackIni = new File(TrackJ.INI_PATH);
        boolean trackIniBefore = trackIni.exists();

        // the second start reads the settings files the first one stored when it closed
        for (int start = 0; start < 2; start++) {
            JFrame w = launch("MicrobeJ", MicrobeJ.class);
            assertEquals("MicrobeJ", w.getTitle());
            assertEquals(Arrays.asList("Experiment", "Images", "Bacteria", "Maxima", "Templates", "Log"), tabs(w));
            checkAndClose(w);
            assertTrue(new File(MJ.INI_PATH).exists());

            w = launch("BatchJ", BatchJ.class);
            assertEquals("Batch", w.getTitle());
            assertEquals(Arrays.asList("Batch", "Log"), tabs(w));
            checkAndClose(w);

            w = launch("TrackJ", TrackJ.class);
            assertEquals("TrackJ v.2.1", w.getTitle());
            assertEquals(Arrays.asList("Experiment", "Images", "Detection", "Tracking", "Templates", "Log"), tabs(w));
            checkAndClose(w);
        }
        assertTrue(trackIni.exists());
        if (!trackIniBefore) {
            // Deleted only when this test created it.
            trackIni.delete();
        }
    }

    /**
     * The main window: with no image open, a run logs the error and shows no result; then choose
     * the image, tick the bacteria detection, click run: the results window; turn the run button
     * to the ImageJ ResultsTable and click it: one row per rod.
     */
    @Test
    public void theMainWindowRunsTheDetectionOnTheChosenImage() throws Exception {
        final JFrame none = launch("MicrobeJ", MicrobeJ.class);
        // Private fields read by reflection.
        final JButton run = (JButton) field(none, "StartButton");
        final JCheckBox tick = (JCheckBox) field(field(none, "panel"), "cbParticleDetection");
        SwingUtilities.invokeAndWait(() -> {
            // doClick toggles the box, so it is clicked only when a stored setting left it
            // unticked.
            if (!tick.isSelected()) {
                tick.doClick();
            }
            run.doClick();
        });
        // Waits until the button is enabled again and the log has an entry. Type, label and the
        // experiment's result are joined so that a single assertion checks all three.
        assertEquals("2 No Image found, result null", waitFor(() -> run.isEnabled() && !logged(none).isEmpty() ? logged(none).get(0).getType() + " "
                + logged(none).get(0).getLabel() + ", result " + field(field(none, "experiment"), "result") : null));
        close(none);
        // Rods on 160×80 with segments of 40, 30 and 40 px and width 8, so they are about 48, 38
        // and 48 px long.
        ImagePlus imp = TestImages.image("three rods", TestImages.rods(160, 80, new double[]{20, 20, 60, 20, 8},
                new double[]{20, 55, 50, 55, 8}, new double[]{100, 40, 140, 40, 8}));
        final JFrame w = launch("MicrobeJ", MicrobeJ.class);
        Object panel = field(w, "panel");
        final JCheckBox bacteria = (JCheckBox) field(panel, "cbParticleDetection");
        final JButton start = (JButton) field(w, "StartButton");
        // The first combo box of the image panel is taken as the image chooser.
        final JComboBox<?> images = find((Container) field(panel, "imagePanel"), JComboBox.class).get(0);
        // a click shows the results window
        SwingUtilities.invokeAndWait(() -> {
            // Chosen by title; TestImages.image shows the image so that ImageJ lists it.
            images.setSelectedItem("three rods");
            if (!bacteria.isSelected()) {
                bacteria.doClick();
            }
            // A failure here reaches the test wrapped in the InvocationTargetException of
            // invokeAndWait.
            assertTrue(start.isEnabled());
            start.doClick();
        });
        final JFrame results = waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                // Also waits for the start button to be enabled again, not only for the window to
                // appear.
                if (f instanceof ResultTreeFrame && f.isVisible() && start.isEnabled()) {
                    return (JFrame) f;
                }
            }
            return null;
        });
        assertNotNull("no results window", results);
        close(results);
        // turned by the wheel, it shows the ImageJ ResultsTable: one row per rod
        SwingUtilities.invokeAndWait(() -> {
            // One wheel notch (rotation 1, scroll amount 1) turns the button to the ResultsTable
            // output.
            start.dispatchEvent(new MouseWheelEvent(start, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 5, 5, 0, false,
                    MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
            start.doClick();
        });
        TextWindow table = waitFor(() -> WindowManager.getWindow("Bacteria") instanceof TextWindow && start.isEnabled()
                ? (TextWindow) WindowManager.getWindow("Bacteria") : null);
        assertNotNull("no Bacteria table", table);
        // One row per drawn rod.
        assertEquals(3, table.getResultsTable().size());
        table.close(false);
        // The Experiment table is closed as well when the run opened one.
        if (WindowManager.getWindow("Experiment") instanceof TextWindow) {
            ((TextWindow) WindowManager.getWindow("Experiment")).close(false);
        }
        // With changes cleared, closing asks nothing.
        imp.changes = false;
        imp.close();
        checkAndClose(w);
        // the settings stored at closing, with the chosen image, are read back at the next start
        Property saved = Property.load(MJ.INI_PATH);
        assertTrue(saved.getB("DETECTION_BACTERIA"));
        assertNotNull(saved.getImage());
    }
}
