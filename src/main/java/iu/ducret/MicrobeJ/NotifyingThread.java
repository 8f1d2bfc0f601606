package iu.ducret.MicrobeJ;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread running a Runnable that tells its listeners when it starts, when it is interrupted, and
 * when the work ends, interrupted or not, so that a chain of tasks (BatchJ) can go on or stop.
 */
public class NotifyingThread extends Thread {

    /**
     * Copy-on-write, so a listener added from another thread while run walks the list causes no
     * ConcurrentModificationException. A listener added after the start misses threadStarted.
     */
    private final CopyOnWriteArrayList<ThreadListener> listeners = new CopyOnWriteArrayList<ThreadListener>();

    public NotifyingThread(Runnable runnable) {
        super(runnable);
    }

    public void addListener(ThreadListener listener) {
        listeners.add(listener);
    }

    @Override
    public void run() {
        for (ThreadListener listener : listeners)
            listener.threadStarted(this);
        try {
            super.run();
        } finally {
            for (ThreadListener listener : listeners)
                listener.threadCompleted(this);
        }
    }

    // the listeners are told first, so they hear of the interrupt before the completion it brings
    @Override
    public void interrupt() {
        // These run on the thread that calls interrupt, not on this one.
        for (ThreadListener listener : listeners)
            listener.threadInterrupted(this);
        super.interrupt();
    }
}
