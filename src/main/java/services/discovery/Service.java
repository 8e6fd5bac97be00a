package services.discovery;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;
import core.Task;

import java.io.File;
import java.io.IOException;
import java.net.MulticastSocket;

import logging.Severity;
import logging.log;

import transportImpl.conduits.IpxWinSocket;

import util.Parameter;

/**
 *  The Discovery Service is responsible for finding printers 
 *  connected to a variety of devices including (but not limited to) 
 *  printers, print servers, ksrs, ... 
 *  
 */
public class Service extends OperationElem {
	/**
	 * Information about adapter types and methods follows. 
	 */
	// adapter types the service can support
	public static final String SLP_LISTEN = "SLP Listen";
	public static final String SLP_MULTICAST = "SLP Multicast"; 
	public static final String IP_UNICAST = "IP Unicast";
	public static final String IPX_BROADCAST = "IPX Broadcast";

	/**
	 * Logging ids and messages. 
	 */
	private static final String LoggingId = "services.discovery";
	private static final String MsgMethod = "Discovery: invoking- ";
	private static final String MsgControlMethod = "Discovery _control: invoking- ";
	private static final String MsgIpxSupport = "ipx support available.";
	private static final String MsgNoIpxSupport = "ipx not support available.";
	private static final String MsgDiscoveryTask = "preparing ip discovery task";
	private static final String MsgSlpDiscoveryTask = "preparing slp discovery task";
	private static final String MsgDiscoveryConfig = "running discovery";

	/**
	 * Service parameters. 
	 */
	private ListElem _parameters;
	
	/**
	 * Control dispatch. 
	 * @param target The reference through which the method was called.
	 * @return Result of the method invocation, one of NullElem, BooleanElem, NumberElem, StringElem, MapElem, ListElem.
	 * @throws ObjectStoreException if an unexpected problem is encountered.
	 */
	public Element eval(Element target, ListElem args) throws ObjectStoreException {
		// The control name comes from the service's own parameters, not from args, and is
		// lower-cased, so matching ignores case; args are only passed through to the handler.
		String control = _parameters.getChild(0).stringValue().toLowerCase();
		log.write(LoggingId, Severity.INFORMATION, MsgMethod + control);

		// An unrecognised control name returns NullElem rather than throwing, so callers cannot
		// tell it apart from a handler that returns NullElem.
		if (control.equals("startup"))
			return startup(target, args);
		else if (control.equals("start"))
			return start(target, args);
		else if (control.equals("run"))
			return run(target, args);
		else if (control.equals("stop"))
			return stop(target, args);
		else if (control.equals("shutdown"))
			return stop(target, args);
        else if (control.equals("reset"))
            return reset(target, args);
		else if (control.equals("persist"))
			return persist(target, args);
		else if (control.equals("ipxsupport"))
			return ipxSupport();
		else if (control.equals("slpdevicediscoverysupport"))
			return slpDeviceDiscoverySupport();
		else if (control.equals("startslpdiscoverytask"))
			return startSlpDiscoveryTask(target);
		else if (control.equals("stopslpdiscoverytask"))
			return stopSlpDiscoveryTask(target);
		else if (control.equals("slpdiscoverytaskmulticast"))
			return slpDiscoveryTaskMulticast(target);
        else if (control.equals("observe"))
            return observe(target, args);
		else
			return NullElem.getInstance();
	}
	
