package device.lexNpaPrinter;

/**
 * Resource management of an NPA printer: the resources (files) on its
 * disk or flash.  The printer answers a resource management request with
 * a sequence of alerts; only the waiting for such a sequence is here.
 */
public class ResourceManagement
{

	/**
	 * What a ResourceManagementClosure waits on: a sequence of device alerts,
	 * with a timeout that starts again while _isRestartTimer is set.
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

		/**
		 * Read and written only while holding _waitObject.
		 */
		private boolean _isEntireSequenceReceived = false;
		private boolean _isFailure = false;


		/**
		 * Whether the last alert of the sequence arrived, or the sequence
		 * failed.
		 *
		 * @return boolean
		 */
		boolean isEntireSequenceReceivedOrFailure()
		{
			// Taking the same lock as the writers makes this read see their last update.
			synchronized (_waitObject)
			{
				return _isEntireSequenceReceived || _isFailure;
			}
		}
	}
}
