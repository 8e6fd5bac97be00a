package schedulerImpl;

import scheduler.ScheduledActionTimer;

public abstract class RelativeTimer implements ScheduledActionTimer
{
	/**attn: don't forget to queue the first iteration!*/
	public long getFirstTimeToRun(int postProcessingCommandID)
	{
		// Zero means the first run is due at once after it is queued.
		return 0L;
	}

	public void doPreExecAction(int postProcessingCommandID)
	{
	}

	public void doPostExecAction(int postProcessingCommandID)
	{
	}
}
