/*
 * Builds a display name from the device's addresses, using the child named by the constructor's
 * first argument. Each address that has that child adds its value, with "/" between parts and an
 * optional port appended. Addresses without the child are skipped. When no address contributes, a
 * NoSuchElementException is thrown so the caller does not use an address-based name.
 */
package device;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import util.ObjectModel;

public class AddressBasedNamingMacro extends OperationElem {

  private String _childName;

  public Element eval(Element deviceElem, ListElem args)
      throws ObjectStoreException {

    Element theDevice = ObjectModel.getDevice(deviceElem);

    String theName = "";
    ElementIterator eEmies = theDevice.getChild("getAddresses").iterator();
    while (eEmies.hasNext()) {

      Element addr = (Element)eEmies.next();

      try {
        String new_portion = addr.getChild(_childName).stringValue();

        if (theName.length() != 0) {
          theName = (new StringBuffer(theName)).append("/").toString();
        }

        theName = (new StringBuffer(theName)).append(new_portion).toString();

        try {
          new_portion = addr.getChild("port").stringValue();

          // Example: a first address with value "a" and port 9100, and a second with "b" and no
          // port, give "a: 9100 :/b".
          theName = (new StringBuffer(theName)).append(": ").append(new_portion).append(" :").toString();
        } catch (NoSuchElementException e) {
            // Ignore -- optional child.
        }

      } catch (NoSuchElementException nsee) {
        // doesn't contain the giving child name -- ignore
      }

    }

    if (theName.length() == 0) {
      throw new NoSuchElementException("Do not use address-based name.");
    }

    return new StringElem(theName);
  }

  public AddressBasedNamingMacro(ListElem args) {
    _childName = args.getChild(0).stringValue();
  }

}
