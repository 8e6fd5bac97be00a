/*
 * Assembles the configuration graphic ids for a device and caches them under
 * configuration.graphicIds so later calls reuse them. When nothing is cached, eval builds a fresh
 * list through GetGraphicId. It starts with the base id, then adds ids for inputs, outputs,
 * supplies (skipped for multi-supply-cartridge devices), duplex and one scanner. For
 * multi-supply-cartridge devices it then copies the list and appends a cartridge id chosen from a
 * device query on every call. scannerConfiguration is static and is also used by
 * GetDynamicDeviceConfigurationGraphicIds.
 */
package graphics;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;
import logging.log;

/**
 * Creates a list of configuration graphicIds from device.
 */
public class GetDeviceConfigurationGraphicIds extends OperationElem
{
    /**
     * Creates a list of IDO graphicIds
     * @param device  Device to get graphicIds for.
     * @param args Arguments are unused.
     * @return List of configuration graphicIds.
     */
    public Element eval(Element device, ListElem args) 
    {
        // On an ObjectStoreException the catch below only logs, so the caller receives whatever
        // this list holds at that point, possibly nothing.
        ListElem graphicIds = new ListElem();
        Element context;
        Element configuration;
        boolean hasMultiSupplyCartridge;

        try {
            context = device;
            // Get configuration
            configuration = context.getChild("configuration");
            // Read before the cache check because it decides both whether supplies are listed and
            // whether a cartridge id is appended afterwards.
            hasMultiSupplyCartridge = context.getChild("_hasMultiSupplyCartridge").booleanValue();

            try {
                // A stored list is reused as the result; only when it is absent does the catch
                // build and store a new one.
                graphicIds = (ListElem) configuration.getChild("graphicIds");
            }
            catch (NoSuchElementException e) {
                // The base id always leads a freshly built list; the helpers below append in
                // input, output, supply, duplex, scanner order.
                graphicIds.add(GetGraphicId.get("IDO_BASE", device));

                // Inputs
                inputConfiguration(device, configuration, graphicIds);

                // Outputs
                outputConfiguration(device, configuration, graphicIds);

                // Color
                if (!hasMultiSupplyCartridge) {
                    colorConfiguration(device, configuration, graphicIds);
                }

                // Duplex
                duplexConfiguration(device, configuration, graphicIds);

                // Scanner
                scannerConfiguration(device, graphicIds);

                // Stored before the cartridge step, so the cache never holds the per-call
                // cartridge id.
                configuration.addChild("graphicIds", graphicIds);
            }

            // The cached list is cloned first so that appending the cartridge id leaves the stored
            // configuration list unchanged.
            if(hasMultiSupplyCartridge) {
                int leftId;

                // Clone the cached configuration graphicIds
                graphicIds = (ListElem)graphicIds.clone();

                // The device is queried on each call, and the LeftId in its response selects the
                // cartridge graphic.
                Element request = (ObjectStore.callMethod("commands", "newCommand", (new ListElem()).add("Npa.Request.LexmarkExtension.ReadOverridePrintheadId")));
                Element response = (ObjectStore.callMethod("commands", "sendCommand", (new ListElem()).add(context).add(request)));
                leftId = response.getChild("LeftId").intValue();
                // Either listed LeftId value picks IDO_CART_PHOTO; every other value falls through
                // to IDO_CART_COLOR.
                if(leftId == 13 || leftId == 61) {
                    graphicIds.add(GetGraphicId.get("IDO_CART_PHOTO", device));
                }
                else {
                    graphicIds.add(GetGraphicId.get("IDO_CART_COLOR", device));

                }
            }

        } catch (ObjectStoreException e) {
            log.write("graphics", Severity.ERROR, "Exception getting configuration graphicIds", e);
        }
        return graphicIds;
    }

