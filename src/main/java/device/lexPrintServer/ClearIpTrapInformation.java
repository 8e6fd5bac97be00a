/*
 * Resets an IP trap destination: the address becomes an empty string and the mask an empty map.
 */
package device.lexPrintServer;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.OperationElem;
import core.StringElem;

public class ClearIpTrapInformation extends OperationElem {
  public Element eval(Element obj, ListElem args) {
    obj.setChild("address", new StringElem(""));
    obj.setChild("mask", new MapElem());
    return NullElem.getInstance();
  }
}
