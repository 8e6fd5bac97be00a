/*
 * Resets a print server through whichever management channel it has. A Navm write of Reset=1 is
 * tried first when the device has an NPA address. An SNMP write of lexTimeToReset=0 is used when
 * it has an SNMP address instead. The result is a BooleanElem that is true once a command has been
 * sent. When neither address is present, the failure is logged and raised as
 * NoSuchElementException.
 */
package device.lexPrintServer;

import commands.Command;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.OperationElem;

import logging.Severity;

import util.ObjectModel;

public class ResetPrintServer extends OperationElem
{
    public Element eval(Element self, ListElem a)
    {
        Element device =
            ObjectModel.getDevice(self);

        boolean rval = false;

        try
        {
            // Throwing here sends control straight to the SNMP fallback; a NoSuchElementException
            // raised while building or sending the Navm command takes the same path.
            if (!ObjectStore.callMethod(device, "hasAddress", new ListElem().add("NPA")).booleanValue())
            {
                throw new NoSuchElementException();
            }

            Command resetCommand = (Command)
            ObjectStore.
                callMethod("commands", "newCommand",
                           new ListElem().add("Navm.Request.Write"));

            resetCommand.setAttribute("Reset", "1");

            ObjectStore.callMethod("commands", "sendCommand",
                                   new ListElem().add(device).add(resetCommand));
            rval = true;
        }
        catch (NoSuchElementException nse)
        {
            if (!ObjectStore.callMethod(device, "hasAddress",
                                        new ListElem().add("SNMP")).booleanValue())
            {
                ObjectModel.logWithDevice
                    (
                        device,
                        "device",
                        Severity.INFORMATION,
                        "Unable to reset the print server."
                    );

                // Failure is reported by this exception, not by a false result, so each path that
                // returns has already set rval to true.
                throw new NoSuchElementException();
            }
            else
            {
                Command setVariable =
                    (Command)ObjectStore.callMethod
                    (
                        "commands",
                        "newCommand",
                        new ListElem().add("Snmp.Request.Write")
                    );

                // SNMP uses a different variable from the Navm path, lexTimeToReset with "0",
                // rather than Reset with "1".
                setVariable.setAttribute("lexTimeToReset", "0");
                
                ObjectStore.callMethod
                (
                    "commands",
                    "sendCommand",
                    new ListElem()
                        .add(device)
                        .add(setVariable)
                );
                rval = true;
            }
        }

        return new BooleanElem(rval);
    }
}