	/**
	 * Synchronize the discovery configuration and initiate discovery of restored addresses.
	 * @param target The reference through which the method was called.
	 * @return boolean
	 */
	private Element startup(Element target, ListElem args) {

		// ensure that the service data reflects the discovery configuration from the database
		Element data = (Element)ObjectStore.callMethod(target, "Configure", new ListElem().add("Get"));
		// The Configure result is written back only when it carries a "data" child; otherwise the
		// service data is left as it is.
		if (data.hasChild("data")) {
			ObjectStore.callMethod(target, "Configure", new ListElem().add("Set").add(data));
		}

		// try and run a discovery task for any outstanding unpersisted addresses that exist after restart
		MapElem ipAddresses = Discovery.restoreIpAddresses(target);
		// Either restore may return null; only the adapter keys ("IP", "IPX") that were actually
		// restored are added to the address map.
		MapElem ipxAddresses = Discovery.restoreIpxAddresses(target);
		MapElem addresses = new MapElem();
		
		if (ipAddresses != null) {
			addresses.addChild("IP", ipAddresses);
		}
		if (ipxAddresses != null) {
			addresses.addChild("IPX", ipxAddresses);
		}
		
		// A startup task is started only when at least one adapter type has restored addresses;
		// with none, startup just returns true.
		if (addresses.getNumChildren() > 0) {
			// build the parameter map needed by the method
			MapElem discoveryParams = new MapElem();
			discoveryParams.addChild("data", addresses);
			// Type "specified" makes startDiscoveryTask pass isSpecified as true, so the task
			// works on exactly the restored addresses in "data".
			discoveryParams.addChild("type", new StringElem("specified"));
			// The fixed id "startupTask" is used instead of GetUniqueId, so every startup
			// discovery runs under the same task id.
			discoveryParams.addChild("taskId", new StringElem("startupTask"));
			// Falls back to 1 retry when the parameter is not set.
			discoveryParams.addChild("retries", new IntegerElem(Parameter.get("services.discovery.initialRetries", 1)));
			startDiscoveryTask(target, new ListElem().add(discoveryParams));
		}

		// Returns true whether or not a discovery task was started, and whatever state it
		// reported.
		return BooleanElem.TRUE;
	}

	/**
	 * Does nothing. 
	 * @param target The reference through which the method was called.
	 * @return Always true.
	 */
	private Element start(Element target, ListElem args) {
		return BooleanElem.TRUE;
	}
	
	/**
	 * Does nothing. 
	 * @param target The reference through which the method was called.
	 * @return NullElem.
	 */
	private Element stop(Element target, ListElem args) {
		return NullElem.getInstance();
	}
	
	/**
	 * Execute the Discovery process. 
	 * @param target The reference through which the method was called.
	 * @param requests - a list of discovery requests, each of which contains a Map with the following
	 *                   named parameters:
	 *                  "type" - one of 4 values:
	 *                  			1. "full"- discovery is run for all devices
	 * 								2. "specified"- discovery is run for devices in data parameter
	 * 								3. "session-based"- discovery is run on the devices associated with the given session
	 * 								4. "cleanup"- discovery is run with empty data
     *                  "data" - a map of adapter types with a list of addresses for each type
	 *                  				(not used when "full" is used)
	 * 					"retries" - the number of times discovery is to be re-attempted after it fails
	 *                  			(not used when type is "full")
	 *                  "taskId" - (optional) id of the discovery task.
     * @return State of the discovery task.
	 */
	private Element run(Element target, ListElem args) {
		// The request map is changed in place: "taskId" and, for some types, "data" are added
		// before it is handed to startDiscoveryTask.
		Element request = args.getChild(0);
		// used for observing "session-based" discovery
		Element taskId = null;
		
		// if the taskId is not specified, create one in order to monitor
		try {
			// getChild throws NoSuchElementException when "taskId" is absent. The generated id is
			// written back into the request, so the session observer and the task share one id.
			taskId = request.getChild("taskId");
		} catch (NoSuchElementException e) {
			taskId = ObjectStore.callMethod((Element)getService(), "GetUniqueId", new ListElem());
			request.addChild("taskId", taskId);
		}
		
		// handle the different types of discovery in this block
		String type = request.getChild("type").stringValue();
		// Type "full" needs a discoveryConfiguration. After reset has removed it, this lookup
		// fails until the configuration is set again.
		if (type.equals("full")) {
			// need to copy the discoveryConfiguration data into the data parameter before running discovery
			Element full = (Element)getServiceData().getChild("discoveryConfiguration").getChild("data").clone();
			request.addChild("data", full);
		} else if (type.equals("specified")) {
			// dummy branch- nothing to be done
			// leaving it in here for clarity of code logic
		} else if (type.equals("cleanup")) {
			// initialize data and run discovery as normal
			MapElem data = new MapElem(); 
			// "cleanup" always replaces any caller-supplied "data" with an empty map.
			request.addChild("data", data);
		} else if (type.equals("session-based")) {
            // set up so that the method is called when the session is released
            String session = ObjectStore.callRule("GetCurrentSession",null).stringValue();
            // The session's "released" event is routed to "<this object>._observe", which is
            // handled by observe(), and that starts a "cleanup" run.
            String observer = ObjectStore.getName(target) + "._observe";
            ObjectStore.callMethod(session, "addObserver",
                    new ListElem().add("released").add(observer));
            // Registers the task id with the session; taskId is never null here because it was
            // filled in above.
            ObjectStore.callMethod(session,"_observeDiscoveryTask",
                    new ListElem().add(taskId.stringValue()));
        } else {
			// we got an unknown type of discovery that we don't know how to handle
			throw new NotSupportedException("\"type\" param must be \"full\", " +
						"\"specified\", \"session-based\", or \"cleanup\"");
		}
		
		log.write(LoggingId, Severity.INFORMATION, MsgDiscoveryConfig);
		// now run discovery
		return startDiscoveryTask(target, new ListElem().add(request));
	}
	
