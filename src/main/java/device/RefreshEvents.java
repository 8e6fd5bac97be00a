package device;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

/**
Registers every alert listed in the device's _registeredEvents
with the DeviceAlertHandler. If the event's doRefresh is true
it also fires off a "<eventName>" notify to any listeners
*/

public class RefreshEvents
	extends OperationElem
{
	public Element eval(Element device, ListElem args)
		throws ObjectStoreException
	{
		// Defaults to true when no argument is given.
		boolean canUpdateDuringRegistration = true;
		try {canUpdateDuringRegistration = args.getChild(0).booleanValue();}
		catch (NullPointerException e) {}
		catch (NoSuchElementException e) {}
		
		ElementIterator registeredEvents = device.getChild("_registeredEvents").iterator();

		while (registeredEvents.hasNext())
		{
			// Events missing from eventMap or lacking a registrationName are skipped. Refresh
			// failures are swallowed after registration has been done.
			try 
			{
				Element event;
				String eventName = registeredEvents.nextName();
				Element eventHandling = device.getChild("_eventHandling").getChild("eventMap");
				event = eventHandling.getChild(eventName);
				String registrationName = event.getChild("registrationName").stringValue();
				ObjectStore.callMethod("commands", "registerAlert", new ListElem()
					.add(device)
					.add(registrationName)
					.add("DeviceAlertHandler")
					.add(canUpdateDuringRegistration));
				try 
				{
					if (event.getChild("doRefresh").booleanValue())
					{
						Element parent = ObjectStore.evalElement(device, event.getChild("parentName").stringValue());
						
						// Drop the current value so that it is fetched again.
						try {parent.removeChild(eventName);} catch (NoSuchElementException e) {}

						// Fetch the fresh value; it is kept unless the device is an SNMP device.
						Element obj = parent.getChild(eventName);
						if (! ObjectStore.instanceOf(device, "SnmpDevice"))
							{parent.addChild(eventName, obj);}
						
						device.getChild("notifyObservers", new ListElem().add(eventName).add(obj));
					}
				}
				catch (Exception e) {}
			}
			catch (NoSuchElementException nse) {}
			// Kept outside both try blocks so the loop moves on even when an event fails.
			registeredEvents.next();
		}
		return NullElem.getInstance();
	}
}
