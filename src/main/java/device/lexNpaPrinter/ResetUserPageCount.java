package device.lexNpaPrinter;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import util.ObjectModel;

public class ResetUserPageCount extends OperationElem
{
	public ResetUserPageCount()
	{
		super();
	}//ResetUserPageCount

	/**
	 * Resets the user's page count.
		 
	 * Uses the classic resetHostControlledCounter RPC command.
	 * @param x Self Pointer
	 * @param y Parameter List Pointer
	 * @return NullElem.getInstance
	 */ 
	public Element eval(Element x, ListElem y)
	{
		// The command goes to the device found from x. Unlike ResetPrinter, nothing is caught
		// here, so send failures reach the caller.
		Element dev = ObjectModel.getDevice(x);
		
		// NPA RPC
		Element cmd = ObjectStore.callMethod(
			"commands",
			"newCommand",
			new ListElem().add(
				"Npa.Request.PrinterConfigurationControl.ResetHostControlledCounter"
			)
		);

		// send
		ObjectStore.callMethod(
			"commands",
			"sendCommand",
			new ListElem().add(dev).add(cmd)
		);

		return NullElem.getInstance();
	}//eval()
}//ResetUserPageCount()
