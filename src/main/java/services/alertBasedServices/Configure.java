/*
 * Exposes a service's configuration to callers as four named operations ("Get", "Set", "Test", "Is
 * Active") that read and write the service's data map held by the "serviceManager" object. eval
 * takes the operation name from the front of the parameter list and hands the remaining argument
 * map to one private handler. Each handler fetches the service data fresh through getServiceData,
 * keyed by the subclass's getServiceName. "Set" on "printerSelection" is routed to
 * AlertBasedServices instead of being stored directly. "Is Active" reports, per device, whether
 * the device name appears in the stored "isActiveMap".
 */
package services.alertBasedServices;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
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

public abstract class Configure extends OperationElem
{
  private static final String    LoggingId    = "objectModel.services";
  private static final String    MsgGet       = "AlertBasedService Configure: get()- ";
  private static final String    MsgSet       = "AlertBasedService Configure: set()- ";
  private static final String    MsgTest      = "AlertBasedService Configure: test()- ";
  private static final String    MsgIsActive  = "AlertBasedService Configure: isActive()";

  private static final BooleanElem  TRUE         = BooleanElem.TRUE;
  private static final BooleanElem  FALSE        = BooleanElem.FALSE;
  private static final StringElem   NOTFOUND     = new StringElem("Not Found");
  private static final StringElem   PASSWORD     = new StringElem("******");

  public Element eval(Element context, ListElem parameters)
    throws ObjectStoreException
  {
    // removeChild mutates the caller's list, so after this call index 0 holds the argument map
    // rather than the operation name.
    String operation = ( parameters.removeChild(0) ).stringValue();
    Element objectTaskElem;
    // When only the operation name was passed, the handlers receive null as their argument.
    try
      { objectTaskElem = parameters.getChild(0); }
    catch ( NoSuchElementException exception )
      { objectTaskElem = null; }

    if ( operation.equals("Get") )
      return get(objectTaskElem);
    else if ( operation.equals("Set") )
      return set(objectTaskElem);
    else if ( operation.equals("Test") )
      return test(objectTaskElem);
    else if ( operation.equals("Is Active") )
      return isActive(objectTaskElem);
      
    // An operation name that matches none of the four yields NullElem rather than an error.
    return NullElem.getInstance();
  }

  protected abstract String getServiceName();

  /**
   * Returns the stored entry under the requested name; a name absent from the service data
   * propagates NoSuchElementException to the caller.
   */
  private Element get(Element element)
  {
    /* Extract parameters */
    String name = element.getChild("name").stringValue();

    log.write(LoggingId, Severity.INFORMATION, MsgGet + name);

    return getServiceData().getChild(name);
  }

  private Element set(Element element)
  {
    /* Extract parameters */
    String name = element.getChild("name").stringValue();
    Element data = element.getChild("data");

    /* Logging stuff */
    if ( log.isLoggingEnabled(Severity.INFORMATION, LoggingId) )
    {
      log.write(LoggingId, Severity.INFORMATION, MsgSet + name);

      // For "writerData" the logged copy is a clone whose "writerParams.userPassword" is
      // overwritten with asterisks, so the real password never reaches the log and the stored data
      // is untouched; a failure while building this copy only skips the log line.
      if ( name.equals("writerData") )
        try
        {
          Element dataClone = (Element)(data.clone());
          Element writerParams = dataClone.getChild("writerParams");
          writerParams.addChild("userPassword", PASSWORD);
          log.write(LoggingId, Severity.INFORMATION,
            MsgSet + dataClone.print("\n" + name));
        }
        catch ( ObjectStoreException e )
          {}
    }

    /* Update configuration */
    if ( name.equals("printerSelection") )
      return AlertBasedServices.setPrinterSelection(getServiceName(),
        element, true, true, true);

    // Any other name simply replaces or creates that entry in the service data.
    getServiceData().addChild(name, data);
    
    return NullElem.getInstance();
  }

