/*
 * Lowers the per-alert count kept in the context's "list" map. Unknown alert names are ignored.
 */
package device;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.OperationElem;

public class AlertReregisterRemove extends OperationElem {

  public Element eval(Element deviceElem, ListElem args) {

    int count = 1;
    String alertName = args.getChild(0).stringValue();
    Element list = deviceElem.getChild("list");

    Element mapElem;
    try {
      mapElem = list.getChild(alertName);
      count = mapElem.getChild("count").intValue() - 1;
      // A count of 1 drops to 0 here, so the whole entry is removed rather than storing zero.
      if (count == 0) {
        list.removeChild(alertName);
      } else {
        mapElem.addChild("count", new IntegerElem(count));
      }
    } catch (NoSuchElementException e) {
      // ignore
    }

    return NullElem.getInstance();
  }
}
