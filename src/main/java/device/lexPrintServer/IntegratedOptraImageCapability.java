/*
 * Works out, and caches, whether a device's scanner counts as integrated. eval first reads
 * capabilities.scanning. Only when that is true does it ask the device's getScannerInfo method for
 * integratedFlag. The boolean result, or a no-such-element marker, is stored as a child of the
 * evaluated object under this element's own name and then returned.
 */
package device.lexPrintServer;

import core.BooleanElem;
import core.Element;
import core.ExceptionElem;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;

import logging.Severity;
import logging.log;

import util.ObjectModel;

/**
 * Determines whether or not a particular scanner is a Optra Image. 
 */
public class IntegratedOptraImageCapability extends LazyEvalElem 
{
    /**
     * The result is TRUE only when getScannerInfo succeeds and its integratedFlag is true. A
     * missing flag gives FALSE, and so does an ObjectStoreException, which is also logged.
     */
    static Element generateIntegratedOptraImageCapability(Element deviceModel, String scannerName)
    {
        Element scannerInfoElem = null;
        Element scannerInfo = BooleanElem.FALSE;
        
        try {
            scannerInfoElem = ObjectStore.callMethod(deviceModel,"getScannerInfo",new ListElem());
            if (scannerInfoElem.getChild("integratedFlag").booleanValue()) {
                scannerInfo = BooleanElem.TRUE;
            }
        } catch (NoSuchElementException nse) {
            // No scanner info available; not integrated
        } catch (ObjectStoreException e) {
            log.write("objectModel.read", Severity.ERROR,
                "Exception trying to query ScannerNames class", e);
        }
        
        return(scannerInfo);
    }

    public Element eval( Element object, ListElem parameters )
    {
        Element deviceCapabilities;
        Element deviceModel = ObjectModel.getDevice(object);
        
        // The result is stored under this element's name, so later reads of that child see the
        // stored value.
        String childName = getName();
        
        try {
            // Is it a scanner?
            deviceCapabilities = ObjectStore.getAttribute(deviceModel, "capabilities.scanning");
            
            if (deviceCapabilities.booleanValue()) {
                String scannerName = deviceModel.getChild("scannerName").stringValue();
                object.addChild
                (
                    childName,
                    generateIntegratedOptraImageCapability(deviceModel, scannerName)
                );
            } else {
                // A device without scanning gets a no-such-element marker rather than FALSE. Any
                // exception while reading the capability or scanner name gets the same marker.
                object.addChild(childName, ExceptionElem.getNoSuchElementException());
            }
        } catch (Exception e) {
            object.addChild(childName, ExceptionElem.getNoSuchElementException());
        }
        
        return(object.getChild(childName));
    }
}
