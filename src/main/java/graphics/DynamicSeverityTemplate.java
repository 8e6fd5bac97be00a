/*
 * Builds a graphic id name from a prefix fixed at construction and the severity's entry in the
 * device's _severityIds map. It then resolves that name through GetGraphicId against the device in
 * the first argument, or logs a warning and resolves IDO_NONE on an object store failure.
 */
package graphics;

import core.Element;
import core.ListElem;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;
import logging.log;

/**
 * Resolves the graphicId from the prefix and the _severityIds mapping.
 */
public class DynamicSeverityTemplate extends OperationElem
{
    private static final String _errmsg = 
        "graphics.DynamicSeverityTemplate:: Unable to resolve ";
    private String _prefix;

    public Element eval(Element device, ListElem args)
    {
        String severityId;
        Element severityIds;

        try {
            // The severity id comes from the third argument and the device from the first; the
            // whole args list is also passed to the map lookup.
            severityId = args.getChild(2).stringValue();
            severityIds = args.getChild(0).getChild("_severityIds");
            return GetGraphicId.get(
                _prefix + severityIds.getChild(severityId, args).stringValue(),
                args.getChild(0));
        }
        catch (ObjectStoreException e) {
            log.write("graphics.ids", Severity.WARNING,
                "graphics.DynamicSeverityTemplate:: Unable to resolve severityId- "
                + args.getChild(2).stringValue(), e);

            return GetGraphicId.get("IDO_NONE", args.getChild(0));
        }
    }

    public DynamicSeverityTemplate(ListElem sources) 
    {
        // removeChild takes the prefix out of sources, so the list handed in is one element
        // shorter afterwards.
        _prefix = sources.removeChild(0).stringValue();
    }
}
