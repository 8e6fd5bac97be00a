/*
 * Reads the stored scanner and fax status variables from the device and merges them into one
 * status element using MaconXmlAlertHandler. The result is returned without being added to the
 * element as a child.
 */
package device.lexPrintServer;

import commands.MaconXmlAlertHandler;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.ObjectStore;
import core.ObjectStoreException;

import logging.Severity;

import util.ObjectModel;

/**
 * this method queries the two system variables populated by the
 * macon variable enhancement.  it does not wait, it just retrieves
 * the most recent versions of the two variables.
 */
public class QueryOptraImageStatus extends LazyEvalElem
{

    public Element eval(Element element, ListElem parms)
        throws ObjectStoreException
    {
        Element value = null;
        
        Element device = ObjectModel.getDevice(element);
        
        try
        {
            // _getVariable responds with a map keyed by the variable name; its "value" child holds
            // the status.
            String id = "macon.scannerStatus";

            value = ObjectStore.callMethod(device, "_getVariable", 
                new ListElem().add(id)).getChild(id).getChild("value");
            
            Element value2 = null;
	        String id2 = "macon.faxStatus";
	        value2 = ObjectStore
	                        .callMethod(device, "_getVariable", 
                        new ListElem().add(id2)).
                         getChild(id2).getChild("value");

            // Both statuses must be read before the merge; a failure on either read skips the
            // merge and goes to the handler below.
            value = MaconXmlAlertHandler
                .mergeSynchronousStatus(value, value2);
            return value;
        }
        catch (ObjectStoreException e)
        {
            // The failure is logged at ERROR level against the device and then rethrown unchanged,
            // so callers still see the ObjectStoreException.
            ObjectModel.logWithDevice(device, "objectModel.read", Severity.ERROR,
                "Unable to query scanner status.", e);
            throw e;
        } 
    } 
}
