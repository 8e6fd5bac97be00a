package device.lexPrintServer;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import util.ObjectModel;

/** 
 * OperationElem GetConnectedPrinter.
 * This method searches a print server object's connectedDevices list for a printer that is connectedToPrintServerVia
 * a particular channel. When found, the connected printer object is looked up and returned.
 */
 public class GetConnectedPrinter extends OperationElem
{  
    // eval() is actually a search
    // parameters: optional channel name
    public Element eval(Element object, ListElem parameters) 
	throws ObjectStoreException 
    {
        // Start by getting this print server's object model.   
        Element objectModel = ObjectModel.getDevice(object);
        // Declare a channel.
        String theChannel = null;

        // If any parameters were passed in, the channel is the first one.
        try {
	    // With no parameters, theChannel stays null and the loop takes the first connected device,
	    // whatever its channel.
	    theChannel = parameters.getChild(0).stringValue();
	} catch (NoSuchElementException e) {
	    // We got no parameters! This print server is returning the first connected printer it finds.
	}

        // Stays null when connectedDevices is empty or no entry matches. In that case no lookup
        // happens and null is returned.
        String printerName = null;
	
	// Now we access this print-server's connectedDevices attribute, which is a ListElem.
	ElementIterator connectedDevicesIterator = objectModel.getChild("connectedDevices").iterator();
	 // As we move through the list, each individual connected device is a MapElem
	 // This MapElem looks like so:
	 //     { 
	 //     "connectedToPrintServerVia" : (ExampleChannelName)
	 //     "name" : (devices.printers.ExamplePrinter.000000000000)
	 //     }

	 // For each MapElem in the list...
	 while (connectedDevicesIterator.hasNext()) {
	     // Entries are checked in list order and the first match wins. Channel names are compared
	     // without regard to case.
	     Element currentDevice = connectedDevicesIterator.next();
	     
	     // If no channel was passed in, we simply return the first device we find.
	     if (theChannel == null) {
		 printerName = currentDevice.getChild("name").stringValue();
		 break;
	     }

	     // If this printer matches our channel, we've found our match
	     if (currentDevice.getChild("connectedToPrintServerVia").stringValue().equalsIgnoreCase(theChannel)) {
		 // Great, printer found!
		 printerName = currentDevice.getChild("name").stringValue();
		 break;
	     }
	 }

	 Element connectedPrinter = null;
	 if (printerName != null) {
	     // Look up the printer object by name
	     try {
		 // A name that no longer resolves to a stored object yields null instead of an exception.
		 connectedPrinter = ObjectStore.getObject(printerName);
	     } catch (NoSuchElementException e) {
		 connectedPrinter = null;
	     }
	 }
		
        // Return the pointer to the printer.
	return (connectedPrinter);
    } // End of eval().
}  // End of GetConnectedPrinter.
