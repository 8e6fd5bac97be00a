/*
 * Adds one entry to the target's "transportAddresses" child, keyed by the first argument's string
 * and holding the second argument, and returns the null element.
 */
package device.lexPrintServer;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStoreException;
import core.OperationElem;

public class AddTransportAddress extends OperationElem {
  public Element eval(Element obj, ListElem args) {
    Element addresses = obj.getChild("transportAddresses");
    String key;
    Element value;
    try {
      // Both values are taken from the front of args, so the key must come before the value.
      key = args.removeChild(0).stringValue();
      value = args.removeChild(0);
      // A key that is already present keeps its old value, and a duplicate is ignored rather than
      // replacing it.
      if (!addresses.hasChild(key))
        addresses.addChild(value, key);
    } catch (ObjectStoreException ose) {
      // do nothing
    }
    return NullElem.getInstance();
  }
}
