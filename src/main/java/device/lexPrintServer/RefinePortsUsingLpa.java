/*
 * Builds port objects on a device from the LPA parameters response already cached on it. The port
 * count is read first. For each indexed port, its type string picks a port class. An instance is
 * created, filed under the device's "ports" child and linked back to the device. It gets a copy of
 * the device's LPA address when there is one, and its number, type and NPAP state are recorded in
 * its configuration. Ports of a type the code does not recognise are skipped.
 */
package device.lexPrintServer;

import core.AliasElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

public class RefinePortsUsingLpa extends OperationElem
{
    public Element eval(Element device, ListElem args)
    {
         Object clone = null;

        // One counter per port type, so numbering starts at 1 within each type; types NATIVE,
        // SERIAL, NATIVE give integratedPort1, serialPort1, integratedPort2.
        int nIntegratedAppleTalkPorts = 0;
        int nParallelAppleTalkPorts   = 0;
        int nSerialAppleTalkPorts     = 0;

        // Nothing here catches a missing response, so any NoSuchElementException from this lookup
        // leaves eval before any port is built.
        Element parameters =
            device.getChild("_lpaParametersCommandResponse");

        int nPorts = parameters.getChild("Number Of Ports").intValue();

        for (int i = 0; i < nPorts; i++)
        {
            String portType =
                parameters
                    .getChild(i + ".Port Type")
                        .stringValue();

            String npapStatus = null;            

            // The NPAP flag is read before the type check, so an unrecognised port still has its
            // status looked up before the loop skips it.
            if (parameters.getChild(i + ".Port Status").getChild("NPAP Active").booleanValue())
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

            if ("NATIVE".equals(portType))
            {
                className  = "IntegratedPort";
                folder     = "integratedPort";
                portId     = "integrated";
                // Pre-increment gives the first port of this type number 1, not 0.
                portNumber = ++nIntegratedAppleTalkPorts;
            }

            else if ("PARALLEL".equals(portType))
            {
                className  = "ParallelPort";
                folder     = "parallelPort";
                portId     = "parallel";
                portNumber = ++nParallelAppleTalkPorts;
            }

            else if ("SERIAL".equals(portType))
            {
                className  = "SerialPort";
                folder     = "serialPort";
                portId     = "serial";
                portNumber = ++nSerialAppleTalkPorts;
            }

            else continue;

            portName = folder + portNumber;

            Element printPort =
                ObjectStore.instantiate(className, null);

            // The port is added to the device before it is configured, so a failure later in this
            // iteration leaves a partly configured port under "ports".
            device.getChild("ports").addChild(portName, printPort);

            //Tell the port about its device.
            printPort
                .getChild("connectedDevices")
                    .addChild
                    (
                        "thePrintServer",
                        new AliasElem(device)
                    );

            // A device without an LPA address throws NoSuchElementException, which is swallowed;
            // the port is then kept with no address.
            try
            {
                //Snag a copy of the LPA address from the device
                Element lpaAddress =
                    (Element)(device.getChild
                    (
                        "getAddress",
                        new ListElem().add("LPA"))
                    ).clone();

                //Get a hold of the port's address manager and give it the address
                ((ListElem)(printPort.getChild("addresses"))).add(lpaAddress);
            }
            catch(NoSuchElementException e) {}

            //Configure the port attributes that are appropriate.
            printPort
                .getChild("configuration")
                .addChild(new IntegerElem(portNumber), "portNumber");

            printPort
                .getChild("configuration")
                .addChild(new StringElem(portId), "portType");

            // Stores the NPAP state as it was when the ports were built, in a configuration key
            // with a leading underscore.
            printPort
                .getChild("configuration")
                .addChild(new StringElem(npapStatus), "_npapStatusAtRefine");                
        }

        return NullElem.getInstance();
    }
}
