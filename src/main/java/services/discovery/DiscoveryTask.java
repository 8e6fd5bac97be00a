package services.discovery;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;

import java.io.IOException;
import java.util.Hashtable;

import logging.log;

import services.ServiceTask;

/** An instance of this class runs as a separate task to perform the discovery operation.
 * <p>
 * This class allows Discovery Service to create a discovery
 * task to run the discovery operation.
 */
public class DiscoveryTask extends ServiceTask
{
/** Target method invoked when the task is started.
 * It allows the discovery operation to proceed to the end
 * or until the <b>Discovery.stop</b> method is invoked.
 */
  public void runServiceTask()
  {
    log.write(LoggingId, logging.Severity.INFORMATION, MsgExecuting);
    try
    {
      // This blocks until discovery finishes or stopServiceTask stops it.
      _discovery.start();
    }
    finally
    {
      // The finally block reports to the context even if start throws. In that case the exception
      // propagates and MsgStopped is not logged.
      if (_stopped)
        ObjectStore.callMethod( _context, "_taskStopped",
          new ListElem().add(getId()) );
      else
        ObjectStore.callMethod( _context, "_taskComplete",
          new ListElem().add(getId()) );
    }
    log.write(LoggingId, logging.Severity.INFORMATION, MsgStopped);
  }

/** Target method invoked when the task is stopped.
 * It stops the discovery operation.
 */
  public void stopServiceTask()
  {
    log.write(LoggingId, logging.Severity.INFORMATION, MsgStopPending);
    // The flag is set before stopping, so the finally in runServiceTask reports _taskStopped
    // rather than _taskComplete.
    _stopped = true;
    _discovery.stop();
  }
  
  /** Asks the discovery operation to send an SLP multicast. */
  public void slpMulticast()
  {
	_discovery.slpMulticast();
  }

  public DiscoveryTask( Element context, Element taskId,
    MapElem configuration, boolean slpOnly, 
    boolean addressListOnly ) throws IOException
  {
    super( context, taskId.stringValue() );

    // This creates the shared lists and pool in the context. The getChild calls below rely on them
    // existing.
    Discovery.createDiscoveryObjects(context);

    // Discovery gets the SLP-adjusted configuration, not the one passed in.
    MapElem newConfiguration =
      Discovery.modifyConfiguration( configuration, slpOnly );
      
    Hashtable parms = new Hashtable();
    parms.put("discoveryTaskId", taskId.stringValue());
    parms.put("discoveryConfiguration", newConfiguration);
    parms.put("visitorList", context.getChild("_visitorList").objectValue());
    parms.put("visitorDnsList", 
      context.getChild("_visitorDnsList").objectValue());
    parms.put("visitorPool", context.getChild("_visitorPool").objectValue());
    // Addresses are verified only for an address-list-only task
    parms.put("verifyAddresses", addressListOnly ?
                Boolean.TRUE : Boolean.FALSE);
    
    _discovery = new device.discovery.Discovery( context, parms);

    log.write(LoggingId, logging.Severity.INFORMATION, MsgStartPending);
  }

/** The name of the class */
  private static final String LoggingId = "services.discovery";
/** Message text */
  private static final String MsgStartPending = 
    "DiscoveryTask start pending";
/** Message text */
  private static final String MsgExecuting = "DiscoveryTask executing";
/** Message text */
  private static final String MsgStopPending = 
    "DiscoveryTask ending execution";
/** Message text */
  private static final String MsgStopped = "DiscoveryTask ended execution";
/** The object of the work being done */
  private device.discovery.Discovery _discovery;
/** The flag that indicates whether the task is stopped (true) or completed (false) */
  private boolean _stopped = false;
}
