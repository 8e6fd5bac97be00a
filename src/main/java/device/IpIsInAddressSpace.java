/*
 * Tests whether the receiver's "ipAddress" lies in the address space given by a query address and
 * mask: both addresses are converted to integers, masked with the second argument, and compared.
 */
package device;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.ObjectStoreException;
import core.OperationElem;

import util.Convert;

public class IpIsInAddressSpace extends OperationElem {
  public Element eval(Element ths, ListElem args)
      throws ObjectStoreException {
    Element address = ths;
    int query = Convert.stringAddressToInt(args.getChild(0).stringValue());
    int mask = Convert.stringAddressToInt(args.getChild(1).stringValue());
    
    if ((query & mask) == (Convert.stringAddressToInt(address.getChild("ipAddress").stringValue()) & mask)) {
      return BooleanElem.TRUE;
    }
    
    return BooleanElem.FALSE;
  }
}
