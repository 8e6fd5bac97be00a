/*
 * Returns a device's SNMP community name. It first reads the "tcpIp.communityName" setting through
 * the device's getSetting method. SNMP printers, and any device where that path raises
 * ObjectStoreException, instead take "<type>CommunityName" from the device's SNMP address, with
 * the type taken from the constructor argument.
 */
package device;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;

import util.ObjectModel;

// Usage:  device@GetCommunityName(deviceReference [, communityType])
//
//         "communityType" defaults to read
//                                           this is NOT CASE-SENSITIVE
//
// Example:  device@GetCommunityName(printer.A7AF59.obj)
//
public class GetCommunityName extends LazyEvalElem {
  //***************************************************************************
  //
  //   eval
  //
  //***************************************************************************
  public Element eval(Element deviceReferenceArgPackage,
                      ListElem argPackage) {
    Element device = ObjectModel.getDevice(deviceReferenceArgPackage);
    Element communityName = null;

    try {
// SNMP printers read the community name from their SNMP address instead
if (ObjectStore.instanceOf(device, "SnmpPrinter")) {
  // Thrown on purpose, so SnmpPrinter devices go straight to the SNMP address branch below.
  throw new ObjectStoreException();
}
      String setting = "tcpIp.communityName";

      ListElem getSettingArgPackage = new ListElem();
      ListElem variableList = new ListElem().add(setting);

      // getSetting takes a list holding a list of setting names. Its reply is keyed by the setting
      // name, and that entry's "value" child holds the community name.
      getSettingArgPackage.add(variableList);
      Element communityNameInfoItem =
        ObjectStore.callMethod(device, "getSetting", getSettingArgPackage);

      communityName =
        communityNameInfoItem.getChild(setting).getChild("value");
    } catch (ObjectStoreException e) {
      Element getAddressArgPackage = new ListElem().add("SNMP");
      Element snmpAddress = device.getChild("getAddress", getAddressArgPackage);

      // The constructor lowercases its argument, so "Write" reads "writeCommunityName" from the
      // address found by getAddress("SNMP").
      communityName = 
        snmpAddress.getChild(_communityType + "CommunityName");
    }

    return communityName;
  }

  //***************************************************************************
  //
  //   Instance variables
  //
  //***************************************************************************
  private String _communityType;

  //***************************************************************************
  //
  //   Constructor
  //
  //***************************************************************************
  public GetCommunityName(ListElem argPackage) {
    try {
      _communityType = argPackage.getChild(0).stringValue().toLowerCase();
    } catch (NoSuchElementException e) {
      _communityType = "read";
    }
  }
}
