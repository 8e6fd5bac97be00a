package device.snmpPrinter;

import commands.Command;

import core.Element;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import logging.Severity;
import logging.log;

import util.ObjectModel;
import util.Parameter;

/**
 *  Returns supply status information.  This includes supply capacity
 *  information and the units in which it is measured.  Also included
 *  is the percentage remaining.  The result is stored in a per-supply
 *  object that is returned.
 *  </br></br>
 *
 *  Parameters:
 *   <ul>
 *    <li>device    THIS
 *   </ul>
 */
public class SupplyStatus extends LazyEvalElem
{
  /**
   * Shared bounds that percentFull is clamped to.
   */
  private static IntegerElem _EMPTY = new IntegerElem(0);
  private static IntegerElem _FULL  = new IntegerElem(100);
  private static StringElem  _UNKNOWN = new StringElem("Unknown");

  /**
   * Returns a map keyed "1".."n" (1-based). An entry may be empty or lack percentFull.
   */
  public Element eval(Element obj, ListElem args)
  {
    Element device = ObjectModel.getDevice(obj);

    // create a command using the device
    Command cmd = (Command) ObjectStore.callMethod("commands", "newCommand",
      new ListElem().add("Snmp.Request.Read"));

    // Create the attributes with blank values. These will be
    // filled in by the sendCommandWithRetries basecommand.
    cmd.setAttribute("prtMarkerSuppliesTable.prtMarkerSuppliesSupplyUnit",
      null);
    cmd.setAttribute("prtMarkerSuppliesTable.prtMarkerSuppliesMaxCapacity",
      null);
    cmd.setAttribute("prtMarkerSuppliesTable.prtMarkerSuppliesLevel", null);

    // send the command
    Element response = (Element) ObjectStore.callMethod("commands",
      "sendCommandWithRetries", new ListElem().add(device).add(cmd)
      .add(Parameter.get("commands.snmp.retries", 1)));
    if (log.isLoggingEnabled(Severity.INFORMATION, "objectModel.read"))
    log.write("objectModel.read", Severity.INFORMATION, response.print(
      "SupplyStatus.eval() response"));

    SnmpParse.snmpStandardizeResponseData(response);

    // These will add the fields to the Supplies object
    MapElem supplies = new MapElem();

    try {
      // A missing count yields an empty map. A row missing its max capacity also ends the loop,
      // keeping the rows already added.
      int n = (response.getChild("prtMarkerSuppliesTable.count")).intValue();
      for (int i=0; i<n; i++) {
        Element supplyStatus = new MapElem();
        Element capacity = response.getChild(
          "prtMarkerSuppliesTable." + i + ".prtMarkerSuppliesMaxCapacity");
        // A value less than zero means not able to determine
        // so we will assume no way to make a measurement
        if (capacity.intValue() < 0) capacity = null;
        if (capacity != null) {
          supplyStatus.addChild("capacity", capacity);
          try {
            Element capacityUnits = response.getChild(
              "prtMarkerSuppliesTable." + i + ".prtMarkerSuppliesSupplyUnit");
            // Put in a unit
            supplyStatus.addChild("capacityUnits", capacityUnits);
          } catch (ObjectStoreException e) {
            // Didn't get MarkerSuppliesSupplyUnit for some reason
            supplyStatus.addChild("capacityUnits", _UNKNOWN);
          }
          try {
            // warning, exception thrown if not found. That's ok for this.
            Element percentFull = null;
            Element level = response.getChild(
              "prtMarkerSuppliesTable." + i + ".prtMarkerSuppliesLevel");
            // A value less than zero means not able to
            // determine so we will assume no way to make a measurement
            if (level.intValue() >= 0) {
              double dLevel = level.intValue();
              double dCapacity = capacity.intValue();
              // The percentage is rounded half up: level 37 of capacity 120 gives 30.83 + 0.5, so
              // 31. With capacity 0, a positive level gives Infinity, cast to Integer.MAX_VALUE
              // and clamped to 100, while level 0 gives NaN, cast to 0.
              percentFull = new IntegerElem((int)((dLevel / dCapacity * 100.0) +
                0.5)); // compute the percentage
            }

            if (percentFull != null) {
              // A level above capacity is clamped to 100.
              if (percentFull.intValue() < 0)
                percentFull = _EMPTY;
              else if (percentFull.intValue() > 100)
                percentFull = _FULL;
              supplyStatus.addChild("percentFull", percentFull);
            }
          } catch (ObjectStoreException e2) {
            // this is ok.  There's just no percentage full
          }
        }
        supplies.addChild(String.valueOf(i + 1), supplyStatus);
      }
    } catch (NoSuchElementException e4) {}

    return supplies;
  }
}
