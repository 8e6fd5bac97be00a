package core;

import java.util.Hashtable;

import logging.Severity;
import logging.log;

/**
 * A unit of work that runs a named rule with its params on a core thread from the TaskScheduler.
 * The scheduler orders Tasks by compareTo.
 */
public class Task implements Comparable
{
    public interface Runnable
    {
        Object run();
    }


    public static Runnable NoopRunnable = new Runnable()
    {
        public Object run() {
            return null;
        }
    };

    /**
     * A higher value is scheduled earlier (see compareTo).
     */
    public static int HIGH_CORE_PRIORITY   = 6;
    public static int NORMAL_CORE_PRIORITY = 4;
    public static int LOW_CORE_PRIORITY    = 2;
    public static int LOWEST_CORE_PRIORITY = 0;

    private static long _idGenerator = 0;

    // So scheduler knows if Task has been keeping a thread running
    private  boolean _isFirstReschedule = true;
    /**
     * The first run() executes the rule. Later runs resume a Task blocked in invokeBlockingResult.
     */
    private  boolean _isFirstRun = true;

    private String   _ruleName;
    private ListElem _params;

    // Handshaking object to make this Task and its actual thread
    // synchronize
    private Object _blockSync  = new Object();

    private Object _resultSync = new Object();
    private Element  _result   = null;
    private ObjectStoreException _exception = null;

    // used to break ties with _priority
    long _uniqueID;

    private Hashtable _attributes = null;

    // Tasks with identical priority values should just be FIFO
    private int  _priority = NORMAL_CORE_PRIORITY;


    public void start()
    {
        TaskScheduler.getInstance().schedule( this );
    }


    public void yield()
    {
        // Ensure we don't yield if we're in a core thread without
        // enough Tasks to hand the core thread over to another Task
        if( TaskScheduler.getInstance().getTaskQueueSize() > 0 ){
            // Only hands over when other Tasks are queued; otherwise the core thread would sit
            // idle. This acts on the current Task, not necessarily this one.
            getCurrentTask().invokeBlockingResult( NoopRunnable );
        }

    }


    public void sleep(final long millis)
    {
        // Sleeps outside the core thread, so other Tasks run meanwhile. An interrupt just ends the
        // sleep early.
        getCurrentTask().invokeBlockingResult( new Runnable()
        {
            public Object run()
            {
                try
                {
                    Thread.currentThread().sleep( millis );
                }
                catch( Exception e ){}

                return null;
            }
        }
                                               );
    }


    /**
     * Runs blocking code after giving up the core thread, then reschedules this Task and waits
     * until the scheduler resumes it. Throwables from code are logged and swallowed; the result is
     * then null.
     */
    public Object invokeBlockingResult( Runnable code )
    {
        TaskScheduler.getInstance()._currentTask = null;

        // Ask scheduler to assign core thread to another Task
        TaskScheduler.getInstance().requestThread();

        Object result = null;
        try
        {
            result = code.run();
        }
        catch( Throwable e )
        {
            log.dump("core.task", Severity.CRITICAL, "Exception in invokeBlockingResult() running runnable", e);
        }

        try
        {
            // schedule is called while holding _blockSync. The resuming notifyAll in run() needs
            // the same lock, so it cannot fire before wait() releases it.
            synchronized( _blockSync )
            {
                // The priority is raised by one only on the first block; later blocks do not raise
                // it further.
                if( _isFirstReschedule )
                {
                    // We boost priority of a Task that has been
                    // awarded a thread to ensure its fast
                    // reschedulability
                    _priority++;
                    _isFirstReschedule = false;
                }

                // reschedule
                TaskScheduler.getInstance().schedule( this );

                // Let the thread go
                _blockSync.wait();
            }
        }
        catch( InterruptedException e )
        {
        }
        finally
        {
            // Restores this Task as current, even if the wait was interrupted.
            TaskScheduler.getInstance()._currentTask = this;
        }

        return result;
    }


    public void invokeBlocking( final java.lang.Runnable code )
    {
        invokeBlockingResult( new Runnable()
        {
            public Object run()
            {
                code.run();
                return null;
            }
        }
                                               );
    }


    ////////////////////////
    // For the TaskScheduler
    ////////////////////////

    public static Task getCurrentTask()
    {
        return TaskScheduler.getInstance().getCurrentTask();

    }

