package scheduler;

import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;

import schedulerImpl.ScheduledActionImpl;
import schedulerImpl.ScheduledActionQueue;

/**
 * schedules asynchronous processes having a name and implementing
 * an interface Scheduler Action
 *
 */

public class SchedulerService
{
    // members
    private static SchedulerService _instance = new SchedulerService();
    private int _nextScheduledActionID = 0;
    private Hashtable _scheduledActionList = new Hashtable();


    public static SchedulerService getInstance()
    {
        return _instance;
    }

    /**
     * Registers a new action for scheduling.
     * @return the identifier by which the action gets known to the Scheduler
     */
    public int newScheduledAction( Action action, ScheduledActionTimer timer)
      throws SchedulerException
    {
        int SAID = getNextScheduledActionID();  // get a ScheduledActionID
        ScheduledActionImpl scheduledAction = new ScheduledActionImpl(SAID, action, timer);
        // The entry must be in the list before its status is set, since setScheduledActionStatus
        // looks it up there.
        _scheduledActionList.put (new Integer(SAID), scheduledAction);
        setScheduledActionStatus( SAID, ScheduledAction.CREATED);
        // Queued last, so the queue only receives an action already marked CREATED. The timer is
        // asked for the first run time using the new id.
        ScheduledActionQueue.getInstance().queueAction( SAID, timer.getFirstTimeToRun(SAID), scheduledAction);
        return SAID;
    }

    /**
     * Removes a scheduled action.
     */
    public void removeScheduledAction(int scheduledActionId)
      throws SchedulerException
    {
        // remove from queue
        ScheduledActionQueue.getInstance().unqueueAction( scheduledActionId );
        // remove from list
        _scheduledActionList.remove( new Integer (scheduledActionId));
    }

    /**
     * Suspends this scheduled action.
     */
    public void suspendScheduledAction(int scheduledActionId)
      throws SchedulerException
    {
        // Only the status changes. The action stays in the queue.
        setScheduledActionStatus( scheduledActionId, ScheduledAction.SUSPENDED);
    }

    /**
     * Resumes this scheduled action.
     */
    public void resumeScheduledAction(int scheduledActionId)
      throws SchedulerException
    {
        // sets status back to pending
        setScheduledActionStatus( scheduledActionId, ScheduledAction.PENDING);
    }

    /**
     * gets the ScheduledAction with the id specified
     * @return the ScheduledAction with id
     */
    public ScheduledAction getScheduledAction(int id)
      throws SchedulerException
    {
        // An unknown id throws SchedulerException here, which callers such as GetSchedule rely on.
        ScheduledAction ret_action = (ScheduledAction)_scheduledActionList.get( new Integer (id));
        if ( ret_action == null )
          throw new SchedulerException();
        return ret_action;
    }

    /**
     * sets the ScheduledAction with the id specified
     */
    public void setScheduledAction(int id, ScheduledAction scheduledAction)
      throws SchedulerException
    {
        // to be done!!!
    }

    /**
     * gets the status of the ScheduledAction with the id specified
     * @return the status of the ScheduledAction with id
     */
    public String getScheduledActionStatus(int id)
      throws SchedulerException
    {
        return ((ScheduledAction)_scheduledActionList.get( new Integer (id))).getStatus();
    }

    /**
     * sets the status of the ScheduledAction with the id specified
     */
    public void setScheduledActionStatus(int id, String status)
      throws SchedulerException
    {
        ((ScheduledAction)_scheduledActionList.get( new Integer (id))).setStatus(status);
    }

    /**
     * returns the time that the ScheduledAction will run
     *          or "unknown" if that time can't be determined
     */
    public String getScheduledActionTimeToRun(int id)
      throws SchedulerException
    {  
      // Any failure while reading the queue or formatting leaves "unknown".
      String res = "unknown";
      try
        {
          long timeToRun = ScheduledActionQueue.getInstance().getTimeToRun(id);
          // Short date with medium time in the default locale.
          DateFormat df = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM);
          res = df.format( new Date( timeToRun));
        }
      catch (Exception e) {}
      return res;
    }


    /**
     * Returns the complete list
     *
     */
    public Hashtable getScheduledActionList()
    {
        // The live table is returned, not a copy, so changes made by callers affect the scheduler.
        return _scheduledActionList;
    }


    private int getNextScheduledActionID()
    {
        // Ids start at 1. After Integer.MAX_VALUE the next id is 0, then counting continues from
        // 1.
        if ( _nextScheduledActionID < Integer.MAX_VALUE )
          _nextScheduledActionID++;
        else
          _nextScheduledActionID = 0;
        return _nextScheduledActionID;
    }

    /**
     * Private, so the static instance is the only one.
     */
    private SchedulerService()
    {
    }
}
