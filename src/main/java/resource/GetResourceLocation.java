package resource;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import logging.Severity;
import logging.log;

/**
 *
 * Get Resource location
 *
 * Calls the rule "GetResourceLocation" followed by the resource name
 * and returns its result, or null if that fails.
 *
 */

public class GetResourceLocation extends OperationElem {
    public core.Element eval(Element context, ListElem args) {
        try {
            String resource = args.getChild(0).stringValue();
            
            log.write(
                      "resources",
                      Severity.INFORMATION,
                        "Getting resource location: " + resource
                     );
            
            // The resource name is appended to the rule name. For example, "Printer" calls rule
            // "GetResourceLocationPrinter" with no arguments.
            return ObjectStore.callRule
                (
                 "GetResourceLocation" + resource, 
                 new ListElem()
                 );
        }catch(Exception failure) {
            // Any exception, including a missing or non-string operand, yields the null element
            // instead of propagating.
            return NullElem.getInstance();
        }
    }
}
