/*
 * Sets the receive-only fax capability on the element, under this operation's name, and returns
 * it. A true _receiveOnlyFaxSupported flag gives a new LexMarkNetReceiveOnlyFaxCapabilities
 * object; anything else gives a NoSuchElementException element.
 */
package device.lexPrintServer;

import core.Element;
import core.ExceptionElem;
import core.ListElem;
import core.ObjectStore;
import core.OperationElem;

import logging.Severity;

import util.ObjectModel;

/**
 * Determine whether a device supports receive only faxing.
**/
public class DetermineReceiveOnlyFaxSupport extends OperationElem {
  
  public Element eval(Element element, ListElem args) {
  
    Element device = ObjectModel.getDevice(element);
    String cap = getName();
    
    try {
      if (true == device.getChild("configuration").getChild("_receiveOnlyFaxSupported").booleanValue()) {
        element.addChild(cap, ObjectStore.instantiate("LexMarkNetReceiveOnlyFaxCapabilities", null));
      } else {
        element.addChild(cap, ExceptionElem.getNoSuchElementException());
      }
    } catch (Exception e) {
     // Any failure, including a missing flag, is logged at information level and recorded as
     // unsupported.
     ObjectModel.logWithDevice(device, "device.refine", Severity.INFORMATION,
                        "Unable to determine Receive-Only Fax support.", e);
      element.addChild(cap, ExceptionElem.getNoSuchElementException());
    }
      
    return element.getChild(cap);
    
  }
}
