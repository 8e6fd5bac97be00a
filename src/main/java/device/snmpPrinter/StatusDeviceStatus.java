package device.snmpPrinter;

import commands.Command;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.StringElem;

import java.util.Hashtable;

import logging.Severity;
import logging.log;

import util.ObjectModel;
import util.Parameter;

/**
 *  Gets the status of both the printer and supplies.  The quality of the
 *  printer status depends on the support by the device.  As such, both
 *  general prt MIB support and vendor-specific MIB support are considered.
 *  <br><br>
 *  Parameters:
 *   <ul>
 *    <li>device    THIS
 *   </ul>
 */
public class StatusDeviceStatus extends LazyEvalElem
{
  /**
   * Rank of each severity name for isHigherOrEqualPriority. A higher number sorts earlier in the
   * status list, so Ready (2) goes ahead of Error (1), which goes ahead of Warning (0). "Other" is
   * handled there without a lookup.
   */
  private static Hashtable _numericSeverity = new Hashtable();
  static {
    _numericSeverity.put("Warning", new Integer(0));
    _numericSeverity.put("Error", new Integer(1));
    _numericSeverity.put("Ready", new Integer(2));
  }

  /**
   * Shared message templates. addStatusItem clones one before setting locationId, but when no
   * supply name is found it adds the template itself to the list.
   */
  private static Element _supplyLow = new MapElem();
  private static Element _supplyEmpty = new MapElem();
  static {
    _supplyLow.addChild("messageId", new StringElem("Supply Low"));
    _supplyLow.addChild("locationId", new StringElem(""));
    _supplyLow.addChild("severity", new StringElem("Warning"));
    _supplyLow.addChild("_time", new IntegerElem(0));
    _supplyEmpty.addChild("messageId", new StringElem("Supply Empty"));
    _supplyEmpty.addChild("locationId", new StringElem(""));
    _supplyEmpty.addChild("severity", new StringElem("Error"));
    _supplyEmpty.addChild("_time", new IntegerElem(0));
  }

