/*
 * Evaluates the device's _doReset and passes its result to _hasBeenReset, returning that answer; a
 * communication failure gives false.
 */
package device;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.OperationElem;

import transport.rules.CommunicationException;

public class ResetDevice
	extends OperationElem
{
	public Element eval(Element device, ListElem args)
	{
		Element result = null;
		try
		{
			result = device.getChild("_hasBeenReset", 
				new ListElem().add(device.getChild("_doReset")));
		}
		catch (CommunicationException e)
		{
			result = BooleanElem.FALSE;
		}
		return result;
	}
}
