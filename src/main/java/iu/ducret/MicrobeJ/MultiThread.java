package iu.ducret.MicrobeJ;

/**
 * A set of threads, one per processor, that start and are joined together. The caller fills
 * threads before startAndJoin; interrupt stops them all and is remembered.
 */
public class MultiThread {

    public final Thread[] threads;
    /**
     * Volatile, so that worker threads polling isInterrupted see the flag set from another thread.
     */
    private volatile boolean interrupted;

    public MultiThread() {
        // One slot per processor. Every slot must hold a thread before startAndJoin, or start
        // throws NullPointerException.
        threads = new Thread[Runtime.getRuntime().availableProcessors()];
        interrupted = false;
    }

    public void startAndJoin() {
        for (Thread thread : threads)
            thread.start();
        try {
            // Joining begins only after every thread has started, so they all run together.
            for (Thread thread : threads)
                thread.join();
        } catch (InterruptedException e) {
            // The waiting thread was interrupted: the workers are stopped too.
            interrupt();
            // The interrupt status is set again so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public void interrupt() {
        interrupted = true;
        for (Thread thread : threads)
            thread.interrupt();
    }

    public boolean isInterrupted() {
        return interrupted;
    }
}
