package device.lexPrintServer;

import commands.Command;

import core.AliasElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

import util.Parameter;

/**
 * Builds ports from the SNMP port table. Each port gets the device's SNMP address tagged with that
 * row's port index.
 */
public class RefinePortsUsingSnmp extends OperationElem
{
    public Element eval(Element device, ListElem args)
    {
        int nIntegratedAppleTalkPorts = 0;
        int nParallelAppleTalkPorts   = 0;
        int nSerialAppleTalkPorts     = 0;

        int count = 0;

        Command snmpCommand =
            (Command)ObjectStore.
                          callMethod
                          (
                              "commands",
                              "newCommand",
                              new ListElem().add("Snmp.Request.ReadOnce")
                          );

        snmpCommand.setAttribute
        (
            "lexhdwrPortTable.lexhdwrPortTableIndex",
            null
        );

        snmpCommand.setAttribute
        (
            "lexhdwrPortTable.lexhdwrPortTableType",
            null
        );

        snmpCommand.setAttribute
        (
            "lexhdwrPortTable.lexhdwrPortTableParm8",
            null
        );

        Element response =
            ObjectStore.callMethod
            (
                "commands",
                "sendCommandWithRetries",
                new ListElem()
                    .add(device)
                    .add(snmpCommand)
                    .add(Parameter.get("commands.snmp.retries", "1"))
            );

        // Rows are addressed by position 0..count-1. The device's own port index is read
        // separately from each row.
        int nPorts =
            response.getChild("lexhdwrPortTable.count").intValue();

        for (int i = 0; i < nPorts; i++)
        {
            // Reset for every row. It holds this port's 1-based number within its type.
            int nAppleTalkPorts = 0;

            int portIndex =
                response
                    .getChild("lexhdwrPortTable." + i + ".lexhdwrPortTableIndex")
                        .getChild("value")
                            .intValue();

            int portType =
                response
                    .getChild("lexhdwrPortTable." + i + ".lexhdwrPortTableType")
                        .getChild("value")
                            .intValue();

            int networkSettings =
                response
                    .getChild("lexhdwrPortTable." + i + ".lexhdwrPortTableParm8")
                        .getChild("value")
                            .intValue();

            String className   = null;
            String folder      = null;
            String portId      = null;
            String portName    = null;
            Element npapStatus = _NPAP_INACTIVE;

            // A Parm8 value of 2 marks NPAP as active; every other value counts as inactive.
            if (2 == networkSettings)
            {
                 npapStatus = _NPAP_ACTIVE;
            }

            // Numeric types 1, 2 and 3 map to integrated, parallel and serial. Any other type is
            // skipped without using up a number.
            if (1 == portType)
            {
                className       = "IntegratedPort";
                folder          = "integratedPort";
                portId          = "integrated";
                nAppleTalkPorts = ++nIntegratedAppleTalkPorts;
            }

            else if (2 == portType)
            {
                className       = "ParallelPort";
                folder          = "parallelPort";
                portId          = "parallel";
                nAppleTalkPorts = ++nParallelAppleTalkPorts;
            }

            else if (3 == portType)
            {
                className       = "SerialPort";
                folder          = "serialPort";
                portId          = "serial";
                nAppleTalkPorts = ++nSerialAppleTalkPorts;
            }

            else continue;

            Element printPort =
                ObjectStore.instantiate(className, null);

            portName = folder + nAppleTalkPorts;

            device.getChild("ports").addChild(portName, printPort);

            //Tell the port about its device.
            printPort
                .getChild("connectedDevices")
                    .addChild
                    (
                        "thePrintServer",
                        new AliasElem(device)
                    );

            // The clone is tagged with the row's lexhdwrPortTableIndex value, not the row position
            // i.
            try
            {
                //Snag a copy of the device's SNMP address
                Element snmpAddress =
                    (Element) device
                                  .getChild("getAddress", new ListElem().add("SNMP"))
                                  .clone();

                //And embed it with the SNMP port index
                ObjectStore.setAttribute
                (
                    snmpAddress,
                    "_snmpPortIndex",
                    new IntegerElem(portIndex)
                );

                //Get a hold of the port's address manager and give it the address
                ((ListElem)(printPort.getChild("addresses"))).add(snmpAddress);
            }
            catch(NoSuchElementException e) {}

            //Configure the port attributes that are appropriate.
            printPort
                .getChild("configuration")
                .addChild(new IntegerElem(nAppleTalkPorts), "portNumber");

            printPort
                .getChild("configuration")
                .addChild(new StringElem(portId), "portType");

            // The same shared status element is added to every port's configuration.
            printPort
                .getChild("configuration")
                .addChild(npapStatus, "_npapStatusAtRefine");                
        }

        return NullElem.getInstance();
    }

    private static Element _NPAP_ACTIVE = new StringElem("NPAP Active");
    private static Element _NPAP_INACTIVE = new StringElem("NPAP Inactive");
}
