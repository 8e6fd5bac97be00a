package services.discovery;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;
import logging.log;

import util.Debug;

/** The <code>Configure</code> operation gets or sets the discovery configuration
 * stored in the discovery service data.
 */
public class Configure extends OperationElem
{
/** This is a requirement of the <code>OperationElem</code> class.  It must take
 * in a list input.
 *
 * @param subject The subject of the operation.
 * @param args The command ("Get" or "Set") followed by its argument
 * @return The result of the command, or <code>NullElem</code> for an unknown command
 * @exception <code>ObjectStoreException</code>
 */
  public Element eval( Element subject, ListElem args ) throws ObjectStoreException
  {
    // Removing the command shifts its argument to index 0. With no argument, arg stays null.
    Element cmd = args.removeChild(0);
    Element arg;
    try {
      arg = args.getChild(0);
    }
    catch (NoSuchElementException e) {
      arg = null;
    }
    // The command match is case-sensitive. Any command other than "Get" or "Set" yields NullElem.
    if (cmd.stringValue().equals("Get")) {
      return get(arg);
    }
    else if (cmd.stringValue().equals("Set")) {
      return set(arg);
    }
    else {
      return NullElem.getInstance();
    }
  }

  /** Gets the discovery configuration from the discovery service data,
 * creating an empty one if none is stored.
 *
 * @param args The method args: not used.
 * @return The discovery configuration.
 */
  private Element get(Element args) {
  log.write(LoggingId, Severity.INFORMATION, 
                MsgGet + "discoveryConfiguration");
  Element data = getServiceData();
  // The first Get stores an empty map, so later Gets return that same stored element.
  if (!data.hasChild("discoveryConfiguration")) {
    data.addChild("discoveryConfiguration", new MapElem());
  }
  return data.getChild("discoveryConfiguration");
  }

  /** Stores the discovery configuration and starts or stops the SLP listener
 * task as needed.
 * @param data The configuration data for the service task.
 * @return <code>NullElem</code>
 */
  private Element set(Element data) {
  String key = "discoveryConfiguration";
  // taskId is removed from dataCopy only, and dataCopy is what gets stored.
  Element dataCopy = (Element)data.clone();
  // The "data" child must be a MapElem, or this cast throws.
  MapElem oldStyleMap = (MapElem)dataCopy.getChild("data");
  // The SLP flags below are read from and written to this one service element.
  Element oldStyleService = getService();
  
  // The stored configuration must not carry a task ID.
  
  if (dataCopy.hasChild("taskId")) {
    dataCopy.removeChild("taskId");
  }
  log.write(LoggingId, Severity.INFORMATION, 
                MsgSet + dataCopy.print("\n" + key));
                
  // The configuration is stored before the SLP listener is stopped or started, and before the
  // start call's errors are ignored.
  getServiceData().addChild(key, dataCopy);
  
  // _slpListenerOn on the service tells whether the SLP listener is running.
  // If it is running and no discovery task needs it, stop it.
  
    if ( (!oldStyleService.hasChild("_needsSlpListener") || 
         oldStyleService.getChild("_needsSlpListener").intValue() == 0) && 
         (oldStyleService.hasChild("_slpListenerOn") && 
          oldStyleService.getChild("_slpListenerOn").booleanValue())) {
         Debug.TRACE(LoggingId, "Configure Set stopping SLP task because " +
                     "no other discovery tasks are using the SLP Listener " +
                     "(and we know it's on because of _slpListenerOn)");
         
         // This test reads _slpListenerOn as left by the previous Set. It must run before the
         // flags are rewritten below.
         ObjectStore.callMethod(getService(), 
                                "_stopSlpDiscoveryTask", new ListElem());
    }
    
    // Record whether the SLP listener is on and whether it must be reset
    if (Service.hasIpMethod(oldStyleMap, "SLP Listen")) {
       // _resetSlpListener is true only when the listener stays on and _needsSlpListener counts at
       // least one task.
       oldStyleService.addChild("_slpListenerOn", 
                                                BooleanElem.TRUE);
       // This is used if we get a "SLP Listen" when the
       // service is already on
                                                
       if (oldStyleService.hasChild("_needsSlpListener") && 
           oldStyleService.getChild("_needsSlpListener").intValue() > 0) {
           // It's on, and some task needs it, so we reset
           oldStyleService.addChild("_resetSlpListener", BooleanElem.TRUE);
       }
       else {
         // It's on, and no task needs it, so it
         // needn't be reset
         oldStyleService.addChild("_resetSlpListener", BooleanElem.FALSE);
       } 
    }
    else {
      // No SLP Listen method, so _slpListenerOn is false
      // and it doesn't need to be reset
      oldStyleService.addChild("_slpListenerOn", BooleanElem.FALSE);
      oldStyleService.addChild("_resetSlpListener", BooleanElem.FALSE);
    }
    
     // This starts the listener only when the new configuration has "SLP Listen" and no task is
     // counted as using it. If the start call fails, the configuration stays stored and
     // _slpListenerOn stays true.
     try {
       // Methods string is a SLP listener...
       // and _needsSlpListener is 0, so no running task
       // is already using the SLP task
             
       if (Service.hasIpMethod(oldStyleMap, "SLP Listen")) {
          if (!oldStyleService.hasChild("_needsSlpListener") || 
              oldStyleService.getChild("_needsSlpListener").intValue() == 0) {
                Debug.TRACE(LoggingId, "Configure Set starting SLP " +
                            "Listener task because SLP_LISTEN or " +
                            "SLP_MULTICAST (and we know it's not already " +
                            "on because !_needsSlpListener)");
              
              // When _needsSlpListener is above 0, no start is made here. That case is flagged
              // through _resetSlpListener instead.
              ObjectStore.callMethod(getService(), "_startSlpDiscoveryTask", 
                               new ListElem());
          }
        }
    }
    catch (ObjectStoreException e) { }
    
  // Set returns NullElem whether or not the SLP task was started or stopped.
  return NullElem.getInstance();
  }

  /** Gets the discovery service object from the service manager.
 *
 * @return A <code>Discovery</code> service.
 */
  private Element getService() {
  return ObjectStore.callMethod( "serviceManager", "GetService",
                                   new ListElem().add("Discovery") );
  }

  /** Gets the discovery service data from the service manager.
 *
 * @return The <code>Discovery</code> service data element.
 */
  private Element getServiceData() {
    Element res = ObjectStore.callMethod( "serviceManager", "GetServiceData",
                                   new ListElem().add("Discovery") );
    return res;
    }

/** Name of this class */
  private static final String LoggingId = "services.discovery";
/** Message text */
  private static final String MsgGet = "Discovery Configure: get()- ";
/** Message text */
  private static final String MsgSet = "Discovery Configure: set()- ";
}
