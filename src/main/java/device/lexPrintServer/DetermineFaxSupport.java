/*
 * Sets the fax capability on the element, under this operation's name, and returns it. The
 * capability is a new LexMarkNetFaxCapabilities object when the device configuration's
 * _faxSupported flag is true. Otherwise it is a NoSuchElementException element.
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
 * Determine whether a device supports faxing.
**/
public class DetermineFaxSupport extends OperationElem {
  
  public Element eval(Element element, ListElem args) {
  
    Element device = ObjectModel.getDevice(element);
    String cap = getName();
    
    try {
      if (true == device.getChild("configuration").getChild("_faxSupported").booleanValue()) {
        element.addChild(cap, ObjectStore.instantiate("LexMarkNetFaxCapabilities", null));
      } else {
        element.addChild(cap, ExceptionElem.getNoSuchElementException());
      }
    } catch (Exception e) {
     // Any failure, including a missing flag, is logged at information level and treated as
     // unsupported.
     ObjectModel.logWithDevice(device, "device.refine", Severity.INFORMATION,
                        "Unable to determine Send/Receive Fax support.", e);
      element.addChild(cap, ExceptionElem.getNoSuchElementException());
    }
      
    return element.getChild(cap);
    
  }
}
