/*
 * Replaces a status item's graphicId entry with the id that GetGraphicId resolves from its current
 * semantic value, passing the item's locationId and severity as arguments.
 */
package graphics;

import core.Element;

/**
 * Map the semantic graphic-id to a true graphic-id string.
 */
public class MapGraphicId {
    private final static String _infomsg = "graphics.MapGraphicIds:: New status item: ";

    public static void setGraphicId(Element device, Element statusItem) {
        Element graphicId = GetGraphicId.get(statusItem.getChild("graphicId").stringValue(), device, 
                                             statusItem.getChild("locationId").stringValue(),
                                             statusItem.getChild("severity").stringValue());
        statusItem.addChild(graphicId, "graphicId");
    }
}
