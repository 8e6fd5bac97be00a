/*
 * Subscribes a device to alerts, or unsubscribes it, choosing a mechanism for each event type:
 * panel alerts, device status alerts, extension alerts, extended alerts or XML observers. Each
 * mechanism sends its request commands through the sendCommand method of the "commands" object.
 * eval dispatches on the event type. Every helper keeps a per-device _registrationTable keyed by
 * alert kind plus local name, so the device's addObserver runs only when a key is first added, and
 * removeObserver runs when that entry goes away. Extension alerts also keep a _extensionAlerts map
 * on the device and resend its whole contents on every change. Extended alerts read the device's
 * current registration block, change one bit mask in it and write the block back.
 */
package commands;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import logging.Severity;
import logging.log;

/**
 * Stateless apart from one constant; all registration state lives on the device element passed to
 * eval.
 */
public class NpaAlert extends OperationElem {
    /**
     * Devices reporting an npaExtLevel at or above this value use extended job accounting alerts
     * alone; below it, the device's _jobAccountingAlertType decides.
     */
    private static int JOB_ACCOUNTING_NPA_THRESHOLD = 18;

	public NpaAlert()  {
        super();
    }

	/**
	 * Expects args to be the device element, the event type, the local event name and the action.
	 * An action of exactly "Register" subscribes and any other value unsubscribes. An unknown
	 * event type does nothing beyond creating the registration table, and the result is always the
	 * null element.
	 */
	public Element eval(Element c, ListElem args) {
		Element deviceObjectId    = args.getChild(0);
		String  eventType         = args.getChild(1).stringValue();
		String  eventLocalName    = args.getChild(2).stringValue();
		String  action            = args.getChild(3).stringValue();

        Element registrationTable;
        try {
            // Creates the table on first use, so that every helper can read and add entries
            // without checking whether it exists.
            registrationTable = deviceObjectId.getChild("_registrationTable");
        }
        catch (NoSuchElementException e) {
            registrationTable = (Element)new MapElem();
            deviceObjectId.addChild("_registrationTable", registrationTable);
        }

        //
	    // Register or unregister panel data alerts
        //

        if ("panelData".equals(eventType)) {
            // Panel data has a single mechanism, so it does not depend on device capabilities.
            panelData(deviceObjectId, registrationTable, action, eventLocalName);  
        }
        //
	    // Register or unregister device alerts
        //
        else if ("deviceStatus".equals(eventType)) {
            // Devices whose capabilities lack _extendedDsaSupport get the plain status alert
            // command; the others use the extended alert bit mask.
            if (! deviceObjectId.getChild("capabilities").hasChild("_extendedDsaSupport")) {
                deviceStatus(deviceObjectId, registrationTable, action, eventLocalName);
            }
		    else {
			    extendedAlerts("StatusAlert", deviceObjectId,  registrationTable, action, eventLocalName);
		    }
        }
		//
	    // Register or unregister supply alerts
        //
        else if ("supplyStatus".equals(eventType)) {
				extensionAlerts("miscellaneous", "SupplyAlert", deviceObjectId, registrationTable, action, eventLocalName);
        }
		//
	    // Register or unregister remote offline alerts
        //
        else if ("remoteOffline".equals(eventType)) {
            extensionAlerts("variableChangeRemoteOffline", "RemoteOfflineAlert", deviceObjectId, registrationTable, action, eventLocalName);
        }

		// 
	    // Register Scanner Alerts
        //
        else if ("scannerStatus".equals(eventType)) {
            // XML-addressed devices use XML observers. Otherwise extended alerts are used when no
            // print server entry is returned or when it reports _isExtendedAlertSupported; in any
            // other case nothing is registered.
            Element printServer = deviceObjectId.getChild("_printServerWeAreTalkingThrough");
            if ((ObjectStore.callMethod(deviceObjectId, "hasAddress", new ListElem().add("XML"))).booleanValue()) {
                maconXmlScannerStatusAlert(deviceObjectId, registrationTable, action, eventLocalName);
            }
            else if (printServer == null || printServer.getChild("_isExtendedAlertSupported").booleanValue()) {
                extendedAlerts("ScannerStatusAlert", deviceObjectId, registrationTable, action, eventLocalName);
            }
        }

        //
        // Register or unregister job alerts
        //
        else if ("jobAccounting".equals(eventType)) {
            // Stays 0 if configuration, summary or npaExtLevel is missing, which sends the request
            // through the _jobAccountingAlertType rules below.
            int npaExtLevel=0;
            try { 
                Element configuration   = deviceObjectId.getChild("configuration");
                Element summary         = configuration.getChild("summary");
                npaExtLevel             = summary.getChild("npaExtLevel").intValue();
            }
            catch (Exception e) {
                log.write("commands.high", Severity.WARNING, "Unable to get deviceFamilyId from device "+deviceObjectId.getName(),e);
            }
            // For example, a level of 18 or 20 goes straight to extended alerts, while 17 or an
            // unreadable level falls through to the type-based choice.
            if (npaExtLevel >= JOB_ACCOUNTING_NPA_THRESHOLD) {
                extendedAlerts("JobAccountingAlert", deviceObjectId, registrationTable, action, eventLocalName);
            }
            else {
                Element _jobAccountingAlertType;

                _jobAccountingAlertType = deviceObjectId.getChild("_jobAccountingAlertType"); 
                String jobAccountingAlertType = _jobAccountingAlertType.stringValue();
                Element printServer = deviceObjectId.getChild("_printServerWeAreTalkingThrough");

                // ExtensionOnly always registers extension alerts and adds extended ones when the
                // print server supports them. ExtensionAndExtended uses exactly one mechanism, and
                // picks extension alerts only when a print server is present and says it lacks
                // support. Any other type value registers nothing.
                if (jobAccountingAlertType.equals("ExtensionOnly")) {
                    extensionAlerts("jobAccounting", "JobAccountingAlert", deviceObjectId, registrationTable, action, eventLocalName);
                    //
                    // Also use extended alerts when the print server supports them
                    //
                    if ((printServer != null) && printServer.getChild("_isExtendedAlertSupported").booleanValue()) {
                        extendedAlerts("JobAccountingAlert", deviceObjectId, registrationTable, action, eventLocalName);
                    }
                }
                else if (jobAccountingAlertType.equals("ExtensionAndExtended")) {
                    //
                    // Fall back to extension alerts only when the print server does not support extended alerts
                    //
                    if ((printServer != null) && printServer.getChild("_isExtendedAlertSupported").booleanValue() == false) {
                        extensionAlerts("jobAccounting", "JobAccountingAlert", deviceObjectId, registrationTable, action, eventLocalName);
                    }
                    else { 
                        extendedAlerts("JobAccountingAlert", deviceObjectId, registrationTable, action, eventLocalName);
                    }
                }
            }
        }

        //
        // Register or unregister Storage Device Alerts
        //
        else if ("storageDevice".equals(eventType)){
            extensionAlerts("storageDevice", "StorageDeviceAlert", deviceObjectId, registrationTable, action, eventLocalName);
        }

        return NullElem.getInstance();
    }

