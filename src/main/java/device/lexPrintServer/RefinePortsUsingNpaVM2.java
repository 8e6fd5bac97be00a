/*
 * Builds port objects on a device from a single Navm read that returns the port count, a list of
 * port types and a list of port statuses. An empty response becomes a NoSuchElementException. The
 * device's _appleTalkAdvanced flag chooses whether port classes get the "V3" or "V2" suffix. Each
 * recognised port is created, filed under "ports" and linked to the device. It gets the device's
 * NPA address when one exists, and it is configured with its per-type number, type and NPAP state.
 */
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

public class RefinePortsUsingNpaVM2 extends OperationElem
{
    public Element eval(Element device, ListElem args)
    {
         Object clone = null;

        int nIntegratedAppleTalkPorts  = 0;
        int nParallelAppleTalkPorts    = 0;
        int nSerialAppleTalkPorts      = 0;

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
            "Number Of Ports",
            null
        );

        serialNpaCommand.setAttribute
        (
            "Port Type",
            null
        );

        serialNpaCommand.setAttribute
        (
            "Port Status",
            null
        );

        Element response =
            ObjectStore.callMethod
            (
                "commands",
                "sendCommand",
                new ListElem()
                    .add(device)
                    .add(serialNpaCommand)
            );

        // Compared by identity with the shared null element, which is how sendCommand reports that
        // nothing came back.
        if (NullElem.getInstance() == response)
        {
            throw new NoSuchElementException();
        }

        // "V2" stays the default when the flag is false or the configuration lacks it, since the
        // NoSuchElementException is swallowed.
        String version = "V2";
        try
        {
            if(true == device.getChild("configuration").getChild("_appleTalkAdvanced").booleanValue())
            {
                version = "V3";
            }
        }
        catch(NoSuchElementException nse) {}

        //navm returns the whole map.  Parsing:
        int nPorts = response.getChild("Number Of Ports").getChild("value").intValue();
        // Type and status are lists indexed by port position, so the entry for port i is read with
        // getChild(i), not with a "i.Port Type" key.
        Element portTypes = response.getChild("Port Type").getChild("value");
        Element portStatuses = response.getChild("Port Status").getChild("value");

        for (int i = 0; i < nPorts; i++)
        {
            String portType = portTypes.getChild(i).stringValue();

            String npapStatus = null;            

            if (portStatuses.getChild(i).getChild("NPAP Active").booleanValue())
            {
                npapStatus = "NPAP Active";
            }
            else
            {
                npapStatus = "NPAP Inactive";
            }

            String className  = null;
            String folder     = null;
            String portId     = null;
            String portName   = null;

            int portNumber    = 0;

            // Both IOP and IOP2 count as integrated ports and share one counter; types IOP, IOP2
            // give integratedPort1 and integratedPort2.
            if ("IOP".equals(portType) ||
                "IOP2".equals(portType))
            {
                // The class name carries the version suffix, for example "IntegratedPortV3" when
                // advanced AppleTalk is on, while the folder and portId stay without a suffix.
                className  = "IntegratedPort" + version;
                folder     = "integratedPort";
                portId     = "integrated";
                portNumber = ++nIntegratedAppleTalkPorts;
            }

            else if ("PARALLEL".equals(portType))
            {
                className  = "ParallelPort" + version;
                folder     = "parallelPort";
                portId     = "parallel";
                portNumber = ++nParallelAppleTalkPorts;
            }

            else if ("SERIAL".equals(portType))
            {
                className  = "SerialPort" + version;
                folder     = "serialPort";
                portId     = "serial";
                portNumber = ++nSerialAppleTalkPorts;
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

            // Only the NPA address is copied here; if the device has none, the port is kept with
            // an empty address list.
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
}
