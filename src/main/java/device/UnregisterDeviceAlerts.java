/*
 * For each key in the subject's "_registeredEvents", looks up the registration name in
 * "_eventHandling.eventMap" and asks commands to unregister that alert for the DeviceAlertHandler;
 * keys with no registration are skipped.
 */
package device;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

public class UnregisterDeviceAlerts extends OperationElem {
    public Element eval(Element subject, ListElem arg) throws ObjectStoreException {
        ElementIterator iter = subject.getChild("_registeredEvents").iterator();
        while (iter.hasNext()) {
            try {
                String key = iter.nextName();
                String registrationName = subject.getChild("_eventHandling").getChild("eventMap").getChild(key)
                    .getChild("registrationName").stringValue();
                ObjectStore.callMethod("commands", "unregisterAlert",
                        new ListElem().add(subject).add(registrationName).add("DeviceAlertHandler"));
            } catch (NoSuchElementException nse) {
                // no registration for this event
            }
            // Reached after both success and a failed lookup, so the loop moves on to the next key
            // either way.
            iter.next();
        }
        return NullElem.getInstance();
    }
}