  /**
   * Builds the status list ordered highest priority first. It is never returned empty: if nothing
   * can be read, it holds a single Unknown/Other entry.
   */
  public Element eval(Element obj, ListElem args)
  {
    Element device = ObjectModel.getDevice(obj);

    // create a command using the device
    Command cmd = (Command) ObjectStore.callMethod("commands", "newCommand",
      new ListElem().add("Snmp.Request.Read"));
    // The four alert columns are read back per row as "prtAlertTable.<i>.<column>" after the
    // response is standardized.
    cmd.setAttribute("prtAlertTable.prtAlertSeverityLevel", null);
    cmd.setAttribute("prtAlertTable.prtAlertCode", null);
    cmd.setAttribute("prtAlertTable.prtAlertDescription", null);
    cmd.setAttribute("prtAlertTable.prtAlertTime", null);

    // send the command
    Element response = null;
    if ((ObjectStore.instanceOf(device, "SnmpPrinterHpLaserJet5")) ||
        (ObjectStore.instanceOf(device, "SnmpPrinterXeroxDocuPrintN17")))
    // these printers get the request split up
    response = SnmpParse.splitRequest(new ListElem().add(device).add(cmd));
    // using standard request on other printers
    else response = (Element) ObjectStore.callMethod("commands",
      "sendCommandWithRetries", new ListElem().add(device).add(cmd)
      .add(Parameter.get("commands.snmp.retries", 1)));
    if (log.isLoggingEnabled(Severity.INFORMATION, "objectModel.read"))
    log.write("objectModel.read", Severity.INFORMATION, response.print(
      "StatusDeviceStatus.eval() response"));
    // This runs before the count and row paths below are read, and again after the gdStatusDisplay
    // fallback.
    SnmpParse.snmpStandardizeResponseData(response);

    // use the alertTable to get device status
    Element deviceStatus = new ListElem();
    try {
      int n; // number of local strings to process
      try {
        // If the alert table gives no count, gdStatusDisplay is tried and treated as a single row
        // 0.
        n = (response.getChild("prtAlertTable.count")).intValue();
      } catch (NoSuchElementException e1) {
        // if that fails try gdStatusDisplay
        Command cmd2 = (Command) ObjectStore.callMethod("commands",
          "newCommand", new ListElem().add("Snmp.Request.Read"));
        cmd2.setAttribute("gdStatusDisplay", null);
        response = (Element) ObjectStore.callMethod("commands", "sendCommand",
          new ListElem().add(device).add(cmd2));
        if (log.isLoggingEnabled(Severity.INFORMATION, "objectModel.read"))
        log.write("objectModel.read", Severity.INFORMATION, response.print(
          "StatusDeviceStatus.eval() response"));
        SnmpParse.snmpStandardizeResponseData(response);
        Element tempStr = response.getChild("gdStatusDisplay");
        // A NullElem reply counts as missing, so control drops to the Unknown entry in the outer
        // catch.
        if (tempStr instanceof NullElem) throw new NoSuchElementException();
        n = 1; // only one value to process
        // The display text is stored as row 0's description so the loop treats it like an alert
        // row. With no other columns present, severity is left out and _time becomes 0.
        response.addChild("prtAlertTable.0.prtAlertDescription", tempStr);
      }

      for (int i=0; i<n; i++) {
        Element newStatus = new MapElem();
        // will use the first thing we find to represent the error
        try {
          // first try getting via prtAlertDescription
          Element str = response.getChild(
            "prtAlertTable." + i + ".prtAlertDescription");
          // Blank or all-hex descriptions fall back to prtAlertCode. For example, "1F" parses as
          // hex and is replaced. "FFFFFFFF" overflows int, so parseInt throws and the text is
          // kept.
          if ( str.stringValue().trim().length() == 0 ) // empty string
            throw new NoSuchElementException();
          try {
            Integer.parseInt(str.stringValue(), 16); // ignore anything
            // that is all hex
            throw new NoSuchElementException();
          } catch (NumberFormatException ee) {
          newStatus.addChild("messageId", str);
          }
        } catch (NoSuchElementException e2) {
          // then try using the alert code
          try {
            newStatus.addChild("messageId", response.getChild(
              "prtAlertTable." + i + ".prtAlertCode"));
          } catch (Exception e3) {
            // With neither a description nor a code the row is dropped, so deviceStatus can end up
            // with fewer than n entries.
            continue; // ignore if we cannot get a message
          }
        }
        // get status's severity information
        try {
          // A missing severity leaves the key out, and isHigherOrEqualPriority then treats the
          // entry as "Other".
          newStatus.addChild("severity", response.getChild(
            "prtAlertTable." + i + ".prtAlertSeverityLevel"));
        } catch (Exception e4) {
          // assume other severity
        }
        // try to get time that the prtAlert was generated
        try {
          newStatus.addChild("_time", response.getChild(
            "prtAlertTable." + i + ".prtAlertTime"));
        } catch (NoSuchElementException e4) {
          // assume start time
          newStatus.addChild("_time", new IntegerElem(0));
        }
        addByPriority(deviceStatus, newStatus);
      }
      // see if we should be looking for supply problems too
      try {
        // Supply items are added only when capabilities.supplyStatus is present and true. A
        // missing key anywhere in this call lands in the empty catch.
        if (device.getChild("capabilities").getChild("supplyStatus").
          booleanValue()) addSupplyStatusItems(device, deviceStatus);
      } catch (NoSuchElementException e5) {}
      // add 'Ready' to deviceStatus if no alerts were reported
      if (n == 0) {
        // The Ready entry is added only when the table reported zero rows. It goes in at the
        // front, ahead of any supply items, without a priority comparison.
        Element readyStatus = new MapElem();
        readyStatus.addChild("messageId", new StringElem("Ready"));
        readyStatus.addChild("severity", new StringElem("Ready"));
        deviceStatus.addChild(0, readyStatus);
      }
    // make sure there is always something added to deviceStatus
      if (deviceStatus.getNumChildren() == 0) // normal response is 1
        throw new NoSuchElementException();     // or further items
    } catch (NoSuchElementException e6) {
      // if there are no fields set, at least put something in...
      Element unknownStatus = new MapElem();
      // This is reached when there is no count and no gdStatusDisplay, or when every row was
      // dropped and no supply item was added.
      unknownStatus.addChild("messageId", new StringElem("Unknown"));
      unknownStatus.addChild("severity", new StringElem("Other"));
      deviceStatus.addChild("0", unknownStatus);
    }

    return deviceStatus;
  }

