package device.snmpPrinter;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.NullElem;
import core.ObjectStoreException;
import core.OperationElem;

import util.ObjectModel;

/**
 * This change the polling rate for printers currently capable of doing
 * such a thing.
 */

public class ChangePollingRate
extends OperationElem
{
    /**
     * This sets the pollingRate attribute and refresh the events for
     * the existing registrations.
     * @param context The operation context which is an object.
     * @param params The parmaeters for the operations which is a collection
     * of parameters
     * @exception ObjectStoreException If the polling rate cannot be changed.
     */
    public Element eval(Element context, ListElem params) {
	Element object = ObjectModel.getDevice(context);
	try {
	    int pollingRate = params.getChild(0).intValue();
	    // The order is kept as written: alerts are unregistered first, and events are refreshed
	    // only after pollingRate is stored, so the refresh runs with the new value.
	    object.getChild("_unregisterAlerts");
	    object.addChild("pollingRate", new IntegerElem(pollingRate));
	    object.getChild("_refreshEvents", new ListElem().add(false));
	} catch (Exception exc) {
	    // Any failure is reported this way, including a missing or non-integer first parameter;
	    // the original exception is not kept.
	    throw new ObjectStoreException("Unable to change the polling rate.");
	}
	return NullElem.getInstance();
    }
}
