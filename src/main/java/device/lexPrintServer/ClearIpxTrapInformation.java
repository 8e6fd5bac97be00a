/*
 * Resets an IPX trap destination: the network and node addresses become "0" and the mask an empty
 * map.
 */
package device.lexPrintServer;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.OperationElem;
import core.StringElem;

public class ClearIpxTrapInformation extends OperationElem {
  public Element eval(Element obj, ListElem args) {
    obj.setChild("networkAddress", new StringElem("0"));
    obj.setChild("nodeAddress", new StringElem("0"));
    obj.setChild("mask", new MapElem());
    return NullElem.getInstance();
  }
}
