/*
 * Removes the entry keyed by the first argument from deviceRefinery's devices, ignoring the device
 * it is called on.
 */
package device;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

public class RemoveDeviceFromRefinery
	extends OperationElem
{
	public RemoveDeviceFromRefinery()
	{
	}

	public Element eval(Element device, ListElem args)
	{
		String id = args.getChild(0).stringValue();
		Element deviceRefinery = ObjectStore.getAttribute("deviceRefinery");
		Element devices = ObjectStore.getAttribute(deviceRefinery, "devices");
		devices.removeChild(id);
		return NullElem.getInstance();
	}
}
