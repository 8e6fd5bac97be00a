package device.lexNpaPrinter;

import commands.Command;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

import java.util.Hashtable;

import logging.Severity;
import logging.log;

/**
 * The purpose of this operation is to quickly identify the model family that is being refined.
 **/
public class Refine extends OperationElem
{
	/**
	 * Maps model type to family line. It is used only when the device does not report a family
	 * line.
	 */
	private static Hashtable _modelTypeTable = new Hashtable ();
	
	static
	{
		_modelTypeTable.put("0", "0");
		_modelTypeTable.put("2", "0");
		_modelTypeTable.put("3", "0");
		_modelTypeTable.put("5", "1");
		_modelTypeTable.put("6", "1");
		_modelTypeTable.put("7", "1");
		_modelTypeTable.put("8", "1");
		_modelTypeTable.put( "9", "5");
		_modelTypeTable.put("10", "5");
		_modelTypeTable.put("11", "5");
		_modelTypeTable.put("12", "5");
		_modelTypeTable.put("13", "10");
		_modelTypeTable.put("14", "10");
		_modelTypeTable.put("15", "10");
		_modelTypeTable.put("16", "5");
		_modelTypeTable.put("17", "5");
		_modelTypeTable.put("18", "5");
		_modelTypeTable.put("19", "10");
		_modelTypeTable.put("20", "10");
		_modelTypeTable.put("21", "10");
	}

	/**
	 * Picks the family line, switches the device to the class "LexNpa<family>", and returns the id
	 * "prt<family>:<serial>", or an empty string when there is no serial number.
	 */
	public Element eval(Element device, ListElem args)
	{
		Element returnValue = null;
		Element returnValueString = null;
		String refinedClassName = null;
		
		String familyLine = null;
		try
		{
			// Family line
			Element getFamilyLineCommand = (Element)ObjectStore.callMethod("commands", "newCommand",
				new ListElem().add("Npa.Request.LexmarkExtension.MiscellaneousPrinterVariables.FamilyLine"));
			Element reply = (Element)ObjectStore.callMethod("commands", "sendCommand",
				new ListElem().add(device).add(getFamilyLineCommand));
			Element familyLineObject = reply.getChild("family");
			familyLine = familyLineObject.stringValue();
		}
		catch(NoSuchElementException nsee)
		{
			// No family line, so query the model type and map it to a family line
			try
			{
				Element getModelTypeCommand = (Element)ObjectStore.callMethod("commands", "newCommand",
						new ListElem().add("Npa.Request.LexmarkExtension.MiscellaneousPrinterVariables.ModelType"));
				Element reply = (Element)ObjectStore.callMethod("commands", "sendCommand",
						new ListElem().add(device).add(getModelTypeCommand));
				Element modelObject = reply.getChild("model");
				familyLine = (String)_modelTypeTable.get(modelObject.stringValue());
				// A model type that is missing from the table is treated the same as having no
				// model type.
				if (familyLine == null)
					throw new NotSupportedException("Could not retrieve a family line or model type.");
			}
			catch(NoSuchElementException nsee_model)
			{
				throw new NotSupportedException("Could not retrieve a family line or model type.");
			}		
		}
		
		// These family lines are not supported
		if (familyLine.equals("2") || familyLine.equals("9") || familyLine.equals("11"))
		{
				throw new NotSupportedException("Specifically unsuported.");
		}

		// *** Switch the device to its family specific class ***

		refinedClassName = "LexNpa" + familyLine;
		// A family line that is not a number throws NumberFormatException here, before any class
		// change.
		device.addChild("familyId", new IntegerElem (Integer.parseInt(familyLine)));

		try
		{
			ObjectStore.changeClass(device, refinedClassName);
		}
		catch (Exception e)
		{
			refinedClassName = "NpaGeneric";
			log.write("device.refine", Severity.ERROR, "refinedClassName is " + refinedClassName + ", which is almost certainly a problem unless this is just an older version of MVServer.  Probably, the printer products files is missing.");
			// This fallback change is not guarded, so a failure here propagates out of eval.
			ObjectStore.changeClass(device, refinedClassName);
		}
		
		//
		// create returnValue based on available data
		// now that we know the type of object
		//
		
		// We need to build the DeviceId from the family and the serial number ex: "prt<family>:<serial>"
		try 
		{

			Element serialNumber = device.getChild("configuration").getChild("summary").getChild("serialNumber");
			String serial = serialNumber.stringValue();

			//
			// If the serial # returned zero length then we will still raise NoSuchElementException
			//
			if (serial.length() == 0)
				throw new NoSuchElementException ();

			StringBuffer deviceIdString = new StringBuffer();

			deviceIdString.append("prt");
			// The id uses the device's "family" child, not the familyId set above.
			deviceIdString.append(device.getChild("family").stringValue());
			deviceIdString.append(":");
			deviceIdString.append(serial);

			returnValueString = new StringElem (deviceIdString.toString ());

		}
		catch(NoSuchElementException nsee)
		{
			returnValueString = new StringElem("");
		}
	
		//
		// Subscribe to device status alerts if the device is not known yet
		//
		try
		{
			// Alerts are subscribed only when no device with this id is already known. The
			// subscription is sent before the status summary request.
			ObjectStore.getElement("globals.deviceFactory.devices." + returnValueString.stringValue());
		}
		catch(NoSuchElementException nsee_outer)
		{
				try
				{
					returnValue = (Element)ObjectStore.callMethod("commands", "newCommand", 
							new ListElem().add("Npa.Request.PrinterConfigurationControl.SelectDeviceStatusAlerts"));
					ObjectStore.callMethod("commands", "sendCommand",
							new ListElem().add(device).add(returnValue));
					
					returnValue = (Element)ObjectStore.callMethod("commands", "newCommand",
							new ListElem().add("Npa.Request.DeviceStatus.Summary"));
					((Command)returnValue).setAttribute("flag.reply", "No");
					ObjectStore.callMethod("commands", "sendCommand",
							new ListElem().add(device).add(returnValue));
				}
				catch(Exception nsee) {} // Ignore errors trying to subscribe to alerts
			
		}  // ... catch(NoSuchElementException nsee_outer)

		// That's it, we're done.
		return returnValueString;

	} // eval()
	
} // Refine
