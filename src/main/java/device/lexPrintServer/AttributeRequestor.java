/*
 * Reads one device variable through the device's getVariable method and returns its value. The
 * variable is named by the first constructor argument. An optional second boolean argument makes
 * each read also store the value on the owning element under this requestor's name.
 */
package device.lexPrintServer;

import core.Element;
import core.ExceptionElem;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;

import util.ObjectModel;

public class AttributeRequestor extends LazyEvalElem {
  boolean _cache;
  String _variable;

  /**
   * If the arguments are missing or unreadable, the variable stays null and caching stays off.
   */
  public AttributeRequestor(ListElem args) {
    _cache = false;
    _variable = null;
    try {
      _variable = args.getChild(0).stringValue();
      try {
        _cache = args.getChild(1).booleanValue();
      } catch (NoSuchElementException nsee) {
      }
    } catch (Exception e) {
    }
  }
  public Element eval(Element obj, ListElem args) {
    Element device = ObjectModel.getDevice(obj);
    Element result = ObjectStore.callMethod(device, "getVariable", new ListElem().add(_variable));
    if (_cache) {
      try {
        obj.addChild(getName(), result.getChild(_variable));
      }
      catch (NoSuchElementException nsee) {
        // The failure itself is stored under the name, so the stored child holds an exception
        // element rather than a value.
        obj.addChild(getName(), ExceptionElem.getNoSuchElementException());
      }
      return(obj.getChild(getName()));
    }
    else
      return(result.getChild(_variable));
  }
}
