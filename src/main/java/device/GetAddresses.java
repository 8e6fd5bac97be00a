/*
 * Builds the list of a device's transport addresses. It first asks the device refinery object for
 * them. If that fails for any reason, it builds the list itself: it walks the device's
 * "addresses", loads each distinct primary device once, and turns every entry of that device's
 * "transportAddresses" into a map holding the type, an optional port, the address fields and a
 * display name.
 */
package device;

import core.Element;
import core.ElementIterator;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.StringElem;

import java.util.Hashtable;

public class GetAddresses extends LazyEvalElem {
  public Element eval(Element device, ListElem args) {

    try {
      // Any exception here or in the refinery call, including a missing "_statusPingRefineryId",
      // switches to the local build below.
      String refineryId = device.getChild("_statusPingRefineryId").stringValue();
      
      return ObjectStore.callMethod("deviceRefinery.devices." + refineryId, "getAddresses", null);
    } catch (Exception e) {
      ListElem addressList = new ListElem();
      Hashtable visitedSet = new Hashtable();
      ElementIterator addrList = device.getChild("addresses").iterator();

      while (addrList.hasNext()) {
        Element addr = addrList.next();
        String primaryDeviceReference =
          addr.getChild("primaryDeviceReference").stringValue();
        String selfChar = addr.getChild("relativeDestination").stringValue();

        // Hashtable.put returns the previous value, so a non-null result means this primary device
        // was already expanded and is skipped. Only the relativeDestination of its first address
        // is ever used.
        if (visitedSet.put(primaryDeviceReference,
                           primaryDeviceReference) != null)
          continue;

        Element primaryDevice = ObjectStore.getObject(primaryDeviceReference);

        addressList = (ListElem) addAddresses(addressList, primaryDevice,
                                              selfChar);
      }

      return addressList;
    }
  }

  private Element addAddresses(ListElem addressList, Element device,
                               String selfCharacter) {
    ElementIterator iterator = device.getChild("transportAddresses").iterator();

    while(iterator.hasNext()) {
      String addressType = iterator.nextName();
      Element transportAddr = iterator.next();

      // Any exception while building one entry drops only that entry, and the loop moves on to the
      // next transport type.
      try {
        Element addressMap = new MapElem();

        //
        //   TYPE ...
        //
        addressMap.addChild("type", new StringElem(addressType));

        //
        //   PORT
        //
        if (!selfCharacter.equals("self")) {
          // With a relativeDestination of "self" no "port" is added, which makes getDisplayName
          // fall back to the bare address.
          addressMap.addChild("port", getPortName(device, selfCharacter));
        }

        //
        //   IP ...
        //
        if (addressType.equals("IP")) {
          addressMap.addChild("hostName", transportAddr.getChild("hostName"));
          addressMap.addChild("ipAddress", transportAddr.getChild("ipAddress"));
          addressMap.addChild("displayName", getDisplayName(addressMap,
                                                            "ipAddress"));
        }

        //
        //   IPX ...
        //
        else if(addressType.equals("IPX")) {
          addressMap.addChild("ipxAddress", transportAddr.getChild("ipxAddress"));
          addressMap.addChild("displayName", getDisplayName(addressMap,
                                                            "ipxAddress"));
        }

        addressList.add(addressMap);
      } catch (Exception e) {
        // make sure this disabled service isn't in the list
      }
    }

    return addressList;
  }

  /**
   * Formats "<address>: <port> :" from the map, so address A with port integratedPort1 gives "A:
   * integratedPort1 :". Without a "port" child the lookup throws, and the address element itself
   * is returned.
   */
  private Element getDisplayName(Element addressMap, String nwId) {
    try {
      String displayName =
        addressMap.getChild(nwId).stringValue() + ": " +
        addressMap.getChild("port").stringValue() + " :";

      return new StringElem(displayName);
    } catch (NoSuchElementException e) {
      return addressMap.getChild(nwId);
    }
  }

  private Element getPortName(Element device, String selfCharacter) {
    try {
      // If this attribute lookup succeeds, the port is "integratedPort1" whatever selfCharacter
      // holds. Only a NoSuchElementException leads to selfCharacter being used as the port name.
      ObjectStore.getAttribute(device, "capabilities.internalExternalAdapter");

      // no exception?
      // assume that some device will use an integrated NIC
      return new StringElem("integratedPort1");
    } catch (NoSuchElementException e) {
      // do nothing
    }

    return new StringElem(selfCharacter);
  }
}