  private Element test(Element element)
  {
    String name = element.getChild("name").stringValue();

    log.write(LoggingId, Severity.INFORMATION, MsgTest + name);

    Element writerParams;

    // Parameters supplied with the request take precedence; if the request has no
    // "data.writerParams", the previously stored configuration for the same name is tested
    // instead.
    try // from input map
    { writerParams = element.getChild("data").getChild("writerParams"); }
    catch ( NoSuchElementException e ) // fallback:  from stored state
    { writerParams = get(element).getChild("writerParams"); }

    Element returnElem = new MapElem();

    try
    {
      // Only "writerData" triggers a real database access; any other name reports success without
      // testing anything, and only ObjectStoreException maps to the error state.
      if ( name.equals("writerData") )
        DatabaseWriter.accessDatabase(writerParams);
      returnElem.addChild("state", services.Service.RC_SUCCESS_ELEM);
    }
    catch ( ObjectStoreException e )
      { returnElem.addChild("state", services.Service.RC_ERROR_ELEM); }

    return returnElem;
  }

  private Element isActive(Element element)
  {
    /* Extract parameters */
    String name = element.getChild("name").stringValue();
    Element data = element.getChild("data");
    
    Element returnElem = new MapElem();

    log.write(LoggingId, Severity.INFORMATION, MsgIsActive
      + data.print("\n" + name));
      
    // Each entry of the list is a device name looked up under "globals."; for example "p1" is read
    // from "globals.p1" and reported under the key "p1".
    if ( name.equals("deviceIdList") )
    {
      for ( ElementIterator i = data.iterator(); i.hasNext(); )
      {
        String deviceName = i.next().stringValue();

        try
        {
          // A missing device is reported as "Not Found", while a device whose category is not
          // "Printer" throws ObjectStoreException inside isDeviceObserved and is left out of the
          // result.
          Element deviceElem = ObjectStore.getElement("globals." + deviceName);
          returnElem.addChild(deviceName,
            isDeviceObserved(deviceElem, deviceName) ? TRUE : FALSE);
        }
        catch ( NoSuchElementException e )
          { returnElem.addChild(deviceName, NOTFOUND); }
        catch ( ObjectStoreException e )
          {}
      }
    }
    else if ( name.equals("allDevices") )
    {
      /* Report "all" if either the "isAllActive" or the "notFromDisk"
       * flag is set: */
      try
      {
        // A missing flag counts as false; either flag being true adds the same single "all" entry.
        if ( getServiceData().getChild("isAllActive").booleanValue() )
          returnElem.addChild("all", TRUE);
      }
      catch ( NoSuchElementException e )
        {}
        
      try
      {
        if ( getServiceData().getChild("notFromDisk").booleanValue() )
          returnElem.addChild("all", TRUE);
      }
      catch ( NoSuchElementException e )
        {}

      Element allPrinters =
        ObjectStore.getElement("globals.deviceFactory.devices");

      for ( ElementIterator i = allPrinters.iterator(); i.hasNext(); )
      {
        // Devices here are keyed and checked with the "deviceFactory.devices." prefix, so
        // "isActiveMap" must use that prefixed form for them to show as active.
        String deviceName = "deviceFactory.devices." + i.nextName();
        Element deviceElem = i.next();

        try
        {
          returnElem.addChild(deviceName,
            isDeviceObserved(deviceElem, deviceName) ? TRUE : FALSE);
        }
        catch ( ObjectStoreException e )
          {}
      }
    }
    else
      throw new IllegalArgumentException(MsgIsActive + name);

    return returnElem;
  }

  /**
   * Only "Printer" devices are judged, by whether deviceName is a key of "isActiveMap"; any other
   * category throws so callers can omit the device.
   */
  private boolean isDeviceObserved(Element deviceElem, String deviceName)
    throws ObjectStoreException
  {
    String deviceCategory = deviceElem.getChild("category").stringValue();

    if ( deviceCategory.equals("Printer") )
    {
      MapElem isActiveMap =
        (MapElem)(getServiceData().getChild("isActiveMap"));
      if (isActiveMap.hasChild(deviceName))
        return true;
      else
        return false;
    }
    else
      throw new ObjectStoreException();
  }

  /**
   * Called on every use, so each read or write goes to the current service data for this service
   * name.
   */
  private Element getServiceData()
  {
    return ObjectStore.callMethod("serviceManager", "GetServiceData",
      new ListElem().add(getServiceName()));
  }
}
