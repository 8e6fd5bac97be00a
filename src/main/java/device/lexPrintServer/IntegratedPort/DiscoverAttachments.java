/*
 * Discovers the printer attached to one integrated port of a print server and records it in the
 * shared device collection. A new LexNpaPrinter is built and registered with the device refinery
 * only long enough to refine it into a key and to learn which printer port the adapter uses. It is
 * then either merged into the device already stored under that key or stored as a new device.
 * Matching Connection entries are then written on the printer and the print server, observers are
 * notified, the resulting device is asked to discover its own attachments, and an inactive bidi
 * status is switched to active.
 */
package device.lexPrintServer.IntegratedPort;

import core.AliasElem;
import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;
import core.Task;

import java.util.Calendar;

import logging.Severity;
import logging.log;

import transport.rules.CommunicationException;

import util.ObjectModel;

public class DiscoverAttachments extends OperationElem {

    /**
     * The element the operation is evaluated on is the integrated port, argument 0 is the print
     * server and argument 1 is the transport protocol name. The operation works by side effects on
     * the object store and always returns the null element.
     */
    @Override
    public Element eval(Element currentCommObj, ListElem argumentList) {
        Element commObj = currentCommObj;
        ElementIterator addressesIter;
        Element printerConnection;
        Element printServerConnection;
    
        // The refinery, the factory and the factory's devices collection are shared object store
        // attributes, and every device found by discovery ends up in that collection.
        Element refinery = (Element)ObjectStore.getAttribute("deviceRefinery");
        Element factory = (Element)ObjectStore.getAttribute("deviceFactory");
        Element devices = (Element)ObjectStore.getAttribute(factory, "devices");
        Element integratedPort = commObj;
        Element printServer = argumentList.getChild(0);
        Element transportProtocol = argumentList.getChild(1);
        Element newlyAdded = BooleanElem.FALSE;
        Element ok = BooleanElem.FALSE;
        Element device = null;
        String integratedPortName = "";
        String portName;
        Element printerAddress;
        Element temp;
        Element connectedDevice;
        
        // The port number is used in the relative destination, in the fallback key and in the
        // connection port name, so port 2 gives "integratedPort2" and ":int2".
        int portNumber = integratedPort.getChild("configuration").getChild("portNumber").intValue();
        // The new printer is built from the same argument list that this operation received.
        device = (Element)ObjectStore.instantiate("LexNpaPrinter", argumentList);
        // addDevice returns the name under which the refinery holds this device, and that name is
        // the one passed to removeDevice below.
        temp =  ObjectStore.callMethod(refinery, "addDevice", new ListElem().add(device));
        integratedPortName = temp.stringValue();
        printerAddress = (Element)ObjectStore.instantiate("Address", null);
        device.getChild("addAddress", new ListElem().add(printerAddress));
        
        // The device protocol is chosen in this order: NPANT whenever the print server reports
        // _npantSupported, otherwise NPAV0 for IPX transport, otherwise 9300V2.
        if(true==printServer.getChild("configuration").getChild("_npantSupported").booleanValue()) {
                
                 	ObjectStore.setAttribute(printerAddress, "deviceProtocol", new StringElem("NPANT"));
                } else if ("IPX".equals(transportProtocol.stringValue())) {
                	ObjectStore.setAttribute(printerAddress, "deviceProtocol", new StringElem("NPAV0"));
                } else {
                	ObjectStore.setAttribute(printerAddress, "deviceProtocol", new StringElem("9300V2"));
                }
        
        ObjectStore.setAttribute(printerAddress, "transportProtocol", new StringElem(transportProtocol.stringValue()));
        ObjectStore.setAttribute(printerAddress, "managementProtocol", new StringElem("NPA"));
        ObjectStore.setAttribute(printerAddress, "relativeDestination", new StringElem("integratedPort" + portNumber));
        ObjectStore.setAttribute(printerAddress, "primaryDeviceReference", new StringElem(ObjectStore.getName(printServer)));
        // The transport address is wrapped in an alias to the print server's own transport address
        // for this protocol, because the printer is reached through the print server.
        ObjectStore.setAttribute(printerAddress, "transportAddress",new AliasElem(printServer.getChild("getTransportAddress", new ListElem().add(transportProtocol.stringValue()))));
                
             boolean _xmlSupported = false;
                // A missing _xmlntSupported flag or a failed lookup raises ObjectStoreException,
                // which is swallowed, so the printer keeps only the NPA address.
                try {
                    if ((true == printServer.getChild(
                    "configuration").getChild("_xmlntSupported").booleanValue()) && "IP".equals(transportProtocol.stringValue())) {
                    _xmlSupported = true;

                }
                } catch(ObjectStoreException e) {
                 }
                
                // A second, XML-managed address is added only for IP transport when the print
                // server supports XMLNT, and it shares the destination and transport address of
                // the first.
                if (_xmlSupported == true){
                
                Element printerAddress2 = (Element)ObjectStore.instantiate("Address", null);
                device.getChild("addAddress", new ListElem().add(printerAddress2));
                ObjectStore.setAttribute(printerAddress2, "deviceProtocol", new StringElem("XMLNT"));
                ObjectStore.setAttribute(printerAddress2, "transportProtocol", new StringElem(transportProtocol.stringValue()));
                ObjectStore.setAttribute(printerAddress2, "managementProtocol", new StringElem("XML"));
               ObjectStore.setAttribute(printerAddress2, "relativeDestination", new StringElem("integratedPort" + portNumber));
                ObjectStore.setAttribute(printerAddress2, "primaryDeviceReference", new StringElem(ObjectStore.getName(printServer)));
                ObjectStore.setAttribute(printerAddress2, "transportAddress",new AliasElem(printServer.getChild("getTransportAddress", new ListElem().add(transportProtocol.stringValue()))));
                }
                
            String key = null; 
        Element printerPort = null;        
        try {
            
            // Refinement runs while the device is registered with the refinery, and an empty
            // result means no refinement key exists.
            key = ObjectStore.callMethod(device, "refine", null).stringValue();
            
            // If there isn't supposed to be refinement data for this device
            // discovery then give it a unique ID so the information retrieved
            // during discovery of it isn't deleted or overwritten.
            if (key.length() == 0) {
                // As an example, family "F", uaa "U" and port 3 give the key "prtF:U:int3".
                key = "prt" + device.getChild("family").stringValue() + ":" +
                      printServer.getChild("configuration").getChild("uaa").stringValue() +
                    ":int" + portNumber;
                }
            // Ask the adapter which printer port it is attached to
            if(device.getChild("configuration").getChild("summary").getChild("npaExtLevel").intValue()>=12){
                    // The adapter information command is built and sent only when the printer's
                    // NPA extension level is 12 or higher.
                    Element reqInfoCmd = ObjectStore.callMethod("commands",
                          "newCommand", new ListElem().add(
	                  "Npa.Request.LexmarkExtension.AdapterInformation"));
	        Element adapterInfo = ObjectStore.callMethod("commands", "sendCommand",
	               new ListElem().add(device).add(reqInfoCmd));	    
	            // The reply's "0.portId" value is used as a key into the device's _portIDs map to
	            // pick the printer port element.
	            printerPort = device.getChild("_portIDs").getChild(adapterInfo.getChild("0.portId").stringValue());
            }else{
		// Lower extension levels get a plain "Unknown" string, which is then stored as the
		// printer-side port in both connections.
		printerPort = new StringElem("Unknown");
		}                
	} finally {
            // Because this runs in a finally block, the device leaves the refinery even if
            // refinement or the adapter command throws. In that case the exception propagates and
            // nothing is stored.
            ObjectStore.callMethod(refinery, "removeDevice",
                   new ListElem().add(
                   integratedPortName));
        }
        
        // If a device is already stored under this key, the same printer was reached before, and
        // it is updated in place instead of being duplicated.
        if (devices.hasChild(key)) {
            connectedDevice = devices.getChild(key);
            try {
                // The log message needs both devices' address display strings, and a missing
                // element in that chain only drops the log entry.
                if (log.isLoggingEnabled(Severity.INFORMATION, "device.refine.alreadyExists")) {
                    log.write("device.refine.alreadyExists", Severity.INFORMATION,
                        "The following device has been discovered at more than one address:\n" + key + "\n   " +
                        connectedDevice.getChild("getAddress").getChild("transportAddress").getChild("getDisplayString") + "\n   " +
                        device.getChild("getAddress").getChild("transportAddress").getChild("getDisplayString"));
                }
            } catch(NoSuchElementException e) {
                // Do nothing, just skip the log
            }
            
            // Cached children are cleared only when the stored device is in the bidiInactive
            // state.
            if (connectedDevice.getChild("bidiStatus").stringValue().equals("bidiInactive")) {
                ObjectModel.deleteCache(connectedDevice, "_childrenToDelete");
            }
            // Every address of the newly built device is added to the stored device, so the stored
            // device keeps the old addresses and gains the new ones.
            for (addressesIter = (ElementIterator)device.getChild("addresses").iterator(); addressesIter.hasNext();) {
                connectedDevice.getChild("addAddress", new ListElem().add(addressesIter.next()));
            }
            ObjectModel.mergeData(connectedDevice, device, "_childrenToMerge");
            // From here on, device refers to the stored object, so the connections, notifications
            // and follow-up discovery all act on that one.
            device = connectedDevice;
            ObjectModel.deleteCache(device, "_childrenToDeleteWhenMerged");
            ObjectStore.callMethod(device, "refreshName", new ListElem());

            // ok stays false for a rediscovered device, and it becomes the firstTime flag reported
            // to the discovery service.
            ok = BooleanElem.FALSE;
            device.setChild("dateLastDiscovered", new StringElem(Calendar.getInstance().getTime().toString()));
        }
        else {
            
            // The new device is stored under the refinement key or the fallback key.
            devices.addChild(device, key);
            
            newlyAdded = BooleanElem.TRUE;
            ok = BooleanElem.TRUE;
            StringElem temp_date = new StringElem(Calendar.getInstance().getTime().toString());
           
            // dateFirstDiscovered is set only when reading it throws, so a value that is already
            // present is kept. dateLastDiscovered gets the same timestamp.
            try{
                device.getChild("dateFirstDiscovered");
            } catch(ObjectStoreException e1) {
                ObjectStore.setAttribute(device, "dateFirstDiscovered",temp_date );
            }
            device.addChild("dateLastDiscovered", temp_date);
        } 
        
        try {
        
            portName = "integratedPort" + portNumber;
            
            // Both verify calls receive the print server, the device and the port name on their
            // own side before the connection entries are written.
            ObjectModel.verifyPrintServerConnectedDevices(printServer, device, portName);
            ObjectModel.verifyPrinterConnectedDevices(printServer, device, printerPort.stringValue());
            
            // The existing-entry branch relies on the device also holding an entry under the print
            // server's name, and it overwrites all three fields on both sides.
            if ( printServer.getChild("connectedDevices").hasChild(device.getName()) == true ) {
                printServer.getChild("connectedDevices").getChild(device.getName()).setChild("connectedToPrintServerVia", new StringElem(portName));
                printServer.getChild("connectedDevices").getChild(device.getName()).setChild("connectedToPrinterVia", printerPort);
                printServer.getChild("connectedDevices").getChild(device.getName()).setChild("name", new StringElem(ObjectStore.getName(device)));
                device.getChild("connectedDevices").getChild(printServer.getName()).setChild("connectedToPrintServerVia", new StringElem(portName));
                device.getChild("connectedDevices").getChild(printServer.getName()).setChild("connectedToPrinterVia", printerPort);
                device.getChild("connectedDevices").getChild(printServer.getName()).setChild("name", new StringElem(ObjectStore.getName(printServer)));
                }
            else {   
                // Otherwise two separate Connection objects are created with the same port values.
                // The print server's copy is named after the device and the device's copy is named
                // after the print server.
                printServerConnection = (Element)ObjectStore.instantiate("Connection", null);
                printServerConnection.setChild("connectedToPrintServerVia", new StringElem(portName)); 
                printServerConnection.setChild("connectedToPrinterVia", printerPort); 
                printServerConnection.setChild("name", new StringElem(ObjectStore.getName(device))); 
                printServer.getChild("connectedDevices").addChild(device.getName(), printServerConnection);
                printerConnection = (Element)ObjectStore.instantiate("Connection", null);
                printerConnection.setChild("connectedToPrintServerVia", new StringElem(portName)); 
                printerConnection.setChild("connectedToPrinterVia", printerPort); 
                printerConnection.setChild("name", new StringElem(ObjectStore.getName(printServer))); 
                device.getChild("connectedDevices").addChild(printServer.getName(), printerConnection);
            }
        
        }finally {
            // This runs in a finally block, so the notifications are sent even if writing the
            // connections fails. Factory observers hear of newly stored devices only.
            if (newlyAdded == BooleanElem.TRUE) {
                ObjectStore.callMethod(factory, "notifyObservers", new ListElem().add("newDevice").add(ObjectStore.getName(device)));
            }
        	
        	// The deviceDiscovered event is sent only when the current task carries a
        	// discoveryNumber, and that number is passed along as taskNumber.
        	String taskId = (String)Task.getCurrentTask().getAttribute("discoveryNumber");
	        if (taskId != null) { 
	        	Element map = new MapElem(); 
	        	map.addChild("device", new StringElem(ObjectStore.getName(device))); 
	        	map.addChild("firstTime", (ok == BooleanElem.TRUE)? BooleanElem.TRUE: BooleanElem.FALSE); 
	        	map.addChild("taskNumber", new StringElem(taskId));  
	        	ObjectStore.callMethod("discoveryService","notifyObservers", new ListElem().add("deviceDiscovered").add(map));
	        }
        }
        
        try {
        	 // Further discovery through the first printer address is best effort, and devices
        	 // that do not support it or cannot be reached are skipped silently.
        	 ObjectStore.callMethod(device, "discoverAttachments", new ListElem().add(printerAddress));
        } catch (NotSupportedException e) {            
        } catch (CommunicationException e1) {           
        }
        
        try {    
            Element bidiStatusElem = device.getChild("bidiStatus");
            String bidiString = bidiStatusElem.stringValue();

            // A device still in bidiInactive is switched to bidiActive, and a device without a
            // bidiStatus is left as it is.
            if (bidiString.equals("bidiInactive")) {   
                device.getChild("_setBidiStatus", new ListElem().add( 
                    "bidiActive"));
            }
        } catch (NoSuchElementException e) {
            // Do nothing
        }

        return NullElem.getInstance();
        
}
    
}
