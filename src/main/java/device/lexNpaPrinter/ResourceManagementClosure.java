package device.lexNpaPrinter;

/**
 * Runnable class which times out Alert waits.
 */
class ResourceManagementClosure implements Runnable
{
	
	/**
	 * The DeviceAlertWaiter on which this object ceases waiting when times out.
	 */
	private final ResourceManagement.DeviceAlertWaiter waiter;

	
	/**
	 * Number of milliseconds to wait before timing out.
	 */
	private final long timeout;
	
	
	/**
	 * Waits until a timeout occurs (or until the given DeviceAlertWaiter resets its timeout).
	 */
	public void run()
	{
		// Checking and waiting under the waiter's monitor means a notify cannot slip in between
		// the check and the first wait.
		synchronized(waiter._waitObject)
		{
			// if the waiter has not already gotten all of its alerts, wait
			if ( !waiter.isEntireSequenceReceivedOrFailure() )
			{
				// if we timeout or get restarted, restart the wait
				do
				{
					// Only _isRestartTimer ends this loop. Timeouts, notifies and swallowed
					// interrupts all repeat the wait while it is set, and the sequence check is
					// not repeated.
					try{ waiter._waitObject.wait(timeout); }
					catch (InterruptedException e){}
				}
				while (waiter._isRestartTimer);
			}
		}
	} //run


	/**
	 * Waits until a timeout occurs on the given DeviceAlertWaiter.
	 *
	 * @param waiter DeviceAlertWaiter on which this instance will time out.
	 * @param timeout Number of milliseconds to wait for timing out
	 */
	ResourceManagementClosure(ResourceManagement.DeviceAlertWaiter waiter, long timeout)
	{
		this.timeout = timeout;
		this.waiter = waiter;
	}// Constructor
}
