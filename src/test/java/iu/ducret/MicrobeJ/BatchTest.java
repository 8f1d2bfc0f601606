package iu.ducret.MicrobeJ;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.measure.ResultsTable;
import ij.text.TextWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Batch: the batch window on a folder holding two sub-folders of one image each, run as
 * its buttons run it (startExperiment), the chain of NotifyingThreads followed through
 * threadCompleted.
 */
public class BatchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each image goes in its own sub-folder named after it; res(name) is the result file expected
     * beside it.
     */
    File write(String name, double[]... rods) {
        File folder = new File(tmp.getRoot(), name);
        folder.mkdirs();
        File f = new File(folder, name + ".tif");
        // Converted to 16 bits without scaling, so the drawn values are kept.
        IJ.saveAsTiff(new ImagePlus(name, TestImages.rods(160, 80, rods).convertToShortProcessor(false)), f.getPath());
        return f;
    }

    File res(String name) {
        return new File(new File(tmp.getRoot(), name), name + ".res");
    }

    static ResultsTable table(String title) {
        return ((TextWindow) WindowManager.getWindow(title)).getResultsTable();
    }

    @Test
    public void twoFoldersGiveTwoResultFilesAndOneMergedResult() throws Exception {
        // Folder a holds an image of two rods, b one of three. The user opens an image of the
        // batch before opening the batch window, so the settings hold it.
        File a = write("a", new double[] {20, 20, 60, 20, 8}, new double[] {100, 50, 140, 50, 8});
        write("b", new double[] {20, 20, 60, 20, 8}, new double[] {20, 55, 60, 55, 8}, new double[] {100, 40, 140, 40, 8});
        ImagePlus imp = IJ.openImage(a.getPath());
        imp.show();
        Property p = TestImages.settings();
        // The folder chooser gives the folder with a trailing separator.
        p.set("BATCH_FOLDER", tmp.getRoot().getPath() + File.separator);
        // The stopped run's one step; then one step a folder, the done one skipped, and the Output
        // step that merges.
        final CountDownLatch steps = new CountDownLatch(4);
        // The last step to complete, kept so the test can join it before starting again.
        final Thread[] last = new Thread[1];
        BatchJ batch = new BatchJ() {
            boolean stopped;

            @Override
            public void threadCompleted(Thread thread) {
                super.threadCompleted(thread);
                last[0] = thread;
                steps.countDown();
            }

            // Stop, a second click on the running button, once the first folder is detected and
            // before its result file is written: the batch ends after that folder, whose file
            // stays whole; the next run does the other folder and the merge.
            @Override
            public void addStatus(Status status) {
                super.addStatus(status);
                // The flag makes the stop happen once; the second run's "Done" statuses must not
                // stop it again.
                if (status.getLabel().startsWith("Done") && !stopped) {
                    stopped = true;
                    startExperiment(3);
                }
            }
        };
        try {
            batch.setParameters(p);
            // One model row per sub-folder.
            assertEquals(2, batch.getModel().length);
            // the statuses in the Log tab, as its Log box does
            MJ.initLog(true);
            // Mode 3: run, then show the merged result in ImageJ ResultsTables.
            batch.startExperiment(3);
            // Polls until the stopped run's one step has completed.
            while (steps.getCount() == 4) {
                Thread.sleep(10);
            }
            // Joins that step so the restart does not come while the batch still runs, when a
            // start would act as a stop.
            last[0].join();
            batch.startExperiment(3);
            // Waits for the three remaining steps. The bound makes a batch that hangs fail the
            // test rather than block it.
            assertTrue(steps.await(120, TimeUnit.SECONDS));

            // Rods drawn per folder: two in a, three in b.
            int[] rods = {2, 3};
            String[] names = {"a", "b"};
            for (int i = 0; i < 2; i++) {
                assertTrue(res(names[i]).isFile());
                assertEquals(rods[i], Result.load(res(names[i]).getPath()).getSubResult("Bacteria").size());
            }
            for (Object[] row : batch.getModel()) {
                // Every folder's status icon shows it done, the one from the stopped run included.
                assertTrue(row[0].toString().endsWith("done.gif"));
            }
            // The merged tables: one Batch row per folder, and 2 + 3 = 5 bacteria rows, each
            // tagged with its folder in EXPERIMENT.
            assertEquals(2, table("Batch").size());
            ResultsTable bacteria = table("Bacteria");
            assertEquals(5, bacteria.size());
            int fromA = 0;
            for (int row = 0; row < bacteria.size(); row++) {
                fromA += bacteria.getStringValue("EXPERIMENT", row).equals("a") ? 1 : 0;
            }
            assertEquals(2, fromA);
        } finally {
            for (String title : new String[] {"Batch", "Bacteria"}) {
                // The tables may be missing if the test failed early. close(false) closes them
                // without a save prompt.
                if (WindowManager.getWindow(title) instanceof TextWindow) {
                    ((TextWindow) WindowManager.getWindow(title)).close(false);
                }
            }
            batch.dispose();
            MJ.initBatchJ(null);
            imp.close();
        }
    }

    /**
     * The batch goes on, or ends after a stop, only from threadCompleted: a step that is
     * interrupted, or one that fails, must still tell it.
     */
    @Test
    public void aNotifyingThreadTellsCompletionAfterAnInterruptOrAFailure() throws Exception {
        final List<String> events = new ArrayList<String>();
        ThreadListener listener = new ThreadListener() {
            public synchronized void threadStarted(Thread thread) {
                events.add("started");
            }

            public synchronized void threadCompleted(Thread thread) {
                events.add("completed");
            }

            public synchronized void threadInterrupted(Thread thread) {
                events.add("interrupted");
            }
        };
        // Released once run() has begun, so the interrupt lands in the sleep and not before it.
        final CountDownLatch running = new CountDownLatch(1);
        NotifyingThread step = new NotifyingThread(new Runnable() {
            public void run() {
                running.countDown();
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        });
        step.addListener(listener);
        step.start();
        running.await();
        step.interrupt();
        // The bounded join keeps a step that ignores the interrupt from blocking the test; isAlive
        // then fails it.
        step.join(10000);
        assertFalse(step.isAlive());
        // The interrupt is reported before completion, and completion still comes.
        assertEquals(Arrays.asList("started", "interrupted", "completed"), events);

        events.clear();
        NotifyingThread failing = new NotifyingThread(new Runnable() {
            public void run() {
                throw new IllegalStateException("no image");
            }
        });
        failing.addListener(listener);
        // The empty handler keeps the expected exception out of the default handler's output. Only
        // the listener's events are checked.
        failing.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
            }
        });
        failing.start();
        failing.join(10000);
        // A failure gives no "interrupted" event, but completion is still reported.
        assertEquals(Arrays.asList("started", "completed"), events);
    }
}
