package conduits;

import java.util.Vector;

import logging.Severity;
import logging.log;

import util.Parameter;

/**
 * General purpose timer class for use in Conduit-based applications.
 */
public class ConduitTimer
{
  /**
   * Implement this interface to use the ConduitTimer. Note the use of
   * the word "Interface" means that your Timeout object can belong to
   * another inheritance hierarchy as well.
   */
  public interface Timeout 
  {
    /**
     * Returns the time at which the timeout occurs. Should not change.
     */
    long getExpiresTime();

    /**
     * Called when timeout occurs. Will execute in the timer thread!
     */
    void expired();
  }

  /**
   * Schedules a timeout.
   * 
   * @param timeout a Timeout object
   */
  public void schedule(Timeout timeout)
  {
    // Keeps the queue sorted by expiry time so the timer thread only ever waits on the head.
    synchronized(_sync) {
      int i = 0;
      for (; i < _timerQueue.size(); ++i) {
	// With "<=" a new timeout goes ahead of queued ones with the same time. For example, queue
	// times 100 and 200 plus a new 200 puts it at index 1, before the old 200.
	if (timeout.getExpiresTime()
	    <= ((Timeout)_timerQueue.elementAt(i)).getExpiresTime()) {
	  break;
	}
      }
      _timerQueue.insertElementAt(timeout, i);
      // Only a new head shortens the timer thread's wait, so only then must it be woken.
      if (i==0) {
	// This is the new nearest timeout
	_sync.notifyAll();
      }
    }
  }

  /**
   * Cancels a timeout. Note that an attempt at canceling a timeout already
   * in the VisitorScheduler may be futile.
   */
  public boolean cancel(Timeout timeout)
  {
    synchronized(_sync) {
      // Returns false once the timer thread has taken the timeout off the queue, or if it was
      // never scheduled.
      return _timerQueue.removeElement(timeout);
    }
  }
  
  /**
   * Gets the singleton instance of this class
   */
  public static ConduitTimer getInstance()
  {
    return _instance;
  }
  
  /**
   * Testing Timer Stuff
   */
  public static void main(String[] args)
  {
    class MyTimeout implements Timeout {
      public long getExpiresTime()
      {
	return _expiresTime;
      }
      
      public void expired()
      {
      }

      public String toString()
      {
	return "<Timeout for " + _timeout + " at " + _expiresTime + ">";
      }

      MyTimeout(long timeBeforeTimeout)
      {
	_expiresTime = System.currentTimeMillis() + timeBeforeTimeout;
	_timeout = timeBeforeTimeout;
      }
      
      private long _expiresTime;
      private long _timeout;
    }

    try {
      getInstance().schedule(new MyTimeout(1000));
      Timeout t = new MyTimeout(5000);
      getInstance().schedule(t);
      getInstance().schedule(new MyTimeout(10000));
      Thread.currentThread().sleep(1000);
      Timeout t1 = new MyTimeout(500);
      getInstance().schedule(t1);
      getInstance().schedule(new MyTimeout(1000));
      getInstance().schedule(new MyTimeout(1500));
      getInstance().schedule(new MyTimeout(2000));
      getInstance().schedule(new MyTimeout(2500));
      Thread.currentThread().yield();
      getInstance().cancel(t1);
      getInstance().cancel(t);
      Thread.currentThread().sleep(11000);
      System.exit(0);
    } catch (InterruptedException e) {
      System.out.println(e);
    }
    
  }

  // ------------ Private Section  -----------------

  private static class TimerThread extends Thread
  {
    public void run()
    {
      for(;;) {
	Timeout t;
	// The queue is only read and changed while holding _sync.
	synchronized (timer._sync) {
	  while (timer._timerQueue.isEmpty()) {
	    try {
	      timer._sync.wait();
	    } catch (InterruptedException e) {
	      System.out.println(e);
	    }
	  }
	  t = (Timeout) timer._timerQueue.firstElement();
	  long stamp = t.getExpiresTime();
	  long now = System.currentTimeMillis();
	  // After a timed wait the loop starts again, because an earlier timeout may have arrived or
	  // the head may have been cancelled meanwhile.
	  if (stamp > now) {
	    try {
	      // stamp > now here, so the wait is at least 1 ms and never wait(0), which would block
	      // until notified.
	      timer._sync.wait(stamp - now);
	      continue;
	    } catch (InterruptedException e) {
	      System.out.println(e);
	    }
	  }
	  timer._timerQueue.removeElement(t);
	}
	// Runs outside the lock so other threads can schedule and cancel meanwhile; a slow expired()
	// still delays every later timeout.
	t.expired();
      }
    }
    TimerThread(ConduitTimer timer)
    {
      this.timer = timer;
    }

    private final ConduitTimer timer;
  }

  private ConduitTimer()
  {
    // Create timer thread
    _timerThread = new TimerThread(this);
    // Must be set before start(), since the thread locks on it at once.
    _sync = new Object();
    _timerThread.setName("ConduitTimerThread");
    _timerThread.setPriority(Thread.MAX_PRIORITY);
    // An out-of-range priority makes setPriority throw; that is logged and the MAX_PRIORITY set
    // above stays.
    try {
      _timerThread.setPriority(Parameter.get("conduits.timerThreadPriority",
					     Thread.NORM_PRIORITY));
    } catch (IllegalArgumentException e) {
      log.write("conduits",
		Severity.WARNING,
		"Bad priority in Parameters for "+
		"conduits.timerThreadPriority");
    }
    // A daemon thread does not keep the JVM alive.
    _timerThread.setDaemon(true);
    _timerThread.start();
  }


  private final Vector _timerQueue = new Vector();
  private final TimerThread _timerThread;
  private final Object _sync;
  private static final ConduitTimer _instance = new ConduitTimer();
}
