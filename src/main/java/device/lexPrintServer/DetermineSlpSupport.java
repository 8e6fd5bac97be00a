/*
 * Sets the SLP capability on the element, under this operation's name, and returns it. The
 * capability is a new LexMarkNetSlpCapabilities object when the device's getVariable call returns
 * an adapter.slpEnabled entry. Otherwise it is a NoSuchElementException element.
 */
package device.lexPrintServer;

import core.Element;
import core.ExceptionElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.OperationElem;

import logging.Severity;

import util.ObjectModel;

/** 
 * Determine whether a device supports SLP, and if so, what capabilities.
**/
public class DetermineSlpSupport extends OperationElem {
 
  public Element eval(Element element, ListElem args) {
    
    Element device = ObjectModel.getDevice(element);
    String cap = getName();
    
    try {
        String slpEnabledVar = "adapter.slpEnabled";
        ListElem request = (new ListElem()).add(slpEnabledVar);
        Element response = ObjectStore.callMethod(device, "getVariable", request);
        try {
          // Only the entry's presence is tested, and its value is never read, so a variable
          // holding false still counts as supported.
          response.getChild(slpEnabledVar);
          element.addChild(cap, ObjectStore.instantiate("LexMarkNetSlpCapabilities", null));
        } catch (NoSuchElementException nse) {
          element.addChild(cap, ExceptionElem.getNoSuchElementException());
        }
    } catch (Exception e) {
      // Failures of the getVariable call are logged at information level and recorded as
      // unsupported.
      ObjectModel.logWithDevice(device, "device.refine", Severity.INFORMATION,
                                "Unable to determine SLP support.", e);
      element.addChild(cap, ExceptionElem.getNoSuchElementException());
    }
    
    return element.getChild(cap);
  }
}
