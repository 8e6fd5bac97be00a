package schedulerImpl;

public class RunOnceAbsoluteTimer extends AbsoluteTimer
{
	/**
	 * Epoch milliseconds, compared by the queue against System.currentTimeMillis().
	 */
	long _runTime;

	public long getFirstTimeToRun(int postProcessingCommandID)
	{
		return _runTime;
	}

	public void doPreExecAction(int postProcessingCommandID)
	{
	}

	public void doPostExecAction(int postProcessingCommandID)
	{
		// attn: need code to unqueue the scheduled action
	}

	public RunOnceAbsoluteTimer(long runTime)
	{
		_runTime = runTime;
	}
}
