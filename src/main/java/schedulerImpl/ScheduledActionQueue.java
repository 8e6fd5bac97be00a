/*
 * Keeps one shared queue of scheduled actions, ordered by run time, and a daemon thread that
 * starts each action on a new thread once its time has come. queueAction inserts an entry by time
 * and wakes the thread if the entry becomes the head. runActionNow puts an entry at the head so it
 * starts at once. Both methods and the thread's waits lock the _sync monitor, so when the thread
 * is woken or its timed wait ends, it checks the head again.
 */
package schedulerImpl;

import java.util.Vector;

import scheduler.ScheduledAction;

// attn: we need to make a facility to move scheduled-actions within the queue.
// if the user changes the period of an earlier PostProcessingCommand, then it
// needs to be repositioned into the queue list.
public class ScheduledActionQueue
{
	private static ScheduledActionQueue _instance;
	/**
	 * Entries are in ascending run-time order, and a new entry goes before any entries that have
	 * the same time.
	 */
	private final Vector _actionQueue;
	private final TimerThread _timerThread;
	private final Object _sync;

	private static class TimerThread extends Thread
	{
		/*package*/ TimerThread(ScheduledActionQueue queue)
		{
			this.queue = queue;
		}

		private final ScheduledActionQueue queue;

		public void run()
		{
			while (true) // infinite loop
			{
				QueuedAction queuedAction;

				synchronized (queue._sync)
				{
					while (queue._actionQueue.isEmpty())
					{
						try
						{
							queue._sync.wait();
						}
						catch (InterruptedException ie)
						{
							System.out.println(ie);
						}
					}

					queuedAction = (QueuedAction) queue._actionQueue.firstElement();
					long timeToRun = queuedAction.getTimeToRun();
					long now = System.currentTimeMillis();
					// If the head is not yet due, the thread waits only until its time. The
					// continue makes the loop start again, so a new, earlier head or an early
					// wake-up is checked again before anything runs.
					if (timeToRun > now)
					{
						try
						{
							queue._sync.wait(timeToRun - now);
							continue;
						}
						catch (InterruptedException ie)
						{
							System.out.println(ie);
						}
					}
					queue._actionQueue.removeElement(queuedAction);
				}

				// The action starts outside the lock, on its own thread, so a long action does not
				// hold up the queue; e.g. an action named poll runs on thread
				// ScheduledActionThread-poll.
				new Thread(queuedAction.getScheduledAction(),
							new StringBuffer("ScheduledActionThread-").append(queuedAction.getScheduledAction().getAction().getName()).toString()).start();
			}
		}
	}

	private ScheduledActionQueue()
	{
		_actionQueue = new Vector();
		_timerThread = new TimerThread(this);
		_sync = new Object();

		_timerThread.setName("ScheduledActionQueueThread");
		_timerThread.setPriority(Thread.MAX_PRIORITY);
		// As a daemon, the timer thread does not keep the JVM running by itself.
		_timerThread.setDaemon(true);
		// The thread starts last, so the queue and _sync are already set when its loop first uses
		// them.
		_timerThread.start();
	}

	public static ScheduledActionQueue getInstance()
	{
		return _instance;
	}

	public void queueAction(int postProcessingCommandID, long timeToRun, ScheduledAction scheduledAction) throws QueuedActionException
	{
		synchronized (_sync)
		{
			QueuedAction queuedAction = new QueuedAction(timeToRun, scheduledAction);

			int i = 0;
			// Example: with entries at times 100, 200 and 300, a new time of 250 stops at i = 2
			// and goes before 300.
			while (i < _actionQueue.size() && timeToRun > ((QueuedAction) _actionQueue.elementAt(i)).getTimeToRun())
			{
				i++;
			}

			_actionQueue.insertElementAt(queuedAction, i);

			// Only a new head can be earlier than the time the thread is waiting for, so inserts
			// further down the queue need no wake-up.
			if (i == 0)
			{
				_sync.notifyAll();
			}
		}
	}

		/** allows for a scheduled action to be generated as needed */
		public void runActionNow(int postProcessingCommandID, ScheduledAction scheduledAction) throws QueuedActionException
		{
			synchronized (_sync)
			{
				// The entry gets the current time and goes in front of all others, even entries
				// that are overdue.
				QueuedAction queuedAction = new QueuedAction(System.currentTimeMillis(), scheduledAction);

				_actionQueue.insertElementAt(queuedAction, 0);
				_sync.notifyAll();
			}
		}

	public void unqueueAction(int postProcessingCommandID) throws QueuedActionException
	{
		for (int i = 0; i < _actionQueue.size(); i++)
		{
			if (postProcessingCommandID == ((QueuedAction) _actionQueue.elementAt(i)).getScheduledActionID())
			{
				_actionQueue.removeElementAt(i);
			}
		}
	}

	// attn: this would get more efficient by indexing to avoid searching the queue
	public long getTimeToRun(int postProcessingCommandID) throws QueuedActionException
	{
		for (int i = 0; i < _actionQueue.size(); i++)
		{
			// The loop returns the run time of the first matching entry in queue order; if no
			// entry matches, it throws QueuedActionException.
			if (postProcessingCommandID == ((QueuedAction) _actionQueue.elementAt(i)).getScheduledActionID())
			{
				return ((QueuedAction) _actionQueue.elementAt(i)).getTimeToRun();
			}
		}
		throw new QueuedActionException();
	}

	static
	{
		// The instance is built when the class loads, which also starts the timer thread.
		_instance = new ScheduledActionQueue();
	}

	/**
	 * Pairs a run time in milliseconds, compared against System.currentTimeMillis, with its
	 * action; the ID is read from the action.
	 */
	private class QueuedAction
	{
		long _timeToRun;
		ScheduledAction _scheduledAction;

		public long getTimeToRun()
		{
			return _timeToRun;
		}

		public ScheduledAction getScheduledAction()
		{
			return _scheduledAction;
		}

		public int getScheduledActionID()
		{
			return _scheduledAction.getScheduledActionID();
		}

		public QueuedAction(long timeToRun, ScheduledAction scheduledAction)
		{
			_timeToRun = timeToRun;
			_scheduledAction = scheduledAction;
		}

	}
}
