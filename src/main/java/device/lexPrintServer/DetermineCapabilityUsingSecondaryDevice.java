/*
 * Answers a print-server capability by reading it from the printer that the device's
 * _getConnectedPrinter method returns, taking it from that printer's "capabilities" child.
 */
package device.lexPrintServer;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;

import util.ObjectModel;

public class DetermineCapabilityUsingSecondaryDevice extends LazyEvalElem {
   private String _capabilityToQuery = null;
   
   /**
    * Without a first argument the field stays null. On first use, eval then sets it to this
    * element's name and keeps that name afterward.
    */
   public DetermineCapabilityUsingSecondaryDevice (ListElem args) {
      try {
         this._capabilityToQuery = args.getChild(0).stringValue();
      } 
      catch (NoSuchElementException e) {}
   }

   public Element eval (Element element, ListElem args) throws ObjectStoreException {
      Element device = ObjectModel.getDevice(element);
      
      // default capability name, if not supplied
      if(this._capabilityToQuery == null) _capabilityToQuery = this.getName();
      
      /* Look up the connected printer so we can have access to its capabilities */
      Element printer = ObjectStore.callMethod(device, "_getConnectedPrinter", new ListElem());
      // Any lookup failure is thrown to the caller, and nothing is stored on the element.
      Element value = printer.getChild("capabilities").getChild(_capabilityToQuery);
      
      return value;
   }
}
