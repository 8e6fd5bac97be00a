/*
 * Reads one per-port variable from the adapter device that is the parent of a port device. The
 * constructor takes the base variable name and an optional cache flag. eval reads the port number
 * from the port's configuration, builds the indexed variable name and asks the parent device for
 * it. When caching is on, it also stores the value on self.
 */
package device.lexPrintServer;

import core.Element;
import core.ExceptionElem;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;

import logging.Severity;

import util.ObjectModel;
import util.Variable;

public class PortAttributeRequestor extends LazyEvalElem {
   /**
    * _cache stays false when the constructor gets no second argument.
    */
   boolean _cache = false;
   String _variable = null;
   public Element eval(Element self, ListElem args)
   {
      Object result = null;
      Element portDevice = util.ObjectModel.getDevice(self);
      Element parentDevice = 
      util.ObjectModel.getDevice(portDevice.getParent());
      int portnum = 0;
      try
      {
            portnum = portDevice.getChild("configuration").getChild("portNumber").intValue();
      }
      catch(Exception e)
      {
         // A port device without a readable configuration/portNumber is logged as an error, and
         // the lookup fails with NoSuchElementException.
         ObjectModel.logWithDevice(portDevice, "objectModel.read", Severity.ERROR,
            "Unable to find the appropriate port number.");
         throw new core.NoSuchElementException();
      }

      String name = util.Variable.createIndexedVariableName(portnum, _variable , '_');
      // Setting up the parameter list for getVariable function.
      ListElem params = new ListElem().add(name);
      Element results = ObjectStore.callMethod(parentDevice, "getVariable", params);

      // When caching, the value is stored on self under this element's name, so later reads find
      // it there. A missing variable is stored as a NoSuchElementException placeholder, and the
      // returned value is read back from self.
      if(_cache == true)
      {
         try
         {
            self.addChild(getName(), results.getChild(name));
         }
         catch(NoSuchElementException e)
         {
            self.addChild(getName(), core.ExceptionElem.getNoSuchElementException());
         }
         result = self.getChild(getName());
      }
      else
      {
         // Without caching, a missing variable lets getChild's NoSuchElementException reach the
         // caller.
         result = results.getChild(name);
      }
      return (Element) result;
   }

   public PortAttributeRequestor(ListElem args)
   {
      try
      {
         _variable = args.getChild(0).stringValue();
         try
         {
            _cache = args.getChild(1).booleanValue();
         }
         catch( NoSuchElementException nse )
         {}
      }
      catch ( Exception ex )
      {}
   }
}
