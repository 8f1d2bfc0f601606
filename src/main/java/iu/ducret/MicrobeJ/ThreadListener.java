package iu.ducret.MicrobeJ;

/**
 * Told by a NotifyingThread when it starts, when it is interrupted and when its work ends.
 */
public interface ThreadListener {

    void threadStarted(Thread thread);

    /**
     * Called for the end of the work; an interrupted thread is reported through its own call.
     */
    void threadCompleted(Thread thread);

    void threadInterrupted(Thread thread);
}
