package device;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;

import util.ObjectModel;

public class AppleTalkNamingMacro extends OperationElem {

  public Element eval(Element deviceContext, ListElem args)
      throws ObjectStoreException {

    Element thePrinter = ObjectModel.getDevice(deviceContext);

    Element appleTalkName = null;

    int familyId = thePrinter.getChild("familyId").intValue();

    //find appleTalk name from printer

    if ((familyId & 0xFFFF0000) == 0xFF000000) {

      // Name is stored in the printer's own port configuration

      Element ports = thePrinter.getChild("ports");

      // integratedPort1 is tried first and parallelPort1 second. If both fail, a warning is logged
      // and the name stays null.
      try {
        appleTalkName = ports.getChild("integratedPort1").getChild("configuration")
            .getChild("appleTalk").getChild("name");

      } catch (NoSuchElementException e) {
        // We may have a parallel port where the AppleTalk configuration is stored.
        // Don't want operation failed here
        try {
          appleTalkName = ports.getChild("parallelPort1").getChild("configuration")
              .getChild("appleTalk").getChild("name");
        } catch (NoSuchElementException e2) {
          ObjectModel.logWithDevice(thePrinter, "objectModel", Severity.WARNING,
              "Unable to get AppleTalk name for this device.", e2);
        }
      }

    } else if ((familyId & 0xFFFF0000) == 0x00000000) {

      // Name is stored in the port of the print server the printer is connected through

      Element pServ = thePrinter.getChild("_printServerWeAreTalkingThrough");

      if (pServ != null) {

        String pServPort = "";

        // If there is no connection entry, the port name stays blank.
        try {

          pServPort = thePrinter.getChild("connectedDevices").getChild(pServ.getName()).getChild("connectedToPrintServerVia").stringValue();

        } catch (NoSuchElementException e) {

          // pServPort may still be blank

        }

        try {

          // Failures here are logged against the print server, not the printer, and the name stays
          // null.
          appleTalkName = pServ.getChild("ports").getChild(
                pServPort).getChild("configuration").getChild("appleTalk").getChild("name");

        } catch (ObjectStoreException ose) {

          ObjectModel.logWithDevice(pServ, "objectModel", Severity.WARNING,
              (new StringBuffer()).append(
              "Unable to get AppleTalk name for port ").append(
              pServPort).toString(), ose);

        }

      }

    }

    // Null means no source gave a name. The exception tells the caller not to use an
    // AppleTalk-based name.
    if (appleTalkName == null) {
      throw new NoSuchElementException("Do not use AppleTalk-based name.");
    }

    return appleTalkName;
  }

}
