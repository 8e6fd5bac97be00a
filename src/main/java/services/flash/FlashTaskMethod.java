package services.flash;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.ObjectStoreException;

import logging.Severity;
import logging.log;

import util.ApplyMethodAdapter;
import util.Parameter;

/**
 * FlashTaskMethod contains logic specific to the Flash service 
 * for sending flash requests.  The constructor requires the parameters to 
 * be sent to the printers.  It then calls the FlashRequest Rule to make a request
 * to the printer, sending the needed parameters.
 */
public class FlashTaskMethod extends ApplyMethodAdapter {
	
	private static final String LoggingId = "services.flash";
	private static final String Success = "FlashTaskMethod: Successful flash- ";
	private static final String Failure = "FlashTaskMethod: Failure flash- ";
	private static final String GeneralError = "FlashTaskMethod: General Exception- ";
	private static final String ObjectStoreError = "FlashTaskMethod: Object Store Exception- ";

    /** Parameters for the flash request, keyed by object id. */
	private Element _flashParameters;
	
	/**
	 * Evaluates the given printer by making a flash request with its parameters.
	 * @param element - Element mapped to the object Id of the printer 
	 * to be flashed.
	 * @return MapElem - A MapElem with the following items:
	 * 		state - the state of the printer after a flash has been sent.
	 */
	public Element evaluate(Element element) {
		// Obtain the objectId.
		String objectId = element.stringValue();
		// Result holding the state of the flash request.
		Element returnSuccess = new MapElem();
		// The outer catch handles only getObject, because the inner catch takes
		// ObjectStoreException from the rule first. A vanished device fails with no retries. A
		// rule ObjectStoreException uses setFailed and stays eligible for the retries set in the
		// constructor, defaulting to 1. Any other exception fails with no retries.
		try {
			// Check to make sure the printer is still in the
			// the object store.
			ObjectStore.getObject(objectId);
		
			// Make Flash request to the printer.
			try {		
				// Call rule to make flash request.
				if (ObjectStore.callRule("FlashRequest", new ListElem().add(objectId).add(_flashParameters.getChild(objectId))).booleanValue()) {
					// Return as successful.
					setSuccessful(element);
					returnSuccess.addChild("state", services.Service.RC_SUCCESS_ELEM);
					log.write(LoggingId, Severity.INFORMATION, Success + objectId);
				// The rule may have a failure and send its own event to
				// inform the user.
				} else {
					// Return as a failure.
					setFailed(element);
					returnSuccess.addChild("state", services.Service.RC_ERROR_ELEM);
					log.write(LoggingId, Severity.INFORMATION, Failure + objectId);
				}
			} catch (ObjectStoreException ose) {
				// Object Store Exception returned by printer.
				setFailed(element);
				returnSuccess.addChild("state", services.Service.RC_ERROR_ELEM);
				log.write(LoggingId, Severity.ERROR, ObjectStoreError, ose);
			} catch(Exception e) {
				setFailedNoRetries(element);
				returnSuccess.addChild("state", services.Service.RC_ERROR_ELEM);
				log.write(LoggingId, Severity.ERROR, GeneralError, e);
			}
		} catch (ObjectStoreException e) {
			setFailedNoRetries(element);
			returnSuccess.addChild("state", services.Service.RC_ERROR_ELEM);
            log.write(LoggingId, Severity.WARNING, "The specified device, " + objectId +
                ", is no longer in the ObjectStore.");
		}
		
		// Return a MapElem with the state of the device after the flash request.
		return returnSuccess;
	}

	/**
	 * Constructor.
	 */
	public FlashTaskMethod(Element flashParameters) {
		// Set parameters.
		_flashParameters = flashParameters;    

		// Set the max number of retries, defaulting to 1.
		setNumberOfRetries(Parameter.get("services.flash.NumberOfRetries", 1));
	}
}
