package resource;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import logging.Severity;
import logging.log;

/**
 * A class to get the resource that implements
 * a specific function
 *
 * Calls the rule "GetResource" followed by the requested capability
 * and returns its result, or null if that fails.
 *
 */

public class GetResource extends OperationElem {
    public core.Element eval(Element context, ListElem args) {
        try {
            String capability = args.getChild(0).stringValue();
            
            log.write(
                      "resources",
                      Severity.INFORMATION,
                        "Getting resources: " + capability
                     );
            
            // The capability is appended to the rule name. For example, "Printing" calls rule
            // "GetResourcePrinting" with no arguments.
            return ObjectStore.callRule
                (
                 "GetResource" + capability, 
                 new ListElem()
                 );
        }catch(Exception failure) {
            // Any exception, including a missing or non-string operand, yields the null element
            // instead of propagating.
            return NullElem.getInstance();
        }
    }
}
