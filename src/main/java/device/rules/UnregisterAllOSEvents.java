/*
 * Detaches all event observers from every device in the device factory and returns a status
 * string.
 */
package device.rules;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

public class UnregisterAllOSEvents extends OperationElem
{
  public Element eval( Element context, ListElem params )
  {
    // Turn off all event observers
    //
    Element devices = ObjectStore.getAttribute("deviceFactory")
                        .getChild("devices");

    for (ElementIterator iter = devices.iterator(); iter.hasNext();)
    {
      Element device = iter.next();
      // The child is read only for its effect of removing the device's observers; its value is
      // unused.
      device.getChild("removeAllObservers");
    }

    return new StringElem("Removed Events...");
  }
}
