package services.flash;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.NumberElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import logging.Severity;
import logging.log;

import services.ServiceProgressPassThrough;
import services.ServiceTask;

import util.ApplyMethod;
import util.Parameter;

/**
 * FlashTask contains logic specific to the Flash service for sending flash 
 * requests.  The constructor requires the parameters to be sent to the devices,
 * in the following format:
 * 	Constructor:
 *      Element params - a map of subtask parameters
 *          [objectId] - id of the object to receive the parameters, mapped to
 * 				the parameters for that object 
 */
public class FlashTask extends ServiceTask {
	/** Property 'services.flash.maxConcurrentPrinters'. */
	private static final String MaxConcurrentTasks = "services.flash.maxConcurrentPrinters";
	
	/** Container of the progress observers. */
	private static final String ObserverContainer = "_observers";
	
    /** Logging Id. */
    private static final String LoggingId = "services.flash";

    /** Logged message when task is starting. */
    private static final String MsgStartPending = "FlashTask start pending";
    
    /** Logged message when task is running. */
    private static final String MsgExecuting = "FlashTask executing";
    
    /** Logged message when task execution is being stopped. */
    private static final String MsgStopPending = "FlashTask ending execution";
    
    private static final String MsgStopped= "FlashTask ended execution";

    /** Initial state for each device undergoing flash. */
    private static final Element _INITIAL_STATE = new StringElem("Flash request queued");
    
    /** Initial percentage for each device undergoing flash. */
    private static final Element _INITIAL_PERCENTAGE = new NumberElem(new Integer(10));
      
    /** Initial flash status for objects being communicated with for a flash request. */
    private static final Element _INITIAL_EVENT = new MapElem();
    static {
    	// One shared static map is sent as the initial status for every device, so it must not be
    	// altered per device.
    	_INITIAL_EVENT.addChild("flashStatusString", _INITIAL_STATE);
    	_INITIAL_EVENT.addChild("percentComplete", _INITIAL_PERCENTAGE);
    }

	/** Whether or not execution should stop. */
	private boolean _stopped = false;
    
    /** The maximum number of concurrent tasks. */
    private int _maxTasks;
    
    /** Apply method object. */
    private ApplyMethod _applyMethod;
    
    /** Task parameters. */
    private Element _flashParameters;

    /** The object IDs to be flashed. */
    private Element _deviceIdList;
    
	/** Task results. */
	private Element _results;

	/** Container where observed tasks are registered. */
	private String _observedContainer;

	/**
	 * Stops execution of the task.  Note, this does not stop
	 * pending tasks from completing. 
	 */
    public void stopServiceTask() {
    	log.write(LoggingId, Severity.INFORMATION, MsgStopPending);
		// The flag is set before stopTask, so when startSynchronousExecution returns, the finally
		// block reports _taskStopped instead of _taskComplete.
		_stopped = true;
		
		try {
			// A failure to stop is only logged; the flag stays set.
			ApplyMethod.stopTask(getId());
		} catch (ObjectStoreException e) {
			log.write(LoggingId, Severity.WARNING,
				"Problem stopping Flash task: " + getId());
		}
    }

    /**
     * @return Results of the flash tasks.
     */
    public Element getResults() {
    	return _results;
    }
       
    /**
     * @param params the flash parameters
     * @return the list of devices from params
     */
    private Element getDeviceList(Element params) {
    	ListElem devices = new ListElem();
    	
    	// The loop advances with next() in the update clause while nextName() reads the current
    	// key. The device list is the keys of params, that is, the object ids.
    	for (ElementIterator iter = params.iterator(); iter.hasNext(); iter.next()) {
    		try {
    			devices.add(iter.nextName());
    		} catch (NoSuchElementException e) {
    			// this shouldn't happen, but if it does, keep on processing
    		}
    	}
    	
    	return devices;
    }
    
    /**
     * Generate the first event for each device being communicated to the defaults provided
     * @param deviceList - the list of devices to be sent an event
     */
    private void generateInitialEvent(Element deviceList) {
        for (ElementIterator i = deviceList.iterator(); i.hasNext(); ) {
        	try {
        		// A failing device is skipped, so one error does not keep the remaining devices
        		// from getting their queued status.
        		ObjectStore.callRule("UpdateFlashStatus", new ListElem().add(i.next())
        				.add(_INITIAL_EVENT));
        	} catch (ObjectStoreException ose) {
        		// ignore
        	}
        }
    }

	/**
	 * The individual task to submit parameters to the printer.
	 */
	public void runServiceTask() {
		log.write(LoggingId, Severity.INFORMATION, MsgExecuting);

		// The task is responsible for managing its container since it knows when it
		// needs it and when it is no longer needed.
		String progressPath = _observedContainer + "." + getId();
        String observerPath = ObserverContainer + "." + getId();
		
        // The pass-through and the progress object must both exist before addObserver links them
        // and before ApplyMethod reports to progressPath.
        try {
        	// Attach observer.
        	ObjectStore.setAttribute(ObserverContainer, getId(),
        			new ServiceProgressPassThrough(_context));
        	ObjectStore.setAttribute(_observedContainer, getId(),
        			ObjectStore.instantiate("Object", null));
        	ObjectStore.callMethod(progressPath, "addObserver",
        			new ListElem().add("progress").add(observerPath));
		
        	StringElem id = new StringElem(getId());
        	Element inputContext = NullElem.getInstance();
        
        	// Create a new Method object to be applied to the data   
        	FlashTaskMethod method = new FlashTaskMethod(_flashParameters);
       
        	// Prepare the method.
        	_applyMethod = new ApplyMethod(id, method, _deviceIdList, inputContext,
        			new StringElem(progressPath));
        
        	// Set concurrent task limit.
        	_applyMethod.setConcurrentTaskLimit(_maxTasks);
            
            // Set the initial event for each device undergoing flash.
            generateInitialEvent(_deviceIdList);

        	// Run the apply method.
        	_results = _applyMethod.startSynchronousExecution();
        } finally {
        	// Detach observer.
        	ObjectStore.callMethod(progressPath, "removeObserver",
        			new ListElem().add("progress").add(observerPath));
        	// Both containers are removed even after a failure, since the task owns them for
        	// exactly this run.
        	ObjectStore.getObject(_observedContainer).removeChild(getId());
        	ObjectStore.getObject(ObserverContainer).removeChild(getId());
        	if ( _stopped )
        		ObjectStore.callMethod(_context, "_taskStopped",
        				new ListElem().add(getId()));
        	else
        		ObjectStore.callMethod(_context, "_taskComplete",
        				new ListElem().add(getId())); 
        }

		log.write(LoggingId, Severity.INFORMATION, MsgStopped);
	}
	
	/**
	 * Task constructor. 
	 */
	public FlashTask(Element context, Element id, Element params) throws ObjectStoreException {
		// Initialize fields.
		super(context, id.stringValue());

		_flashParameters = params;
		_deviceIdList = getDeviceList(params);
		// Defaults to 10 concurrent devices; a non-integer property value makes the constructor
		// throw NumberFormatException.
		_maxTasks = Integer.parseInt(Parameter.get(MaxConcurrentTasks, "10"));	

		// The progress container is built from the context's name, for example "svc._observedIds".
		_observedContainer = ObjectStore.getName(_context)+"._observedIds";
        
		log.write(LoggingId, Severity.INFORMATION, MsgStartPending);
	}	
}
