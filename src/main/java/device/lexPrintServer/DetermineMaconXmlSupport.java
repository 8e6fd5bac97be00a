/*
 * Decides Macon support from whether the device has an "XML" address. On support, it writes new
 * Macon SCSI and MFP capability objects into the device configuration's scsiSettings and
 * mfpSettings. Otherwise it writes NoSuchElementException elements there. The result is whatever
 * the element returns for this operation's name with the same arguments.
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
 * This class determines whether a device is attached to a
 * macon and with xml support.
**/
public class DetermineMaconXmlSupport extends OperationElem {
  
  public Element eval(Element object, ListElem args) {
    
    Element device = ObjectModel.getDevice(object);
    
    try {
      // if there is an XML address present, then the device supports Macon
      if (ObjectStore.callMethod(device, "hasAddress", (new ListElem()).add("XML")).booleanValue()) {
        // Both settings are always set together, so the two configuration children never disagree
        // about Macon support.
        Element scsiSettings = ObjectStore.instantiate("LexMarkNetScsiCapabilitiesMacon", null);
        Element mfpSettings = ObjectStore.instantiate("LexMarkNetMaconCapabilities", null);
        device.getChild("configuration").addChild("scsiSettings", scsiSettings);
        device.getChild("configuration").addChild("mfpSettings", mfpSettings);
      } else {
        device.getChild("configuration").addChild("scsiSettings", ExceptionElem.getNoSuchElementException());
        device.getChild("configuration").addChild("mfpSettings", ExceptionElem.getNoSuchElementException());
      }
    } catch (Exception e) {
      // Failures, such as a hasAddress call that throws, are logged and written as unsupported in
      // both settings.
      ObjectModel.logWithDevice(device, "device.refine", Severity.INFORMATION,
                                "Unable to determine Macon support.", e);
      device.getChild("configuration").addChild("scsiSettings", ExceptionElem.getNoSuchElementException());
      device.getChild("configuration").addChild("mfpSettings", ExceptionElem.getNoSuchElementException());
    }
    
    // This operation computes no value itself; its effect is the device changes above.
    return object.getChild(getName(), args);
  }
}
