package device.lexNpaPrinter;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;

import device.NameIdMap;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

/**
 * Returns a list with the physical ports on the device.
 *
 **/
public class PhysicalPorts extends LazyEvalElem
{
	public Element eval(Element parent, ListElem args)
	{
		// Like Outputs, this returns the empty or partly filled name/id maps when a failure other
		// than a CommunicationException occurs.
		Element returnValue = null;

		returnValue = new MapElem();

		returnValue.addChild("name", new MapElem());
		returnValue.addChild("id", new MapElem());

		try 
		{
			// Get a reference to the device element
			Element device = ObjectModel.getDevice(parent);

			Element command = (Element)ObjectStore.callMethod("commands", "newCommand",
					new ListElem().add("Npa.Request.LexmarkExtension.GetPhysicalPorts"));
			Element reply = (Element)ObjectStore.callMethod("commands", "sendCommand",
							new ListElem().add(device).add(command));

			// iterate through all ports
			int numberOfPorts = reply.getChild("count").intValue();
			for(int n = 0; n < numberOfPorts; n++)
			{
				Element port = new MapElem();

				Element printerPortID = reply.getChild(new StringBuffer().append(n).append(".printerPort").toString());
				try
				{
					// An unknown port ID throws here, so the port is not added
					Element name = device.getChild("_portIDs").getChild(printerPortID.intValue());
					port.addChild("name", name);
					port.addChild("id", printerPortID);
					NameIdMap.addItem(returnValue, port);
				}
				catch (NoSuchElementException nsee)
				{
					// A bad port is logged and skipped, and the loop goes on to the remaining
					// ports.
					ObjectModel.logWithDevice(device, "objectModel", Severity.ERROR, new StringBuffer("PhysicalPorts.eval(), \"").append(printerPortID.intValue()).append("\" is not a valid NPA port.").toString(),nsee);
				}
			}

			// store the returnValue
			cacheOptionally(parent,returnValue);
			return returnValue;
		}
		catch (CommunicationException ce)
		{
			throw ce;
		}
		catch(Exception exception)
		{
			ObjectModel.logWithDevice(parent, "objectModel", Severity.ERROR, "PhysicalPorts.eval()",exception);
		}

		return returnValue;
	}  // method eval
	
} // class PhysicalPorts
