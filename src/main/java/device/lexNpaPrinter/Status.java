package device.lexNpaPrinter;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;

import util.ObjectModel;

/**
 * This class implements the Lexmark-Npa status rule.
 */
public class Status extends LazyEvalElem
{
  /**
   * This method implements the eval() method of the Status
   * rule for the Lexmark Npa printer.
   *
   * This method retrieves the values for the Status rule by
   * sending a Lexmark Npa status request (extended alerts if the
   * device supports them) and returns the deviceStatus of the response.
   *
   * @param srcpath the path of this object
   * @param params unused
   * @return the element object representing this object
   */
  public Element eval(Element srcpath, ListElem params)
  {
    // ----------------------------------------------------------------------
    // Check to see if extended alerts are supported
    // ----------------------------------------------------------------------
    Element device = ObjectModel.getDevice(srcpath);
    // Devices whose capabilities lack "_extendedDsaSupport" get the plain summary request. Others
    // get the extended-alerts request.
    Element cmd = null;

    if (device.getChild("capabilities").hasChild("_extendedDsaSupport") == false)
    {
      cmd = ObjectStore.callMethod("commands",
        "newCommand", new ListElem().add("Npa.Request.DeviceStatus.Summary"));
    }
    else
    {
      // ----------------------------------------------------------------------
      // Create the request object
      // ----------------------------------------------------------------------
      cmd = ObjectStore.callMethod("commands", "newCommand",
        new ListElem().add("Npa.Request.LexmarkExtension.ExtendedAlerts.CurrentStatus"));
      
      // The extended request carries an empty StatusAlert child.
      cmd.addChild("StatusAlert", NullElem.getInstance());
    }
    
    // Nothing here catches a failed send, so communication errors reach the caller.
    Element response =
        ObjectStore.callMethod("commands", "sendCommand",
        new ListElem().add(device).add(cmd));

    Element tempstatus = response.getChild("deviceStatus");
    
    // ------------------------------------------------------------------------
    // Add object to status element if the object is registered
    // ------------------------------------------------------------------------
    try
    {
      // A missing "_registeredEvents" entry, or a missing "deviceStatus" entry in it, counts as
      // not registered. Either way the status is still returned.
      if (device.getChild("_registeredEvents").getChild("deviceStatus").booleanValue())
      {
        srcpath.addChild("deviceStatus", tempstatus);
      }
    }
    catch(NoSuchElementException e)
    {
    }

    return tempstatus;
  }
}
