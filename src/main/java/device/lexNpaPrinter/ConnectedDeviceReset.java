package device.lexNpaPrinter;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

/**
 * Make sure bidirectional status is disabled (via _setBidiStatus) on
 * the printer if the connection over which a reset is occurring will not
 * be active when the printer comes back up.
 */
public class ConnectedDeviceReset extends OperationElem
    {
    /**
     * The first range item is the address being reset. Bidi is disabled when it equals the NPA
     * primary device reference, or when there is no such reference. Always returns NullElem.
     */
    @Override public Element eval(Element rootElem, ListElem rangeList)
        {
        String deviceAddress = rangeList.getChild(0).stringValue();
        boolean disableBidi = false;
        try
            {
            Element address = ObjectStore.callMethod(rootElem, "getAddress",
                new ListElem().add("NPA"));
            if (deviceAddress.equals(address.getChild("primaryDeviceReference").stringValue()))
                {   // Resetting my primary device.
                disableBidi = true;
                }
            }
        catch (NoSuchElementException nseex)
            {   // No 'address.primaryDeviceReference'.
            // With no reference to compare, the reset is treated as hitting the primary device.
            disableBidi = true;
            }
        if (disableBidi)
            {
            rootElem.getChild("_setBidiStatus",
                new ListElem().add("bidiInactive"));
            }
        return NullElem.getInstance();
        }
    }
