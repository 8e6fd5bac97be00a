package conduits;

import java.util.Hashtable;
import java.util.TreeSet;

import logging.Severity;
import logging.log;

import util.Parameter;

/**
 * General purpose user mode scheduler class. Uses Java threads to
 * execute scheduled routines.
 */

public class VisitorScheduler
{
  /**
   * Lower values run first; equal priorities run in scheduling order.
   */
  public static int SYSTEM_PRIORITY = 100;
  public static int HIGHER_PRIORITY = 300;
  public static int HIGH_PRIORITY   = 500;
  public static int NORMAL_PRIORITY = 700;
  public static int LOW_PRIORITY    = 900;

  /**
   * Schedules a Visitor to be processed at some time in the future.
   * 
   * @param vi A Visitor object
   * @param priority An integer representing a Visitor's priority
   */
  public void schedule(Visitor vi, int priority)
  {
    synchronized (_sync) {
      // The ID is increased under _sync, so each entry is distinct. Ties therefore run first in,
      // first out and never compare equal in the TreeSet.
      PrioritizedVisitor pv = new PrioritizedVisitor(priority, vi, 
						     _nextUniqueID++);
      // One map entry per visitor: scheduling it again replaces the entry, so unschedule reaches
      // only the latest queued copy.
      _pvisitors.put(vi, pv);
      _visitorQueue.add(pv);
      _sync.notifyAll();
    }
  }

  /**
   * Unschedules a visitor. Will fail if the Visitor already started executing.
   */
  public boolean unschedule(Visitor vi)
  {
    synchronized (_sync) {
      PrioritizedVisitor pv = (PrioritizedVisitor) _pvisitors.remove(vi);
      // False if the visitor was never scheduled or the scheduler thread has already taken it.
      return pv != null && _visitorQueue.remove(pv);
    }
  }

  /**
   * Gets the singleton instance of this class
   */
  public static VisitorScheduler getInstance()
  {
    return _instance;
  }
  
  /**
   * Made for some quick Testing of VisitorScheduler stuff 
   */
  public static void main(String[] args)
  {
    Runnable r = new Runnable() {
      public void run()
      {
	System.out.println("---Test!---");
      }
    };

    try {
      // allow Schedule Thread to Process earlier Vistors
      while (true) {
	Thread.currentThread().sleep(1000);
      }
    } catch (InterruptedException e) {
      System.out.println(e);
    }
  }

  // ------------ Private Section  -----------------

  private static class SchedulerThread extends Thread
  {
    public void run()
    {
      for(;;) {
	PrioritizedVisitor vi;
	synchronized (scheduler._sync) {
	  while (scheduler._visitorQueue.isEmpty()) {
	    try {
	      scheduler._sync.wait();
	    } catch (InterruptedException e) {
	      System.out.println(e);
	    }
	  }
	  // Remove only the Visitor with the lowest priority value
	  vi = (PrioritizedVisitor) scheduler._visitorQueue.first();
	  // Removed from both the queue and the map under the lock before running, so unschedule fails
	  // once it is taken.
	  scheduler._visitorQueue.remove(vi);
	  scheduler._pvisitors.remove(vi.getVisitor());
	}

	try {
	  // Runs outside the lock so the visitor itself can schedule or unschedule.
	  vi.getVisitor().run();
	} catch (Exception e) {
	  log.dump("conduits",
		   Severity.ERROR,
		   "Exception caught on visitor thread. " +
		   "Continuing.", e);
	} catch (Error e) {
	  log.dump("conduits",
		   Severity.CRITICAL,
		   "Error caught on visitor thread. " +
		   "Ending thread.", e);
	  // Rethrowing ends the scheduler thread, and no queued visitor runs after that.
	  throw e;
	}
      }
    }
    SchedulerThread(VisitorScheduler scheduler)
    {
      this.scheduler = scheduler;
    }

    private final VisitorScheduler scheduler;
  }

  private VisitorScheduler()
  {
    // Create scheduler thread
    _schedulerThread = new SchedulerThread(this);
    // Must be set before start(), since the thread locks on it at once.
    _sync = new Object();
    _schedulerThread.setName("ConduitVisitorThread");
    // A daemon thread does not keep the JVM alive.
    _schedulerThread.setDaemon(true);
    // An invalid priority makes setPriority throw; that is logged and the priority inherited from
    // the creating thread stays.
    try {
      _schedulerThread.setPriority(Parameter.get("conduits.visitorThreadPriority",
						 Thread.NORM_PRIORITY));
    } catch (IllegalArgumentException e) {
      log.write("conduits",
		Severity.WARNING,
		"Bad priority in Parameters for "+
		"conduits.visitorThreadPriority");
    }
    _schedulerThread.start();
  }

  private static Hashtable _pvisitors = new Hashtable();
  
  // Allows for specifying an order given priority.


  private class PrioritizedVisitor 
    implements Comparable
  {
    /**
     * Orders by priority, then by ID; returns 0 only for the same ID.
     */
    public int compareTo(Object o) 
    {
      if (_priority < ((PrioritizedVisitor)o).getPriority()) {
	return -1;
      } else if (_priority > ((PrioritizedVisitor)o).getPriority()) {
        return 1;
      } else if (_uniqueID < ((PrioritizedVisitor)o).getUniqueID()) {
	return -1;
      } else if (_uniqueID > ((PrioritizedVisitor)o).getUniqueID()) {
	return 1;
      }
      return 0;
    }
    
    public int getPriority() 
    {
      return _priority;
    }

    public Visitor getVisitor()
    {
      return _visitor;
    }

    public long getUniqueID()
    {
      return _uniqueID;
    }

    public PrioritizedVisitor(int priority, Visitor vi, long id)
    {
      _priority = priority;
      _visitor = vi;
      _uniqueID = id;
    }

    private Visitor _visitor;
    private int _priority;
    private long _uniqueID;
  }

  private final TreeSet _visitorQueue = new TreeSet();
  private final SchedulerThread _schedulerThread;
  private final Object _sync;

  /**
   * Statics initialize in textual order, so _pvisitors exists before this constructor starts the
   * thread.
   */
  private static final VisitorScheduler _instance = new VisitorScheduler();
  /**
   * Set after _instance is built, so the constructor must not schedule or this line would reset
   * the count.
   */
  private static long _nextUniqueID = 0;
}
