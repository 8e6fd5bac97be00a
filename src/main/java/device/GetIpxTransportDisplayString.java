/*
 * Turns a transport element into a display string made from its "ipxAddress" text. externalize
 * evaluates against the element itself with no arguments and externalizes that result.
 */
package device;

import core.Element;
import core.ListElem;
import core.OperationElem;
import core.StringElem;

// Usage:  device@GetIpxTransportDisplayString()
public class GetIpxTransportDisplayString extends OperationElem {
  //**************************************************************************
  //
  //   eval
  //
  //**************************************************************************
  public Element eval(Element transportArgPackage, ListElem argPackage) {
    // The cast requires "ipxAddress" to be a StringElem; any other element type raises
    // ClassCastException.
    StringElem ipxAddressDisplayString =
        (StringElem)transportArgPackage.getChild("ipxAddress");

    return new StringElem(ipxAddressDisplayString.stringValue());
  }

  //**************************************************************************
  //
  //   externalize
  //
  //**************************************************************************
  public Element externalize(Element element) {
    return eval(element, null).externalize(element);
  }
}
