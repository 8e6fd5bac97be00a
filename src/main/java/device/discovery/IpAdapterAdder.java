/*
 * Last stage of the IP chain: for each resolved visitor, it starts one low-priority NewDevice task
 * per community-name index and records it in the task list shared with Discovery. It then hands
 * the visitor back to the restart stage, and after stop() it only forwards visitors.
 */
package device.discovery;

import java.util.Hashtable;
import java.util.Properties;

public class IpAdapterAdder implements Stage
{
    private boolean _done = false;
    private Stage _restartStage;
    private java.util.List _taskList;
    private String _discoveryTaskId;

    /**
     * The loop has no bound and relies on the visitor's indexed getters throwing
     * ArrayIndexOutOfBoundsException past the last entry. Example: two community names give tasks
     * for i = 0 and 1, then i = 2 throws.
     */
    public void next(Visitor visitor)
    {
        try
        {
            if (_done)
            {
                _restartStage.next(visitor);
            }
            else
            {
                try
                {
                    int i = 0;

                    while (true)
                    {
                        Hashtable properties = new Properties();

                        properties.put("readCommunityName", visitor.getReadCommunityName(i));
                        properties.put("writeCommunityName", visitor.getWriteCommunityName(i));
                        properties.put("className", visitor.getDeviceClass());
                        properties.put("transportProtocol", "IP");

                        if (visitor.getHostName() != null)
                        {
                            properties.put("hostName", visitor.getHostName());
                        }

                        properties.put("ipAddress", visitor.getHostAddress());

                        // Tagged with this run's discovery id, then started and recorded for
                        // Discovery to await.
                        core.Task task = new core.Task("NewDevice", new core.ListElem().add(properties), core.Task.LOW_CORE_PRIORITY);
                        task.addAttribute("discoveryNumber", _discoveryTaskId);
                        task.start();

                        _taskList.add(task);

                        i++;
                    }
                }
                catch (ArrayIndexOutOfBoundsException ignore)
                {
                    // We run out of community names (Or class names).  So end the loop
                    _restartStage.next(visitor);
                }

                
            }
        }
        catch (Exception e)
        {
            // Something bad happened (We can't add a new Device)
            // But we need to keep getting the printers that match though
            _restartStage.next(visitor);
        }
    }

    public void stop()
    {
        _done = true;
    }

    public IpAdapterAdder(Stage restartStage, String discoveryTaskId, java.util.List taskList)
    {
        _restartStage = restartStage;
        _taskList = taskList;
        _discoveryTaskId = discoveryTaskId;
    }
}
