/*
 * Runnable scheduler entry that pairs an Action with its timer, its numeric id and a status string
 * taken from the constants below.
 */
package scheduler;

public interface ScheduledAction extends Runnable
{
    // possible status values
    final String CREATED = "created";
    final String PENDING = "pending";
    final String RUNNING = "running";
    final String SUSPENDED = "suspended";
    final String COMPLETED = "completed";

    public Action getAction();
    public ScheduledActionTimer getTimer();
    public String getStatus();
    public void setStatus(String status);
    public int getScheduledActionID();
}
