package device.lexNpaPrinter;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;

import logging.Severity;
import logging.log;

import util.ObjectModel;

public class RopPanelData extends LazyEvalElem
{
	public RopPanelData()
	{
		super();
	}//RopPanelData()

	/**
	 * Sends an Rpc command to the transport and gets a MessageAndAttributes
	 * object and then returns the panelData object.
	 * @param x Self Pointer
	 * @param y Parameter List Pointer
	 * @return panelData object
	 */
	public Element eval(Element x, ListElem y)
	{
		Element dev = ObjectModel.getDevice(x);
		
		//construct command
		Element obj= ObjectStore.callMethod(
			"commands",
			"newCommand", 
			new ListElem().add(
				"Npa.Request.LexmarkExtension.FrontPanel.MessageAndAttributes"
			)
		);
		
		//send command to transport
		obj= ObjectStore.callMethod(
			"commands",
			"sendCommand", 
			new ListElem().add(dev).add(obj)
		);
		
		// The response is printed only when INFORMATION logging is on for objectModel.read, so the
		// dump is not built otherwise.
		if (log.isLoggingEnabled(Severity.INFORMATION, "objectModel.read"))
		log.write(
			"objectModel.read",
			Severity.INFORMATION,
			obj.print("RopPanelData.eval() response")
		);
		
		//get panelData object from MessageAndAttributes object
		Element returnVal= ObjectStore.getAttribute(obj, "panelData");
		
		//update panelData node in device object tree if the device object
		//is watching attributes / display messages
		try
		{
			// panelData is cached on x only when the device's registered panelData event is true.
			// A missing registration node skips the update, but the value is still returned.
			if (true==dev.getChild("_registeredEvents").getChild("panelData").booleanValue())
				x.addChild("panelData", returnVal);
		}
		catch (NoSuchElementException ok)
		{}

		return returnVal;
	}//eval()
}//RopPanelData
