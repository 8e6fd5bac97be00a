/*
 * Builds the AppleTalk address of the device that owns the element. It reads the adapter's net and
 * node variables in one getVariable call and joins them with a dot. If either variable is missing,
 * it returns the device's stored appleTalkAddress variable instead.
 */
package device.lexPrintServer;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.StringElem;

import util.ObjectModel;

/**
 * Use 'appleTalkNet' and 'appleTalkNode' to form an 'appleTalkAddress'
 */
public class AppleTalkAddressRequestor extends LazyEvalElem {

  public Element eval(Element element, ListElem args) {
    Element result = null;
    Element device = ObjectModel.getDevice(element);
    try {
      String netVariable = "adapter.appleTalkNet";
      String nodeVariable = "adapter.appleTalkNode";
      ListElem list = (new ListElem()).add(netVariable).add(nodeVariable);
      Element variables = ObjectStore.callMethod(device, "getVariable", list);
      String net = variables.getChild(netVariable).stringValue();
      String node = variables.getChild(nodeVariable).stringValue();
      // For example, net "12" and node "34" give "12.34".
      String address = net + "." + node;
      result = new StringElem(address);
    } catch (NoSuchElementException nsee) {
      // This is reached when the combined read lacks either part. The stored element is returned
      // as is, and a missing address here is not caught.
      String addressVariable = "adapter.appleTalkAddress";
      ListElem list = (new ListElem()).add(addressVariable);
      Element variables = ObjectStore.callMethod(device, "getVariable", list);
      result = variables.getChild(addressVariable);
    }
    return result;
  }
}