    /**
     * Records the extended mechanism as an "Extended" marker inside the alert's registration map.
     * The map can also hold an "Extension" marker from extensionAlerts under the same key, so the
     * observer stays until both markers are gone.
     */
    private void extendedAlerts(String eventType, Element deviceObjectId, Element registrationTable, String action, String eventLocalName) {
        Element alertRegistration = null;
        //
        // Look to see if a previous request has been made
        //
        String alertKey = eventType + "." + eventLocalName;
        // A missing key means this is the first registration of either mechanism for this alert
        // and local name, so the observer is added exactly once here.
        if ("Register".equals(action)) {
            try {
                alertRegistration = registrationTable.getChild(alertKey);
            } 
            catch (core.NoSuchElementException e) {
                ObjectStore.callMethod(deviceObjectId, "addObserver", new ListElem().add(eventType).add(eventLocalName));
                alertRegistration = (Element)new MapElem();
                registrationTable.addChild(alertKey, alertRegistration);
            }
            // On a repeat registration the marker is simply overwritten. The device mask is
            // rewritten every time, which leaves a bit that is already set unchanged.
            alertRegistration.addChild("Extended", NullElem.getInstance());

		    extendedAlertRegistration(deviceObjectId, true, eventType);
        }
		else {
		    // On unregister the device bit is cleared before the table is touched, even when no
		    // entry exists for the key. Any failure in the table update, including a missing key,
		    // is ignored.
		    extendedAlertRegistration(deviceObjectId, false, eventType);
            try {
                alertRegistration = registrationTable.getChild(alertKey);
                alertRegistration.removeChild("Extended");
                if (alertRegistration.getNumChildren() == 0) {
                    ObjectStore.callMethod(deviceObjectId, "removeObserver", new ListElem().add(eventType).add(eventLocalName));
                    registrationTable.removeChild(alertKey);
                }
            }
            catch (Exception e) {}; // silently swallow
        }
    }

