package graphics;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.OperationElem;

/**
 * Returns the graphics of the given device's family.
 */
public class GetDeviceGraphics extends OperationElem
{
    /**
     * Returns a map of the FamilyId and its ImageIds
     */
    public Element eval(Element device, ListElem args) 
    {
        // The result maps FamilyId to the device familyId and ImageIds to the result of the
        // GetGraphics rule called with that familyId.
        Element familyId = device.getChild("familyId");
        // Look-up the image map
        Element imageIds = ObjectStore.callRule("GetGraphics", (new ListElem()).add(familyId));
        Element context = new MapElem(); 
        context.addChild("FamilyId", familyId); 
        context.addChild("ImageIds", imageIds);

        return context;
    }
}
