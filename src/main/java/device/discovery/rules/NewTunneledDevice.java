package device.discovery.rules;

import commands.Command;

import core.MapElem;

import java.util.Calendar;

import logging.log;

import util.ObjectModel;

/**
 * Refines a device reached through a print server tunnel. It merges the device into, or adds it
 * to, the device factory, then records the connection on both the device and the print server.
 */
public class NewTunneledDevice extends core.OperationElem {

    /**
     * args: 0 the print server, 1 the device class name, 2 the tunneling address, 3 the key of the
     * printer port in the print server's _portIDs.
     */
    public core.Element eval(core.Element self,
		       core.ListElem args) {

	core.Element printServer = args.getChild(0);
	String deviceClassName = args.getChild(1).stringValue();
	
	
	// Retrieve the device class name, the symbol "deviceRefinery".
	// Name and populate the new device
	
	core.Element deviceRefinery = core.ObjectStore.getAttribute("deviceRefinery");
		
	String deviceKey;
	String discoveryNumber;
	String refinementResult;
	MapElem notificationToRCP;
	
	// isFirstRefinement is 1 only when the device was newly inserted; it mirrors firstTime.
	int isFirstRefinement = 0;
	boolean firstTime = false;
	boolean bNPANTCapable = false;
	boolean bADPAGECapable = false;
	boolean bHTTPCapable = false;
	boolean bNTPCapable = false;
	boolean bAppleTalkCapable = false;
	boolean bPowerBoxCapable = false;
	boolean bSetMachineIdCapable = false;
	boolean bServerBoxCapable = false;
	boolean bCopierOptionCapable = false;
	
	core.Element device;
	device = core.ObjectStore.instantiate(deviceClassName, args);
	
	// Add device to RefinenyList
	deviceKey = core.ObjectStore.callMethod(deviceRefinery,
						 "addDevice",
						 new core.ListElem().add(device)).stringValue();
	
	// Add tunneling address to device
	core.Element addresses = device.getChild("addresses");
	
	// The tunneling address is inserted at index 0, so the failure logs below read it back with
	// getChild(0).
	addresses.addChild(0, args.getChild(2));
	Command cmd;
	cmd = (Command) core.ObjectStore.callMethod("commands",
						     "newCommand",
			    			 new core.ListElem().add("Navm.Request.Read"));
	cmd.setAttribute("Adapter Capabilities",
		     null);
	// Get the adapter capabilities
	core.Element response = core.ObjectStore.callMethod("commands",
							 "sendCommand",
						new core.ListElem().add(device).add((core.Element) cmd));
	// The capabilities are read in order and the first missing one ends the reads. For example, if
	// "NTP" is absent, NPANT, Adapter HTTP and HTTP Configuration keep their values and the rest
	// stay false.
	try {
	
		core.Element anElem = response.getChild("Adapter Capabilities").getChild("value");
		bNPANTCapable = anElem.getChild("NPANT").booleanValue();
		bADPAGECapable = anElem.getChild("Adapter HTTP").booleanValue();
		bHTTPCapable =  anElem.getChild("HTTP Configuration").booleanValue();
		bNTPCapable = anElem.getChild("NTP").booleanValue();
		bAppleTalkCapable = anElem.getChild("AppleTalk Data Modes").booleanValue();
		bPowerBoxCapable = anElem.getChild("Power Box").booleanValue();
		bSetMachineIdCapable = anElem.getChild("Receive-Only Fax").booleanValue();
		bServerBoxCapable = anElem.getChild("Fax Support").booleanValue();
		bCopierOptionCapable = anElem.getChild("Copier Option").booleanValue();
	} catch (core.NoSuchElementException e) {
		ObjectModel.logWithDevice(device, "device.refine",
			     logging.Severity.INFORMATION,
			     "Unable to determine capabilities in NewTunneledDevice()");
	}

	// Setup capabilities in configuration
	core.Element config = device.getChild("configuration");
	// Each flag is stored under a configuration name that differs from the capability it was read
	// from. For example, "Receive-Only Fax" ends up as _receiveOnlyFaxSupported.
	config.addChild("_npantSupported", bNPANTCapable ? core.BooleanElem.TRUE : core.BooleanElem.FALSE);
	config.addChild("_httpSupported", bADPAGECapable ? core.BooleanElem.TRUE : core.BooleanElem.FALSE);
	config.addChild("_httpConfigSupported", bHTTPCapable ? core.BooleanElem.TRUE : core.BooleanElem.FALSE);
	config.addChild("_ntpSupported", bNTPCapable ? core.BooleanElem.TRUE : core.BooleanElem.FALSE);
	config.addChild("_appleTalkAdvanced", bAppleTalkCapable ? core.BooleanElem.TRUE : core.BooleanElem.FALSE);
	config.addChild("_powerBoxSupported", bPowerBoxCapable ? core.BooleanElem.TRUE : core.BooleanElem.FALSE);
	config.addChild("_receiveOnlyFaxSupported", bSetMachineIdCapable ? core.BooleanElem.TRUE : core.BooleanElem.FALSE);
	config.addChild("_faxSupported", bServerBoxCapable ? core.BooleanElem.TRUE : core.BooleanElem.FALSE);
	config.addChild("_scsiSupported", bCopierOptionCapable ? core.BooleanElem.TRUE : core.BooleanElem.FALSE);
	// Scanner status support is always recorded as false for tunneled devices.
	config.addChild("_scannerStatusSupported", core.BooleanElem.FALSE);

	// Refine device
	try {
		
		// Unlike direct discovery, refine is called with no transport argument.
		core.ListElem listelem = new core.ListElem();
		refinementResult = core.ObjectStore.callMethod(device,
		                                    "refine",
						    listelem).stringValue();

	}
	catch (core.NotSupportedException e){
		 log.write("device.refine",
			   logging.Severity.ERROR,
			   "***FAILURE*** refining className="+deviceClassName
				+" address="+(addresses.getChild(0).getChild("transportAddress").getChild("getDisplayString").stringValue())
				+" : Not supported.");
	    throw e ;
	}
	catch (core.ObjectStoreException e){
		 log.write("device.refine",
			   logging.Severity.ERROR,
				"***FAILURE*** refining className="+deviceClassName
				+" address="+(addresses.getChild(0).getChild("transportAddress").getChild("getDisplayString").stringValue()),e);
	    throw e ;
	}
	finally{ 
	    // remove refineList
	    core.ObjectStore.callMethod(deviceRefinery,
			   				    "removeDevice",
		    						new core.ListElem().add(deviceKey));
	}
	
	
	//continue with adding discovered address to the system
	core.Element deviceFactory = core.ObjectStore.getAttribute("deviceFactory");

	// Get the devices map of the device factory
	core.Element 	devices = core.ObjectStore.getAttribute(deviceFactory, "devices");
	// Only the lookup of refinementResult can reach the outer catch; a missing key means a
	// first-time device.
	try {
		// Retrieve the alias Devices. 
		// Since the Devices is a Map element, use the returned
		// refinement result as the subelement name.
		core.Element deviceToCombine = devices.getChild(refinementResult);

		try {
			
	        //when adding a new device, we should delete existing cache data
	        if(deviceToCombine.getChild("bidiStatus").stringValue()
	                .equals("bidiInactive")) {
	            
	            ObjectModel.deleteCache(deviceToCombine, "_childrenToDelete");
	        }		
			
			// combine the alias from "devices" to the refined new device
			core.ElementIterator i ;
		    
			//add transport addresses
			for (i = device.getChild("transportAddresses").iterator(); i.hasNext(); ) {
			    // nextName() is evaluated before next() advances the iterator.
			    deviceToCombine.getChild("addTransportAddress",
						     new core.ListElem().add(i.nextName()).add(i.next()));
			}
			
			//TOFIX: These should  be aliases, and we should add them as children 
			//of interfaces... But, interfaces aren't aliases?!
			//TOFIX: These need to be in correct interface; replace existing if dup
			
			// addresses
			for (i = device.getChild("addresses").iterator(); i.hasNext(); ) {
			    deviceToCombine.getChild("addAddress", new core.ListElem().add(i.next()));			    
			}	
			
			//TOFIX: This doesn't check if duplicate device discovered through this address!
			//TOFIX: This should only add an alias of the device to print servers that aren't
			// already part of the discovered device's print servers
			// ports
			for (i = device.getChild("ports").iterator(); i.hasNext(); ) {
				core.ElementIterator i2 ;
	            // This loop is not guarded per port. A port without addresses ends the merge
	            // through the inner catch, skipping the merge and the date update.
	            for (i2 = device.getChild("ports").getChild(i.nextName()).getChild("addresses").iterator(); i2.hasNext(); ) {
					deviceToCombine.getChild("ports").getChild(i.nextName()).getChild("addAddress", new core.ListElem().add(i2.next()));
				}
				// next() must come last; the nextName() calls above refer to the same port until
				// it advances.
				i.next();
			}

			// merge 'device' data into the device pointed to by 'deviceToCombine'
			ObjectModel.mergeData(deviceToCombine, device, "_childrenToMerge");
			// delete merge cache
			ObjectModel.deleteCache(deviceToCombine, "_childrenToDeleteWhenMerged");
			
	        // Now that we've combined the new device into the existing device, we're done 
			// with the new device
			device = deviceToCombine;
		    // refresh the name
		    core.ObjectStore.callMethod(device,"refreshName",new core.ListElem());
		    // A merged device does not trigger the factory's "newDevice" notification.
		    isFirstRefinement = 0;
	    		firstTime = false;
	    		java.util.Date curdatetime = Calendar.getInstance().getTime();
    			String curstrdate = curdatetime.toString();
			device.setChild("dateLastDiscovered", new core.StringElem(curstrdate));
	    		
		}
		catch (core.NoSuchElementException e) {
				 log.write("device.refine",
					   logging.Severity.ERROR,
					   "NewTunneledDevice() caught unexpected "+e );
				device = deviceToCombine;
		}		
	}
	catch (core.NoSuchElementException e){
		// insert the device into the factory's Devices child
		devices.addChild(device,
				 refinementResult);
		isFirstRefinement = 1;
		firstTime = true;
		java.util.Date curdatetime = Calendar.getInstance().getTime();
		String curstrdate = curdatetime.toString();
		core.Element value = new core.StringElem(curstrdate);
		try {
			device.getChild("dateFirstDiscovered");
		}
		catch (core.ObjectStoreException e3) {
			core.ObjectStore.setAttribute(device, "dateFirstDiscovered", value);
		}
	    	device.addChild("dateLastDiscovered", value);			
	}
	
	// Tunneled printers are always connected to port 1 on the print server.
	
	String pServerPort = "integratedPort1";
	
	ObjectModel.verifyPrintServerConnectedDevices(device, printServer, pServerPort);
	// The entry under args[3] in the print server's _portIDs holds the printer-side port.
	core.Element printerPort = printServer.getChild("_portIDs").getChild(
															   args.getChild(3).stringValue());
	ObjectModel.verifyPrinterConnectedDevices(device, printServer, printerPort.stringValue());
	
	// If the device is already connected to this print server, update the old
	// connectivity information, otherwise setup brand new connection information
	// between the device and the print server in both directions
	
	if (device.getChild("connectedDevices").hasChild(printServer.getName())) {
		device.getChild("connectedDevices").getChild(printServer.getName()).setChild("connectedToPrintServerVia", 
																				  new core.StringElem(pServerPort));
		device.getChild("connectedDevices").getChild(printServer.getName()).setChild("connectedToPrinterVia", 
																				  printerPort);
		device.getChild("connectedDevices").getChild(printServer.getName()).setChild("name", 
								 new core.StringElem(core.ObjectStore.getName(printServer)));
																				  																				  
		printServer.getChild("connectedDevices").getChild(device.getName()).setChild("connectedToPrintServerVia", 
																				  new core.StringElem(pServerPort));
		printServer.getChild("connectedDevices").getChild(device.getName()).setChild("connectedToPrinterVia", 
																				  printerPort);	
		printServer.getChild("connectedDevices").getChild(device.getName()).setChild("name", 
									  new core.StringElem(core.ObjectStore.getName(device)));
	}
	else {
		// Each side gets its own Connection instance with the same port values.
		core.Element newConnection = core.ObjectStore.instantiate("Connection", null);
		newConnection.setChild("connectedToPrintServerVia", 
						new core.StringElem(pServerPort));
		newConnection.setChild("connectedToPrinterVia", 
						printerPort);
	    	newConnection.setChild("name", new core.StringElem(core.ObjectStore.getName(printServer)));								
		device.getChild("connectedDevices").addChild(printServer.getName(), 
				      				     newConnection);
		
		newConnection = core.ObjectStore.instantiate("Connection", null);
		newConnection.setChild("connectedToPrintServerVia", 
				      		     new core.StringElem(pServerPort));
		newConnection.setChild("connectedToPrinterVia", 
				      		     printerPort);
	    	newConnection.setChild("name", new core.StringElem(core.ObjectStore.getName(device)));	      				     
		printServer.getChild("connectedDevices").addChild(device.getName(), 
				      				     newConnection);
  	}		    

	try {	       
	        if (device.getChild("bidiStatus").stringValue().equals("bidiInactive")) {
			core.ListElem bidiTargetStatus = new core.ListElem();
               		bidiTargetStatus.add("bidiActive");
	    		device.getChild("_setBidiStatus",
			 bidiTargetStatus);
        	}
	} catch (core.NoSuchElementException e) {} //Ignore it
		
	if (isFirstRefinement == 1) {
		core.ObjectStore.callMethod(deviceFactory,
						      "notifyObservers",
						      new core.ListElem().add("newDevice").
						      add(core.ObjectStore.getName(device)));
	}
	//send a notice only if it's part of a situation when a new task number was assigned
	
	if ((discoveryNumber = (String)((core.Task)core.Task.getCurrentTask()).getAttribute("discoveryNumber")) != null) {
		notificationToRCP = new core.MapElem();
		notificationToRCP.addChild("device", new core.StringElem(core.ObjectStore.getName(device)));
		notificationToRCP.addChild("firstTime", (firstTime ? core.BooleanElem.TRUE : core.BooleanElem.FALSE));
		notificationToRCP.addChild("taskNumber", new core.StringElem(discoveryNumber));
		core.ObjectStore.callMethod("discoveryService",
					    "notifyObservers",
					    new core.ListElem().add("deviceDiscovered").add(notificationToRCP));
	}
	
	return core.NullElem.getInstance();
    }
}
