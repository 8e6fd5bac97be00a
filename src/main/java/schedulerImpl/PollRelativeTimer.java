/*
 * Repeats an action at a fixed interval. The first run is one interval after the call. After each
 * run, the post-run hook looks up the same action by ID and queues it again one interval from
 * then. If the lookup or the queueing throws, the exception is ignored and the action is not
 * queued again.
 */
package schedulerImpl;

import scheduler.ScheduledAction;
import scheduler.SchedulerService;

public class PollRelativeTimer extends RelativeTimer
{
	int _pollIntervalMillisec;

	public long getFirstTimeToRun(int postProcessingCommandID)
	{
		return System.currentTimeMillis() + _pollIntervalMillisec;
	}

	public void doPostExecAction(int postProcessingCommandID)
	{
		try
		{
			ScheduledAction scheduledAction =
				SchedulerService.getInstance().getScheduledAction(postProcessingCommandID);

			long timeToRun = System.currentTimeMillis() + _pollIntervalMillisec;
			ScheduledActionQueue.getInstance().queueAction(postProcessingCommandID, timeToRun, scheduledAction);
		}
		catch (Exception e)
		{
		}
	}

	public PollRelativeTimer(int pollIntervalSec)
	{
		// The interval is given in seconds and stored in milliseconds, e.g. 30 becomes 30000.
		_pollIntervalMillisec = pollIntervalSec * 1000;
	}
}
