/*
 * Resolves a dotted path, for example "a.b", from the device and caches the outcome on the context
 * under this element's own name, then returns it. With no method, a path that exists gives TRUE.
 * With "is", the found element itself is stored. Any other method compares the found value's
 * string with the configured value through Compare.isMatch.
 */
package device;

import core.BooleanElem;
import core.Element;
import core.ExceptionElem;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStoreException;

import java.util.StringTokenizer;

import util.Compare;
import util.ObjectModel;

public class Capabilities extends LazyEvalElem {

  private String _capabilityLocation = null;
  private String _method = null;
  private String _value = null;

  public Element eval(Element deviceElem, ListElem args)
      throws ObjectStoreException {

    Element theDevice = ObjectModel.getDevice(deviceElem);

    String foobarLocal = getName();

    try {   //try/catch: if capability exists then do what follows

      Element locationValue = theDevice;

      StringTokenizer capLoc = new StringTokenizer(_capabilityLocation, ".");

      while (capLoc.hasMoreTokens()) {
        locationValue = locationValue.getChild(capLoc.nextToken());
      }

      if (_method != null) {

        if (_method.equals("is")) {
          deviceElem.addChild(foobarLocal, locationValue);
        } else {
          String theValToCompare = locationValue.stringValue();

          if (Compare.isMatch(theValToCompare, _method, _value)) {
            deviceElem.addChild(foobarLocal, BooleanElem.TRUE);
          } else {
            // Sends a mismatch into the catch below, so a failed comparison and a missing path
            // both cache the NoSuchElementException element.
            throw new Exception();            // so we go to the false case
          }

        }

      } else {
        deviceElem.addChild(foobarLocal, BooleanElem.TRUE);
      }

    } catch (Exception e) {
      deviceElem.addChild(foobarLocal, ExceptionElem.getNoSuchElementException());
    }

    return deviceElem.getChild(foobarLocal);
  }

  public Capabilities(ListElem args) {

    // A missing second argument leaves _method and _value null. A missing third leaves only _value
    // null.
    try {
      _capabilityLocation = args.getChild(0).stringValue();
      _method = args.getChild(1).stringValue();
      _value = args.getChild(2).stringValue();
    } catch (NoSuchElementException e) {
      // method and value are optional
    }

  }

}
