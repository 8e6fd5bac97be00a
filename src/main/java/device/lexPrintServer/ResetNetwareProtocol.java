/*
 * Resets the NetWare protocol on the device that owns self by calling setVariable with
 * adapter.netwareProtocolReset set to 1, then returns the null element.
 */
package device.lexPrintServer;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import util.ObjectModel;

public class ResetNetwareProtocol extends OperationElem
{
    public Element eval(Element self, ListElem a)
    {
        Element device =
            ObjectModel.getDevice(self);

        ObjectStore.callMethod
        (
            device,
            "setVariable",
            new ListElem()
                .add("adapter.netwareProtocolReset")
                .add(1)
        );
        
	    return NullElem.getInstance();
    }
}
