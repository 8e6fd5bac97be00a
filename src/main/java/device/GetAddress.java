/*
 * Picks one element from the device's "addresses" list. Without arguments it returns the first
 * address. When a management protocol name is passed as the first argument, it returns an address
 * whose "managementProtocol" matches that name.
 */
package device;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.OperationElem;

import java.util.Enumeration;

public class GetAddress extends OperationElem {
  public Element eval(Element device, ListElem args) {
    Element availableAddresses = device.getChild("addresses");
    Element selectedAddress = null;
    String addressType = "Unspecified";

    // If an addressType was specified, search for it.
    if (args != null && args.getNumChildren() != 0) {
      addressType = (String) args.getChild(0).objectValue();

      // perform linear search
      Enumeration childEnum = availableAddresses.getChildren();

      while (childEnum.hasMoreElements()) {
        Element addr = (Element) childEnum.nextElement();

        // A matching address with an empty "tunneledDevice" ends the scan at once. Otherwise the
        // first match is kept, so for [SNMP through a tunnel, SNMP direct] the direct one is
        // returned.
        if (addressType.equals(addr.getChild("managementProtocol").stringValue())) {
          // Prefer an address without a tunneledDevice; otherwise keep
          // the first matching one.
          if (addr.getChild("tunneledDevice").stringValue().length() == 0) {
            selectedAddress = addr;
            break;
          } else if (selectedAddress == null) {
            selectedAddress = addr;            
          }
        }
      }
    } else
      selectedAddress = availableAddresses.getChild(0);

    // When an argument was given and no address matched, this is raised, and the message quotes
    // the requested protocol.
    if (selectedAddress == null) {
      throw new NoSuchElementException("An address object could not be " +
                                       "found for the requested management " +
                                       "protocol: \"" + addressType + "\"");
    }

    return selectedAddress;
  }
}
