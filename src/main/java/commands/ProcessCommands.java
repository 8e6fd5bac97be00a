/*
 * Runs one command against a device and returns the translated reply; its arguments are the
 * device, the command and a protocol name. A "_handlerData" child is detached from the command, a
 * transport data object is created for the device and protocol, a protocol-specific translator
 * turns the command into a request, and the request goes out through the transport's sendData. The
 * reply is translated into a fresh response command, which gets the detached handler data back.
 * CommunicationException passes through unchanged; any other exception is replaced by a generic
 * ObjectStoreException.
 */
package commands;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import transport.ManagementData;
import transport.rules.CommunicationException;

public class ProcessCommands extends OperationElem
{

	public Element eval(Element thisElem, ListElem args)
	{
		Element device = args.getChild(0);
		Command command = (Command) args.getChild(1);
		String protocol = args.getChild(2).stringValue();
		Element handlerData = null;
		ManagementData request = null;
		ManagementData response = null;
		Translator translator = null;
		CommandFactory.getInstance().newResponse();
		Command result;
		try
		{
			if (((Element) command).hasChild("_handlerData"))
			{
				try
				{
					// Detached before translation so translateCommand never sees it; it is
					// reattached to the translated result after the reply comes back.
					handlerData = ((Element) command).removeChild("_handlerData");
				}
				catch (ObjectStoreException oe)
				{
				}
			}

			ManagementData data = (ManagementData) ObjectStore.callMethod("transport", "newManagementData", new ListElem().add(device).add(protocol).add(NullElem.getInstance())).objectValue();
			translator = TranslatorFactory.getInstance().newTranslator(protocol);
			request = translator.translateCommand(command, data, device);
			// commands listed in AlertsList expect asynchronous data
			boolean asyncDataExpected = false;
			Element alertsList = ObjectStore.getAttribute("CommandProcessors").getChild("AlertsList");
			if (alertsList.hasChild(command.getCommand()))
			{
				asyncDataExpected = true;
			}

			if (asyncDataExpected)
			{
				request.setAsyncDataExpected(true);
			}
			response = (ManagementData) ObjectStore.callMethod("transport", "sendData", new ListElem().add(device).add(request)).objectValue();
			result = translator.translateData(CommandFactory.getInstance().newResponse(), response, device);
			if (handlerData != null)
			{
				((Element) result).addChild("_handlerData", handlerData);
			}
		}
		catch (CommunicationException ce)
		{
			throw ce;
		}
		catch (Exception e)
		{
			throw new ObjectStoreException("ProcessCommand Failed");
		}
		return (Element) result;
	}
}
