/*
 * Passes bytes through to another stream while showing progress in a Swing ProgressMonitor scaled
 * 0 to 100. Each write adds to a running byte count, converts it into a percentage of the expected
 * length, and then checks for cancellation. If the user has cancelled, the write throws
 * InterruptedIOException carrying the bytes written so far. Closing closes the wrapped stream and
 * then the monitor.
 */
package iu.ducret.MicrobeJ;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.swing.JFrame;
import javax.swing.ProgressMonitor;

public class ProgressMonitorOutputStream extends FilterOutputStream {

    private ProgressMonitor monitor;
    private long count;
    private double maxCount;
    private boolean closeMonitor;
    private int percentCompleted;

    public ProgressMonitorOutputStream(final OutputStream out, Object message, double length) {
        super(out);
        // The monitor runs from 0 to 100, so updateMonitor reports percentages rather than byte
        // counts.
        this.monitor = new ProgressMonitor(new JFrame(), message, null, 0, 100);
        this.percentCompleted = 0;
        // The popup is considered after 50 ms, so short writes may finish without showing a
        // dialog.
        this.monitor.setMillisToDecideToPopup(50);
        this.monitor.setMillisToPopup(10);
        this.closeMonitor = true;
        this.maxCount = length;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count++;
        updateMonitor();
        if (monitor.isCanceled()) {
            InterruptedIOException e = new InterruptedIOException("Progress Canceled");
            e.bytesTransferred = (int) count;
            throw e;
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // The chunk is written before the cancel check, so the data that triggered the exception
        // has already reached the wrapped stream.
        out.write(b, off, len);
        count += len;
        updateMonitor();
        if (monitor.isCanceled()) {
            InterruptedIOException e = new InterruptedIOException("Progress Canceled");
            e.bytesTransferred = (int) count;
            throw e;
        }
    }

    public void updateMonitor() {
        // Rounds the share of length written, e.g. 250 of 1000 bytes gives 25, and only updates
        // the monitor when that whole percentage changes.
        int p = (int) Math.round(count / maxCount * 100.0);
        if (p != percentCompleted) {
            percentCompleted = p;
            monitor.setProgress(p);
        }
    }

    public boolean isCanceled() {
        return monitor.isCanceled();
    }

    @Override
    public void close() throws IOException {
        out.close();
        if (closeMonitor) {
            monitor.close();
        }
    }
}
