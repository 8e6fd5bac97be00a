package schedulerImpl;

import scheduler.ScheduledActionTimer;

/**
 * Subclasses supply the first run time and the hooks run around each execution.
 */
public abstract class AbsoluteTimer implements ScheduledActionTimer
{
	/**attn: don't forget to queue the first iteration!*/
	public abstract long getFirstTimeToRun(int postProcessingCommandID);

	public abstract void doPreExecAction(int postProcessingCommandID);

	public abstract void doPostExecAction(int postProcessingCommandID);
}