    /**
     * alertType names the device-side extension alert and becomes the attribute "alert." +
     * alertType. eventType plus the local name forms the registration key, which this method
     * shares with extendedAlerts.
     */
    private void extensionAlerts(String alertType, String eventType, Element deviceObjectId, Element registrationTable, String action, String eventLocalName) {
        Element alertRegistration = null;

        String oidKey = "alert." + alertType;
        String alertKey = eventType + "." + eventLocalName;

		MapElem extension;
		try {
			// The map lives on the device, so it collects the extension alerts enabled by every
			// caller for that device, not just for this event.
			extension = (MapElem)deviceObjectId.getChild("_extensionAlerts");
		}
		catch (core.NoSuchElementException e) {
			extension = (MapElem)new MapElem();
			deviceObjectId.addChild("_extensionAlerts", extension);
		}
       
        if ("Register".equals(action)) {
            //
            // Look to see if a previous request has been made
            //
            try {
                alertRegistration = registrationTable.getChild(alertKey);
            } 
            catch (core.NoSuchElementException e) {
                ObjectStore.callMethod(deviceObjectId, "addObserver", new ListElem().add(eventType).add(eventLocalName));
                alertRegistration = (Element)new MapElem();
                registrationTable.addChild(alertKey, alertRegistration);
            }
            // The "Extension" marker lets extendedAlerts keep the observer alive while this
            // mechanism is still registered.
            alertRegistration.addChild("Extension", NullElem.getInstance());

			//
			// Register with the printer that we would like to receive extension alerts
			//

			extension.addChild(alertType, new StringElem(oidKey));
			// The request is rebuilt from the whole map and every listed alert is set to "Yes", so
			// the device always receives the complete enabled set. For example, after
			// miscellaneous and then jobAccounting are registered, it gets alert.miscellaneous and
			// alert.jobAccounting both set to "Yes".
			Command extensionRegistration = CommandFactory.getInstance().newRequest("Npa.Request.LexmarkExtension.ExtensionAlerts");
			for (ElementIterator i = extension.iterator(); i.hasNext(); ) {
				Element cmdElement = (Element)i.next();
				String alert = cmdElement.stringValue(); 
				extensionRegistration.setAttribute(alert, "Yes");
			}
			try {
				// A send failure is only logged; the table entry and the map entry stay recorded.
				ObjectStore.callMethod("commands", "sendCommand", new ListElem().add(deviceObjectId).add((Element)extensionRegistration));
			}
			catch (ObjectStoreException e) {
				log.write("commands", Severity.INFORMATION, "Exception registering for alerts", e);
			}
		}
		else {
			// The entry is dropped before resending so that the device receives only the remaining
			// set. When the last one goes, the loop sets no alert to "Yes".
			extension.removeChild(alertType);

			Command extensionRegistration = CommandFactory.getInstance().newRequest("Npa.Request.LexmarkExtension.ExtensionAlerts");
			for (ElementIterator i = extension.iterator(); i.hasNext(); ) {
				Element cmdElement = (Element)i.next();
				String alert = cmdElement.stringValue(); 
				extensionRegistration.setAttribute(alert, "Yes");
			}
			try {
				ObjectStore.callMethod("commands", "sendCommand", new ListElem().add(deviceObjectId).add((Element)extensionRegistration));
			}
			catch (ObjectStoreException e) {
				log.write("commands", Severity.INFORMATION, "Exception registering for alerts", e);
			}
            //
            // Look for an entry for this alert so that it my be removed if appropriate
            //

            try {
                // The observer is removed only when no "Extended" marker is left in the entry.
                alertRegistration = registrationTable.getChild(alertKey);
                alertRegistration.removeChild("Extension");
                if (alertRegistration.getNumChildren() == 0) {
                    ObjectStore.callMethod(deviceObjectId, "removeObserver", new ListElem().add(eventType).add(eventLocalName));
                    registrationTable.removeChild(alertKey);
                }
            }
            catch (Exception e) {}; // silently swallow
        }
    }

