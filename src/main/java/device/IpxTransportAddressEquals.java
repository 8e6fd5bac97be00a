/*
 * Returns TRUE when the argument's "ipxAddress" child equals the receiver's, by element equals;
 * all other children are ignored.
 */
package device;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.OperationElem;

public class IpxTransportAddressEquals extends OperationElem {

	public Element eval(Element ths, ListElem args) {
		Element otherAddress = args.getChild(0);
		
		if (otherAddress.getChild("ipxAddress").equals(ths.getChild("ipxAddress"))) {
		
			return BooleanElem.TRUE;
		} else {
			return BooleanElem.FALSE;
		}
	}
}
