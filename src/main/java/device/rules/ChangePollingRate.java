/*
 * Stores a new polling rate in a named Parameter and, if the caller asks, pushes that rate onto
 * every SNMP device held by the device factory. The constructor takes the Parameter name from the
 * rule's definition parameters. eval then reads the rate and an optional overwrite flag from the
 * call parameters.
 */
package device.rules;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;

import util.ObjectModel;
import util.Parameter;

/**
  * Update polling values for SNMP devices
  */

public class ChangePollingRate extends OperationElem
{
  /**
   * Set once by the constructor from its first parameter; it stays null if that parameter is
   * absent.
   */
  private String _parameterName = null;

  /**
    * This will be executed when the client creates a callable element
    * which refers to this rule.
    */

  public Element eval( Element context, ListElem params )
  {
    int rate = -1;
    boolean overwriteExistingPollingRates = false;

    try
    {
      // The rate is required, so a missing first parameter becomes an ObjectStoreException that
      // tells the caller why the rule failed.
      rate = params.getChild(0).intValue();
    }
    catch (NoSuchElementException nsee)
    {
      throw new ObjectStoreException ("Unable to determine the new polling rate.");
    }

    try
    {
      // The flag is optional and stays false when absent, so only the stored Parameter changes and
      // devices keep their current rates.
      overwriteExistingPollingRates = params.getChild(1).booleanValue();
    }
    catch (NoSuchElementException ignore)
    {
    }

    Parameter.set (_parameterName, rate);

    if (overwriteExistingPollingRates)
    {
      Element devices = ObjectStore.getAttribute("deviceFactory").getChild("devices");

      for (ElementIterator it=devices.iterator(); it.hasNext();)
      {
        Element device = it.next();
        try
        {
          if (ObjectStore.instanceOf(device, "SnmpDevice"))
          {
            device.setChild ("pollingRate", new IntegerElem (rate));
          }
        }
        catch (ObjectStoreException e)
        {
          // A failure on one device is logged against that device and the loop goes on, so the
          // other devices are still updated.
          ObjectModel.logWithDevice (device, "device.rules", Severity.INFORMATION, "Problem changing the polling rate.", e);
        }
      }
    }

    return NullElem.getInstance();
  }

  public ChangePollingRate (ListElem params)
  {
    try
    {
      _parameterName = params.getChild (0).stringValue();
    }
    catch (Exception nsee) {}
  }
}
