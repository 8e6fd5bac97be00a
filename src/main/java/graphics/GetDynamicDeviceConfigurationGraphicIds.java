package graphics;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.OperationElem;

import java.util.StringTokenizer;

import util.ObjectModel;

/**
 * Creates a list of configuration graphicIds from the device children listed
 * in _childrenContainingGraphicIds, plus the graphicId of a connected scanner.
 */
public class GetDynamicDeviceConfigurationGraphicIds extends OperationElem
{
    /**
     * Creates a list of IDO graphicIds
     * @param target  Element whose device to get graphicIds for.
     * @param args Arguments are unused.
     * @return List of configuration graphicIds.
     */
    public Element eval(Element target, ListElem args) 
    {
        // graphicIds stays null if the configuration lookup fails, so the caller can receive null.
        Element device = ObjectModel.getDevice(target);
        ListElem graphicIds = null;
        Element context;
        Element configuration;

        try {

            context = device;

            // Get configuration
            configuration = context.getChild("configuration");
    
            try {
                // The cached list is returned as is; nothing is added to it per call.
                graphicIds = (ListElem) configuration.getChild("graphicIds");
            } catch (NoSuchElementException e) {

                graphicIds = new ListElem();

                // Iterate over the dynamic graphic locations
                // Note: The 'true' argument to iterator indicates we like elements in alphabetical order.
                ElementIterator i = device.getChild("_childrenContainingGraphicIds").iterator(true);
                // Each key of _childrenContainingGraphicIds is a dotted path from the device. All
                // tokens but the last walk down, and the last names a collection whose nonzero
                // entries are added. E.g. "a.b.c" adds the nonzero children of device.a.b.c.
                while (i.hasNext()) {
                    // locatorSpecified in "locator.pathSpecification"
                    try {
                        String locatorSpecified = i.nextName();
                        StringTokenizer st = new StringTokenizer(locatorSpecified, ".");
                        Element f = device;
                        String nextToken;
                        ElementIterator j ; 
                        while (st.hasMoreTokens()) {
                            nextToken = st.nextToken();
                            if(st.hasMoreTokens()) {
                                f = f.getChild(nextToken);
                            }
                            else {
                                j = f.getChild(nextToken).iterator();
                                while(j.hasNext()) {
                                    Element graphicId = j.next();
                                    if (graphicId.intValue() != 0) { 
                                        graphicIds.add(graphicId);                
                                    }
                                }
                            }
                        }
                    }
                    catch(NoSuchElementException eij) {
                    }
                    // The iterator advances here, outside the try, so a path that fails to resolve
                    // is skipped without stalling the loop.
                    i.next();
                }

                // Scanner
                GetDeviceConfigurationGraphicIds.scannerConfiguration(device, graphicIds);
                // Cached on the configuration, including the scanner entry, so later calls skip
                // walking the paths.
                configuration.addChild("graphicIds", graphicIds);
                return graphicIds;
            }


        } catch (ObjectStoreException e) {
        }
        return graphicIds;
    }
}
