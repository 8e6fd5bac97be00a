package device.rules;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import java.util.StringTokenizer;

import logging.Severity;

import util.ObjectModel;

/**
 *
  * Handles alert events, updates alert data in object map, and
  * notifies any subscribed listeners.
  */

public class DeviceAlertHandler extends OperationElem
{
    /**
      * Handles alerts.
      *
      * doesn't handle nested (n-level) alerts
      *
      * @param context Not used
      * @param params Elements: elem #0 device,
      *                         elem #1 alertName,
      *                         elem #2 data specific to the alert
      */

  public Element eval( Element context, ListElem params )
  {
    // Params are read outside the try, so a missing param propagates to the caller instead of
    // being logged.
    Element device    = params.getChild(0);
    String alertName  = params.getChild(1).stringValue();
    Element alertData = params.getChild(2);

    try
    {
      // Update the object map
      //

      Element alertMap = device.getChild("_eventHandling")
                               .getChild("alertMap")
                               .getChild(alertName);

      String parentElemName = null;
      try
      {
        // parentName is optional; without it, no alert data is copied onto the device.
        parentElemName  = alertMap.getChild("parentName").stringValue();
      }
      catch (NoSuchElementException ignore)
      {
      }

      String alertDataElemNames = alertMap.getChild("dataNames").stringValue();

      // Names are split on commas and spaces, e.g. "a, b" gives a and b.
      StringTokenizer tokenizer = new StringTokenizer(alertDataElemNames, ", ");
      String name = null;
      Element value = null;

      while (tokenizer.hasMoreTokens())
      {
        name = tokenizer.nextToken();
        value = alertData.getChild(name);
        // Alerts whose names start with Snmp never copy data onto the device; observers are still
        // notified.
        if (!alertName.startsWith("Snmp") && (parentElemName != null))
          device.getChild(parentElemName).addChild(name, value);
      }

      // Notify observers of the last state change
      //

      ListElem notifyParams = new ListElem()
                              .add(name)
                              .add(value);

      // Only the last name/value pair is sent; with an empty dataNames string, both are null.
      ObjectStore.callMethod(device, "notifyObservers", notifyParams);

      // Special cases for the various alerts

      if (alertName.equals("StatusAlert"))
      {
        try
        {
          // Devices without the _statusAlertStateData attribute are skipped.
          ObjectStore.getAttribute(device, "_statusAlertStateData")
                                          .addChild(BooleanElem.TRUE,
                                          "instanceStatusPresent");
        }
        catch (NoSuchElementException ignore)
        {
        }
      }

    }
    catch (Exception e)
    {
      // Any failure is logged together with the device's bidiStatus, and the null element is still
      // returned.
      ObjectModel.logWithDevice(device, "objectModel",
                                        Severity.ERROR,
                                        "bidiStatus = " + device.getChild("bidiStatus").stringValue() + "\nDeviceAlertHandler.eval()",
                                        e);
    }

    return NullElem.getInstance();
  }
}
