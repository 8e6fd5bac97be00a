/*
 * Returns the names of all devices held by the device factory. If any call parameters are given,
 * the names are narrowed by a Filter built from those parameters.
 */
package device.rules;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.ObjectStore;
import core.OperationElem;

public class GetDevices extends OperationElem
{
  public Element eval (Element context, ListElem params)
  {
    Element deviceNameList = new ListElem();

    Element devices = ObjectStore.getAttribute("deviceFactory", "devices");

    for (ElementIterator i = devices.iterator(); i.hasNext();)
    {
      Element device = i.next();

      ((ListElem)deviceNameList).add (ObjectStore.getName(device));
    }

    if (params.getNumChildren() > 0)
    {
      // The whole parameter list becomes the Filter's single constructor argument, and its apply
      // child is evaluated over the name list with "globals".
      deviceNameList = ObjectStore.instantiate ("Filter", new ListElem().add (params)).getChild ("apply", new ListElem().add (deviceNameList).add("globals"));
    }

    return deviceNameList;
  }
}