	/**
	 * Shutdown the service- not implemented. 
	 * @param target The reference through which the method was called.
	 * @param args given arguments (unused).
	 * @return NullElem.	Return value is unused. 
	 */
	private Element shutdown(Element target, ListElem args) {
		stop(target, args);
		
		
		return NullElem.getInstance();
	}

    /**
     * Reset the service's state.
     * @param target The reference through which the method was called.
     * @param args given arguments (unused).
     * @return NullElem.   Return value is unused.
     */
    private Element reset(Element target, ListElem args) {
        // delete the previous addresses files if they exist
        (new File(Parameter.get("addresses.fileName","addresses.properties"))).delete();
        (new File(Parameter.get("ipxAddresses.fileName","ipxAddresses.properties"))).delete();

        // remove configuration to be sorted out at next startup
        final Element serviceData = getServiceData();
        if (serviceData.hasChild("discoveryConfiguration"))
            serviceData.removeChild("discoveryConfiguration");

        return NullElem.getInstance();
    }

    /**
     * Save the IP and IPX addresses to persistent storage.
     * @param target The reference through which the method was called.
     * @param args given arguments (unused).
     * @return NullElem.
     */
    private Element persist(Element target, ListElem args) {

        Discovery.saveIpAddresses(target);
        Discovery.saveIpxAddresses(target);

        return NullElem.getInstance();
    }
	
	/**
	 * Dynamically determine if IPX support exists. 
	 * @return StringElem containing "1.0" if IPX support exists.
	 * @throws NotSupportedException if IPX is not supported.
	 */
	private Element ipxSupport() {
		// init() can fail in two ways: with an Exception, or with UnsatisfiedLinkError when the
		// native library is absent. That is an Error, not an Exception, so it needs its own catch.
		try {
			// check if ipx is supported
			boolean ipx = IpxWinSocket.init();
			if (ipx) {
				log.write(LoggingId, Severity.INFORMATION, MsgIpxSupport);
				// Support is reported as the version string "1.0". A false result from init, or
				// any failure, falls through to NotSupportedException, so absence is signalled by
				// an exception, never by a return value.
				return new StringElem("1.0");
			}
		} catch(Exception e) {  
			// if problem surfaced then we don't run it.
		} catch (java.lang.UnsatisfiedLinkError ule) {
			// if problem surfaced then we don't run it.
		}
				
		// as a safety, don't run ipx if we can't confirm support.				
		log.write(LoggingId, Severity.INFORMATION, MsgNoIpxSupport);
		throw new NotSupportedException("IPX support not available");
	}
	
	/**
	 * Dynamically determine if the server's SLP Device Discovery server can bind to slp port 427. 
	 * @return StringElem containing "yes".
	 * @throws NotSupportedException if the server cannot bind to slp port 427.
	 */
	private Element slpDeviceDiscoverySupport() {
		try {
			// Creating the socket is the check itself: an IOException, for example from a port
			// already in use, means SLP device discovery cannot run here.
			MulticastSocket mcSocket = new MulticastSocket(427);
		} catch (IOException e) {
			log.write(LoggingId, Severity.ERROR, "slpDeviceDiscoverySupport() caught "+e);
			throw new NotSupportedException("Cannot open socket at port 427");
		}
		return new StringElem("yes");
	}
	
