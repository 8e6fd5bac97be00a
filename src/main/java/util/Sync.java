package util;

/**
 * Main interface for locks, gates, and conditions: what a Semaphore offers.
 **/
public interface Sync
{
    public void acquire() throws InterruptedException;

    /**
     * Waits at most msecs milliseconds; the result tells whether it acquired.
     */
    public boolean attempt(long msecs) throws InterruptedException;

    public void release();
}