  /**
   * The threshold is the device's supplyPercentage, clamped to 0..100. With 40, a supply at 0
   * gives Supply Empty, one at 35 gives Supply Low, and one at 41 gives nothing. A missing
   * status.supplyStatus or supplyPercentage throws before anything is added.
   */
  private void addSupplyStatusItems(Element device, Element deviceStatus)
  {
    Element supplyStatus = (device.getChild("status")).getChild("supplyStatus");
    int printerSupplyLowWarning = (device.getChild("supplyPercentage")).intValue();
    if (printerSupplyLowWarning > 100) printerSupplyLowWarning = 100;
    else if (printerSupplyLowWarning < 0) printerSupplyLowWarning = 0;

    ElementIterator iter = supplyStatus.iterator();
    while (iter.hasNext()) {
      String id = iter.nextName();
      try {
        // A supply without percentFull is skipped on its own; the other supplies are still
        // checked.
        Element supply = iter.next();
        int percentFull = (supply.getChild("percentFull")).intValue();
        if (percentFull == 0) {
          addStatusItem(device, deviceStatus, id, _supplyEmpty);
        } else if (percentFull <= printerSupplyLowWarning) {
          addStatusItem(device, deviceStatus, id, _supplyLow);
        }
      } catch (core.NoSuchElementException e) {
        // assume level is greater than desired or is not supported
      }
    }
  }

  /**
   * The supply's display name comes from configuration.supplies.id.<supplyId>.name and becomes
   * locationId on a clone of the template.
   */
  private void addStatusItem(Element device, Element deviceStatus,
    String supplyId, Element templateMessage)
  {
    // just use the template as a fallback
    Element message = templateMessage;
    try {
      Element supplyName = (((device.getChild("configuration")).
        getChild("supplies")).getChild("id")).getChild(supplyId);
      Element supplyNameStr = supplyName.getChild("name");
      message = (Element) templateMessage.clone();
      message.addChild("locationId", supplyNameStr);
    } catch (core.NoSuchElementException e) {
      // ignore - in that case we must use the default messages
    }
    // ok, we will add it only if a similar supply message does not already
    // exist
    if (!findStatusItem(deviceStatus, message)) {
      addByPriority(deviceStatus, message);
    }
  }

  /**
   * Two messages match when both messageId and locationId are equal, ignoring case.
   */
  private boolean findStatusItem(Element deviceStatus, Element message)
  {
    boolean foundStatus = false;
    int n = deviceStatus.getNumChildren();
    for (int i=0; i<n; i++) {
      Element status = deviceStatus.getChild(i);
      if ( status.getChild("messageId").stringValue().
          equalsIgnoreCase(message.getChild("messageId").stringValue()) &&
            status.getChild("locationId").stringValue().
          equalsIgnoreCase(message.getChild("locationId").stringValue())
      ) {
        foundStatus = true;
        break;
      }
    }
    return foundStatus;
  }

  /**
   * The new message goes before the first entry it ties or beats, so the list stays sorted
   * descending. Among equal entries the latest insertion comes first. For example, a new Warning
   * with an equal time goes ahead of an existing Warning.
   */
  private void addByPriority(Element deviceStatus, Element newMessage)
  {
    // find the first message that this message has higher or equal priority
    // than, and insert it at the position of that message
    int n = deviceStatus.getNumChildren();
    int i = 0;
    for (i=0; i<n; i++) {
      if (isHigherOrEqualPriority(newMessage, deviceStatus.getChild(i))) break;
    }
    deviceStatus.addChild(i, newMessage);
  }

  private boolean isHigherOrEqualPriority(Element newMessage,
    Element testMessage)
  {
    // check severity levels first

    String newSeverity;
    try {
      newSeverity = (newMessage.getChild("severity")).stringValue();
    } catch (NoSuchElementException e) {newSeverity = "Other";}
    String testSeverity;
    try {
      testSeverity = testMessage.getChild("severity").stringValue();
    } catch (NoSuchElementException e) {testSeverity = "Other";}

    int priorityDiff = 0;
    // If either side is "Other", the difference stays 0 and the order falls to _time. For example,
    // new Error against Warning gives 1 - 0 = 1, so the new message goes first.
    if (!(newSeverity.equals("Other") || testSeverity.equals("Other"))) {
      // compare, if possible
      priorityDiff = ((Integer) _numericSeverity.get(newSeverity)).intValue() -
        ((Integer) _numericSeverity.get(testSeverity)).intValue();
    }

    if (priorityDiff < 0) return false;
    else if (priorityDiff > 0) return true;
    else {
      // check time to help select relative priority
      long newTime = newMessage.getChild("_time").intValue() & 0xFFFFFFFFL;
      long testTime = testMessage.getChild("_time").intValue() & 0xFFFFFFFFL;
      long timeDiff = newTime - testTime; // can be negative
      if (timeDiff < 0) return false;
      else return true;
    }
  }
}
