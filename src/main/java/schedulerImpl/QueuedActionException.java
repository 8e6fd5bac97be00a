/*
 * Unchecked exception used by the action queue, e.g. when no queued entry has the ID.
 */
package schedulerImpl;

public class QueuedActionException extends java.lang.RuntimeException
{
	public QueuedActionException()
	{
		super();
	}

	public QueuedActionException(String s)
	{
		super(s);
	}
}
