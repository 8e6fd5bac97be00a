package device.discovery;

import java.util.List;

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
                visitor.run();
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