	/**
	 * Start a DiscoveryTask as a method so that it gets registered in the object store so 
	 * that it can get stopped via services->control.
	 * @param target self reference, passed to the task
	 * @return a MapElem holding the "state" of the task.
	 */
	private Element startDiscoveryTask(Element target, Element request) {
		// removeChild(0) takes the first request out of the caller's list. The request must carry
		// "data" as a MapElem, plus "taskId" and "type".
		Element param = request.removeChild(0);
		MapElem data = (MapElem)param.getChild("data");
		Element taskId = param.getChild("taskId");
		// IP/IPX runs are always non-multicast; only startSlpDiscoveryTask creates a multicast
		// task.
		boolean isMulticast = false;
		boolean isSpecified = param.getChild("type").stringValue().equals("specified");
		MapElem retVal = new MapElem();
		try {
			// create an instance of ServiceTask
			DiscoveryTask task = new DiscoveryTask(target, taskId, data, isMulticast, isSpecified);	
			// invoke _runTask 
			ListElem args = new ListElem().add(new ObjectElem(task));
			log.write(LoggingId, Severity.INFORMATION, MsgDiscoveryTask);
			// _runTask reports success as a boolean, which is mapped to RC_SUCCESS_ELEM or
			// RC_ERROR_ELEM.
			Element retCode = ObjectStore.callMethod((Element)getService(), "_runTask", args);
			if (retCode.booleanValue())
				retVal.addChild("state", services.Service.RC_SUCCESS_ELEM);
			else
				retVal.addChild("state", services.Service.RC_ERROR_ELEM);
		}
		catch (IOException ie) {
			// An IOException from creating the task is reported as an error state, not thrown, so
			// callers must check "state".
			retVal.addChild("state", services.Service.RC_ERROR_ELEM);
		}
		return retVal;
	}
	
	/**
	 * Start an SLP DiscoveryTask as a method so that it gets registered in the object store so 
	 * that it can get stopped via services->control.
	 * @param target self reference, passed to the task
	 * @return a NullElem.
	 */
	private Element startSlpDiscoveryTask(Element target) {
		
		ListElem listElem = new ListElem().add("getTasks");
		MapElem tasks = (MapElem)ObjectStore.callMethod((Element)getService(), "Status", listElem);
		
		// ServiceTask parameters
		String name = "";
		// The stored configuration map is handed to the task directly, without the clone run()
		// makes for "full". It fails if no discoveryConfiguration exists.
		MapElem data = (MapElem)getServiceData().getChild("discoveryConfiguration").getChild("data");
	  	// The "slpDiscovery_" prefix is what stopSlpDiscoveryTask and slpDiscoveryTaskMulticast
	  	// match with startsWith("slpDiscovery").
	  	Element taskId = ObjectStore.callMethod((Element)getService(), "GetUniqueId", new ListElem().add("slpDiscovery_"));
	  	boolean isMulticast = true;
	  	boolean isSpecified = false;
		try {
			// create an instance of ServiceTask
			DiscoveryTask task = new DiscoveryTask(target, taskId, data, isMulticast, isSpecified);	
			// invoke _runTaskImmediatelyOutsideService through a Task so that we don't 
			// hang the Services Service -- plus we don't care about sending back a result from this method
			ListElem args = new ListElem().add(new ObjectElem(task));
			log.write(LoggingId, Severity.INFORMATION, MsgSlpDiscoveryTask);
			name = getServiceReference().stringValue() + "._runTaskImmediatelyOutsideService";
			// The task runs on its own thread, and an IOException is dropped, so this method
			// returns NullElem whether or not the listener started.
			Task discoveryDeviceTask = new Task(name, args);
			discoveryDeviceTask.start();
		}
		catch (IOException ie) {
		}
		
		return (NullElem.getInstance());
	}

	/**
	 * Stop an SLP DiscoveryTask through the service's "stop" control.
	 * @param target self reference (unused)
	 * @return a NullElem.
	 */
	private Element stopSlpDiscoveryTask(Element target) {
		
		ListElem listElem = new ListElem().add("getTasks");
		MapElem tasks = (MapElem)ObjectStore.callMethod((Element)getService(), "Status", listElem);
		// nextName() reads the current key and next() advances. The break skips next(), so only
		// the first matching task is stopped.
		ElementIterator iter = tasks.iterator();
		while (iter.hasNext()) {
			String taskName = (String)iter.nextName();
			if (taskName.startsWith("slpDiscovery")) {
				ObjectStore.callMethod((Element)getService(), "Control", new ListElem().add("stop").add(new ListElem().add(taskName)));
				break;
			}
			iter.next();
		}
		return (NullElem.getInstance());
	}

