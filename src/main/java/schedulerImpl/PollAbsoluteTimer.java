/*
 * Timer whose first run time is always zero and whose pre-run and post-run hooks do nothing.
 */
package schedulerImpl;

public class PollAbsoluteTimer extends AbsoluteTimer
{
	public long getFirstTimeToRun(int postProcessingCommandID)
	{
		return 0L;
	}

	public void doPreExecAction(int postProcessingCommandID)
	{
	}

	public void doPostExecAction(int postProcessingCommandID)
	{
	}

}