    /**
     * Panel alerts store a plain null entry rather than a marker map. The enable or disable
     * request is sent on every call, even when the key was already registered.
     */
    private void panelData(Element deviceObjectId, Element registrationTable, String action, String eventLocalName) {
        Element alertRegistration = null;

        String alertKey = "PanelAlert." + eventLocalName;

        if ("Register".equals(action)) {
            //
            // Look to see if a previous request has been made
            //
            try {
                alertRegistration = registrationTable.getChild(alertKey);
            } 
            catch (core.NoSuchElementException e) {
                ObjectStore.callMethod(deviceObjectId, "addObserver", new ListElem().add("PanelAlert").add(eventLocalName));
                registrationTable.addChild(alertKey, NullElem.getInstance());
            }

			//
			// Tell the device to enable panel alerts
			//

			Command panelDataRegistration = CommandFactory.getInstance().newRequest("Npa.Request.LexmarkExtension.FrontPanel.ChangeAlertWithAttribute.Enable");
			try {
				ObjectStore.callMethod("commands", "sendCommand", new ListElem().add(deviceObjectId).add((Element)panelDataRegistration));
			}
			catch (ObjectStoreException e) {
				log.write("commands", Severity.INFORMATION, "Exception registering for alerts", e);
			}
        }
        else {
			//
			// Tell the device to disable panel alerts
			//
			Command panelDataRegistration = CommandFactory.getInstance().newRequest("Npa.Request.LexmarkExtension.FrontPanel.ChangeAlertWithAttribute.Disable");
			try {
				ObjectStore.callMethod("commands", "sendCommand", new ListElem().add(deviceObjectId).add((Element)panelDataRegistration));
			}
			catch (ObjectStoreException e) {
				log.write("commands", Severity.INFORMATION, "Exception registering for alerts", e);
			}

            //
            // Look for an entry for this alert so that it my be removed if appropriate
            // 
            
            try {
                // Unregister drops the key and the observer together, because panel entries hold
                // no markers to count.
                registrationTable.removeChild(alertKey);
                ObjectStore.callMethod(deviceObjectId, "removeObserver", new ListElem().add("PanelAlert").add(eventLocalName));
            }
            catch (Exception e) {}; // silently swallow
        }
    }
    
    /**
     * Follows the same pattern as panelData. One SelectDeviceStatusAlerts request turns status,
     * alert1 and alert2 on with "All" or off with "None".
     */
    private void deviceStatus(Element deviceObjectId, Element registrationTable, String action, String eventLocalName) {
        Element alertRegistration = null;

        String alertKey = "StatusAlert." + eventLocalName;

        if ("Register".equals(action)) {
            //
            // Look to see if a previous request has been made
            //
            try {
                alertRegistration = registrationTable.getChild(alertKey);
            } 
            catch (core.NoSuchElementException e) {
                ObjectStore.callMethod(deviceObjectId, "addObserver", new ListElem().add("StatusAlert").add(eventLocalName));
                registrationTable.addChild(alertKey, NullElem.getInstance());
            }

			//
			// Tell the device to enable device alerts
			//

			Command statusRegistration = CommandFactory.getInstance().newRequest("Npa.Request.PrinterConfigurationControl.SelectDeviceStatusAlerts");
			statusRegistration.setAttribute("status", "All");
			statusRegistration.setAttribute("alert1", "All");
			statusRegistration.setAttribute("alert2", "All");

			try {
				ObjectStore.callMethod("commands", "sendCommand", new ListElem().add(deviceObjectId).add((Element)statusRegistration));
			}
			catch (ObjectStoreException e) {
				log.write("commands", Severity.INFORMATION, "Exception registering for alerts", e);
			}
        }
		else {
			//
			// Tell the device to disable device alerts
			//
			Command statusRegistration = CommandFactory.getInstance().newRequest("Npa.Request.PrinterConfigurationControl.SelectDeviceStatusAlerts");
			statusRegistration.setAttribute("status", "None");
			statusRegistration.setAttribute("alert1", "None");
			statusRegistration.setAttribute("alert2", "None");

			try {
				ObjectStore.callMethod("commands", "sendCommand", new ListElem().add(deviceObjectId).add((Element)statusRegistration));
			}
			catch (ObjectStoreException e) {
				log.write("commands", Severity.INFORMATION, "Exception registering for alerts", e);
			}

            //
            // Look for an entry for this alert so that it my be removed if appropriate
            // 
            
            try {
                registrationTable.removeChild(alertKey);
                ObjectStore.callMethod(deviceObjectId, "removeObserver", new ListElem().add("StatusAlert").add(eventLocalName));
            }
            catch (Exception e) {}; // silently swallow
        }
    }
    