    /**
     * Resolves IDO_# with each input's name as the argument, skipping names listed in
     * _hideInputGraphicId. An ObjectStoreException drops only the current input, and the loop
     * continues.
     */
    private void inputConfiguration(Element device, Element configuration, ListElem graphicIds)
    {
        ElementIterator i = configuration.getChild("inputs").getChild("id").iterator();
        String id;
        Element graphicId = null;

        while (i.hasNext()) {
            try {
                id = i.next().getChild("name").stringValue();

                if (device.getChild("_hideInputGraphicId").hasChild(id)) {
                    continue;
                }

                graphicId = GetGraphicId.get("IDO_#", device, (String)id);

                if (graphicId != null && graphicId.intValue() != 0) { /* assuming 0 is none*/
                    graphicIds.add(graphicId);
                }
            }

            catch (ObjectStoreException e) {
            }
        }
    }

    /**
     * Follows the inputConfiguration pattern for outputs, but without the hidden-name filter.
     */
    private void outputConfiguration(Element device, Element configuration, ListElem graphicIds)
    {
        ElementIterator i = configuration.getChild("outputs").getChild("id").iterator();
        Element graphicId = null;
        
        while (i.hasNext()) {
            try {
                graphicId = GetGraphicId.get("IDO_#", device, 
                                             i.next().getChild("name").stringValue());
                if (graphicId != null && graphicId.intValue() != 0) { /* assuming 0 is none*/
                    graphicIds.add(graphicId);
                }
            }
            catch (ObjectStoreException e) {
            }
        }
    }

    /**
     * Resolves IDO_CART_# for each supply name and keeps only non-zero results.
     */
    private void colorConfiguration(Element device, Element configuration, ListElem graphicIds)
    {
        ElementIterator i = configuration.getChild("supplies").getChild("name").iterator();
        Element graphicId = null;
        String id;
        int color = 0, mono = 0;

        while (i.hasNext()) {
            try {
                // Only the key is used; next() is called just to move the iterator on to the
                // following supply.
                id = i.nextName();
                i.next();
                graphicId = GetGraphicId.get("IDO_CART_#", device, id);
                if (graphicId != null && graphicId.intValue() != 0) { /* assuming 0 is none*/
                    graphicIds.add(graphicId);
                }
            }
            catch (ObjectStoreException e) {
            }
        }
    }

    /**
     * Adds IDO_DUPLEX once when either long-edge or short-edge duplex is reported.
     */
    private void duplexConfiguration(Element device, Element configuration, ListElem graphicIds)
    {
        Element caps = configuration.getChild("summary").getChild("duplexCapabilities");
        if (caps.getChild("longEdge").booleanValue() || caps.getChild("shortEdge").booleanValue()) {
            graphicIds.add(GetGraphicId.get("IDO_DUPLEX", device));
        }
    }

    /**
     * Adds at most one scanner id, from the first connected device whose capabilities.scanning
     * attribute is true. A non-empty getScannerInfo result supplies the semantic id, and an empty
     * one falls back to IDO_SCANNER_GENERIC.
     */
    static void scannerConfiguration(Element device, ListElem graphicIds)
    {
        ElementIterator i = device.getChild("connectedDevices").iterator();
        String name = null;

        while (i.hasNext()) {
            try {
                // A connected device missing its name or scanning attribute raises
                // NoSuchElementException and is skipped silently; other object store errors are
                // logged, and the next device is tried.
                name = i.next().getChild("name").stringValue();
                if (ObjectStore.getAttribute(name, "capabilities.scanning").booleanValue()) {
                    {
                        Element graphicId = null;
                        Element scannerInfo = ObjectStore.callMethod(name, "getScannerInfo", new ListElem());
                        if (scannerInfo.getNumChildren() > 0) {
                            graphicId = GetGraphicId.get(scannerInfo.getChild("graphicId").stringValue(), 
                                                         device);
                        }
                        else {
                            graphicId = GetGraphicId.get("IDO_SCANNER_GENERIC", device);
                        }
                        graphicIds.add(graphicId);
                        break;  // Only select one scanner
                    }
                }
            }
            catch (NoSuchElementException e) {
            }
            catch (ObjectStoreException e) {
                log.write("graphics", Severity.ERROR, "Exception getting scanner configuration", e);
            }
        }
    }
}
