package device.lexNpaPrinter;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.OperationElem;

import transport.rules.CommunicationException;

/**
 * object ResetPrinter(reset);
 */
public class ResetPrinter extends OperationElem
{
	/**
	 * Empty constructor.
	 */
	public ResetPrinter()
	{
		super();
	} //ResetPrinter()

	/**
	 * Sends an RPC command to the transport, and expects no response.
	 * Communication errors while sending are ignored.
	 * @param x Self Pointer
	 * @param y Parameter List Pointer
	 * @return BooleanElem.FALSE
	 */ 
	public Element eval (Element x, ListElem y)
	{
		Element cmd = ObjectStore.callMethod(
			"commands", // object
			"newCommand", // method
			new ListElem().add("Npa.Request.PrinterConfigurationControl.ResetPrinter")
		);

		// A CommunicationException from the send is swallowed, so the reset counts as sent whether
		// or not the device received it.
		try
		{
		ObjectStore.callMethod(
			"commands", // object
			"sendCommand", // method
			new ListElem().add(x).add(cmd).add(0)
		);
		}
		catch (CommunicationException ignore) {}

		// FALSE is returned in every case and says nothing about the reset's outcome.
		return BooleanElem.FALSE;
	} //eval()
}//ResetPrinter
