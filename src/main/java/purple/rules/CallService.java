package purple.rules;

import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.OperationElem;

/**
 * A class to call a service and then a named method for that service
 *
 * Usage is:
 * (call-service serviceName methodName paramlist)
 */

public class CallService extends OperationElem {
    /**
     * Operand 0 names the service, operand 1 the method, and operand 2 must be a ListElem of
     * parameters, or the cast fails.
     */
    public core.Element eval(Element context, ListElem args) {
        
        // Retrieve my service

        Element service = ObjectStore.callMethod(
            "serviceManager", 
            "GetService", 
            new ListElem().add(args.getChild(0))
	);


         return ObjectStore.callMethod ( 
             service, 
             args.getChild(1).stringValue(), 
             (ListElem)args.getChild(2)
	);

    }
}
