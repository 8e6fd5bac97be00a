/*
 * Worker that repeatedly takes the first Visitor from a shared list, waiting on the list's monitor
 * while it is empty, and runs it outside the lock. A RuntimeException from a visitor is logged and
 * the loop goes on; any other exception ends the thread silently.
 */
package device.discovery;

import java.util.List;

import logging.Severity;
import logging.log;

public class VisitorThread extends Thread
{
    List _visitorList = null;

    public void run()
    {
        try
        {
            while (true)
            {
                Visitor visitor;
                // Holding the monitor across the empty check and the removal keeps two workers
                // from taking the same visitor.
                synchronized (_visitorList)
                {
                    while (_visitorList.isEmpty())
                    {
                        try
                        {
                            _visitorList.wait();
                        }
                        catch (InterruptedException e)
                        {

                        }
                    } // while(_visitorList.isEmpty())

                    visitor = (Visitor) _visitorList.remove(0);
                } // synchronized
                // Running outside the lock lets other threads add or take visitors meanwhile.
                try
                {
                    visitor.run();
                }
                catch (RuntimeException e)
                {
                    log.dump("device.discovery", Severity.ERROR, "VisitorThread.run() caught exception, continuing.", e);
                }
            }
        }
        catch (Exception e)
        {
            // any exception ends the thread
        }
    } // run

    public VisitorThread(String name, List visitorList)
    {
        super(name);
        _visitorList = visitorList;
    }
}
