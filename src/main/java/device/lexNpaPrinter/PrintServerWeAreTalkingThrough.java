package device.lexNpaPrinter;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;

import util.ObjectModel;

/* Finds the connected print server whose transport address matches
 * this printer's NPA transport address.
 */
public class PrintServerWeAreTalkingThrough extends OperationElem
{
	/**
	 * Returns null, after logging a warning, when no connected print server reports the same
	 * transport address for the protocol.
	 */
	public Element eval (Element parent, ListElem args) throws ObjectStoreException
	{
		Element ourPrintServer = null;
		Element ourAddress = null;
		try
		{
			// When the device has no NPA address of its own, it is read from the matching device
			// in the refinery. If that also fails, this throws.
			ourAddress = (Element)ObjectStore.callMethod(parent,"getAddress",new ListElem().add("NPA"));
		}
		catch (NoSuchElementException ne)
		{
			// see if we have a statusPingRefineryId and if we do then ask the device 
			// in that refinery identified by the statusPingRefineryId for the address
			try
			{
				String deviceRefineryId = parent.getChild("_statusPingRefineryId").stringValue();
				Element rawPrinter = ObjectStore.getElement("globals.deviceRefinery.devices."+deviceRefineryId);
				ourAddress = (Element)ObjectStore.callMethod(rawPrinter,"getAddress",new ListElem().add("NPA"));
			}
			catch (NoSuchElementException nsee)
			{
				throw new NoSuchElementException("Unable to find the NPA transport address.");
			}
		}
		Element protocol = ourAddress.getChild("transportProtocol");
		Element transportAddress = ourAddress.getChild("transportAddress");

		ElementIterator psIterator = null;
		Element connectedDevices = parent.getChild("connectedDevices");
		ElementIterator i = connectedDevices.iterator();
		while (i.hasNext()) // look for a PrintServer
		{
			String childName = i.nextName();
			// Child names of connectedDevices are used as device ids in the device factory.
			Element anotherDevice = ObjectStore.getElement("globals.deviceFactory.devices."+childName);
			if (anotherDevice.getChild("category").stringValue().equals("PrintServer"))
			{
				try
				{
					Object otherAddressRaw = ObjectStore.callMethod(anotherDevice,"getTransportAddress",new ListElem().add(protocol));
					if (otherAddressRaw.equals(transportAddress))
					{
						// If there are several matching print servers we take the first.
						ourPrintServer = anotherDevice;
						break;
					}
				}
				catch (NoSuchElementException ne)
				{
					// this device has no transport address for the protocol
				}
			}
			// Moves past the child whose name was read above. The no-match and no-address paths
			// both reach this line, and the match path leaves through break.
			i.next();
		}
		
		if (ourPrintServer == null)
		{
			// The new Exception is passed only so a stack trace is logged. Nothing is thrown.
			ObjectModel.logWithDevice(parent,"objectModel", Severity.WARNING, // force a stack dump
				  "\nFailed to find print server we are talking through."
				+ "\nNumber of connected devices = "
				+ connectedDevices.getNumChildren(),
				new Exception());
		}
			
		return ourPrintServer;
	}
}
