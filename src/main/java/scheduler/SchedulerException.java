package scheduler;

/**
 * SchedulerExceptions are thrown if any scenario ends badly in the Scheduler
 *
 */

public class SchedulerException extends RuntimeException
{
    /**
     * Extends RuntimeException, so declaring or catching it is optional.
     */
    public SchedulerException()
    {
        super ();
    }

    public SchedulerException(String txt)
    {
        super(txt);
    }
}
