package commands;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

import logging.Severity;

import util.ObjectModel;

/**
 * The <i>RDC Processor</i> operation processes and builds request data for an RDC
 * <i>Extended Rdc</i> operation.
 */
public class RdcProcessor extends OperationElem {
    /**
     * This method retrieves the language in which data is to be returned and determines the
     * location ID corresponding to each requested key, using the device's RDC location ID map.
     * The location IDs are added to the request as numbered entries.
     * 
     * @param rt  Request's subsystem
     * @param el  An ordered list conforming to the List interface
     * 
     * @return <tt>result</tt> A data structure containing request data to be sent to the device;
     *    it has the format of an RDC request
     * 
     * @see core.ListElem
     * @see core.ObjectStore
     * @see util.ObjectModel
     * 
     */
    public Element eval(Element rt, ListElem el){
        Element device = el.getChild(0);
        Element request = el.getChild(1);
        String target = el.getChild(2).stringValue();
        Element result = ObjectStore.callMethod("commands", "newCommand", new ListElem()
                .add("Npa.Request.LexmarkExtension.BaseCommandExtension.DeviceCharacteristics.ExtendedRdc"));

        /* Default panelLanguage */
    	Element panelLanguage = null;
    	
    	try{
      	    panelLanguage = request.getChild("_language");
      	    // _language is removed only after it has been read; when it is absent, English is
      	    // requested.
      	    request.removeChild("_language");
    	}catch(NoSuchElementException e){
    		/* Default value */
    		panelLanguage = new StringElem("English");
    	}
    	
        try{
        	// The language name is resolved to the device's id. An unknown name logs a warning and
        	// uses English's id, and a missing English entry throws out of eval.
        	panelLanguage = device.getChild("configuration").getChild("summary").getChild("supportedLanguages").getChild("name").getChild(panelLanguage.stringValue()).getChild("id");
        	// The device request carries the language as printerLanguage, even though the caller
        	// option is named _language.
        	result.addChild("printerLanguage", panelLanguage);
        }catch (NoSuchElementException nse){
        	ObjectModel.logWithDevice(device, "commands", Severity.WARNING, 
                    "Exception determining whether " + panelLanguage.stringValue() + " is a supported language...using English.", nse);
        	result.addChild("printerLanguage", device.getChild("configuration").getChild("summary").getChild("supportedLanguages").getChild("name").getChild("English").getChild("id"));
        }

        int i = 0;
        ElementIterator iter = request.iterator();
        while (iter.hasNext()) {
            String id;
            try {
                id = iter.nextName();
                // Unknown keys are skipped without advancing i; for example, {a, x, b} with x
                // unmapped yields 0.locationId for a and 1.locationId for b.
                if (!id.startsWith("_")) {
                    Element entry = device.getChild("_rdcLocationIdMap").getChild(id);
                    result.addChild(i+".locationId", entry);
                    ++i;
                }
            } catch (NoSuchElementException nse) {}
            // The iterator advances outside the try, so an unmapped key cannot stall the loop.
            iter.next();
        }

        return result;
    }
}
