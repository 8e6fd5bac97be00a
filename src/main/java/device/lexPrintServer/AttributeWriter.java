/*
 * Writes the first call argument to the device variable named by the first constructor argument,
 * using the device's setVariable method, and returns the null element.
 */
package device.lexPrintServer;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import util.ObjectModel;

public class AttributeWriter extends OperationElem {
  String _variable;

  public AttributeWriter(ListElem args) {
    _variable = null;
    try {
      _variable = args.getChild(0).stringValue();
    } catch (Exception e) {
    }
  }
  public Element eval(Element obj, ListElem args) {
    Element device = ObjectModel.getDevice(obj);
    Element value = NullElem.getInstance();
    try {
      // With no call argument, the null element is written instead of failing.
      value = args.getChild(0);
    } catch (NoSuchElementException nsee) {
    }
    ObjectStore.callMethod(device, "setVariable", new ListElem().add(_variable).add(value));
    return(NullElem.getInstance());
  }
}
