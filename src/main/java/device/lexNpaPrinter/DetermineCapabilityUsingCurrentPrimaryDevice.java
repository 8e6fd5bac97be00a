package device.lexNpaPrinter;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.ObjectStoreException;

import util.ObjectModel;

/**
 * This element simply forwards a query to the currently identified primary device.
 */
public class DetermineCapabilityUsingCurrentPrimaryDevice extends LazyEvalElem
    {
    /**
     * Looks the capability up by this element's name on "_printServerWeAreTalkingThrough". Nothing
     * is stored here, so each call goes to that device.
     */
    public Element eval(Element context, ListElem rangeList) throws ObjectStoreException
        {
        Element device = ObjectModel.getDevice(context);
        String name = getName();
        return device.getChild("_printServerWeAreTalkingThrough").
            getChild("capabilities").getChild(name);
        }
    }
