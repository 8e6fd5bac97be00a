package device;

import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

public class AddDeviceToRefinery extends OperationElem {

  /**
   * Shared by every call, so keys keep moving on between devices.
   */
  static short _deviceKeyIndex = 0;

  public Element eval(Element devContext, ListElem args) {

    Element theDevice = args.getChild(0);

    Element refineryDevices = ObjectStore.getAttribute(ObjectStore.getAttribute("deviceRefinery"), "devices");

    String foobar = null;

    // find a key that is not in the map
    do {

      // The suffix is reduced modulo 32767. The loop skips keys already in the map, so an existing
      // device is never overwritten.
      foobar = (new StringBuffer("refining:")).append(
          (_deviceKeyIndex++) % 32767).toString();

    } while (refineryDevices.hasChild(foobar));

    refineryDevices.addChild(theDevice, foobar);  // add it

    // return a StringElem with the key
    return new StringElem(foobar);

  }

}
