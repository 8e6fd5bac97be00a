/*
 * Keeps a per-alert count in the context's "list" map. The first call for a name creates an entry
 * holding the name with count 1. Later calls raise the stored count by one.
 */
package device;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.OperationElem;
import core.StringElem;

public class AlertReregisterAdd extends OperationElem {

  public Element eval(Element deviceElem, ListElem args) {

    int count = 1;
    String alertName = args.getChild(0).stringValue();
    Element list = deviceElem.getChild("list");

    Element mapElem;
    try {
      mapElem = list.getChild(alertName);
      count = mapElem.getChild("count").intValue() + 1;
    } catch (NoSuchElementException e) {
      mapElem = new MapElem();
      mapElem.addChild("name", new StringElem(alertName));
      list.addChild(alertName, mapElem);
    }

    // Runs on both paths, so a new entry gets count 1 and an existing one its incremented value.
    mapElem.addChild("count", new IntegerElem(count));

    return NullElem.getInstance();
  }
}
