package util;

/**
 * A Semaphore manages a set of permits. acquire blocks if no permits are
 * available, and otherwise takes one. release adds a permit, potentially
 * releasing a blocking acquirer. The main use of semaphores is to restrict the
 * number of threads that can access some (physical or logical) resource.
 * <p>
 * <b>Sample Usage.</b> Here is a class that uses a semaphore to control access
 * to a pool of items:
 * <pre>
 * class Pool {
 *   private final Semaphore available;

 *   public Pool(int MAX_AVAILABLE) {
 *     available = new Semaphore(MAX_AVAILABLE);
 *   }

 *   public Object getItem() throws InterruptedException {
 *     if (available.attempt(0)) {
 *       return getNextAvailableItem();
 *     } else {
 *       // still ok
 *       return null;
 *     }
 *   }

 *   public void putItem(Object x) {
 *     if (markAsUnused(x))
 *       available.release();
 *   }
 *   // Not a particularly efficient data structure; just for demo
 *   protected Object[] items = ...whatever kinds of items being managed
 *   protected boolean[] used = new boolean[MAX_AVAILABLE];

 *   protected synchronized Object getNextAvailableItem() {
 *     for (int i = 0; i < MAX_AVAILABLE; ++i) {
 *       if (!used[i]) {
 *         used[i] = true;
 *         return items[i];
 *       }
 *     }
 *     return null;
 *   }

 *   protected synchronized boolean markAsUnused(Object item) {
 *     for (int i = 0; i < MAX_AVAILABLE; ++i) {
 *       if (item == items[i]) {
 *         if (used[i]) {
 *           used[i] = false;
 *           return true;
 *         } else {
 *           return false;
 *         }
 *       }
 *     }
 *     return false;
 *   }
 * }

 * </pre>
 */

public class Semaphore implements Sync {
    /** Current number of available permits **/
    protected long permits_ = 0;

    /** Create a Semaphore with the indicated initial number of permits **/
    public Semaphore(long initial) {
        permits_ = initial;
    }

    /** 
     * @see util.Sync#acquire
     * Wait until a permit is available, and take one
     **/
    public void acquire() throws InterruptedException {
        // An interrupt that is already pending fails at once, before the lock is taken or a permit
        // is touched.
        if (Thread.interrupted()) throw new InterruptedException();
        synchronized (this) {
            try {
                // Re-checked after every wake-up, because another thread may have taken the permit
                // first.
                while (permits_ <= 0)
                    wait();
                --permits_;
            }
            catch (InterruptedException ex) {
                // This thread may have used up a notify meant for a permit; passing it on keeps
                // another waiter from sleeping past an available permit.
                notify();
                throw ex;
            }
        }
    }

    /** 
     * Wait at most msecs to obtain a permit 
     * @param msecs the time to wait in milliseconds.
     * @return true if acquired; false on timeout
     **/
    public boolean attempt(long msecs) throws InterruptedException {
        if (Thread.interrupted()) throw new InterruptedException();
        synchronized (this) {
            // A free permit is taken even when msecs is zero or negative; only the wait is
            // skipped.
            if (permits_ > 0) { // briefly prefer successful fast path over timed wait
                --permits_;
                return true;
            } else if (msecs <= 0) {
                return false;
            } else {
                try {
                    long waitTime = msecs;
                    long start = System.currentTimeMillis();
                    for (;;) {
                        wait(waitTime);
                        if (permits_ > 0) {
                            --permits_;
                            return true;
                        } else {
                            // Remaining time is measured from the start. Example: msecs 1000 and
                            // woken after 300 ms leaves 700 ms to wait.
                            waitTime = msecs - (System.currentTimeMillis() - start);
                            if (waitTime <= 0)
                                return false;
                        }
                    }
                }
                catch (InterruptedException ex) {
                    notify();
                    throw ex;
                }
            }
        }
    }

    /** Release a permit **/
    public synchronized void release() {
        ++permits_;
        // One notify per permit, so one waiter wakes.
        notify();
    }

    /** Release N permits **/
    public synchronized void release(long n) {
        // A negative n lowers the count and wakes no one.
        permits_ += n;
        for (long i = 0; i < n; ++i)
            notify();
    }

    /** Return the current number of available permits **/
    public synchronized long permits() {
        return permits_;
    }

}
