/*
 * Base operation for an alert-based service that starts or stops observing printers according to
 * its stored configuration. The action is chosen by the first constructor parameter, not by the
 * call's parameters, so each instance always performs the same action. Starting and stopping both
 * go through registerWithCachedPrinters, which reads the service data from "serviceManager". With
 * "isAllActive" set, the service observes new devices on "deviceFactory" and selects all printers;
 * otherwise it selects only the devices listed in its "isActiveMap". Reset deletes the service's
 * persistent queue.
 */
package services.alertBasedServices;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import logging.Severity;
import logging.log;

import util.PersistentQueue;

public abstract class Service extends OperationElem
{
  private static final String    LoggingId    = "objectModel.services";
  private static final String    MsgMethod    = "AlertBasedService: invoking- ";
  private static final String    MsgRunMethod = "AlertBasedService: invoking run";

  private static final String    AlertBasedObserver = "_AlertBasedServiceObserver";

  private ListElem _parameters; // To store constructor parameters.

  public Element eval(Element context, ListElem parameters)
    throws ObjectStoreException
  {
    // Lowercasing makes the match case-insensitive, so "Start" and "START" both select start.
    String methodName = _parameters.getChild(0).stringValue().toLowerCase();
    
    log.write(LoggingId, Severity.INFORMATION, MsgMethod + methodName);

    // "startup" and "start" both register and return TRUE; "stop" and "shutdown" both deregister
    // and return NullElem.
    if ( methodName.equals("startup") )
      return startup(context, parameters);
    if ( methodName.equals("start") )
      return start(context, parameters);
    else if ( methodName.equals("stop") )
      return stop(context, parameters);
    else if ( methodName.equals("shutdown") )
      return stop(context, parameters);
    else if ( methodName.equals("reset") )
      return reset(context, parameters);
    else if ( methodName.equals("persist") )
      return persist(context, parameters);
    else if ( methodName.equals("run") )
      return run(context, parameters);
    else
      return NullElem.getInstance();
  }

  protected abstract String getServiceName();

  private Element startup(Element context, ListElem parameters)
  {
    return start(context, parameters);
  }

  private Element start(Element context, ListElem parameters)
  {
    registerWithCachedPrinters(true);
    
    return BooleanElem.TRUE;
  }

  private Element stop(Element context, ListElem parameters)
  {
    registerWithCachedPrinters(false);

    return NullElem.getInstance();
  }

  private Element shutdown(Element context, ListElem parameters)
  {
    stop(context, parameters);

    return NullElem.getInstance();
  }

  /**
   * The persistent queue is identified by the service name, so it is the same one for every
   * instance of this service.
   */
  private Element reset(Element context, ListElem parameters)
  {
    /* Delete this service's persistent queue. */
    PersistentQueue.delete(getServiceName());

    return NullElem.getInstance();
  }

  private Element persist(Element context, ListElem parameters)
  {
    return NullElem.getInstance();
  }

  private Element run(Element context, ListElem parameters)
  {
    log.write(LoggingId, Severity.INFORMATION, MsgRunMethod);
    
    return NullElem.getInstance();
  }

  private void registerWithCachedPrinters(boolean register)
  {
    /* If this service should receive notifications from all devices, the
     * observer is added or removed: */
    try
    {
      // Any NoSuchElementException raised while registering is swallowed at the end, so a service
      // without the needed configuration simply stays unregistered.
      boolean isAllActive = false;
      // A missing "isAllActive" entry leaves the flag false and falls through to the device-list
      // branch.
      try
      { isAllActive = getServiceData().getChild("isAllActive").booleanValue(); }
      catch ( NoSuchElementException e ) {}
    
      // Observing "newDevice" on the device factory lets this service pick up devices created
      // later, while the selection call below covers devices that already exist.
      if (isAllActive)
      {
        /* Add or remove this service as an observer on the device factory: */
        ObjectStore.callMethod("deviceFactory",
          register ? "addObserver" : "removeObserver",
          new ListElem().add("newDevice").add(AlertBasedObserver)
            .add(getServiceName()));

        /* Then have the AlertBasedServices class "re-set"
         * this service's selection criterion so all of the devices will be
         * added to or removed from its observation list: */
        Element printerSelection = new MapElem();
        // Registering selects "all" devices and deregistering selects "none"; the null typeData
        // means no device list is needed for either.
        printerSelection.addChild("typeName",
          new StringElem(register ? "all" : "none"));
        printerSelection.addChild("typeData", NullElem.getInstance());
        Element printerSelectionStruct = new MapElem();
        printerSelectionStruct.addChild("name",
          new StringElem("printerSelection"));
        printerSelectionStruct.addChild("data", printerSelection);
        AlertBasedServices.setPrinterSelection(getServiceName(),
          printerSelectionStruct, register, false, true);
      }
      else // this service should receive only from a certain device list:
      {
        /* Retrieve the "isActiveMap" from the service's configuration: */
        Element getArgs = new MapElem();
        getArgs.addChild("name", new StringElem("isActiveMap"));
        ListElem getParams = new ListElem().add("Get").add(getArgs);
        // The map is read through this service's own "Configure" operation with a "Get" request,
        // so it is the same "isActiveMap" that Configure stores.
        Element isActiveList =
          ObjectStore.callMethod(getService(), "Configure", getParams);

        // An empty map means no devices were chosen, so no selection is applied in either
        // direction.
        if ( isActiveList.getNumChildren() != 0 )
        {
          /* Prepare device selection parameters from this device list. */
          Element printerSelection = new MapElem();
          printerSelection.addChild("typeName",
          new StringElem(register ? "addDeviceIdList" : "none"));
          printerSelection.addChild("typeData", isActiveList);
          Element printerSelectionStruct = new MapElem();
          printerSelectionStruct.addChild("name",
            new StringElem("printerSelection"));
          printerSelectionStruct.addChild("data", printerSelection);

          /* Now set the selection criterion for this service: */
          AlertBasedServices.setPrinterSelection(getServiceName(),
            printerSelectionStruct, register, false, true);
        }
      }
    }
    catch ( NoSuchElementException e ) {}
  }

  private Element getService()
  {
    return ObjectStore.callMethod("serviceManager", "GetService",
      new ListElem().add(getServiceName()));
  }

  /**
   * Fetched on each call so the flag reflects the current configuration held by "serviceManager".
   */
  private Element getServiceData()
  {
    return ObjectStore.callMethod("serviceManager", "GetServiceData",
      new ListElem().add(getServiceName()));
  }

  public Service(ListElem parameters)
    { _parameters = parameters; }
}
