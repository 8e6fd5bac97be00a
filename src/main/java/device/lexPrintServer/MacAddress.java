/*
 * Picks the device address from laa unless laa is all zeros, in which case uaa is used, and caches
 * the choice under this element's name.
 */
package device.lexPrintServer;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.ObjectStoreException;

public class MacAddress extends LazyEvalElem {
    public Element eval(Element deviceObjModel, ListElem parameters)
        throws ObjectStoreException {
        Element address = deviceObjModel.getChild("laa");

        // Only an exact twelve-zero string triggers the fallback; any other value of laa is kept.
        if (address.stringValue().equals("000000000000")) {
            address = deviceObjModel.getChild("uaa");
        }

        deviceObjModel.addChild(getName(), address);

        return deviceObjModel.getChild(getName());
    }
}