	/**
	 * Performs a read-modify-write of the device's registered extended alert block. It queries the
	 * block, sets or clears the bits listed for traceRef in the ExtendedCommandData attribute, and
	 * registers the whole block back, so other extended alerts keep their bits.
	 */
	private void extendedAlertRegistration(Element deviceObjectId, boolean add, String traceRef) {
		Element cmd;
		//
		//read the bytes
		//
		cmd = (Element)CommandFactory.getInstance().newRequest("Npa.Request.LexmarkExtension.ExtendedAlerts.QueryRegistered");
		try {
			byte[] data = (byte[])((Element)ObjectStore.callMethod("commands", "sendCommand", new ListElem().add(deviceObjectId).add((Element)cmd))).
				getChild("data").objectValue();
			// A one-byte reply is replaced by a nine-byte block that is all zero except 0x08 in
			// byte 0, so the bit update below has bytes to work on.
			if (data.length == 1) {
				//
				// a single byte reply is replaced by a default block with 0x08 in the first byte
				//
				data = new byte[9];
				data[0] = 0x08;
			}
			//
			//get dsa info
			//
			Element datum = ((Element)((Element)ObjectStore.getAttribute("ExtendedCommandData")).getChild(traceRef));
			// The configured index counts from the byte after data[0]; for example, zeroBasedByte
			// 2 changes data[3].
			int byteToUse = ((datum.getChild("zeroBasedByte")).intValue()) + 1;
			int bitsToFlip = ((datum.getChild("flipTheseBits")).intValue());
			// Only the low eight bits of flipTheseBits are used. For example, with flipTheseBits 4
			// and data[3] equal to 1, adding gives 5 and removing gives 1 again, leaving the other
			// bits untouched.
			byte requestBit = (byte) bitsToFlip; 
			if (add) {
				data[byteToUse] = (byte)(data[byteToUse] | requestBit);
			}
			else {
				data[byteToUse] = (byte)(data[byteToUse] & ~requestBit);
			}
			cmd = (Element)CommandFactory.getInstance().newRequest("Npa.Request.LexmarkExtension.ExtendedAlerts.Register");
			cmd.addChild("data", new ObjectElem(data));
			ObjectStore.callMethod("commands", "sendCommand", new ListElem().add(deviceObjectId).add((Element)cmd));
		}
		catch (ObjectStoreException e) {
			log.write("commands", Severity.INFORMATION, "Exception registering for alerts", e);
		}
    }

	/**
	 * Handles scanner status for XML-addressed devices by adding or removing two XML observers,
	 * one for scanner status and one for fax status, under a single ScannerStatusAlert key.
	 */
	private void maconXmlScannerStatusAlert(Element deviceObjectId, Element registrationTable, String action, String eventLocalName) {
        Element alertRegistration = null;

        String alertKey = "ScannerStatusAlert." + eventLocalName;

        if ("Register".equals(action)) {
            //
            // Look to see if a previous request has been made
            //
            try {
                alertRegistration = registrationTable.getChild(alertKey);
            } 
            catch (core.NoSuchElementException e) {
                ObjectStore.callMethod(deviceObjectId, "addObserver", new ListElem().add("ScannerStatusAlert").add(eventLocalName));
                registrationTable.addChild(alertKey, NullElem.getInstance());
            }

			//
			// Tell the device to enable scanner and fax alerts
			//

			manipulateMaconObserver(deviceObjectId, "addObserver", "scanner", "scannerStatus", "graniteScannerObserver");
			manipulateMaconObserver(deviceObjectId, "addObserver", "fax", "faxStatus", "faxStatusObserver");
        }
		else {
			//
			// Tell the device to disable scanner and fax alerts
			//
			manipulateMaconObserver(deviceObjectId, "removeObserver", "scanner", "scannerStatus", "graniteScannerObserver");
			manipulateMaconObserver(deviceObjectId, "removeObserver", "fax", "faxStatus", "faxStatusObserver");

            //
            // Look for an entry for this alert so that it my be removed if appropriate
            // 
            
            try {
                registrationTable.removeChild(alertKey);
                ObjectStore.callMethod(deviceObjectId, "removeObserver", new ListElem().add("ScannerStatusAlert").add(eventLocalName));
            }
            catch (Exception e) {}; // silently swallow
        }
    }

	/**
	 * Turns operation into an Xml.Request.addObserver or Xml.Request.removeObserver request and
	 * sends it with an extra 0 argument to sendCommand. Failures are logged under commands.xml.
	 */
	private void manipulateMaconObserver(Element deviceObjectId, String operation, 
		String objName, String event, String observer) 
	{
		Command observerAction = CommandFactory.getInstance().newRequest("Xml.Request."+operation);
		observerAction.setAttribute("objName", objName);
		observerAction.setAttribute("event",   event);
		observerAction.setAttribute("observer",   observer);
		try {
			ObjectStore.callMethod("commands", "sendCommand", 
				new ListElem().add(deviceObjectId).add((Element)observerAction).add(0));
		}
		catch (ObjectStoreException e) {
			log.write("commands.xml", Severity.INFORMATION, 
				"Exception registering for alerts", e);
		}
	}
}
