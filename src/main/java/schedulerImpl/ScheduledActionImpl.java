/*
 * Binds an ID, an action and its timer, and runs the action between the timer's pre-run and
 * post-run hooks. While the action runs, the status is "running"; before and after, it is
 * "pending".
 */
package schedulerImpl;

import logging.Severity;
import logging.log;

import scheduler.Action;
import scheduler.ScheduledAction;
import scheduler.ScheduledActionTimer;
import scheduler.SchedulerException;

public class ScheduledActionImpl implements ScheduledAction
{
	Action _action;
	String _status;
	ScheduledActionTimer _timer;
	int _scheduledActionID;

	public void run() throws SchedulerException
	{
		setStatus("running");

		_timer.doPreExecAction(_scheduledActionID);
		try
		{
			_action.doIt();
		}
		catch (Exception e)
		{
			// An exception from the action is logged and not rethrown, so the finally block still
			// calls the post-run hook, which may queue the action again.
			log.dump("scheduler", Severity.WARNING, "Exception running scheduled action.", e);
		}
		catch (Error e)
		{
			log.dump("scheduler", Severity.CRITICAL, "Error running scheduled action.", e);
			// An Error is logged as critical and rethrown, but the finally block still calls the
			// post-run hook and resets the status first.
			throw e;
		}
		finally
		{
			_timer.doPostExecAction(_scheduledActionID);
			setStatus("pending");
		}
	}

	public ScheduledActionTimer getTimer()
	{
		return _timer;
	}

	public String getStatus()
	{
		return _status;
	}

	public void setStatus(String status)
	{
		_status = status;
	}

	public int getScheduledActionID()
	{
		return _scheduledActionID;
	}

	public Action getAction()
	{
		return _action;
	}

	public ScheduledActionImpl(int id, Action action, ScheduledActionTimer timer)
	{
		_scheduledActionID = id;
		_action = action;
		_timer = timer;
		setStatus("pending");
	}
}
