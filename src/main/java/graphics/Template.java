package graphics;

import core.Element;
import core.ListElem;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;
import logging.log;

/**
 * Resolves the graphicId from the prefix and the _locationIds mapping.
 */
public class Template extends OperationElem
{
    private static final String _errmsg = 
        "graphics.Template:: Unable to resolve ";
    private String _prefix;

    /**
     * Resolve the template id using the _locationIds mapping.
     * The LocationType() operator can be used to generate
     * dynamic locationTypeStr argument passed into eval().
     *
     * @param device Unused.
     * @param args Device and location id.
     * @return Location graphicId.
     */
    public Element eval(Element device, ListElem args)
    {
        String id;
        Element sources;

        try {

            // Argument 0 is the device and argument 1 the location id. The _locationIds entry,
            // looked up with args, is appended to the prefix and resolved against the device.
            id = args.getChild(1).stringValue();
            sources = args.getChild(0).getChild("_locationIds");
            return GetGraphicId.get(
                  _prefix + sources.getChild(id, args).stringValue(), args.getChild(0));
        }
        catch (ObjectStoreException e) {
            log.write("graphics.ids", Severity.WARNING, 
                "graphics.Template:: Unable to resolve locationId- " + args.getChild(1).stringValue(), e);
            // If resolution fails, IDO_NONE is resolved for the same device.
            return GetGraphicId.get("IDO_NONE", args.getChild(0));
        }
    }

    public Template(ListElem sources) 
    {
        // removeChild takes the prefix out of sources, so the caller's list is one shorter
        // afterwards.
        _prefix = sources.removeChild(0).stringValue();
    }
}
