package util;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;
import core.Task;
import core.TaskScheduler;

import java.io.PrintWriter;

/**
 * Print statistics about the system.
 *
 */
public class Statistics extends OperationElem 
{
    public Statistics()
    {
    }

	/**
	 * Print statistics to the given PrintWriter. 
	 * 
	 * @param	source		
	 * @param	args    	The first parameter is the PrintWriter object to print to;
	 *                  	an optional second parameter starting "reset" resets the maximum task count.
	 * @return	Element		Always the NullElem.
	 */
    public Element	eval(Element source, ListElem args)
    {
    	if (true)
    	{
			try
			{
			    // A missing second argument ends up in the empty catch. Any prefix of "reset"
			    // ("r", "res", "reset", even "") resets the count; "resetall" does not.
			    String cmd = args.getChild(1).stringValue();
			    if ((new String ("reset")).startsWith(cmd.toLowerCase()))
                    TaskScheduler.getInstance().resetMaximumTaskCount();
			}
			catch (Exception e){}
    	}
        // The first argument must wrap a PrintWriter.
        PrintWriter p = (PrintWriter)args.getChild(0).objectValue();
	    p.println("Task queue size:              " + TaskScheduler.getInstance().getTaskQueueSize());
	    p.println("Running task count:           " + TaskScheduler.getInstance().getRunningTaskCount());
	    p.println("Maximum task count:           " + TaskScheduler.getInstance().getMaximumTaskCount());
	    p.println("Annointed task:               " + Task.getCurrentTask());
	    p.println("Running tasks:                " + TaskScheduler.getInstance().getRunningTasks());
		p.println("Threads:");
		// Thread.enumerate fills at most 256 slots from the current thread group and its
		// subgroups; any further threads are left out.
		Thread[] threadArray = new Thread[256];
		int count = Thread.enumerate(threadArray);
		for (int i=0; i<count; ++i)
		{
			Thread thread = threadArray[i];
			p.println("   " + thread);
		}
        return NullElem.getInstance();
    }
}

/* ***** END OF FILE ***** */
