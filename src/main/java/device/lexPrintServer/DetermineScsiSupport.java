/*
 * Sets three device slots together: the configuration's scsiSettings, persistOptraImageAddress,
 * and the remote operator panel's pushButton. An attached Macon selects Ver3 SCSI settings with
 * both other slots unsupported. Otherwise, SCSI support with scanner status selects Ver2 plus the
 * OptraImage address and push button. SCSI support without scanner status selects the basic
 * settings with both slots unsupported. No SCSI support, or any failure, marks all three
 * unsupported. The result is looked up on the object under this operation's name.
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
 * This class determines whether a device supports SCSI
 * and the exact SCSI support it has.
**/
public class DetermineScsiSupport extends OperationElem {
  
  public Element eval(Element object, ListElem args) {
    boolean maconAttached = false;
    Element device = ObjectModel.getDevice(object);
    
    try {
      try {
        // A missing _maconAttached flag leaves this false, so the SCSI flags decide.
        maconAttached = device.getChild("configuration").getChild("_maconAttached").booleanValue();
      } catch (NoSuchElementException nsee) {}
      
      if (maconAttached) {
        Element scsiSettings = ObjectStore.instantiate("LexMarkNetScsiCapabilitiesVer3", null);
        device.getChild("configuration").addChild("scsiSettings", scsiSettings);
        device.addChild("persistOptraImageAddress", ExceptionElem.getNoSuchElementException());
        device.getChild("remoteOpPanel").addChild("pushButton", ExceptionElem.getNoSuchElementException());       
      } else {
        // If the device supports SCSI, set the sub-capabilities to reflect that.
        if (device.getChild("configuration").getChild("_scsiSupported").booleanValue()) {
          Element scsiSettings;

          // scanner status query support
          try {
            // A missing scanner-status flag is caught just below and treated the same as false.
            if (true == device.getChild("configuration").getChild("_scannerStatusSupported").booleanValue()) {
              scsiSettings = ObjectStore.instantiate("LexMarkNetScsiCapabilitiesVer2", null);
              device.addChild("persistOptraImageAddress", new PersistOptraImageAddress());
              device.getChild("remoteOpPanel").addChild("pushButton", new OptraImagePushButton());
            } else {
              scsiSettings = ObjectStore.instantiate("LexMarkNetScsiCapabilities", null);
              device.addChild("persistOptraImageAddress", ExceptionElem.getNoSuchElementException());
              device.getChild("remoteOpPanel").addChild("pushButton", ExceptionElem.getNoSuchElementException());
            }
          } catch (NoSuchElementException nsee) {
            // This fallback matches the false branch above, so a missing flag and a false flag
            // behave alike.
            scsiSettings = ObjectStore.instantiate("LexMarkNetScsiCapabilities", null);
            device.addChild("persistOptraImageAddress", ExceptionElem.getNoSuchElementException());
            device.getChild("remoteOpPanel").addChild("pushButton", ExceptionElem.getNoSuchElementException());
          }
          // final data structure assignment
          device.getChild("configuration").addChild("scsiSettings", scsiSettings);
        } else {
          // default SCSI cap to be invalid
          device.getChild("configuration").addChild("scsiSettings", ExceptionElem.getNoSuchElementException());
          // All three slots are written on every path, so later lookups never find one slot stale
          // from an earlier refine.
          device.addChild("persistOptraImageAddress", ExceptionElem.getNoSuchElementException());
          device.getChild("remoteOpPanel").addChild("pushButton", ExceptionElem.getNoSuchElementException());
        }
      }
    } catch (Exception e) {
      // A missing _scsiSupported flag or a failed instantiation ends here. The failure is logged
      // and all three slots are written as unsupported.
      ObjectModel.logWithDevice(device, "device.refine", Severity.INFORMATION,
                                        "Unable to determine SCSI support.", e);
      device.getChild("configuration").addChild("scsiSettings", ExceptionElem.getNoSuchElementException());
      device.addChild("persistOptraImageAddress", ExceptionElem.getNoSuchElementException());
      device.getChild("remoteOpPanel").addChild("pushButton", ExceptionElem.getNoSuchElementException());
    }
    // The capability value comes from the object's own lookup; this method's work is the device
    // changes.
    return object.getChild(getName(), args);
  }
}
