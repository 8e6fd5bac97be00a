/*
 * Walks the object's "ports" children and calls discoverAttachments, with the same arguments, on
 * each port whose configuration's _npapStatusAtRefine is exactly "NPAP Active". Ports that fail
 * are skipped, and the null element is returned.
 */
package device.lexPrintServer;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import transport.rules.CommunicationException;

public class DiscoverAttachments extends OperationElem {

  public Element eval(Element object, ListElem args) {

    ElementIterator i = object.getChild("ports").iterator();
    Element element;
    while (i.hasNext()) {
      try {
        element = i.next();
        // Comparing from the literal means a port whose status string is null is simply skipped.
        if ("NPAP Active".equals(element.getChild("configuration").getChild("_npapStatusAtRefine").stringValue())) {
          ObjectStore.callMethod(element, "discoverAttachments", args);
        }
      }
      // a failure on one port does not stop discovery on the others
      catch (NoSuchElementException noSuchElem) {
      }
      catch (NotSupportedException notSupportedException) {
      }
      catch (CommunicationException remoteXmlOpFail) {
      }
      catch (Exception e) {
      }
    }
    return NullElem.getInstance();
  }
}
