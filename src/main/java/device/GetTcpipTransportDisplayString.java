/*
 * Builds a display string for an IP transport element: the IP address followed by the host name in
 * parentheses. externalize evaluates against the element itself and externalizes the result.
 */
package device;

import core.Element;
import core.ListElem;
import core.OperationElem;
import core.StringElem;

// Usage:  device@GetTcpipTransportDisplayString()
public class GetTcpipTransportDisplayString extends OperationElem {
  //**************************************************************************
  //
  //   eval
  //
  //**************************************************************************
  public Element eval(Element transportArgPackage, ListElem argPackage) {
    StringElem ipAddress = (StringElem)transportArgPackage.getChild("ipAddress");
    StringElem hostName = (StringElem)transportArgPackage.getChild("hostName");

    // No space is inserted, so ipAddress "a" and hostName "b" give "a(b)". Both children must be
    // StringElem, or the casts fail.
    return new StringElem(ipAddress.stringValue() + "(" + hostName.stringValue() + ")");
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
