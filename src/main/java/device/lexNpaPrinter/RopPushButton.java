package device.lexNpaPrinter;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import util.ObjectModel;

public class RopPushButton extends OperationElem
{
	public RopPushButton()
	{
		super();
	}//RopPushButton()

	/**
	 * Presses the device's panel buttons.
	 * Note: If SoftReset or SoftContinue is pressed, the matching
	 * MiscellaneousPrinterVariables RPC command is sent instead.
	 * @param x Self Pointer
	 * @param y Parameter List Pointer
	 * @return NullElem.getInstance()
	 */
	public Element eval(Element x, ListElem y)
	{
		// The first parameter is the button id, compared case-sensitively below.
		String buttonId = y.getChild(0).stringValue();
		Element dev = ObjectModel.getDevice(x);
		
		// These two ids become the last part of the command name, so they bypass _buttonIdMap. For
		// example, SoftReset sends the MiscellaneousPrinterVariables.SoftReset command.
		if ("SoftReset".equals(buttonId) || "SoftContinue".equals(buttonId))
		{
			Element cmd= ObjectStore.callMethod(
				"commands", // object
				"newCommand", // method
				new ListElem().add(
					"Npa.Request.LexmarkExtension.MiscellaneousPrinterVariables." + buttonId
				)
			);

			ObjectStore.callMethod(
				"commands", "sendCommand",
				new ListElem().add(dev).add(cmd)
			);
		}
		else
		{
			Element pressId;
			
			// An id absent from the device's _buttonIdMap fails with an ObjectStoreException
			// naming it, before any command is built.
			try{ pressId= dev.getChild("_buttonIdMap").getChild(buttonId); }
			catch(NoSuchElementException e)
			{ throw new ObjectStoreException("Invalid button id: " + buttonId); }
			
			Element obj= ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Npa.Request.LexmarkExtension.FrontPanelPushButton"));
			obj.addChild(pressId, "button");
			
			obj= ObjectStore.callMethod("commands", "sendCommand", new ListElem().add(dev).add(obj).add(0));
		}//else
		
		//return null
		return NullElem.getInstance();
	}// eval()
}//RopPushButton
