package device.lexNpaPrinter;

import core.Element;
import core.ListElem;

/**
 * Resource management of an NPA printer: the resources (files) on its
 * disk or flash.  The printer answers a resource management request with
 * a sequence of alerts; only the waiting for such a sequence is here.
 */
public class ResourceManagement
{

	/**
	 * Collects a sequence of device alerts and lets a requester wait for
	 * it with a restartable timeout: the timeout runs from the start of
	 * the wait and starts again with every alert of the sequence, so a
	 * long sequence succeeds as long as the device keeps sending.
	 * <p>
	 * The wait is timed by a ResourceManagementClosure, run in its own
	 * thread, that waits on _waitObject for the timeout, again each time
	 * an alert has set _isRestartTimer, and ends when the sequence is
	 * complete, has failed, or a wait ended without a restart.  As the
	 * closure never clears _isRestartTimer itself, the requester's thread
	 * watches the time since the last alert and, once it exceeds the
	 * timeout, fails the sequence and clears the flag, which ends the
	 * closure.
	 * <p>
	 * All the state is guarded by _waitObject.
	 */
	static class DeviceAlertWaiter
	{
		/**
		 * The object on which the timer waits and is notified.
		 */
		final Object _waitObject = new Object();

		/**
		 * Set when an alert arrived but the sequence is not yet complete:
		 * the timer must start its wait again.
		 */
		boolean _isRestartTimer = false;

		private final ListElem _alerts = new ListElem();
		private boolean _isEntireSequenceReceived = false;
		private boolean _isFailure = false;
		private long _lastActivity;


		/**
		 * Whether the last alert of the sequence arrived, or the sequence
		 * failed (including a timeout).
		 *
		 * @return boolean
		 */
		boolean isEntireSequenceReceivedOrFailure()
		{
			synchronized (_waitObject)
			{
				return _isEntireSequenceReceived || _isFailure;
			}
		}


		/**
		 * Adds an alert of the sequence and restarts the timer; the last
		 * one ends the wait.  Alerts after the end of the sequence (or
		 * after a failure) are ignored.
		 *
		 * @param alert Element the alert
		 * @param isLastOfSequence boolean whether it ends the sequence
		 */
		void alertReceived(Element alert, boolean isLastOfSequence)
		{
			synchronized (_waitObject)
			{
				if (isEntireSequenceReceivedOrFailure())
				{
					return;
				}
				_alerts.add(alert);
				_lastActivity = System.currentTimeMillis();
				_isEntireSequenceReceived = isLastOfSequence;
				_isRestartTimer = !isLastOfSequence;
				_waitObject.notifyAll();
			}
		}


		/**
		 * Ends the wait without the sequence (e.g. the device reported an
		 * error).  Does nothing once the entire sequence is received.
		 */
		void failure()
		{
			synchronized (_waitObject)
			{
				if (_isEntireSequenceReceived)
				{
					return;
				}
				_isFailure = true;
				_isRestartTimer = false;
				_waitObject.notifyAll();
			}
		}


		/**
		 * Waits for the entire sequence, with a timeout restarted by every
		 * alert.
		 *
		 * @param timeout long milliseconds to wait for the next alert
		 * @return ListElem the alerts of the sequence in the order received,
		 *   or null if the sequence failed or timed out
		 */
		ListElem waitForSequence(long timeout)
		{
			synchronized (_waitObject)
			{
				_lastActivity = System.currentTimeMillis();
			}
			Thread timer = new Thread(new ResourceManagementClosure(this, timeout),
				"ResourceManagementClosure");
			timer.setDaemon(true);
			timer.start();
			try
			{
				while (timer.isAlive())
				{
					long remaining;
					synchronized (_waitObject)
					{
						remaining = _lastActivity + timeout - System.currentTimeMillis();
						if (remaining <= 0 && !isEntireSequenceReceivedOrFailure())
						{
							// No alert within the timeout: stop a restarted timer.
							failure();
						}
					}
					timer.join(remaining > 0 ? remaining : 1);
				}
			}
			catch (InterruptedException e)
			{
				failure();
				Thread.currentThread().interrupt();
			}
			synchronized (_waitObject)
			{
				if (!_isEntireSequenceReceived)
				{
					// The timer ended without the last alert: timed out.
					_isFailure = true;
				}
				return _isFailure ? null : _alerts;
			}
		}
	}
}
