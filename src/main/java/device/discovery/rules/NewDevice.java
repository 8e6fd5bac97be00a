package device.discovery.rules;

import core.Element;
import core.MapElem;

import java.util.Calendar;
import java.util.Properties;

import logging.log;

import transport.rules.CommunicationException;

import util.Debug;
import util.ObjectModel;

/**
 * Refines a newly discovered device from its discovery parameters. It then either merges the
 * result into the known device stored under the same refined key in the device factory's "devices"
 * map, or inserts it there as a new device.
 */
public class NewDevice extends core.OperationElem {

    /**
     * The first argument must wrap a Properties of refinement parameters. It is removed before the
     * remaining arguments go to the device constructor. Only "IP" and "IPX" transports are
     * accepted; anything else, null included, logs and throws NotSupportedException. Always
     * returns NullElem otherwise.
     */
    public core.Element eval(core.Element self, core.ListElem args) {

	String deviceKey;
	core.Element device;
	core.Element deviceFactory;
	core.Element deviceRefinery;
	core.Element devices;
	core.Element address;
	core.Element transportAddress;
	String transportProtocol;
	
	String discoveryNumber;
	MapElem notificationToRCP;
	
	boolean firstTime = false;
	
	String refinementResult;
	
	//retrieve device specific refinement parameters.
	Properties refineArgs = (Properties)args.removeChild(0).objectValue();
	String className = refineArgs.getProperty("className");
	String ipAddress = null;

	deviceRefinery = core.ObjectStore.getAttribute("deviceRefinery");

	//create and enter new device into refining state Device
	device = core.ObjectStore.instantiate(className,
						 args);
	
	// Pass the status id to the device, if one is given.
	Object gdStatusId = refineArgs.remove("gdStatusId");
	// gdStatusId is removed from refineArgs before they are stored as _discoveryParameters, so it
	// travels only through the device's _snmpCache. Its value must be a core.Element or the cast
	// fails.
	if (gdStatusId != null) {
	    device.getChild("_snmpCache")
		  .addChild("gdStatusId", (core.Element)gdStatusId);
	}

	// The device stays listed in the refinery while it is refined; the key is needed by the
	// finally block below to remove it again.
	deviceKey = core.ObjectStore.callMethod(deviceRefinery,
						"addDevice",
				     		new core.ListElem().add(device)
					 	  ).stringValue();
	
	device.addChild("_discoveryParameters", new core.ObjectElem(refineArgs));
    	
	//setup the new device by adding the supported address for this transport
	transportProtocol = (String)refineArgs.get("transportProtocol");
	address = core.ObjectStore.instantiate("Address",null);
	
	// Add primaryDeviceRef
	core.ObjectStore.setAttribute(address, "primaryDeviceReference",
				      new core.StringElem(core.ObjectStore.getName(device)));
	
	// Any transportProtocol other than "IP" or "IPX", null included, falls through to the
	// unsupported branch.
	if ("IP".equals(transportProtocol)){
	
	    //create and add the TcpIpTransportAddress for this device
	    transportAddress = core.ObjectStore.instantiate("TcpipTransportAddress", null);
	    device.getChild("transportAddresses").addChild(transportAddress,
	    							       "IP");
	    core.ObjectStore.setAttribute(transportAddress,
	    			     "ipAddress",
	    			     new core.StringElem((String)refineArgs.get("ipAddress")));
	    //the hostname can be null; the ip address is used instead
	    if ( refineArgs.get("hostName") == null ) 
	    	core.ObjectStore.setAttribute(transportAddress,
				     "hostName",
				     new core.StringElem((String)refineArgs.get("ipAddress")));
	    else
	    	core.ObjectStore.setAttribute(transportAddress,
				     "hostName",
				     new core.StringElem((String)refineArgs.get("hostName")));
	    
	    ((core.ListElem)device.getChild("addresses")).add(address);

	    //set up a default Address information. It is a SNMP address.
	    core.ObjectStore.setAttribute(address,
					   "deviceProtocol",
					   new core.StringElem( "SNMP" ) );
					   
	    core.ObjectStore.setAttribute(address,
					   "transportProtocol",
					   new core.StringElem(refineArgs.getProperty("transportProtocol") ) );
					   
	    core.ObjectStore.setAttribute(address,
					   "managementProtocol",
					   new core.StringElem( "SNMP" ) );
	    core.ObjectStore.setAttribute(address,
					    "relativeDestination",
					    new core.StringElem( "self" ) );
					    
	    core.ObjectStore.setAttribute(address,
					    "transportAddress",
					    new core.AliasElem(transportAddress) );
	    
	    core.ObjectStore.setAttribute(address,
	    	  "readCommunityName",
	    	  new core.StringElem(refineArgs.getProperty("readCommunityName")) );
	    core.ObjectStore.setAttribute(address,
	    	  "writeCommunityName",
	    	  new core.StringElem(refineArgs.getProperty("writeCommunityName")) );
	    	  
	    // ipAddress is used only in log messages; for IPX it holds the IPX address.
	    ipAddress = (String)refineArgs.get("ipAddress");
	    
		 log.write("device.refine",
			   logging.Severity.INFORMATION,
			   "New IP refinement request for className="+className+" address="+ipAddress);
	} //end of IP
	else if ("IPX".equals(transportProtocol)){

	    //create and add the IpxTransportAddress for this device
	    transportAddress = core.ObjectStore.instantiate("IpxTransportAddress", null);
	    device.getChild("transportAddresses").addChild(transportAddress,
	    						       "IPX");
	    core.ObjectStore.setAttribute(transportAddress,
	    			     "ipxAddress",
	    			     new core.StringElem((String)refineArgs.get("ipxAddress")));
	    
	    
	    String managementProtocol = (String)refineArgs.get("managementProtocol"); 

	   //The LPA address case.
       if("LPA".equals(managementProtocol)){
	   //add the address.
	   ((core.ListElem)device.getChild("addresses")).add(address);	  
	   core.ObjectStore.setAttribute(address,
					   "deviceProtocol",
					   new core.StringElem(refineArgs.getProperty("deviceProtocol") )); 
	   core.ObjectStore.setAttribute(address,
					   "transportProtocol",
					   new core.StringElem("IPX") );
	   core.ObjectStore.setAttribute(address,
					   "managementProtocol",
					   new core.StringElem("LPA") );
	   core.ObjectStore.setAttribute(address,
					  "relativeDestination",
					  new core.StringElem( "self" ) );
	   core.ObjectStore.setAttribute(address,
					  "transportAddress",
					  new core.AliasElem(transportAddress));
       
	  // lpaParameters must hold a byte[] or this cast throws.
	  core.ObjectStore.setAttribute(device,
	  								"_lpaParameters",
	  								new core.ObjectElem((byte[])refineArgs.get("lpaParameters")));  
								
    	 }//end of LPA
	    else{//IPX with NPA management. 
	        //add the address.
	        ((core.ListElem)device.getChild("addresses")).add(address);
	        
	        core.ObjectStore.setAttribute(address,
					   "deviceProtocol",
					   new core.StringElem(refineArgs.getProperty("deviceProtocol") ) );
					   
	        core.ObjectStore.setAttribute(address,
					   "transportProtocol",
					   new core.StringElem("IPX") );
					   
	   		core.ObjectStore.setAttribute(address,
	  				   	"managementProtocol",
	  				   	new core.StringElem("NPA") );
	   		core.ObjectStore.setAttribute(address,
	  				  	"relativeDestination",
	  				  	new core.StringElem( "self" ) );
	  				  
	   		core.ObjectStore.setAttribute(address,
	  					"transportAddress",
	  					new core.AliasElem(transportAddress) );

	    } //end of NPA
	    	  
	    ipAddress = (String)refineArgs.get("ipxAddress");
	    
		 log.write("device.refine",
			   logging.Severity.INFORMATION,
			   "New IPX refinement request for className="+className+" address="+ipAddress);
	} //end ofIPX
	else{
		 log.write("device.refine",
			   logging.Severity.ERROR,
			   "***FAILURE*** refining className="+className+" address="+((String)refineArgs.get("ipAddress"))+" : Unsupported transport.");
	    throw new core.NotSupportedException();
	}
	
	
	//refine the device
	try {
	    
	    // The returned string is the key under which the device is looked up and stored in the
	    // factory's devices map.
	    refinementResult = core.ObjectStore.callMethod(device,
						    "refine",
						    new core.ListElem().add((String)refineArgs.get("transportProtocol") ) ).stringValue();
	}
	catch (core.NotSupportedException e){
		 log.write("device.refine",
			   logging.Severity.ERROR,
			   "***FAILURE*** refining className="+className+" address="+ipAddress+" : Not supported.");
	    throw e ;
	}
	catch (core.ObjectStoreException e){
		 log.write("device.refine",
			   logging.Severity.ERROR,
			   "***FAILURE*** refining className="+className+" address="+ipAddress,e);
	    throw e ;
	}
	finally{
	    
	    //remove our refining device
	    core.ObjectStore.callMethod(deviceRefinery,
			   "removeDevice",
		    	     new core.ListElem().add(deviceKey));
	}
	
	//continue with adding discovered address to the system
	
	    //add the device to the system
	    deviceFactory = core.ObjectStore.getAttribute("deviceFactory");
	    // Get the devices map of the device factory.
	    devices = core.ObjectStore.getAttribute(deviceFactory, "devices");
	    boolean deviceAdded = false;
	    
	    // Only the lookup of refinementResult can reach the outer catch, because the inner try
	    // catches its own NoSuchElementException. A missing key therefore means a first-time
	    // device.
	    try {
	    	// Retrieve an already known device with the refined key
	    	core.Element deviceToCombine = devices.getChild(refinementResult);
	    	try {
    				//when adding a new device, we should delete existing cache data
    				if (deviceToCombine.getChild("bidiStatus").stringValue().equals("bidiInactive")){
    					ObjectModel.deleteCache(deviceToCombine, "_childrenToDelete");
        		}

		    //combine the alias from the "Known Devices" to the refined new device
		    core.ElementIterator i ;
		    
		    //add transport
		    for (i = device.getChild("transportAddresses").iterator(); i.hasNext(); ){
		    	// Java evaluates arguments left to right, so nextName() reads the current entry's
		    	// name before next() returns it and advances.
		    	deviceToCombine.getChild("addTransportAddress",
		    			 new core.ListElem().add(i.nextName()).add(i.next()));
		    }
		    //TOFIX: These should  be aliases, and we should add them as children 
		    //of interfaces... But, interfaces aren't aliases?!
		    //TOFIX: These need to be in correct interface; replace existing if dup
            for (i = device.getChild("addresses").iterator(); i.hasNext(); ) {
                core.Element elem = i.next();
                // Each address is re-pointed to the known device before it is handed over, so it
                // no longer names the temporary device.
                elem.setChild("primaryDeviceReference",
				      new core.StringElem(core.ObjectStore.getName(deviceToCombine)));
		    	deviceToCombine.getChild("addAddress", new core.ListElem().add(elem));
            }
		    //TOFIX: This doesn't check if duplicate device discovered through this address!
		    //TOFIX: This should only add an alias of the device to print servers that aren't
		    // already part of the discovered device's print servers
		    for (i = device.getChild("ports").iterator(); i.hasNext(); ) {
		    	
		    	// Any failure here is ignored, so a port without a configuration or
		    	// _npapStatusAtRefine does not stop the merge.
		    	try {
		    		deviceToCombine.getChild("ports").getChild(i.nextName()).getChild("configuration").setChild("_npapStatusAtRefine", device.getChild("ports").getChild(i.nextName()).getChild("configuration").getChild("_npapStatusAtRefine"));
		    	} catch (Exception e) {			
		    	}
		    	
		    	try {
		    				    			    			
			    core.ElementIterator i2 ;
	           for (i2 = device.getChild("ports").getChild(i.nextName()).getChild("addresses").iterator(); i2.hasNext(); ) {
					core.Element elem = i2.next();
					elem.setChild("primaryDeviceReference",
						      new core.StringElem(core.ObjectStore.getName(deviceToCombine)));				
					deviceToCombine.getChild("ports").getChild(i.nextName()).getChild("addAddress", new core.ListElem().add(elem));
				}
			} catch (Exception e) {		}
		    	// next() must stay the last step of this loop; every nextName() call above refers
		    	// to the same port until it advances.
		    	i.next();
	        }
		    
		    // Parameters already stored on the known device are kept; the new ones are only
		    // recorded when none exist yet.
		    if (!deviceToCombine.hasChild("_discoveryParameters")) {
			deviceToCombine.addChild("_discoveryParameters",
						 new core.ObjectElem(refineArgs));
		    }
		    
		    //add the rediscovery parameters to the backup for this transport
		    try {
		    	// The backup map holds one parameter set per transport protocol. It is created on
		    	// first use when the lookup throws.
		    	core.Element backupParams = deviceToCombine.getChild("_discoveryParametersBackup");
		    	backupParams.addChild(transportProtocol, 
		    			      new core.ObjectElem(refineArgs));
		    } catch (core.NoSuchElementException e) {
		    	core.Element backupParams = new core.MapElem();
		    	backupParams.addChild(transportProtocol,
		    			      new core.ObjectElem(refineArgs));
		    	deviceToCombine.addChild("_discoveryParametersBackup", backupParams);
		    }
		    
		    // merge 'device' data into the device pointed to by 'deviceToCombine'
		    ObjectModel.mergeData(deviceToCombine, device, "_childrenToMerge");
		    // delete merge cache
		    ObjectModel.deleteCache(deviceToCombine, "_childrenToDeleteWhenMerged");
		    
		    // Now that we've combined the new device into the existing device, we're done with the new device
		    device = deviceToCombine;
		    // refresh the name
		    core.ObjectStore.callMethod(device,"refreshName",new core.ListElem());
		    // A merged device does not trigger the factory's "newDevice" notification.
		    deviceAdded = false;
		    device.setChild("dateLastDiscovered",
		    		new core.StringElem(java.util.Calendar.getInstance().getTime().toString()));
	    	}
	    	catch (core.NoSuchElementException e) {
	    		log.write("device.refine",
				logging.Severity.ERROR, "NewDevice() caught unexpected "+e);
	    		// If a child is missing part way through, the remaining merge steps are skipped,
	    		// but the known device still replaces the temporary one.
	    		device = deviceToCombine;
	    	}
	    }
	    catch (core.NoSuchElementException e){
		//insert the device into the factory's Devices child
		devices.addChild(device,
				 refinementResult);
		// deviceAdded drives the factory's "newDevice" notification below.
		deviceAdded = true;
       		// We just added a new device, so, set the devices own device reference address
       		// primary device reference
       		core.ElementIterator it = device.getChild("addresses").iterator();
       		while (it.hasNext()) {
       			core.Element elem = it.next();
			// Add primaryDeviceRef
			elem.setChild("primaryDeviceReference",
				      new core.StringElem(core.ObjectStore.getName(device)));
       		}
       		// We need to do the same thing with embedded device ports...
       		core.ElementIterator portIterator = device.getChild("ports").iterator();
       		while (portIterator.hasNext()) {
	       		try {
		       		core.ElementIterator i = device.getChild("ports").getChild(portIterator.nextName()).getChild("addresses").iterator();
		       		while (i.hasNext()) {
					core.Element elem = i.next();
					// Add primaryDeviceRef
					elem.setChild("primaryDeviceReference",
							new core.StringElem(core.ObjectStore.getName(device)));
		       		}
	       		} catch (Exception e1) {}
	    	portIterator.next();
       		}
       		Element backupParams = new core.MapElem();
			backupParams.addChild(transportProtocol,
				      new core.ObjectElem(refineArgs));
       		device.addChild("_discoveryParametersBackup", backupParams);	
			// setup time discovered values
			firstTime = true;
			java.util.Date curdatetime = Calendar.getInstance().getTime();
			String curstrdate = curdatetime.toString();
			core.Element value = new core.StringElem(curstrdate);
			// dateFirstDiscovered is only set when reading it throws, so a value already present
			// is kept.
			try {
				device.getChild("dateFirstDiscovered");
			}
			catch (core.ObjectStoreException e1) {
				core.ObjectStore.setAttribute(device, "dateFirstDiscovered", value);
			}
			// The same timestamp element is used for both the first and last discovery dates.
			device.addChild("dateLastDiscovered", value);			
	    }
	    	    
	    
	    //discover the directly attached devices
	    try{
	    	// Attachment discovery is best effort. Missing children, communication failures and
	    	// unsupported devices do not fail the refinement.
	    	core.ObjectStore.callMethod(device, "discoverAttachments",
	     			    new core.ListElem().add(device).add((String)refineArgs.get("transportProtocol")));
	    } catch (core.NoSuchElementException e) { }
	      catch (CommunicationException e){ }
	      catch (core.NotSupportedException e){
		Debug.TRACE("device.discovery",
			    "***FAILURE*** discovering attachments of className="
			    +className+" address="+((String)refineArgs.get("ipAddress"))
			    +" : Not supported.");
	      }
	 
	 try {
		 // A device whose bidi status is "bidiInactive" is asked to switch to "bidiActive";
		 // devices without bidiStatus are skipped.
		 if (device.getChild("bidiStatus").stringValue().equals("bidiInactive"))
		 {		
			 core.ListElem bidiTargetStatus = new core.ListElem();
			 bidiTargetStatus.add("bidiActive");
			 device.getChild("_setBidiStatus",bidiTargetStatus);
		 }
	 } catch (core.NoSuchElementException e) {} //Ignore it

	 if (deviceAdded)
	 core.ObjectStore.callMethod(deviceFactory,
				     "notifyObservers",
				     new core.ListElem().add("newDevice").
					 add(core.ObjectStore.getName(device)));

	 // Observers of discoveryService are only told when the current task carries a
	 // discoveryNumber. firstTime tells them whether the device was newly inserted.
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
