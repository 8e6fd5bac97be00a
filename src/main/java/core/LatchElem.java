/*
 * Keeps an open or closed flag guarded by the latch's own monitor. "open" sets it and wakes every
 * waiter, "reset" clears it, and "wait" returns TRUE at once when it is set; otherwise it blocks
 * in waitOpen, handing that to the current Task when there is one. Any other first argument throws
 * NotSupportedException.
 */
package core;

/**
 * A latch: tasks wait on it until it is opened.
 * params : ("open") | ("reset") | ("wait", optional timeout in ms)
 * "wait" gives TRUE when the latch is open, FALSE when the timeout ran out.
 */
public class LatchElem extends OperationElem
{
    /**
     * Read and written only while holding this latch's monitor; a new latch starts closed.
     */
    private boolean _open = false;


    public Element eval( Element parent, ListElem params )
    {
        String op = params.getChild( 0 ).stringValue();

        if( op.equals( "open" ) )
        {
            synchronized( this )
            {
                _open = true;
                notifyAll();
            }
            return BooleanElem.TRUE;
        }
        else if( op.equals( "reset" ) )
        {
            synchronized( this )
            {
                _open = false;
            }
            return BooleanElem.TRUE;
        }
        else if( op.equals( "wait" ) )
        {
            // A missing second argument gives 0, which waitOpen treats as no time limit.
            final long timeout = params.hasChild( 1 ) ? params.getChild( 1 ).intValue() : 0;

            // Checking under the lock first skips building and handing off a waiter when the latch
            // is already open.
            synchronized( this )
            {
                if( _open )
                    return BooleanElem.TRUE;
            }

            Task.Runnable waiter = new Task.Runnable()
            {
                public Object run()
                {
                    return waitOpen( timeout );
                }
            };

            // Transparently dispose of the core thread running the rule
            Task currentTask = Task.getCurrentTask();
            return (Element)( currentTask == null ? waiter.run() : currentTask.invokeBlockingResult( waiter ) );
        }

        throw new NotSupportedException( op + " is not supported by the LatchElem." );
    }


    private synchronized BooleanElem waitOpen( long timeout )
    {
        // The deadline is fixed once, so a wakeup that finds the latch still closed waits only for
        // the time left: with timeout 500 and a wakeup after 200 ms, it waits about 300 more.
        long end = System.currentTimeMillis() + timeout;
        try {
            while( !_open )
            {
                long left = end - System.currentTimeMillis();
                if( timeout != 0 && left <= 0 )
                    return BooleanElem.FALSE;
                wait( timeout == 0 ? 0 : left );
            }
        } catch( InterruptedException e ) {
            // An interrupted wait reports FALSE, the same as a timeout.
            return BooleanElem.FALSE;
        }
        return BooleanElem.TRUE;
    }

    public Object clone()
    {
        // A copy starts closed; neither the flag nor any waiters carry over.
        return new LatchElem();
    }

    public String toString()
    {
        return super.toString() + ": open = " + _open;
    }
}
