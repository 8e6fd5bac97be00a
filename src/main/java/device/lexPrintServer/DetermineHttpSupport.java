/*
 * Sets the HTTP capability on the element, under this operation's name, and returns it. When
 * _httpSupported is true, _httpConfigSupported picks the Ver2 capabilities or the basic ones.
 * Devices that are instances of LexMarkNetS get the basic ones even when _httpSupported is false.
 * All other devices, and any failure, get a NoSuchElementException element.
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
 * Determine whether a device supports HTTP.
**/
public class DetermineHttpSupport extends OperationElem {
  
  public Element eval(Element element, ListElem args) {
   
    Element device = ObjectModel.getDevice(element);
    String cap = getName();
    
    try {
      if (true == device.getChild("configuration").getChild("_httpSupported").booleanValue()) {
        Element capability;
        // If this second flag is missing, the exception goes to the outer catch, so the device
        // counts as unsupported even though _httpSupported was true.
        if (true == device.getChild("configuration").getChild("_httpConfigSupported").booleanValue()) {
          capability = ObjectStore.instantiate("LexMarkNetHttpCapabilitiesVer2", null);
        } else {
          capability = ObjectStore.instantiate("LexMarkNetHttpCapabilities", null);
        }
        element.addChild(cap, capability);
      } else if (ObjectStore.instanceOf(device, "LexMarkNetS")) {
        element.addChild(cap, ObjectStore.instantiate("LexMarkNetHttpCapabilities", null));
      } else {
        element.addChild(cap, ExceptionElem.getNoSuchElementException());
      }
    } catch (Exception e) {
      ObjectModel.logWithDevice(device, "device.refine", Severity.INFORMATION,
                                "Unable to determine HTTP support.", e);
      element.addChild(cap, ExceptionElem.getNoSuchElementException());
    }
    
    return element.getChild(cap);
  }
}