    // Called only by TaskScheduler
    // Return true if we unblocked a Task
    boolean run()
    {
        boolean resumed = false;
        if( _isFirstRun )
        {
            // Add ourself to currently-running list
            TaskScheduler.getInstance()._currentTask = this;
            TaskScheduler.getInstance()._runningTasks.add( this );

            _isFirstRun = false;

            try
            {
                // The result is externalized with a null parent and stored, which wakes getResult
                // callers.
                Element result = ObjectStore.callRule( _ruleName, _params ).externalize( null );
                setResult( result );
            }
            catch( ObjectStoreException e )
            {
                setException( e );
            }
            catch( Exception e )
            {
                log.dump("core.task", Severity.ERROR, "Exception executing rule " + _ruleName, e );
                setException( new ObjectStoreException( "Exception executing " + _ruleName, e ) );
            }
            catch( Error e )
            {
                log.dump("core.task", Severity.CRITICAL, "Error executing rule " + _ruleName, e );
                // An Error is recorded for waiters, a replacement core thread is requested, and
                // the Error is rethrown to end this thread.
                setException( new ObjectStoreException( "Exception executing " + _ruleName, e ) );

                // give our thread to another Task
                TaskScheduler.getInstance().requestThread();

                throw e;
            }
            finally
            {
                // Runs whatever the outcome, so a finished Task is never left listed as running.
                TaskScheduler.getInstance()._runningTasks.remove( this );
                TaskScheduler.getInstance()._currentTask = null;
            }
        }
        else
        {
              // Resumes the Task blocked in invokeBlockingResult and releases the core-thread slot
              // it was granted.
              synchronized( _blockSync )
              {
                  // unblock code
                  _blockSync.notifyAll();
                  // Grant thread to this Task, remembering to free
                  // this scheduler resource later
                  TaskScheduler.getInstance().releaseThread();
                  resumed = true;
              }
        }
        return resumed;
    }

    void setResult( Element e )
    {
        synchronized( _resultSync )
        {
            _result = e;
            _resultSync.notifyAll();
        }
    }

    void setException( ObjectStoreException e )
    {
        synchronized( _resultSync )
        {
            _exception = e;
            _resultSync.notifyAll();
        }
    }

    ////////////////////////
    // General purpose API
    ////////////////////////

    // Blocking
    public Element getResult() throws ObjectStoreException
    {
        try
        {
            synchronized( _resultSync )
            {
                // The loop guards against spurious wakeups. An interrupt returns early, possibly
                // with a null result and no exception.
                while( _result == null && _exception == null )
                {
                    _resultSync.wait();
                }
            }
        }
        catch( InterruptedException e )
        {
        }

        if( _exception != null )
            throw _exception;

        return _result;
    }

    public boolean isDone()
    {
        // Read without the lock, so the result may be seen slightly late.
        return _result != null || _exception != null;
    }

    public String toString()
    {
        // Requires non-null params.
        return "Task("+_isFirstRun+"): " + _ruleName + ": " + _params.print( "params" );
    }

    public int getPriority()
    {
        return _priority;
    }

    public long getUniqueID()
    {
        return _uniqueID;
    }

    public boolean isFirstRun()
    {
        return _isFirstRun;
    }

    /**
    * Compares tasks first by priority, then by their unique ID.
    * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
    */
    public int compareTo( Object o )
    {
        // Return < 0 if we want to come first
        if( _priority > ((Task)o).getPriority() )
            return -1;
        if( _priority < ((Task)o).getPriority() )
            return 1;
        if( _uniqueID < ((Task)o).getUniqueID() )
            return -1;
        if( _uniqueID > ((Task)o).getUniqueID() )
            return 1;
        return 0;
    }

    public Object addAttribute( String key, Object value )
    {
        // The table is created on first add. Lookups and removals before that return null.
        if( _attributes == null )
            _attributes = new Hashtable();

        return _attributes.put( key, value );
    }


    public Object removeAttribute( String key )
    {
        if( _attributes == null )
            return null;

        return _attributes.remove( key );
    }

    public Object getAttribute( String key )
    {
        if( _attributes == null )
            return null;

        return _attributes.get( key );
    }


    public Task( String rulename, final ListElem params )
    {
        this( rulename, params, NORMAL_CORE_PRIORITY );
    }


    public Task( String rulename, ListElem params, int priority )
    {
        _ruleName = rulename;
        _params = params;
        _priority = priority;

        // create unique id
        synchronized (getClass())
        {
            _uniqueID = _idGenerator++;
        }
    }
}
