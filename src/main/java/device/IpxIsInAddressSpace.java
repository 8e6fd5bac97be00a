/*
 * Treats the first argument as a prefix: returns TRUE when the receiver's "ipxAddress" string
 * starts with it, so a shorter query covers more addresses.
 */
package device;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.ObjectStoreException;
import core.OperationElem;

public class IpxIsInAddressSpace extends OperationElem {
  public Element eval(Element ths, ListElem args)
      throws ObjectStoreException {
    Element address = ths;
    String query = args.getChild(0).stringValue();
    
    if (address.getChild("ipxAddress").stringValue().startsWith(query)) {
      return BooleanElem.TRUE;
    }
    
    return BooleanElem.FALSE;
  }
}
