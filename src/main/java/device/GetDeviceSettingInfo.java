/*
 * Returns the shared NullElem instance for any device and any arguments, ignoring both inputs, so
 * evaluating it yields no setting information.
 */
package device;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.NullElem;

public class GetDeviceSettingInfo extends LazyEvalElem {
  //***************************************************************************
  //
  //   eval
  //
  //***************************************************************************
  public Element eval(Element deviceReferenceArgPackage,
                      ListElem argPackage) {
// always yields the null element
return NullElem.getInstance();
  }
}
