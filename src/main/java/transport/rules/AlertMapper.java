/*
 * Maps each monitored device, by its ObjectStore name, to the rule that runs when the alert
 * service reports on it, and registers each device with that service only once however often it is
 * added. addListener registers the listener class below when the flag is still false, then either
 * increments the device's reference count or builds its transport address and DeviceData and adds
 * it to AlertService. removeListener decrements the count and, at the last reference, rebuilds the
 * DeviceData and removes the device. The listener reads the rule and device under the same _sync
 * lock and starts a Task for each alert.
 */
package transport.rules;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.Task;

import java.util.Hashtable;

import transport.AlertService;
import transport.DeviceData;
import transport.DeviceDataFactory;
import transport.TransportAddress;

import transportImpl.IpxAddress;
import transportImpl.TcpipAddress;

public class AlertMapper
{
  /**
   * Created eagerly at class load; getInstance always returns this object.
   */
  private static AlertMapper _instance = new AlertMapper();
  private final Object _sync = new Object();
  /**
   * Keys are device names and values are AlertData; every read and write happens inside
   * synchronized(_sync).
   */
  private Hashtable _alertHashtable = new Hashtable();
  /**
   * Tested and set outside _sync, before the lock is taken in addListener.
   */
  private boolean _listenerHasBeenRegisteredWithAlertService = false;

  /**
   * Holds the rule to run as a Task, the device element passed to that Task, and how many
   * addListener calls for the device are not yet matched by removeListener.
   */
  private class AlertData
  {
    public final String   _rule;
    public final Element  _device;
    public int            _referenceCount;

    AlertData(String rule, Element device)
    {
      _rule = rule;
      _device = device;
      _referenceCount = 1;
    }

    AlertData(String rule, Element device, int rfs)
    {
      _rule = rule;
      _device = device;
      _referenceCount = rfs;
    }

  }

  public static AlertMapper getInstance()
  {
    return _instance;
  }

  /**
   * When the device is already present only the count rises; the rule stored by the first call is
   * kept and this call's rule argument is not used.
   */
  public void addListener(Element device, String rule)
    throws ObjectStoreException
  {
    if (_listenerHasBeenRegisteredWithAlertService == false)
    {
      AlertService.getInstance().registerListener(new OneAndOnlyTransportListener());
      _listenerHasBeenRegisteredWithAlertService = true;
    }

    String deviceName = ObjectStore.getName(device);
    synchronized(_sync)
    {
      if (_alertHashtable.containsKey(deviceName))
      {
        AlertData data = (AlertData) _alertHashtable.get(deviceName);
        data._referenceCount++;
      }
      else
      {
        // register the device with the alert service
        Element addr = ObjectStore.callMethod(device, "getAddress",
                       new ListElem().add(transport.TransportConsts.NPA));
        String  deviceProtocol = addr.getChild("deviceProtocol").stringValue();
        TransportAddress transportAddr = null;
        try
        {
          // The built address object is cached on the address element, so a missing child throws
          // NoSuchElementException and the fallback below builds and caches it for later add and
          // remove calls.
          transportAddr =
            (TransportAddress)addr.getChild("_rawTransportAddressObject").objectValue();
        }
        catch (NoSuchElementException obj_not_found)
        {
          //create a transport address object if failed to retrieve one

          Element addrConfigs =
            ObjectStore.getElement("globals." + addr.getChild("primaryDeviceReference").stringValue());
          // The device's global configuration under "globals." supplies the port number roots that
          // makeTransportAddressObject needs for integrated and parallel ports.
          transportAddr = makeTransportAddressObject(addr, addrConfigs);
          addr.addChild("_rawTransportAddressObject", new core.ObjectElem(transportAddr));
        }

        DeviceData data =
        DeviceDataFactory.getInstance().newDeviceData(deviceProtocol, deviceName, transportAddr);

        AlertService.getInstance().addDevice(data);
        // The entry is stored only after addDevice returns, so if an earlier step throws no entry
        // is recorded for the device.
        _alertHashtable.put(deviceName, new AlertData(rule,device));
      }
    }
   }

