/*
 * Stores a new cartridge supply percentage in a named Parameter and, if asked, removes the
 * supplyPercentage child from every SNMP device in the device factory. The constructor takes the
 * Parameter name from the definition parameters. eval takes the value and an optional flag from
 * the call parameters.
 */
package device.rules;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import util.Parameter;

/**
  * Reset cartridge percentage remaining via Parameter change
  */

public class ChangeSupplyPercentage extends OperationElem
{
  private String _parameterName = null;

  /**
    * This will be executed when the client creates a callable element
    * which refers to this rule.
    */

  public Element eval( Element context, ListElem params )
  {
    int percentage = -1;
    boolean resetCartridgePercentageForAllDevices = false;

    try
    {
      // The percentage is required, and a missing first parameter raises an ObjectStoreException.
      percentage = params.getChild(0).intValue();
    }
    catch (NoSuchElementException nsee)
    {
      throw new ObjectStoreException ("Unable to determine the new supply percentage.");
    }

    try
    {
      // The reset flag is optional and stays false when absent, so only the Parameter is updated.
      resetCartridgePercentageForAllDevices = params.getChild(1).booleanValue();
    }
    catch (NoSuchElementException ignore)
    {
    }

    Parameter.set (_parameterName, percentage);

    if (resetCartridgePercentageForAllDevices)
    {
      Element devices = ObjectStore.getAttribute("deviceFactory").getChild("devices");

      for (ElementIterator it=devices.iterator(); it.hasNext();)
      {
        Element device = it.next();
        try
        {
          if (ObjectStore.instanceOf(device, "SnmpDevice"))
          {
            // The device's child is removed rather than overwritten. Errors on a single device are
            // swallowed without logging, so the loop still reaches the rest.
            device.removeChild ("supplyPercentage");
          }
        }
        catch (ObjectStoreException e)
        {
        }
      }
    }

    return NullElem.getInstance();
  }

  public ChangeSupplyPercentage (ListElem params)
  {
    try
    {
      _parameterName = params.getChild (0).stringValue();
    }
    catch (Exception nsee) {}
  }
}
