/*
 * Stores on the element, under this evaluator's name, the Format.toCanonical form of the child
 * named by the constructor argument, and returns that stored child.
 */
package device.lexPrintServer;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.StringElem;

import util.Format;

public class ConvertToCanonical extends LazyEvalElem {
  String _objectName;

  public ConvertToCanonical(ListElem args) {
    _objectName = null;
    try {
      _objectName = args.getChild(0).stringValue();
    } catch (Exception e) {
    }
  }

  public Element eval(Element obj, ListElem args) {
    Element result = obj.getChild(_objectName);
    // If the conversion fails, the original child is stored unchanged.
    try {
      result = new StringElem(Format.toCanonical(result.stringValue()));
    } catch (Exception e) {
    }

    obj.addChild(getName(), result);
    return (obj.getChild(getName()));
  }
}
