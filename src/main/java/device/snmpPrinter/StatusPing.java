package device.snmpPrinter;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

/**
 * Pings the device by requesting the sysDescr.
 */
public class StatusPing extends OperationElem
{
  /**
   * Returns TRUE once a sysDescr reply arrives. A bidiActive device gets a second send and is set
   * bidiInactive only if both fail. Other states get a single attempt.
   */
  public Element eval(Element obj, ListElem args) throws ObjectStoreException
  {
    BooleanElem response = BooleanElem.FALSE;

    String bidiStatus = (obj.getChild("bidiStatus")).stringValue();

    // Create a command with an empty attribute.
    Element command = ObjectStore.callMethod("commands", "newCommand",
      new ListElem().add("Snmp.Request.Read"));
    // This PDU requires only one varbind.
    command.addChild("sysDescr", NullElem.getInstance());

    try {
      ObjectStore.callMethod("commands", "sendCommand",
        new ListElem().add(obj).add(command).add(0));
        response = BooleanElem.TRUE;
        parseSuccessfulResponse(obj, bidiStatus);
    } catch (CommunicationException e) {
      // If the device was active, try one more time before marking it
      // bidiInactive.
      if (bidiStatus.equals("bidiActive")) {
        try {
          ObjectStore.callMethod("commands", "sendCommand",
            new ListElem().add(obj).add(command));
          response = BooleanElem.TRUE;
          parseSuccessfulResponse(obj, bidiStatus);
        } catch (CommunicationException ce2) {
          ObjectModel.logWithDevice(obj, "device.ping", Severity.WARNING,
            "The device has gone bidiInactive.");
          // The status is changed through the device's _setBidiStatus member rather than by
          // editing bidiStatus directly.
          obj.getChild("_setBidiStatus", new ListElem()
            .add("bidiInactive"));
        }
      }
    } catch (ObjectStoreException e3) {
      // ignore; the ping just fails
    }
    return response;
  }

  /**
   * Handles a successful response: rediscovers the device if it was
   * inactive.
   *
   * @param obj the device
   * @param bidiStatus the device's bidiStatus before the ping
   */
  private void parseSuccessfulResponse(Element obj, String bidiStatus)
  {
    // Only a device that was inactive before the ping is rediscovered.
    if (bidiStatus.equals("bidiInactive")) rediscoverDevice(obj);

    return;
  }

  /**
   * Runs the NewDevice rule with the device's discovery parameters.
   * @param obj the device
   */
  private void rediscoverDevice(Element obj)
  {
    try {
      // A failure here is logged and swallowed, so the ping still returns TRUE.
      ObjectStore.callRule("NewDevice", new ListElem()
        .add(obj.getChild("_discoveryParameters")));
    } catch (Exception e) {
      ObjectModel.logWithDevice(obj, "device.ping", Severity.ERROR,
        "rediscoverDevice(): Problem discovering device chain in "+
          "snmpPrinter's StatusPing.", e);
    }
  }
}
