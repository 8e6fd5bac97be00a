/*
 * Identifies which print server class a device is by reading adapter identity over NPA, SNMP or
 * LPA, in that order of preference. It switches the element to that class and falls back to a
 * class chosen by model id, or to LexMarkNetGeneric. Along the way it may add an NPA address and
 * an XMLNT address. It records the uaa and the capability flags under the configuration child.
 * Then it calls the new class's refine with the same parms and reads a few properties that trigger
 * device queries. If an identity field is missing, a second read of the EC number and port count
 * picks the class instead.
 */
package device.lexPrintServer;

import commands.Command;

import core.AliasElem;
import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import util.Convert;
import util.Parameter;

public class Refine extends OperationElem
{
    /**
     * parms child 0 must be the transport protocol name; it is compared with "IPX" and "IP" and
     * passed to getTransportAddress.
     */
    public Element eval(Element topElem, ListElem parms)
    {
        // Set before the NPA read is sent, so the later capabilities re-read is skipped whenever
        // the NPA branch was entered, even if that read then fails over to the fallback.
        boolean deviceTypeQueried = false;
        String base = null;
        String relative = null;
        // Only true paths add an NPA address after the class change; MarkNet XL clears it, and the
        // fallback sets it only for LexMarkNetXLe and LexMarkNetS.
        boolean needsProtocols = false;
        String id = null;
        String adapterName = null;
        String uaa = null;
        // Stays "unknown" unless a descriptor of 35 is read; in the fallback it holds the EC
        // number string instead.
        String deviceType = "unknown";
        boolean npantSupported = false;
        boolean httpSupported = false;
        boolean httpConfigSupported = false;
        boolean ntpSupported = false;
        boolean advancedAppleTalk = false;
        boolean powerBoxSupported = false;
        boolean receiveOnlyFaxSupported = false;
        boolean faxSupported = false;
        boolean scsiSupported = false;
        boolean scannerStatusSupported = false;
        boolean maconAttached = false;
        boolean xmlntSupported = false;
        
        // get arguments
	    String transportProtocol = parms.getChild(0).stringValue();
        
        try 
        {
            Element responses = null;
            // The NPA read also returns the full capability map, so every flag is filled here in
            // one round trip.
            if(ObjectStore.callMethod(topElem, "hasAddress", 
                new ListElem().add("NPA")).booleanValue())
            {
                // capabilities are read here, no second query needed later
                deviceTypeQueried = true;
                Command command = (Command)ObjectStore.callMethod(
                    "commands","newCommand",new ListElem().add(
                    "Navm.Request.Read"));
                command.setAttribute("Adapter Descriptor", null);
                command.setAttribute("Adapter Name", null);
                command.setAttribute("UAA", null);
                command.setAttribute("Adapter Capabilities", null);
                responses = ObjectStore.callMethod("commands", 
                    "sendCommand", 
                    new ListElem().add(topElem).add((Element) command));
                Element value = responses.getChild("UAA");
                uaa = value.getChild("value").stringValue();
                value = responses.getChild("Adapter Descriptor");
                // A descriptor or device type of 35 marks the adapter as an INA Copier Option,
                // which makes a MarkNet S adapter map to LexMarkNetWedge.
                if(value.getChild("value").intValue() == 35)
                {
                    deviceType = "INA Copier Option";
                }    
                value = responses.getChild("Adapter Name");
                adapterName = value.getChild("value").stringValue();
                value = responses.getChild("Adapter Capabilities");
                Element capabilities = value.getChild("value");
                // Each capability lookup throws NoSuchElementException if the map lacks the key,
                // which sends control to the fallback catch below.
                npantSupported = capabilities.getChild("NPANT")
                    .booleanValue();
                httpSupported = capabilities.getChild("Adapter HTTP")
                    .booleanValue();
                httpConfigSupported = capabilities
                    .getChild("HTTP Configuration").booleanValue();
                ntpSupported = capabilities.getChild("NTP").booleanValue();
                advancedAppleTalk = capabilities
                    .getChild("AppleTalk Data Modes").booleanValue();
                powerBoxSupported = capabilities.getChild("Power Box")
                    .booleanValue();
                receiveOnlyFaxSupported = capabilities
                                              .getChild("Receive-Only Fax")
               .booleanValue();
                faxSupported = capabilities.getChild("Fax Support")
                    .booleanValue();
                scsiSupported = capabilities.getChild("Copier Option")
                    .booleanValue();
                scannerStatusSupported = capabilities
                    .getChild("OptraImage Status Alert").booleanValue();
                maconAttached = capabilities.getChild("Macon MFD Attached")
                    .booleanValue();
                xmlntSupported = capabilities.getChild("XMLNT Supported")
               .booleanValue();
            }
            else if(ObjectStore.callMethod(topElem, "hasAddress", 
                new ListElem().add("SNMP")).booleanValue())
            {
                // query snmp information
                Command command = (Command)ObjectStore.callMethod(
                    "commands","newCommand",
                    new ListElem().add("Snmp.Request.ReadOnce"));
                // The SNMP read fetches identity and capabilities but keeps only NPANT, which it
                // compares as the string "Yes"; the other flags are left for the later NPA
                // capabilities read.
                command.setAttribute("lexDeviceType", null);
                command.setAttribute("lexAdapterName", null);
                command.setAttribute("lexmacUAA", null);
                command.setAttribute("lexAdapterCapabilities",null);
                // Uses sendCommandWithRetries with the commands.snmp.retries parameter, defaulting
                // to "1".
                responses = ObjectStore.callMethod("commands", 
                    "sendCommandWithRetries", 
                    new ListElem().add(topElem).add((Element) command).add(Parameter.get("commands.snmp.retries","1")));
                Element value = responses.getChild("lexmacUAA");
                uaa = value.getChild("value").stringValue();
                value = responses.getChild("lexDeviceType");
                if(value.getChild("value").intValue() == 35)
                {
                    deviceType = "INA Copier Option";
                }    
                value = responses.getChild("lexAdapterName");
                adapterName = value.getChild("value").stringValue();
                value = responses.getChild("lexAdapterCapabilities");
                if (value.getChild("value").getChild("NPANT").stringValue()
                    .equals("Yes"))
                {
                    npantSupported = true;
                }
            }
            else if(ObjectStore.callMethod(topElem, "hasAddress", 
                new ListElem().add("LPA")).booleanValue())
            {
                Element response = null;
                
                // query lpa parameters from the printer
                Command command = (Command)ObjectStore.callMethod(
                    "commands", "newCommand",
                    new ListElem().add(
                  "Lpa.Request.QueryLpaParameters.Ina"));
                response = ObjectStore.callMethod("commands", 
                    "sendCommand", 
                    new ListElem().add(topElem).add((Element) command));

                // keep the response on the element
                topElem.addChild("_lpaParametersCommandResponse", response);
                
                adapterName = response.getChild("Adapter Name").stringValue();
                uaa = response.getChild("UAA").stringValue();
            }
            else
            {
                // A device with none of the three addresses cannot be identified, so refinement
                // stops here.
                throw new NotSupportedException();
            }
            
            // Set only after an identity read succeeds; the MarkNet XL case below clears it again.
            needsProtocols = true;
            
            // determine our class
            if("MarkNet S".equals(adapterName) )
            {
                if ("INA Copier Option".equals(deviceType))
                {
                    id = "LexMarkNetWedge";
                }
                else
                {
                    id = "LexMarkNetS";
                }
            }
            else if("Ethernet-F".equals(adapterName))
            {
                throw new NotSupportedException();
            }
            else if("MarkNet XL".equals(adapterName))
            {
                id = "LexMarkNetXL";
                needsProtocols = false;
            }
            else if("4033".equals(adapterName))
            {
                throw new NotSupportedException();
            }
            else
            {
                // Any other adapter name becomes "Lex" plus the name with spaces stripped, so a
                // name "MarkNet X2000" would give class id "LexMarkNetX2000".
                id = new StringBuffer("Lex").append(Convert
                    .stripCharacter(adapterName, ' ')).toString();
            }
        }
        catch (NoSuchElementException e1)
        {
            // Fallback when an identity or capability field was missing: it reads UAA, EC number
            // and port count, over NPA if present, otherwise over SNMP.
            Element responses = null;
            if(ObjectStore.callMethod(topElem, "hasAddress", 
                new ListElem().add("NPA")).booleanValue())
            {
                Command command = (Command)ObjectStore.callMethod(
                    "commands","newCommand",
                    new ListElem().add("Navm.Request.Read"));
                command.setAttribute("UAA", null);
                command.setAttribute("EC Number", null);
                command.setAttribute("Number Of Ports", null);
                responses = ObjectStore.callMethod("commands", 
                    "sendCommand", new ListElem().add(topElem).add((Element) command));
                Element value = responses.getChild("UAA");
                uaa = value.getChild("value").stringValue();
                value = responses.getChild("EC Number");
                deviceType = value.getChild("value").stringValue();
                value = responses.getChild("Number Of Ports");
                // The port count is stored as a string in adapterName and parsed back below for
                // the MN_XL_E case.
                adapterName = Integer.toString(value.getChild("value").intValue());
            }    
            else
            {
                // query snmp information
                Command command = (Command)ObjectStore.callMethod(
                    "commands","newCommand", 
                new ListElem().add("Snmp.Request.ReadOnce"));
                command.setAttribute("lexmacUAA", null);
                command.setAttribute("lexCardEC", null);
                command.setAttribute("lexhdwrNumPorts", null);
                responses = ObjectStore.callMethod("commands", "sendCommandWithRetries", 
                new ListElem().add(topElem).add((Element) command).add(Parameter.get("commands.snmp.retries","1")));
                Element value = responses.getChild("lexmacUAA");
                uaa = value.getChild("value").stringValue();
                value = responses.getChild("lexCardEC");
                deviceType = value.getChild("value").stringValue();
                value = responses.getChild("lexhdwrNumPorts");
                adapterName = Integer.toString(value.getChild("value")
                    .intValue());
            }

            // determine our new class
            if("MN_XL_E".equals(deviceType))
            {
                // An MN_XL_E card reporting one port is rejected; any other port count becomes
                // LexMarkNetXLe.
                if (Integer.parseInt(adapterName) == 1)
                {
                    throw new NotSupportedException();
                }
                else
                {
                    id = "LexMarkNetXLe";
                    needsProtocols = true;
                }
            }
            else if("MN_XL_1".equals(deviceType))
            {
                // needsProtocols is not set here, so MN_XL_1 gets no NPA address added.
                id = "LexMarkNetXL";
            }
            else if("MN_SH_2".equals(deviceType))
            {
                id = "LexMarkNetS";
                needsProtocols = true;
            }
            else
            {
                throw new NotSupportedException();
            }
        }
	    catch(NotSupportedException e)
	   	{
	   	    // A NotSupportedException from either block is rethrown as a new
	   	    // NotSupportedException, so none of the steps below run.
	   	    throw new NotSupportedException();
	   	}
        
        if(true == needsProtocols)
        {
            // An NPA address is only built when the device has none yet, which in practice means
            // devices found over SNMP or LPA.
            if(!ObjectStore.callMethod(topElem, "hasAddress", new ListElem().add("NPA")).booleanValue())
            {
                Element address = (Element)ObjectStore.instantiate("Address", null);
                // The device protocol is chosen as follows: NPANT when the adapter reports it,
                // NPAV0 over IPX transport, and 9300V2 otherwise.
                if(npantSupported)
                {
                    ObjectStore.setAttribute(address, "deviceProtocol", new StringElem("NPANT"));
                }
                else if("IPX".equals(transportProtocol))
                {
                    ObjectStore.setAttribute(address, "deviceProtocol", new StringElem("NPAV0"));
                }
                else
                {
                    ObjectStore.setAttribute(address, "deviceProtocol", new StringElem("9300V2"));
                }
                ObjectStore.setAttribute(address, "transportProtocol", new StringElem(transportProtocol));
                ObjectStore.setAttribute(address, "managementProtocol", new StringElem("NPA"));
                ObjectStore.setAttribute(address, "relativeDestination", new StringElem("self"));
                ObjectStore.setAttribute(address, "primaryDeviceReference", new StringElem(ObjectStore.getName(topElem)));
                // The transport address is an alias to the element's own getTransportAddress
                // result for this transport protocol.
                ObjectStore.setAttribute(address, "transportAddress", new AliasElem(topElem.getChild("getTransportAddress", 
                                                                                                     new ListElem().add(transportProtocol))));
                ObjectStore.callMethod(topElem, "addAddress", new ListElem().add(address));
            }
        }
        
        try
        {
            // If the class id is unknown or the change fails, the model id is read next to pick a
            // class instead.
            ObjectStore.changeClass(topElem, id);
        }
        catch(Exception e1)
        {
            try
            {
                // query the model id
                Command command = (Command)ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Navm.Request.Read"));
                command.setAttribute("Model ID", null);
                Element response = ObjectStore.callMethod("commands", "sendCommand", new ListElem().add(topElem).add((Element) command));
                Element value = response.getChild("Model ID");
                int modelID = value.getChild("value").intValue();
                // The model id is turned into two bytes and written as hex, giving class names of
                // the form LexMarkNet0x followed by those hex digits.
                String mclID = Convert.byteArrayToHexString(Convert.intToByteArray(modelID, 2));

                try
                {
                    ObjectStore.changeClass(topElem, new StringBuffer("LexMarkNet0x").append(mclID).toString());
                }
                catch(Exception e2)
                {
                    // Both inner failures, a rejected model-based class or a failed model id read,
                    // end on LexMarkNetGeneric, so the element always leaves this block with a
                    // class.
                    ObjectStore.changeClass(topElem, "LexMarkNetGeneric");
                }
            }
            catch(Exception e2)
            {
                ObjectStore.changeClass(topElem, "LexMarkNetGeneric");
            }
        }

        try
        {        
            // Fills the capability flags for devices identified without the NPA branch;
            // LexMarkNetXLe is skipped, and any failure is ignored, leaving the flags false.
            if(deviceTypeQueried == false && !ObjectStore.instanceOf(topElem, "LexMarkNetXLe"))
            {
                Command command = (Command)ObjectStore.callMethod(
                    "commands","newCommand",new ListElem().add(
                    "Navm.Request.Read"));
                command.setAttribute("Adapter Capabilities", null);
                Element responses = ObjectStore.callMethod("commands", 
                    "sendCommand", 
                    new ListElem().add(topElem).add((Element) command));
                Element value = responses.getChild("Adapter Capabilities");
                Element capabilities = value.getChild("value");
                httpSupported = capabilities.getChild("Adapter HTTP")
                    .booleanValue();
                httpConfigSupported = capabilities
                    .getChild("HTTP Configuration").booleanValue();
                ntpSupported = capabilities.getChild("NTP").booleanValue();
                advancedAppleTalk = capabilities
                    .getChild("AppleTalk Data Modes").booleanValue();
                powerBoxSupported = capabilities.getChild("Power Box")
                    .booleanValue();
                receiveOnlyFaxSupported = capabilities
                                              .getChild("Receive-Only Fax")
               .booleanValue();
                faxSupported = capabilities.getChild("Fax Support")
                    .booleanValue();
                scsiSupported = capabilities.getChild("Copier Option")
                    .booleanValue();
                scannerStatusSupported = capabilities
                    .getChild("OptraImage Status Alert").booleanValue();
                maconAttached = capabilities.getChild("Macon MFD Attached")
                    .booleanValue();
                xmlntSupported = capabilities.getChild("XMLNT Supported")
               .booleanValue();
            }
        }
        catch(Exception e)
        {
        }
        // An XMLNT address is only added when the adapter reports XMLNT and the transport is IP.
        if(xmlntSupported && "IP".equals(transportProtocol))
        {
            Element address = ObjectStore.instantiate("Address", null);
            ObjectStore.setAttribute(address, "deviceProtocol", 
                new StringElem("XMLNT"));
            ObjectStore.setAttribute(address, "transportProtocol", 
                new StringElem(transportProtocol));
            ObjectStore.setAttribute(address, "managementProtocol", 
                new StringElem("XML"));
            ObjectStore.setAttribute(address, "relativeDestination", 
                new StringElem("self"));
            ObjectStore.setAttribute(address, "primaryDeviceReference", 
                new StringElem(ObjectStore.getName(topElem)));
            ObjectStore.setAttribute(address, "transportAddress", 
                new AliasElem(topElem.getChild("getTransportAddress", 
                new ListElem().add(transportProtocol))));
            ObjectStore.callMethod(topElem, "addAddress", 
                new ListElem().add(address));
        }
        // The configuration child receives the uaa and every capability flag before the new
        // class's refine runs, so that refine can read them.
        Element element = topElem.getChild("configuration");
        // setChild is used for uaa, while the flags are added with addChild.
        element.setChild("uaa", new StringElem(uaa));
        element.addChild("_npantSupported", npantSupported ? 
            BooleanElem.TRUE : BooleanElem.FALSE);
        element.addChild("_httpSupported", httpSupported ? 
            BooleanElem.TRUE : BooleanElem.FALSE);
        element.addChild("_httpConfigSupported", httpConfigSupported ? 
            BooleanElem.TRUE : BooleanElem.FALSE);
        element.addChild("_ntpSupported", ntpSupported ? BooleanElem.TRUE
            : BooleanElem.FALSE);
        element.addChild("_appleTalkAdvanced", advancedAppleTalk ? 
            BooleanElem.TRUE : BooleanElem.FALSE);
        element.addChild("_powerBoxSupported", powerBoxSupported ? 
            BooleanElem.TRUE : BooleanElem.FALSE);
        element.addChild("_receiveOnlyFaxSupported", 
            receiveOnlyFaxSupported ? BooleanElem.TRUE : BooleanElem.FALSE);
        element.addChild("_faxSupported", faxSupported ? BooleanElem.TRUE
            : BooleanElem.FALSE);
        element.addChild("_scsiSupported", scsiSupported ? BooleanElem.TRUE
            : BooleanElem.FALSE);
        element.addChild("_scannerStatusSupported", 
            scannerStatusSupported ? BooleanElem.TRUE : BooleanElem.FALSE);
        element.addChild("_maconAttached", maconAttached ? BooleanElem.TRUE
            : BooleanElem.FALSE);
        element.addChild("_xmlntSupported", xmlntSupported ? 
            BooleanElem.TRUE : BooleanElem.FALSE);

        // the class has been changed, now refine this element
        Element result = ObjectStore.callMethod(topElem, "refine", parms);
        
        // make sure that any properties which cause queries are 
        // queried here
        topElem.getChild("familyId");
        // The flashFileId read is optional: an ObjectStoreException is ignored, whereas a failed
        // familyId read above propagates to the caller.
        try
        {
            topElem.getChild("flashFileId");
        }
        catch(ObjectStoreException e)
        {
        }

        try
        {
            // enhancedFlashFileId is only read when a Macon MFD is attached, and its failure is
            // ignored too.
            if (maconAttached)
            {
                topElem.getChild("enhancedFlashFileId");
            }
        }
        catch(ObjectStoreException e)
        {
        }
        return result;
    }

}
