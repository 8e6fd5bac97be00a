/*
 * Returns "COLOR" when the device in the first argument has a multi-supply cartridge, and
 * otherwise the location id given at construction. The supply name in the second argument is read
 * but does not change the result.
 */
package graphics;

import core.Element;
import core.ListElem;
import core.OperationElem;
import core.StringElem;

/**
 * Converts supply location name to graphic id name.
 */ 
public class SupplyLocationType extends OperationElem
{
    private static final String _errmsg = 
        "graphics.LocationType:: Unable to resolve ";
    private String _locationId;

    public Element eval(Element device, ListElem args)
    {
        String typeName = "";
        Element context;
        String nameId;

        boolean hasMultiSupplyCartridge;
        context = args.getChild(0);
        nameId = args.getChild(1).stringValue();

        // No exception is caught here, so a missing _hasMultiSupplyCartridge entry fails out to
        // the caller.
        hasMultiSupplyCartridge = context.getChild("_hasMultiSupplyCartridge").booleanValue();

        if(hasMultiSupplyCartridge) {
            typeName = "COLOR";
        }
        else {
            typeName = _locationId;
        }

        return new StringElem(typeName);

    }

    public SupplyLocationType(ListElem sources) 
    {
        _locationId = sources.getChild(0).stringValue();
    }
}
