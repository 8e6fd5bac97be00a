package graphics;

import core.Element;
import core.ListElem;
import core.OperationElem;
import core.StringElem;

/**
 * Converts input location name to <InputId>_<type> based on printer capacity and family id.
 * Assumption: The xxx_TYPE1, xxx_TYPE2, and xxx_TYPE3 graphic-ids are each associated
 * maps of increasingly higher icon resolutions.  These are used to identify drawers
 * with low, mid, or high capacity.
 */ 
public class LocationType extends OperationElem
{
    private static final String _errmsg = 
        "graphics.LocationType:: Unable to resolve ";
    private String _locationId;

    public Element eval(Element device, ListElem args)
    {
        String locationType = "";
        Element context;
        String inputName;

        // Argument 0 is the device context and argument 1 the input name. The result is the
        // location id plus a size suffix.
        context = args.getChild(0);
        inputName = args.getChild(1).stringValue();

        // Tray 1 always gets _TYPE3 unless familyId is 34; for that family it is sized by capacity
        // like any other input.
        if ( (inputName.equals("Tray 1")) && (context.getChild("familyId").intValue() != 34)) {
            locationType = "_TYPE3";
        } else {

            int capacity = context.getChild("configuration").getChild("inputs").getChild("name").getChild(inputName)
                    .getChild("capacity").intValue();

            // Categorize low, medium and high capacity cassettes.
            if (capacity >= 750) {
                locationType = "_TYPE3";
            } else if (capacity >= 450) {
                locationType = "_TYPE2";
            } else {
                locationType = "_TYPE1";
            }
        }
        return new StringElem(_locationId + locationType);
    }

    public LocationType(ListElem sources) 
    {
        _locationId = sources.getChild(0).stringValue();
    }
}
