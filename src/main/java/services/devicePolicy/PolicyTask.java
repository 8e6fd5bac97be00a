/*
 * Task that applies policy settings through settingManager's SetSetting while relaying that call's
 * progress to the owning service. Application constructs it with the prepared parameters and hands
 * it to the service's _runTask, then reads the outcome through getResults. During the run, an
 * observer and an observed object exist under the task id. Both are removed whether the run
 * succeeds or fails, before the service is told the task stopped or completed.
 */
package services.devicePolicy;

import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.ObjectStoreException;

import logging.Severity;
import logging.log;

import services.ServiceProgressPassThrough;
import services.ServiceTask;

public class PolicyTask extends ServiceTask {

    private static final String ObserverContainer = "_observers";

    private static final String LoggingId = "services.devicePolicy";
    private static final String MsgStartPending = "PolicyTaskTask start pending";
    private static final String MsgExecuting = "PolicyTaskTask executing";
    private static final String MsgStopPending = "PolicyTaskTask ending execution";
    private static final String MsgStopped = "PolicyTaskTask ended execution";
    private static final String MsgProgress = "PolicyTaskTask progress notification";

    private boolean _stopped = false;
    private ListElem _policyParms;
    private Element _userData;
    private Element _settingResults;
    private String _observedContainer;

    public void runServiceTask() {
        log.write(LoggingId, Severity.INFORMATION, MsgExecuting);
	
	// Both paths are keyed by the task id: the observed object lives in the service's _observedIds
	// container, and the pass-through observer lives under _observers.
	String observerAddr = _observedContainer + "." + getId();
	String observerPath = "_observers." + getId();
	try { 
		// The pass-through is stored first so that addObserver can name it by path. The plain
		// object created next is the one whose progress events are subscribed to, and Application
		// passes SetSetting a path in this same _observedIds container.
		ObjectStore.setAttribute(ObserverContainer, getId(), new ServiceProgressPassThrough (_context));
		 // Need to get a valid object stored in the _observedIds table
		ObjectStore.setAttribute(_observedContainer, getId(), ObjectStore.instantiate("Object",null));  
		 // Subscribe to the Object we just created in _observedIds so progresses are forwarded.
        	ObjectStore.callMethod(observerAddr, "addObserver",new ListElem().add("progress").add(observerPath)); 
		_settingResults = ObjectStore.callMethod("settingManager", "SetSetting", _policyParms);
	} catch (ObjectStoreException ose) { 
		// Any ObjectStoreException during setup or in SetSetting leaves a clone of the failure
		// code as the result, so getResults still returns an element.
		_settingResults = (Element)services.Service.RC_APPLICATION_FAILURE.clone();
	} finally {
        	// Cleanup unsubscribes before deleting the observed object and the observer, then
        	// reports to the service. _stopped decides between _taskStopped and _taskComplete.
        	ObjectStore.callMethod(observerAddr, "removeObserver",new ListElem().add("progress").add(observerPath)); 
        	ObjectStore.getObject(_observedContainer).removeChild(getId());
		ObjectStore.getObject(ObserverContainer).removeChild(getId());
        	if (_stopped) {
		    ObjectStore.callMethod(_context,"_taskStopped",new ListElem().add(getId()));
		} else {
		    ObjectStore.callMethod(_context,"_taskComplete",new ListElem().add(getId()));
		}
	}
        log.write(LoggingId, Severity.INFORMATION, MsgStopped);
    }

    public void stopServiceTask()
    {
        log.write(LoggingId, Severity.INFORMATION, MsgStopPending);
        // The flag is set before the stop request so the finally block in runServiceTask reports
        // the task as stopped.
        _stopped = true;
        ObjectStore.callMethod("settingManager", "_stopSetSetting", new ListElem().add(getId()));
    }

    public Element getUserData()
    {
        return _userData;
    }

    public Element getResults()
    {
	// Null until runServiceTask has run.
	return _settingResults;
    }

    public PolicyTask(
        Element context,
        Element taskId,
        Element userData,
        ListElem policyParms
        )
    {
        super(context,taskId.stringValue());
        _userData = userData;
        _policyParms = policyParms;
	// Computed after super because it reads _context. It is the same container name Application
	// uses for its observed id.
	_observedContainer = ObjectStore.getName(_context) + "._observedIds";
        log.write(LoggingId, Severity.INFORMATION, MsgStartPending);
    }
}
