package device.lexNpaPrinter;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import java.util.Enumeration;
import java.util.Vector;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

/**
 * This class implements the Lexmark-Npa status ping device operation.
 */
public class StatusPing extends OperationElem
{
  /**
   * This method implements the eval() method of the StatusPing
   * rule for the Lexmark Npa printer.
   *
   * @param srcpath the path of this object
   * @param params optional first parameter: whether to rediscover only when needed
   * @return the element object representing this object
   */
  public Element eval(Element srcpath, ListElem params)
  throws ObjectStoreException
  {
    // The result stays FALSE unless a send to the device succeeds.
    BooleanElem result = BooleanElem.FALSE;
    int numberOfTimesThroughTheBidiActiveLoop = 1;
    int numberOfTimesThroughTheBidiActiveLoopBeforeWeForceARediscovery = 0;
    
    // ----------------------------------------------------------------------
    // Get the device handle
    // ----------------------------------------------------------------------
    Element srcDevice = srcpath;
    String originalBidiStatus = srcDevice.getChild("bidiStatus").stringValue();

    // ----------------------------------------------------------------------
    // Get the rediscover parameter from the caller 
    // or set it to "true" if no parameters were sent to
    // the rule
    // ----------------------------------------------------------------------
    boolean rediscoverOnUserRequest;
    try
    {
      // A missing or unreadable first parameter falls back to true.
      rediscoverOnUserRequest = params.getChild(0).booleanValue();
    }
    catch(Exception ex)
    {
      rediscoverOnUserRequest = true;
    }

    // ----------------------------------------------------------------------
    // Create a simple Ping type command to send to the device
    // ----------------------------------------------------------------------
    Element cmd =
      ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Npa.Request.DeviceStatus.Summary"));

    // Unless the response flags it, power-on initialization counts as not having occurred.
    boolean powerOnInitializationOccured = false;
    // ----------------------------------------------------------------------
    // Place a blind call and see if we come back alive at first
    // ----------------------------------------------------------------------
    try
    {
      // The first attempt passes an extra 0 argument to sendCommand. The retry below does not.
      Element response = 
      ObjectStore.callMethod("commands", "sendCommand",
        new ListElem().add(srcDevice).add(cmd).add(0));
      
      result = BooleanElem.TRUE;
      
      try
      {
        powerOnInitializationOccured =
          response.getChild("status.powerOnInitialization").booleanValue();
      }
      catch(ObjectStoreException ex)
      {
        // ------------------------------------------------------------------
        // Don't log this since this is allowable
        // ------------------------------------------------------------------
        powerOnInitializationOccured = false;
      }
      
      // With true, reinitialization happens only after a power-on initialization, and rediscovery
      // only if the device was bidiInactive. With false, the device is always reinitialized.
      if (rediscoverOnUserRequest)
      {
        parseSuccessfulResponse(srcDevice, originalBidiStatus, powerOnInitializationOccured, cmd);
      }
      else
      {
        reinitializeDevice(srcDevice, originalBidiStatus, cmd);
      }
    }
    catch (CommunicationException ce)
    {
      // Only a device that was bidiActive gets a second attempt. An inactive device just keeps its
      // status and result stays FALSE.
      if (originalBidiStatus.equals("bidiActive"))
      {
        try
        {
          Element response = 
          ObjectStore.callMethod("commands", "sendCommand",
            new ListElem().add(srcDevice).add(cmd));
          
          result = BooleanElem.TRUE;
          
          try
          {
            powerOnInitializationOccured =
              response.getChild("status.powerOnInitialization").booleanValue();
          }
          catch(ObjectStoreException ex)
          {
            // --------------------------------------------------------------
            // Don't log this since this is allowable
            // --------------------------------------------------------------
            powerOnInitializationOccured = false;
          }
          
          if (rediscoverOnUserRequest)
          {
            parseSuccessfulResponse(srcDevice, originalBidiStatus, powerOnInitializationOccured, cmd);
          }
          else
          {
            reinitializeDevice(srcDevice, originalBidiStatus, cmd);
          }
        }
        catch (CommunicationException cex)
        {
          ObjectModel.logWithDevice(srcpath, "device.ping", Severity.WARNING,
                  "The device has gone bidiInactive.");
                  
          // Once the second attempt also fails, the device is marked bidiInactive.
          srcDevice.getChild("_setBidiStatus", new ListElem().add("bidiInactive"));
        }
      }
    }
    catch(ObjectStoreException ex)
    {
    }
    
    return result;
  }


  /**
   * Nothing happens when no power-on initialization occurred and the device was not bidiInactive.
   */
  private void parseSuccessfulResponse(Element device, String originalBidiStatus,
    boolean powerOnInitializationOccured, Element cmd)
  {
    if (powerOnInitializationOccured)
    {
      reinitializeDevice(device, originalBidiStatus, cmd);
    }
    else if (originalBidiStatus.equals("bidiInactive"))
    {
      rediscoverDevice(device);
    }
  }

  /**
   * Sends SelectDeviceStatusAlerts, then repeats the status command, and only after both sends
   * does it change the bidi status and rediscover.
   */
  private void reinitializeDevice(Element device, String originalBidiStatus, Element cmd)
  {
    Element selectAlerts = ObjectStore.callMethod("commands", "newCommand",
          new ListElem().add("Npa.Request.PrinterConfigurationControl.SelectDeviceStatusAlerts"));
  
    ObjectStore.callMethod("commands", "sendCommand",
      new ListElem().add(device).add(selectAlerts));
      
    ObjectStore.callMethod("commands", "sendCommand",
      new ListElem().add(device).add(cmd));

    // An active device is flipped to bidiInactive before its connected devices are rediscovered.
    if (originalBidiStatus.equals("bidiActive"))
    {
      device.getChild("_setBidiStatus", new ListElem().add("bidiInactive"));
    }

    rediscoverDevice(device);
  }

  private void rediscoverDevice(Element device)
  {
    // Rediscovery is driven by the connected devices' discovery parameters, not by this device.
    Vector v = getDevicesToRediscover(device);
    
    try
    {
      // The first failing NewDevice call ends the loop, so the devices after it are not
      // rediscovered. The error is logged and not rethrown.
      for (Enumeration e = v.elements(); e.hasMoreElements();)
      {
        ObjectStore.callRule("NewDevice", new ListElem().add(e.nextElement()));
      }
    }
    catch (Exception ex)
    {
      ObjectModel.logWithDevice(device, "device.ping", Severity.ERROR,
        "rediscoverDevice(): Problem discovering device chain in lexNpaPrinter's StatusPing.", ex);
    }
    
  }
  
  /**
   * Retrieves the list of device objects to re-discover.  
   * 
   * @param device The device to be pinged.
   * @return A list of discoverable devices which need to be re-discovered.
   */
  public static Vector getDevicesToRediscover(Element device)
  {
    // An empty connectedDevices list yields an empty vector and no rediscovery.
    Vector v = new Vector(2);
    Element connectedDevices = device.getChild("connectedDevices");
    
    for (ElementIterator it = connectedDevices.iterator(); it.hasNext();)
    {
      Element tempRef = it.next();
      // Each entry refers to its device by name, and the object is looked up in the store.
      Element tempObj = ObjectStore.getObject(tempRef.getChild("name").stringValue());
      
      try
      {
        v.addElement(tempObj.getChild("_discoveryParameters"));
      }
      catch(NoSuchElementException ex)
      { // devices without discovery parameters are skipped
      }
    }
    return v;
  }

}
