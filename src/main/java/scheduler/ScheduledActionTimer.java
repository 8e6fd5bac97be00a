package scheduler;

/**
 * Every ScheduledAction must get an object that implements
 * this interface, which is consulted during the runtime of 
 * the process.
 *
 */

public interface ScheduledActionTimer{
    /**
     * should return the next time (absolute system time in milliseconds)
     * that the Action should run.
     */
    public long getFirstTimeToRun(int scheduledActionId);
    /**
     * is executed before running the scheduled action
     * this is to make preparations for the scheduled action
     * (creation and init of needed objects, ...)
     */
    public void doPreExecAction(int scheduledActionId); 
    /**
     * is executed after running the scheduled action
     * this is to include some cleanup once this scheduled
     * action is scheduled for reexecution
     */
    public void doPostExecAction(int scheduledActionId);
}
