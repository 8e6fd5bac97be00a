package graphics;

import core.Element;
import core.ListElem;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;
import logging.log;

/**
 * Creates a list of status graphicIds from device.
 */
public class GetDeviceStatusGraphicIds extends OperationElem
{
    /**
     * Creates a list of IDO graphicIds
     * @param device  Device to get graphicIds for.
     * @param args Arguments are unused.
     * @return List of state graphicIds.
     */
    public Element eval(Element device, ListElem args) 
    {
        ListElem graphicIds = new ListElem(); 
        try {
            Element context;
            Element status;

            // Create a list of status graphicIds
            context = device;
            status = context.getChild("status").getChild("deviceStatus");

            // For each status entry, a hidden input's replacement graphic, found in
            // _hideInputGraphicId by locationId, is added before the entry's own graphicId. A
            // graphicId of 0 is dropped.
            int num = status.getNumChildren();
            for (int i=0; i<num; i++) {
                Element s = status.getChild(i);
                Element id = s.getChild("graphicId");
                String locationId = s.getChild("locationId").stringValue();
                // This pairs with inputConfiguration, which leaves these inputs out of the
                // configuration list.
                if (device.getChild("_hideInputGraphicId").hasChild(locationId)) {
                    graphicIds.add(GetGraphicId.get(
                                                    device.getChild("_hideInputGraphicId").getChild(locationId).stringValue(), 
                                                    device));
                }
                if (id.intValue() != 0) { // assuming 0 is none
                    graphicIds.add(id);                
                }
            }
        }
        catch (ObjectStoreException e) {
            // A failure partway through returns the ids collected so far.
            log.write("graphics", Severity.ERROR, "Exception getting status graphicIds", e);
        }


        return graphicIds;
    }
}
