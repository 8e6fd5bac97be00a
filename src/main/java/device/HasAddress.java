/*
 * Reports whether any entry in the receiver's "addresses" list has a "managementProtocol" value
 * equal to the first argument, returning TRUE at the first match and FALSE otherwise.
 */
package device;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.OperationElem;

public class HasAddress extends OperationElem {

    public Element eval(Element ths, ListElem args) {
        Element addressList = ths.getChild("addresses");
        String address = args.getChild(0).stringValue();
        ElementIterator iterator = addressList.iterator();
        while (iterator.hasNext()) {
            if (address.equals(iterator.next().getChild("managementProtocol").stringValue())) {
                return BooleanElem.TRUE;
            }
        }
        return BooleanElem.FALSE;
    }
}
