/*
 * Builds port objects on a device much as the LPA variant does, but takes NPAP state from a
 * separate Navm read. The port list comes from the cached LPA parameters response. When that
 * response is absent, it comes instead from an SNMP port-table query that is reshaped into the
 * same keys. A single Navm read asks for the serial/integrated and both parallel status entries
 * before the loop, and every port reads its state from that one response. Each port gets copies of
 * the device's LPA and NPA addresses, each only when present. Unrecognised port types are skipped.
 */
package device.lexPrintServer;

import commands.Command;

import core.AliasElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

import util.Parameter;

public class RefinePortsUsingNpaVM1 extends OperationElem
{
    public Element eval(Element device, ListElem args)
    {
         Element clone = null;

        int nIntegratedAppleTalkPorts = 0;
        int nParallelAppleTalkPorts   = 0;
        int nSerialAppleTalkPorts     = 0;

        Element parameters = null;

        // A missing cached response is the signal to fall back to an SNMP query;
        // queryPortInformation returns a map with the same "Number Of Ports" and "i.Port Type"
        // keys, so the loop below treats both sources alike.
        try
        {
            parameters =
                device.getChild("_lpaParametersCommandResponse");
        }
        catch (NoSuchElementException e)
        {
            parameters =
                queryPortInformation(device);
        }

        int nPorts =
            parameters.getChild("Number Of Ports").intValue();

        // Each attribute set to null names a value that the read should return.
        Command serialNpaCommand =
            (Command)ObjectStore.
                  callMethod
                  (
                      "commands",
                      "newCommand",
                      new ListElem().add("Navm.Request.Read")
                  );

        serialNpaCommand.setAttribute
        (
            "Serial/Integrated Port Status",
            null
        );

        serialNpaCommand.setAttribute
        (
            "Parallel Port 1 Status",
            null
        );

        serialNpaCommand.setAttribute
        (
            "Parallel Port 2 Status",
            null
        );

        // Sent once, before the loop, so every port shares this response rather than issuing its
        // own request.
        Element response =
            ObjectStore.callMethod
            (
                "commands",
                "sendCommand",
                new ListElem()
                    .add(device)
                    .add(serialNpaCommand)
            );

        for (int i = 0; i < nPorts; i++)
        {
            String portType =
                parameters
                    .getChild(i + ".Port Type")
                        .stringValue();

            String className  = null;
            String folder     = null;
            String portId     = null;
            String portName   = null;

            int portNumber    = 0;

            String npapStatus = null;

            if ("NATIVE".equals(portType))
            {
                className  = "IntegratedPort";
                folder     = "integratedPort";
                portId     = "integrated";
                portNumber = ++nIntegratedAppleTalkPorts;

                // Integrated and serial ports both read the combined "Serial/Integrated Port
                // Status" entry.
                if (response.getChild("Serial/Integrated Port Status").getChild("value").getChild("NPAP Active").booleanValue())
                {
                    npapStatus = "NPAP Active";
                }
                else
                {
                    npapStatus = "NPAP Inactive";
                }
            }

            else if ("PARALLEL".equals(portType))
            {
                className  = "ParallelPort";
                folder     = "parallelPort";
                portId     = "parallel";
                portNumber = ++nParallelAppleTalkPorts;

                // The status key is built from the per-type number, so the first parallel port
                // reads "Parallel Port 1 Status" and the second reads "Parallel Port 2 Status".
                if (response.getChild("Parallel Port " + portNumber + " Status").getChild("value").getChild("NPAP Active").booleanValue())
                {
                    npapStatus = "NPAP Active";
                }
                else
                {
                    npapStatus = "NPAP Inactive";
                }
            }

            else if ("SERIAL".equals(portType))
            {
                className  = "SerialPort";
                folder     = "serialPort";
                portId     = "serial";
                portNumber = ++nSerialAppleTalkPorts;

                if (response.getChild("Serial/Integrated Port Status").getChild("value").getChild("NPAP Active").booleanValue())
                {
                    npapStatus = "NPAP Active";
                }
                else
                {
                    npapStatus = "NPAP Inactive";
                }
            }

            else continue;

            portName = folder + portNumber;

            Element printPort =
                ObjectStore.instantiate(className, null);

            device.getChild("ports").addChild(portName, printPort);

            //Tell the port about its device.
            printPort
                .getChild("connectedDevices")
                    .addChild
                    (
                        "thePrintServer",
                        new AliasElem(device)
                    );

            // The LPA and NPA lookups are caught separately, so a missing address of one kind does
            // not stop the other from being added; when both exist, LPA goes into the list first.
            try
            {
                //Snag a copy of the LPA address from the device
                Element lpaAddress =
                    (Element)device
                             .getChild("getAddress", new ListElem().add("LPA"))
                             .clone();

                //Get a hold of the port's address manager and give it the address
                ((ListElem)(printPort.getChild("addresses"))).add(lpaAddress);
            }
            catch(NoSuchElementException e) {}

            try
            {
                //Snag a copy of the NPA address from the device
                Element npaAddress =
                    (Element)device
                             .getChild("getAddress", new ListElem().add("NPA"))
                             .clone();

                //Get a hold of the port's address manager and give it the address
                ((ListElem)(printPort.getChild("addresses"))).add(npaAddress);
            }
            catch(NoSuchElementException e) {}

            //Configure the port attributes that are appropriate.
            printPort
                .getChild("configuration")
                .addChild(new IntegerElem(portNumber), "portNumber");

            printPort
                .getChild("configuration")
                .addChild(new StringElem(portId), "portType");

            printPort
                .getChild("configuration")
                .addChild(new StringElem(npapStatus), "_npapStatusAtRefine");                
        }

        return NullElem.getInstance();
    }

