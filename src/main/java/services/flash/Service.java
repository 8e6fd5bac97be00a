package services.flash;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;
import logging.log;

/**
 *  The Flash Service is responsible for sending flash requests to 
 *  particular devices and reporting the results.
 */
public class Service extends OperationElem {
	/**
	 * Logging ids and messages. 
	 */
	private static final String LoggingId = "services.flash";
	private static final String MsgMethod = "Flash: invoking- ";
	private static final String MsgRunMethod = "Flash: invoking- run";
	private static final String MsgFlashTask = "preparing flash task";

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
		// Same dispatch scheme as the discovery service. "startup" and "start" share one handler,
		// and unknown names return NullElem.
		String control = _parameters.getChild(0).stringValue().toLowerCase();
		log.write(LoggingId, Severity.INFORMATION, MsgMethod + control);

		if (control.equals("startup"))
			return start(target, args);
		else if (control.equals("start"))
			return start(target, args);
		else if (control.equals("stop"))
			return stop(target, args);
		else if (control.equals("shutdown"))
			return stop(target, args);
        else if (control.equals("reset"))
            return reset(target, args);
		else if (control.equals("persist"))
			return persist(target, args);
		else if (control.equals("run"))
			return run(target, args);
		else
			return NullElem.getInstance();
	}
	
	/**
	 * Does nothing.
	 * @param target The reference through which the method was called.
	 * @return BooleanElem with a value of true.
	 */
	private Element start(Element target, ListElem args) {

		return BooleanElem.TRUE;
	}

	/**
	 * Perform Service shutdown logic.
	 * @param target The reference through which the method was called.
	 * @param args given arguments 
	 * @return NullElem.	Return value is unused. 
	 */
	private Element stop(Element target, ListElem args) {
		return NullElem.getInstance();
	}

    /**
     * Clear the state of the Service.
     * @param target The reference through which the method was called.
     * @param args given arguments (unused).
     * @return NullElem.   Return value is unused.
     */
    private Element reset(Element target, ListElem args) {
        return NullElem.getInstance();
    }

    /**
     * Does nothing.
     * @param target The reference through which the method was called.
     * @param args given arguments (unused).
     * @return NullElem.
     */
    private Element persist(Element target, ListElem args) {

        return NullElem.getInstance();
    }
	
	/**
	 * Run a Flash Task.
	 * @param target Self reference.
	 * @param request ListElem with a MapElem as the request.
	 * The MapElem should have the following items: 
	 * 		"taskId" (can be omitted)
	 * 		"data" (a MapElem of the devices to be flashed, each device
	 * 			mapped to the parameters to be sent to it)
	 *	For example:
	 *		printer1 - <object id>
	 *			param name - <parameter name>
	 *			param value - <parameter value> 
	 *	The param value may itself be another MapElem to represent another
	 *	parameter.
	 * @return Service feedback on the tasks processed.
	 */
	private Element run(Element target, ListElem args) {
        log.write(LoggingId, Severity.INFORMATION, MsgRunMethod);

		try {
			// Extract parameters.
			
			// Get the first param, which is the request.
			Element params = args.removeChild(0);
			// Get the taskId from the request.
			Element taskId;
			try {
				taskId = params.getChild("taskId");
			} catch (NoSuchElementException e) {
				// The generated id is not written back into the request map; it is passed only to
				// FlashTask.
				taskId = ObjectStore.callMethod((Element)target, "GetUniqueId", new ListElem());
			}
			Element data = params.getChild("data");
			
		    // Create a new task.
			FlashTask task = new FlashTask(target, taskId, data);

			// Instantiate the task, wait for completion.
            ListElem listElem = new ListElem().add(new ObjectElem(task));
			log.write(LoggingId, Severity.INFORMATION, MsgFlashTask);
            // When _runTask returns false, a fresh clone of the shared failure constant is
            // returned each time.
            Element retCode = ObjectStore.callMethod((Element)target, "_runTask", listElem);
            if (!retCode.booleanValue())
                return (Element)services.Service.RC_APPLICATION_FAILURE.clone();

			// Return report of the flash task.
            return services.Service.generateServiceFeedback(task.getResults());
			
		} catch (ObjectStoreException ose) {
			// ObjectStoreException from creating or running the task becomes an application
			// failure result instead of propagating to eval.
			log.write(LoggingId, Severity.ERROR, "Problem running flash task.", ose);
			return (Element)services.Service.RC_APPLICATION_FAILURE.clone();
		}
	}
	
	/**
	 * Send flash requests to the given devices.
	 * @param target self reference
	 * @param args List of printer Ids.
	 * @return Result of the FlashRequest rule.
	 */
	private Element flashDevices(Element target, ListElem args) {
		return ObjectStore.callRule("FlashRequest", args);
	}
		
	/**
	 * Constructor. 
	 * @param parameters Parameters for the service.
	 */
	public Service(ListElem parameters) {  
		_parameters = parameters;
		
	}
}
