/*
 * Writes a new serial number into a named device and then rebuilds its entries. It reads the
 * serial-number variable's metadata, writes the value with an offline set call, removes the
 * device, and runs NewDevice for each element StatusPing returned for rediscovery. Removal comes
 * only after the write succeeds. Any ObjectStoreException is logged against the device and
 * rethrown.
 */
package device.rules;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import device.lexNpaPrinter.StatusPing;

import java.util.Enumeration;
import java.util.Vector;

import logging.Severity;

import util.ObjectModel;

public class ChangeSerialNumber extends OperationElem
{
  public Element eval( Element context, ListElem params )
  {
    String deviceName;
    String serialNumber;
    try
    {
      deviceName   = params.getChild(0).stringValue();
    }
    catch (NoSuchElementException nsee)
    {
      throw new ObjectStoreException ("Unable to get device name.");
    }

    try
    {
      serialNumber = params.getChild(1).stringValue();
    }
    catch (NoSuchElementException nsee)
    {
      throw new ObjectStoreException ("Unable to get serial number.");
    }

    Element device = ObjectStore.getObject(deviceName);
    // The rediscovery list is taken from the device while it is still in the store, before
    // RemoveDevice runs later in this method.
    Vector devicesToRediscover = StatusPing.getDevicesToRediscover (device);

    try
    {
      String nameOfVariable;
      String methodToGetVariable;
      String methodToSetVariable;

      // A variableSupport of 0 selects the setup variable and the plain get/set methods. Any other
      // value selects the NVRAM variable and its NVRAM methods.
      if (device.getChild("variableSupport").intValue() == 0)
      {
        nameOfVariable = "setup.general.serialNumber";
        methodToGetVariable = "getVariableInfo";
        methodToSetVariable = "setOfflineVariable";
      }
      else
      {
        nameOfVariable = "nvram.general.serialNumber";
        methodToGetVariable = "getNvramVariableInfo";
        methodToSetVariable = "setOfflineNvramVariable";
      }

      ListElem list = new ListElem();
               list.add (nameOfVariable);
      Element deviceResponse = ObjectStore.callMethod (device, methodToGetVariable, list);
      Element serialNumberVariableInfo = deviceResponse.getChild (nameOfVariable); // get the title var info
                // The get call returns a wrapper keyed by variable name, and the metadata the set
                // call needs sits one level down under variableInformation.
                serialNumberVariableInfo = serialNumberVariableInfo.getChild("variableInformation"); // get the real var info

               list = new ListElem();
               // The set call takes four arguments in this order: an empty string, the variable
               // name, its metadata and the new serial number.
               list.add ("");
               list.add (nameOfVariable);
               list.add (serialNumberVariableInfo);
               list.add (serialNumber);
               deviceResponse = ObjectStore.callMethod (device, methodToSetVariable, list);

      // The set response marks a failed write with a child named after the variable prefixed by
      // "!", for example "!nvram.general.serialNumber".
      if (deviceResponse.hasChild("!" + nameOfVariable))
      {
        throw new ObjectStoreException ("Problem writing the serial number.");
      }

      // remove the old device only after successfully getting
      // all the data that we need to program the new serial number
      ObjectStore.callRule ("RemoveDevice", new ListElem().add(deviceName));

      try
      {
        for (Enumeration e = devicesToRediscover.elements(); e.hasMoreElements();)
        {
          ObjectStore.callRule ("NewDevice", new ListElem().add(e.nextElement()));
        }
      }
      catch (Exception e)
      {
        // A rediscovery failure is logged here and wrapped in a new ObjectStoreException, which
        // the outer catch logs again before rethrowing.
        ObjectModel.logWithDevice (device, "device.rules", Severity.ERROR, "ChangeSerialNumber(): Problem discovering device chain.", e);
        throw new ObjectStoreException ("ChangeSerialNumber(): Problem discovering device chain.", e);
      }
    }
    catch (ObjectStoreException ose)
    {
      ObjectModel.logWithDevice (device, "device.rules", Severity.ERROR, "ChangeSerialNumber(): Unable to change the serial number of the specified device, " + deviceName, ose);
      throw ose;
    }

    return NullElem.getInstance();
  }
}
