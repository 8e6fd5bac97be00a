/*
 * Reads the graphicIds attribute of the context given as the first argument and calls that
 * context's notifyObservers method with the event name "deviceGraphics" and those ids, returning
 * the shared null element.
 */
package graphics;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

/**
 * Notifies observers of changes in graphics.
 */
public class DeviceGraphics extends OperationElem
{
    private static final String errmsg = "Error notifying observers of device graphics update";

    /**
     * Notifies the observers of the given context about its graphicIds.
     */
    public Element eval(Element device, ListElem args) 
    {
        Element context = null;
        Element graphicIds;

        // Any object store failure in the lookup or the call ends the notification silently, and
        // the caller still gets the null element.
        try {
            context = args.getChild(0);
            graphicIds = ObjectStore.getAttribute(context, "graphicIds");
            // Send notification
            ObjectStore.callMethod(context, "notifyObservers", 
                                   (new ListElem()).add("deviceGraphics").add(graphicIds));
        }
        catch (ObjectStoreException e) {
        }

        return NullElem.getInstance();
    }
}
