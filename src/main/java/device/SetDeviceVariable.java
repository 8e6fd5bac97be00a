/*
 * Writes one device variable through the device's setVariable, then runs follow-up steps that
 * depend on which variable it was. The variable's store name comes from _setData, keyed by this
 * element's name without its first five characters. Communication failures reach the caller; any
 * other failure is logged as an error and swallowed. The constructor's cached flag is returned
 * either way.
 */
package device;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;
import logging.log;

import transport.rules.CommunicationException;

import util.ObjectModel;

public class SetDeviceVariable
	extends OperationElem
{
	private boolean _isCached = true;

	public Element eval(Element object, ListElem args)
		throws ObjectStoreException
	{

		try
		{
			Element device = ObjectModel.getDevice(object);
			// Drops the first five characters; a name ending in Language, or equal to propertyTag
			// or slpEnabled, triggers the follow-ups below.
			String name = getName().substring(5);
			String variableName = object.getChild("_setData").getChild(name).stringValue();
			Element variableValue = args.getChild(0);

			if(name.endsWith("Language"))
			{
				// Convert from language name to Id.

				Element supportedLanguages = object.getChild("supportedLanguages").getChild("name");
				// A language arrives as its name and is replaced by the matching id from
				// supportedLanguages, so the lookup fails for an unknown name.
				variableValue = supportedLanguages.getChild(variableValue.stringValue()).getChild("id");
			}

			try 
			{
				log.write("objectModel.write", Severity.INFORMATION, 
					variableName + " = " + variableValue.stringValue());
			}
			catch (NotSupportedException e)
			{
				// Values without a string form are logged as elements instead.
				log.write("objectModel.write", Severity.INFORMATION, variableName, variableValue);
			}
			ObjectStore.callMethod(device,
				"setVariable",
				new ListElem()
					.add(variableName)
					.add(variableValue));
			if(name.endsWith("Language"))
			{
				if(ObjectStore.instanceOf(device, "SnmpPrinter"))
				{
					// Reset the device's encodings
					ObjectModel.resetDeviceEncodings(device);
				}
				else if(ObjectStore.instanceOf(device, "LexNpaPrinter"))
				{
					// Set the display encoding for the new language, then push the
					// Ready button on the device's front panel.
					ObjectModel.setDeviceEncodings(device, "display", variableValue.intValue());
					// A device without _buttonIdMap or without a Ready entry skips the button push
					// without error.
					try 
					{
					Element readyId = device.getChild("_buttonIdMap").getChild("Ready");
					Element command = ObjectStore.callMethod("commands", "newCommand", 
						new ListElem().add("Npa.Request.LexmarkExtension.FrontPanelPushButton"));
					command.addChild(readyId, "button");
					ObjectStore.callMethod("commands", "sendCommand", new ListElem()
						.add(device)
						.add(command));
					}
					catch (NoSuchElementException e) {}
				}
			}
			else if (name.equals("propertyTag"))
			{
				// Lets the device's name be derived again, since names can come from the property
				// tag.
				ObjectStore.callMethod(device, "refreshName", new ListElem());
			}
			else if (name.equals("slpEnabled"))
			{
				// Devices of type LexMarkNet0x0100 are skipped; others get both SLP adapter
				// variables set to 1.
				if (!ObjectStore.instanceOf(device, "LexMarkNet0x0100"))
				{
					updateNvramAndResetProtocol(device);
				}
			}
		}
		catch(CommunicationException ce)
		{
			throw ce;
		}
		catch (Exception e)
		{
			ObjectModel.logWithDevice(object, "objectModel", Severity.ERROR, 
				"SetDeviceVariable.eval()", e);
		}
		// The same value comes back whether or not the write succeeded.
		return _isCached ? BooleanElem.TRUE : BooleanElem.FALSE;
	}
	
	private void updateNvramAndResetProtocol(Element device)
	{
		ObjectStore.callMethod(device, "setVariable", new ListElem().add("adapter.slpUpdateNVRAM").add(1));
		ObjectStore.callMethod(device, "setVariable", new ListElem().add("adapter.slpReset").add(1));

	}
	
	public SetDeviceVariable(ListElem args)
	{
		try
		{
			_isCached = args.getChild(0).booleanValue();
		}
		catch (NoSuchElementException e)
		{
		}
	}
}
