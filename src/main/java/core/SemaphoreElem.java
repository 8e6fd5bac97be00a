package core;

/**
 * SemaphoreElem is intended to act as a semaphore.
 * It can be used to coordinate threads such that some do operation A and others wait for the first to complete, do operation B and others to wait for that to complete, etc.
 */
public class SemaphoreElem extends OperationElem
{

    /**
     * _count is changed only while holding _mutex, so acquire and release never lose an update.
     */
    private int _count;
    private final Object _mutex = new Object();


    /**
     * params : ("release") | ("acquire", optional timeout in ms)
     */
    public Element eval( Element parent, ListElem params )
    {
        String op;

        // With no params, or an empty list, the semaphore returns itself instead of acting.
        try {
            op = params.getChild(0).stringValue();

        } catch (NullPointerException e) {
            return this;
        } catch (NoSuchElementException e) {
            return this;
        }

        Element result = null;

        if( op.equals( "release" ) )
        {
            // Release never blocks and always returns TRUE.
            incCount();
            return BooleanElem.TRUE;
        }
        else if( op.equals( "acquire" ) )
        {
            result = decCount(params);
        }
        else
        {
            throw new NotSupportedException( op + " is not supported by the SemaphoreElem." );
        }

        return result;
    }


    private void incCount()
    {
        synchronized (_mutex)
        {
            _count++;
            // One unit released wakes at most one waiter.
            _mutex.notify();
        }
    }


    private boolean tryDecCount()
    {
        synchronized (_mutex)
        {
            if (_count > 0)
            {
                _count--;
                return true;
            }
            return false;
        }
    }


    private BooleanElem decCount(final ListElem params)
    {
        final long startTime = System.currentTimeMillis();

        int timeout;
        try {
            Element o = params.getChild(1);
            // Timeout is in ms. A missing value, or 0, means wait without limit.
            timeout = o.intValue();
        } catch (NoSuchElementException e) {
            timeout = 0;
        }

        final long timeoutArg = timeout;

        BooleanElem result;

        // Fast path: the unit is taken without giving up the core thread.
        if (tryDecCount()) // We can succeed without notification
        {
            result = BooleanElem.TRUE;
        }
        else // Block/wait for notify
        {
            Task currentTask = Task.getCurrentTask();

            // Transparently dispose of the core thread running the rule
            result = (BooleanElem)currentTask.invokeBlockingResult( new Task.Runnable()
            {
                public Object run()
                {
                    synchronized (_mutex)
                    {
                        // The count is checked again under the lock, because a release may arrive
                        // between the fast path and here.
                        if (_count <= 0)
                        {
                            try {
                                while (true) {

                                    long timeout = 0;

                                    if (timeoutArg != 0)
                                    {
                                        // Remaining time is recomputed on every pass. For example,
                                        // with a 500 ms timeout and 200 ms elapsed, the wait is
                                        // 300 ms. Spurious wakeups, or another waiter taking the
                                        // unit first, simply loop.
                                        timeout = timeoutArg - (System.currentTimeMillis() - startTime);

                                        if (timeout <= 0) {

                                            return BooleanElem.FALSE;
                                        }
                                    }

                                    _mutex.wait(timeout);

                                    if( _count > 0)
                                    {
                                        // We have to have the lock to get here i.e. we are exclusive owners of it
                                        _count--;

                                        return BooleanElem.TRUE;
                                    }
                                }

                            } catch (InterruptedException e) {
                                // On interrupt the count is left unchanged and FALSE is returned.
                                return BooleanElem.FALSE;
                            }
                        }
                        else
                        {
                            _count--;
                            return BooleanElem.TRUE;
                        }
                    }
                }
            } );
        }

        return result;
    }


    public String toString()
    {
        return super.toString() + ": count = " + _count;
    }


    // A copy has its own count and lock.
    public Object clone()
    {
        // A copy has its own count and lock. Waiters on the original are not shared.
        return new SemaphoreElem(_count);
    }


    public SemaphoreElem()
    {
        this(0);
    }


    public SemaphoreElem(int i)
    {
        _count = i;
    }
}
