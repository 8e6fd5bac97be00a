package graphics;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;
import logging.log;

/**
 * Creates a list of graphicIds from device.
 */
public class GetDeviceGraphicIds extends OperationElem
{
    /**
     * Creates a list of IDO graphicIds
     * @param device  Device to get graphicIds for.
     * @param args Arguments are unused.
     * @return List of configuration and status graphicIds.
     */
    public Element eval(Element device, ListElem args) 
    {
        // Configuration ids come first, then status ids, then a trailing 0.
        ListElem graphicIds = new ListElem();
        Element context;

        try {
            context = device;
        
            // Configuration graphicIds
            ListElem configurationIds = (ListElem) context.getChild("_configurationGraphicIds");

            // Status graphicIds
            ListElem statusIds = (ListElem) context.getChild("_statusGraphicIds");

            graphicIds.addChildren(configurationIds);
            graphicIds.addChildren(statusIds);

            // If either child lookup fails, the list is returned without this trailing 0.
            graphicIds.add(new IntegerElem(0));
        }
        catch (ObjectStoreException e) {
            log.write("graphics", Severity.ERROR, "Exception getting graphicIds", e);
        }

        return graphicIds;
    }
}