    /**
     * Shared constants placed in every map built by queryPortInformation; their text matches the
     * type strings that eval compares against.
     */
    private static Element _NATIVE = new StringElem("NATIVE");
    private static Element _PARALLEL = new StringElem("PARALLEL");
    private static Element _SERIAL = new StringElem("SERIAL");

    /**
     * Asks SNMP for the port-table type column and reshapes it into the LPA response layout. It
     * records the row count under "Number Of Ports" and each row's type under "i.Port Type".
     * Status entries are not filled in, since eval takes NPAP state from the Navm read.
     */
    private Element queryPortInformation(Element device)
    {
        Element rval = new MapElem();

        Command snmpCommand =
            (Command) ObjectStore.
                          callMethod
                          (
                              "commands",
                              "newCommand",
                              new ListElem().add("Snmp.Request.ReadOnce")
                          );
        String RPT_TYPE = "lexhdwrPortTable.lexhdwrPortTableType";
        // Setting the column name with a null value asks the read to fetch that column.
        snmpCommand.setAttribute(RPT_TYPE, null);

        // The retry count comes from the "commands.snmp.retries" parameter, with "1" used when the
        // parameter is not set.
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

        int count =
            response
                .getChild("lexhdwrPortTable.count")
                    .intValue();

        rval.addChild("Number Of Ports", new IntegerElem(count));
        for (int i = 0; i < count; i++)
        {
            int portType =
                response
                    .getChild("lexhdwrPortTable." + i + ".lexhdwrPortTableType")
                        .getChild("value")
                            .intValue();
            // Type 2 maps to PARALLEL, type 3 to SERIAL, and every other value, including 1, to
            // NATIVE; table types [1, 2, 3] give "0.Port Type"=NATIVE, "1.Port Type"=PARALLEL and
            // "2.Port Type"=SERIAL.
            Element t = _NATIVE;
            if(portType == 2)
                t = _PARALLEL;
            else if(portType == 3)
                t = _SERIAL;
            rval.addChild(i + ".Port Type", t);
        }
        return rval;
    }
}