   public void removeListener(Element device)
   {
     String deviceName = ObjectStore.getName(device);
     synchronized(_sync)
     {
       AlertData data = (AlertData) _alertHashtable.get(deviceName);
       // A device that was never added, or was already fully removed, is ignored.
       if (data != null)
       {
         int rfs = data._referenceCount;
         // For example, after two adds the count is 2; one remove leaves 1 and keeps the entry,
         // and the next remove takes this else branch.
         if (rfs > 1) // since rfs of 1 would result in rfs of 0 upon return
         {
           data._referenceCount --;
         }
         else
         {
           // Removed before the alert service is told, so an alert arriving meanwhile finds no
           // entry and is dropped by the listener.
           _alertHashtable.remove(deviceName);

           // remove the device if it has been added to alert service
           Element addr =
             ObjectStore.callMethod(
             device,
             "getAddress",
             new ListElem().add(transport.TransportConsts.NPA));

           String deviceProtocol = addr.getChild("deviceProtocol").stringValue();
           TransportAddress transportAddr = null;
           try
           {
             transportAddr =
               (TransportAddress)addr.getChild("_rawTransportAddressObject").objectValue();
           }
           catch (core.NoSuchElementException obj_not_found)
           {
             // create a transport address object if failed to retrieve one

             Element addrConfigs = core.ObjectStore.getElement(
             "globals." + addr.getChild("primaryDeviceReference").stringValue());
             transportAddr = makeTransportAddressObject(addr, addrConfigs);
             addr.addChild("_rawTransportAddressObject",
               new core.ObjectElem(transportAddr));
           }
           // The DeviceData is rebuilt from the same protocol, name and address used in
           // addListener instead of being kept from the add.
           DeviceData device_data =
             DeviceDataFactory.getInstance().newDeviceData(deviceProtocol, deviceName, transportAddr);
           AlertService.getInstance().removeDevice(device_data);
         }//else
       }
     }//sync
   }//removeListener


  final class OneAndOnlyTransportListener implements transport.AlertServiceListener
  {
    public void handleAlert(transport.ManagementData theData)
    {
      String        deviceName = theData.getDeviceID();
      String        rule = null;
      Element       device = null;
      try
      {
        synchronized(_sync)
        {
          // A missing entry makes data null, and the resulting NullPointerException is caught
          // below, so the alert is silently dropped.
          AlertData data  = (AlertData) _alertHashtable.get(deviceName);
          rule   = data._rule;
          device = data._device;
        }
        // Built outside the lock; the Task receives the device first and the alert data second.
        Task currentAlertTask = new Task(rule, new core.ListElem().add(device).add(theData));
        currentAlertTask.start();
      }
      catch(NullPointerException nx)
      {
        //if we get here alert was sent for a device that is no longer referenced
      }
    }
  }


  private TransportAddress makeTransportAddressObject(Element address, Element globalDevice)
    throws core.NotSupportedException
  {

    final String relDest = address.getChild("relativeDestination").stringValue();
    final Element   taObj = address.getChild("transportAddress");

    // An unrecognised relativeDestination leaves portNumber 0 and ipPort null.
    byte portNumber = 0x00;
    String ipPort = null;
    if ( relDest.equals("self") == true )
    {
      ipPort = ":861C";
      portNumber = 41;
    }
    else if ( relDest.equals("integratedPort1") == true )
    {
      ipPort = ":862C";
      // portNumber referenced by named elem
      portNumber = (byte) (globalDevice.getChild("_integratedPortNumberRoot").intValue() + 1);
    }
    else if ( relDest.equals("parallelPort1") == true )
    {
      ipPort = ":862D";
      portNumber = (byte) (globalDevice.getChild("_parallelPortNumberRoot").intValue() + 1);
    }
    else if ( relDest.equals("parallelPort2") == true )
    {
      ipPort = ":862E";
      portNumber = (byte) (globalDevice.getChild("_parallelPortNumberRoot").intValue() + 2);
    }

    TransportAddress ta = null;
    // For IP the port number goes to TcpipAddress, then the IP port is set by management protocol:
    // SNMP 161, NPA 9300, XML 6000; any other protocol keeps the default.
    if (transport.TransportConsts.IP.equals(address.getChild("transportProtocol").stringValue()))
    {
      String ipAddr = taObj.getChild("ipAddress").stringValue();
      ta = new TcpipAddress( ipAddr, portNumber );
      if (address.getChild("managementProtocol").stringValue().equals(transport.TransportConsts.SNMP))
      {
        ((TcpipAddress)ta).setIPPortNumber( 161 );
      }
      else if (address.getChild("managementProtocol").stringValue().equals(transport.TransportConsts.NPA))
      {
        ((TcpipAddress)ta).setIPPortNumber( 9300 );
      }
      else if (address.getChild("managementProtocol").stringValue().equals(transport.TransportConsts.XML))
      {
        ((TcpipAddress)ta).setIPPortNumber( 6000 );
      }
    }
    else if (transport.TransportConsts.IPX.equals(address.getChild("transportProtocol").stringValue()))
    {
      String ipxAddr = taObj.getChild("ipxAddress").stringValue();
      // IPX supports only NPA management: NPANT devices get a fixed suffix and the computed port
      // number, while other devices get the relativeDestination suffix and port 0.
      if (address.getChild("managementProtocol").stringValue().equals(transport.TransportConsts.NPA))
      {
        if ( address.getChild("deviceProtocol").stringValue().equals(transport.TransportConsts.NPANT) == true )
        {
          ipxAddr += ":83C4";
          ta = new IpxAddress( ipxAddr );
          ta.setPortNumber( portNumber );
        }
        else
        {
          ipxAddr += ipPort;
          ta = new IpxAddress( ipxAddr );
          ta.setPortNumber( (byte) 0 );
        }
      }
      else
        throw new core.NotSupportedException("unsupported management protocol");
    }
    else
      throw new core.NotSupportedException();

    return ta;
  }
}//AlertMapper
