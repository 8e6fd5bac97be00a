package device.lexPrintServer;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.StringElem;

import logging.Severity;

import util.ObjectModel;

/**
 * Generates a ListElem which contains IDs and codelevels for the flash files as described by an object model
 * 
 * Example:
 * <pre><code>
 * {\8.flashFileIds: {
 *     \1: {
 *         \id: (Adapter),
 *         \flashFileId: (G.1.1),
 *         \codeLevel: (02.000)
 *     },
 *     \nextIndex: (...)
 * }}
 * </code></pre>
 */
public class GenerateFlashFileIds extends LazyEvalElem {
    /**
     * Returns an empty list when the device is not flashable or the flag cannot be read. Otherwise
     * the adapter entry comes first, and the macon entry is added second only when _maconAttached
     * is true.
     */
    public Element eval(Element objectModel, ListElem parameters) {
        Element device = ObjectModel.getDevice(objectModel);
        Element capabilities = device.getChild("capabilities");
        ListElem retval = new ListElem();
        
        // Starts false, so a device without a "flashable" capability gets an empty list instead of
        // an exception.
        boolean isFlashable = false;
        
        try {
            isFlashable = capabilities.getChild("flashable").booleanValue();
        } catch (NoSuchElementException e) {
            // Assume false since we can't explicitly read it
        }
        
        if (isFlashable) {
            Element adapterFlash = generateFlashFileDescription(device, FlashConsts.ADAPTER);
            
            // A null description was already logged by generateFlashFileDescription, so the entry
            // is skipped rather than adding null to the list.
            if (adapterFlash != null) {
                retval.add(adapterFlash);
            }
            
            // A missing configuration or _maconAttached child counts as not attached, so no macon
            // entry is added.
            boolean maconAttached = false;
            
            try {
                maconAttached = device.getChild("configuration").getChild("_maconAttached").booleanValue();
            } catch (NoSuchElementException e) {
                // Assume false if we can't explicitly read the value
            }
            
            if (maconAttached) {
                Element maconFlash = generateFlashFileDescription(device, FlashConsts.MACON);
                
                if (maconFlash != null) {
                    retval.add(maconFlash);
                }
            }
        }
        
        return retval;
    }
    
    /**
     * Gather information about a specific flash file
     * 
     * @param objectModel the object model of the device
     * @param fileType the flash file we're interested in
     * @return a MapElem containing id, flashFileId and codeLevel as described below. Null if an error occurs.
     * 
     * \id: (Adapter),
     * \flashFileId: (G.1.1),
     * \codeLevel: (02.995)
     */
    private Element generateFlashFileDescription(Element objectModel, int fileType) {
        // The switch has no default branch, so a fileType other than ADAPTER or MACON returns
        // null.
        Element retval = null;
        
        try {
            switch(fileType) {
            case FlashConsts.ADAPTER:
                // include the flashFileId and codeLevel attributes
                retval = new MapElem();
                retval.addChild("id", FlashConsts.ADAPTER_ID);
                retval.addChild("flashFileId", objectModel.getChild("flashFileId"));
                
                // A codeLevel read failure only logs a warning. The map is still returned with id
                // and flashFileId but without codeLevel.
                try {
                    // Add the adapter codelevel.
                    retval.addChild("codeLevel", objectModel.getChild("configuration").getChild("codeLevel"));
                } catch (ObjectStoreException e) {
                    ObjectModel.logWithDevice(objectModel, "objectModel", Severity.WARNING, 
                                              "Unable to query adapter's codelevel.", e);
                }
                
                break;
            case FlashConsts.MACON:
                // include the enhancedFlashFileId and macon codelevel attributes
                retval = new MapElem();
                retval.addChild("id", FlashConsts.MACON_ID);
                retval.addChild("flashFileId", objectModel.getChild("enhancedFlashFileId"));
                
                try {
                    // Add the macon codelevel.
                    retval.addChild("codeLevel", objectModel.getChild("configuration").getChild("maconCodeLevel"));
                } catch (ObjectStoreException e) {
                    ObjectModel.logWithDevice(objectModel, "objectModel", Severity.WARNING, 
                                              "Unable to query macon's codelevel.", e);
                }
                
                break;
            }
        } catch (ObjectStoreException e) {
            // A failure reading the flash file id drops the partly filled map, so the caller gets
            // null and leaves the entry out.
            retval = null;
            ObjectModel.logWithDevice(objectModel, "objectModel", Severity.ERROR, 
                                      "Problem generating flash file description.", e);
        }
        
        return retval;
    }
    
    /**
     * Some constants used for determining ids and codes in flash memory
     */
    public interface FlashConsts {
        /** Symbolic reference to the id of the adapter in flash */
        int ADAPTER = 0;
        
        /** Symbolic reference to the id of the macon in flash */
        int MACON = 1;
        
        /** The _id value for the adapter */
        StringElem ADAPTER_ID = new StringElem("Adapter");
        
        /** The _id value for the macon */
        StringElem MACON_ID = new StringElem("Macon");
    }
}
