package device.lexPrintServer;

import core.Element;
import core.ListElem;
import core.OperationElem;

import util.ObjectModel;

/**
 * OperationElem GetTransportAddress.
 * This method returns the transportAddress found in the transportAddresses attributes.
 * It is designed to provide a simple interface for obtaining the transport address of an object model.
 */
public  class GetTransportAddress extends OperationElem 
{  
    // eval() takes this device's object model as the first parameter, and
    // the transport address of interest as the first element of the parameter list.
    // If there is no parameter, then the "IP" address is assumed to be what is desired.
    public Element eval( final Element object, final ListElem parameters )
    {
	    String whichOne;
	    // An empty parameter list selects the "IP" entry. Otherwise the first parameter's string
	    // is used as the child name within transportAddresses, and a name that is not present is
	    // left to getChild.
	    if (parameters.getNumChildren() == 0) {
	        // Default transport address is "IP"
	        whichOne = "IP";
	    } else {
	        whichOne = parameters.getChild(0).stringValue();
	    }

        // Get just the transportAddresses portion of the object model.
        final Element transportAddresses = ObjectModel.getDevice(object).getChild("transportAddresses");
     
        // Return the address that has been selected.
        return( transportAddresses.getChild(whichOne) );
    }
}
