package device;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import util.Debug;
import util.ObjectModel;

public class SetBidiStatus
	extends OperationElem
{
	public SetBidiStatus()
	{
	}

	public Element eval(Element device, ListElem args)
		throws ObjectStoreException
	{
		String status = args.getChild(0).stringValue();
		// An unchanged status returns early and sends no notification.
		if (status.equals(device.getChild("bidiStatus").stringValue()))
		{	// Same status as before. Do nothing.
			return NullElem.getInstance();
		}

		// Now remove the device from the refinery and re-register if necessary.
		//
		if (status.equals("bidiActive"))
		{
			// Failures are swallowed so alerts are still re-registered when the device had no
			// refinery id.
			try
			{
				// removing the device from the refinery
				String id = device.getChild("_statusPingRefineryId").stringValue();
				device.removeChild("_statusPingRefineryId");
				ObjectStore.callMethod("deviceRefinery", "removeDevice",
					new ListElem().add(id));

				// point the ping list entry back at the device itself
				String deviceName = ObjectStore.getName(device);
				ObjectStore.callMethod("_pingList", "rename",
					new ListElem().add(deviceName).add(deviceName));
			}
			catch (Exception e) {}

			// Unregister the device's alert events.
			device.getChild("_unregisterAlerts");
			
			// Register its alert events.
			device.getChild("_refreshEvents",
				new ListElem().add(false));
		}
		else if (status.equals("bidiInactive"))
		{
			// Force a rebuild of the device's _childrenToDelete set.
			ObjectModel.deleteCache(device, "_childrenToDelete");

			// Tell the refinery about the device.
			Element clone = (Element)(device.clone());
			// The clone carries the new status before it is added. The device itself gets it only
			// at the end.
			clone.addChild("bidiStatus", new StringElem(status));
			Element id = ObjectStore.callMethod("deviceRefinery", "addDevice",
						new ListElem().add(clone));
			device.addChild("_statusPingRefineryId", id);
			
			// point the ping list entry at the refinery's copy of the device
			String deviceName = ObjectStore.getName(device);
			// Example: id "7" renames the ping entry to "deviceRefinery.devices.7".
			String observable = "deviceRefinery.devices.".concat(id.stringValue());
			ObjectStore.callMethod("_pingList", "rename",
				new ListElem().add(deviceName).add(observable));
			
			deleteAddresses(device);
		}
		else
		{
			String msg = "LexNpaPrinter._setBidiStatus(): unrecognized bidi status: ";
			Debug.TRACE("log", msg.concat(status));
			// Thrown before bidiStatus is changed, so the old status and its observers stay as
			// they were.
			throw new ObjectStoreException("unrecognized bidi status: ".concat(status));
		}

		// Update the status and send a notification event.
		StringElem statusElem = new StringElem(status);
		device.addChild("bidiStatus", statusElem);
		device.getChild("notifyObservers", new ListElem().add("bidiStatus").add(statusElem));
		return NullElem.getInstance();
	}

	// delete all addresses of the device and its ports.
	private void deleteAddresses(Element device)
	{
		// A device without "ports" is allowed, and only the port loop is skipped then.
		device.getChild("addresses").removeChildren();

		try
		{
			ElementIterator portIterator = device.getChild("ports").iterator();
			while (portIterator.hasNext())
			{
				Element port = portIterator.next();
				port.getChild("addresses").removeChildren();
			}
		}
		catch (NoSuchElementException e) {}
	}
}
