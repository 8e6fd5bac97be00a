package schedulerImpl;

/** allows for a scheduled action to be generated as needed */
public class RunOnceTimer extends AbsoluteTimer
{
	/**
	 * Zero is already past, so a queued entry would run at once.
	 */
	public long getFirstTimeToRun(int postProcessingCommandID)
	{
		// attn: this should return an unreachably high number
		return 0L;
	}

	public void doPreExecAction(int postProcessingCommandID)
	{
	}

	public void doPostExecAction(int postProcessingCommandID)
	{
	}

}
