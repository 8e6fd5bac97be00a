/*
 * Asks a printer to reset by sending one SNMP write to its general reset column, and always
 * returns false.
 */
package device.snmpPrinter;

import commands.Command;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.OperationElem;

import logging.Severity;

import util.ObjectModel;

public class ResetPrinter extends OperationElem
{
    public Element eval(Element instance, ListElem context)
    {
	Command cmdRead = (Command)ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Snmp.Request.Write"));
	cmdRead.setAttribute("prtGeneralTable.prtGeneralReset.1", new Integer(4));

	try
	{
	    // Any exception from sending, or a reply lacking the reset entry for row 0, is only logged
	    // as a warning together with the device.
	    Element snmpResponse = ObjectStore.callMethod("commands", "sendCommand", new ListElem().add(instance).add(cmdRead));
	    snmpResponse.getChild("prtGeneralTable.0.prtGeneralReset");
	}
	catch (Exception e)
	{
	    ObjectModel.logWithDevice(instance, "objectModel.write", Severity.WARNING,
			  "A problem may have occurred resetting UPS device.", e);
	}

	return BooleanElem.FALSE;
    }
}
