/*
 * Writes one per-port variable on the adapter device that is the parent of a port device. The
 * constructor takes the base variable name and an optional additional action. eval builds the
 * indexed name from the port number and sets it to the first argument. When the action is
 * "resetAdapter", it then evaluates the parent's "reset" child.
 */
package device.lexPrintServer;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import logging.Severity;

import util.ObjectModel;
import util.Variable;

public class PortAttributeWriter extends OperationElem {
   String _variable = null;
   String _additionalAction = null;

   public Element eval(Element self, ListElem args)
   {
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
         // the write fails with NoSuchElementException.
         ObjectModel.logWithDevice(portDevice, "objectModel.read", Severity.ERROR,
            "Unable to find the appropriate port number.");
         throw new core.NoSuchElementException();
      }

      // With no argument, the value written is the null element.
      Element value = NullElem.getInstance();
      try
      {
         value = args.getChild(0);
      }
      catch( NoSuchElementException nse )
      {}

      String name = util.Variable.createIndexedVariableName(portnum, _variable , '_');

      // Setting up the parameter list for setVariable function.
      ListElem params = new ListElem().add(name).add(value);
      ObjectStore.callMethod(parentDevice, "setVariable", params);

      try
      {
         // When the constructor got no second argument, _additionalAction is null and equals
         // throws NullPointerException. The catch below swallows it, so no reset happens.
         if(_additionalAction.equals("resetAdapter"))
         {
            parentDevice.getChild("reset");
         }
      }
      catch( NullPointerException nwe )
      {}

      return NullElem.getInstance();
   }

   public PortAttributeWriter(ListElem args)
   {
      try
      {
         _variable = args.getChild(0).stringValue();
         try
         {
            _additionalAction = args.getChild(1).stringValue();
         }
         catch( NoSuchElementException nse )
         {}
      }
      catch (Exception ex)
      {}
   }
}