	/**
	 * Start an SLP Multicast by invoking the SLP DiscoveryTask's slpMulticast()
	 * @param target self reference, whose "_tasks" are searched for the SLP task
	 * @return a NullElem.
	 */
	private Element slpDiscoveryTaskMulticast(Element target) {
		
		boolean taskFound = false;

		ListElem listElem = new ListElem().add("getTasks");
		// Reads the "_tasks" map of the target directly. Each entry must hold a "task" child
		// wrapping the DiscoveryTask object.
		MapElem tasks = (MapElem)target.getChild("_tasks");
		ElementIterator iter = tasks.iterator();
		while (iter.hasNext()) {
			String taskName = (String)iter.nextName();
			if (taskName.startsWith("slpDiscovery")) {
				// next() here both advances and returns the status for the name just read; a
				// non-DiscoveryTask object would throw ClassCastException.
				Element taskStatus = (Element)iter.next();
				DiscoveryTask discoveryTask = (DiscoveryTask)taskStatus.getChild("task").objectValue();
				discoveryTask.slpMulticast();
				taskFound = true;
				break;
			}
			iter.next();
		}
		if (!taskFound)
			log.write(LoggingId, Severity.ERROR, "slpDiscoveryTaskMulticast() couldn't find SLP Listener task");
		
		return (NullElem.getInstance());
	}

    /**
     * A session-based discovery task has been running and the session which initiated the
     * task has been released.
     * @param target self-reference
     * @param args Arguments are passed from _observedEvent(), <publisher, eventType, eventData>
     * @return NullElem
     */
    private Element observe(final Element target, final ListElem args) {
        // args are <publisher, eventType, eventData>, so index 1 is the event type.
        final String event = args.getChild(1).stringValue();
        if (event.equals("released")) {
            // build the params needed to run the discovery task
            final MapElem params = new MapElem();
            params.addChild("type", new StringElem("cleanup"));

            final ListElem taskParams = new ListElem().add("run").add(params);
            // The cleanup run is sent through the service's Control on a separate Task, so the
            // observer callback returns at once. The request has no "taskId", so run() generates
            // one.
            final Task task = new Task(getServiceReference().stringValue() + ".Control", taskParams);
            task.start();
        } else {
            log.write(LoggingId, Severity.ERROR,
                    "Discovery service observer could not handle event " +
                    args.getChild(1).stringValue() + " from " +
                    args.getChild(0));
        }

        return NullElem.getInstance();
    }


	/**
	 * Parameter information. 
	 */
	
	public static boolean hasIpDeviceType(MapElem params, String deviceType) {
		// try finding the deviceType in IP
		try {
			// Expects params.IP["adapter types"] to be a list of strings such as SLP_LISTEN. A
			// missing "IP" or list yields false, and matching is exact and case-sensitive.
			ElementIterator iter = params.getChild("IP").getChild("adapter types").iterator();
			while (iter.hasNext()) {
				Element element = (Element)iter.next();
				if (element.stringValue().equals(deviceType))
					return true;
			}	
		} catch (NoSuchElementException e) {
			// type wasn't found, so just fall through
		}
		return false;
	}
	
	public static boolean hasIpMethod(MapElem params, String methodType) {
		// try finding the methodType in IP
		try {
			// Same lookup as hasIpDeviceType, but over params.IP["methods"].
			ElementIterator iter = params.getChild("IP").getChild("methods").iterator();
			while (iter.hasNext()) {
				Element element = (Element)iter.next();
				if (element.stringValue().equals(methodType))
					return true;
			}	
		} catch (NoSuchElementException e) {
			// type wasn't found, so just fall through
		}
		// if we were unable to find the methodType, return false
		return false;
	}
	
	/**
	 * Helper methods to access service related information at the service-context level.
	 */
	private Element getService() {
		// These helpers resolve the service by the fixed name "Discovery" through serviceManager,
		// not through this instance.
		return ObjectStore.callMethod("serviceManager", "GetService", new ListElem().add("Discovery"));
	}

	private Element getServiceReference() {
		return ObjectStore.callMethod("serviceManager", "GetServiceReference", new ListElem().add("Discovery"));
	}
	
	private Element getServiceData() {
		return ObjectStore.callMethod("serviceManager", "GetServiceData", new ListElem().add("Discovery"));
	}
	
	/**
	 * Constructor. 
	 * @param parameters Parameters for the service.
	 */
	public Service(ListElem parameters) {  
		_parameters = parameters;
		
	}
}
