/*
 * Returns TRUE only when the argument address and the receiver have equal "ipAddress" children and
 * equal "hostName" children, each compared by element equals.
 */
package device;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.OperationElem;

public class IpTransportAddressEquals extends OperationElem {

	public Element eval(Element ths, ListElem args) {
		Element otherAddress = args.getChild(0);
		
		if (otherAddress.getChild("ipAddress").equals(ths.getChild("ipAddress"))
            && otherAddress.getChild("hostName").equals(ths.getChild("hostName"))) {
		
			return BooleanElem.TRUE;
		} else {
			return BooleanElem.FALSE;
		}
	}
}
