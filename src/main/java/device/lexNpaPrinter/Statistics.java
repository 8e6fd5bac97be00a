package device.lexNpaPrinter;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

/**
 * This class implements the Lexmark-Npa statistics rule.
 */
public class Statistics extends LazyEvalElem
{
  /**
   * This method implements the eval() method of the Statistics
   * rule for the Lexmark Npa printer.
   *
   * This method retrieves the values for the Statistics rule by
   * sending a Lexmark Npa DeviceStatus.Statistics request.  It parses
   * the response and maps each returned value by its type.
   *
   * @param srcpath the path of this object
   * @param params unused
   * @return the element object representing this object
   */
  public Element eval(Element srcpath, ListElem params)
  {
    // Created before the try so that a failure still returns a map, holding whatever entries were
    // added before the error (possibly none).
    Element tempvalue = new MapElem();

    try
    {
      // ----------------------------------------------------------------------
      // Retrieve the device handle from the object model
      // ----------------------------------------------------------------------
      Element device = ObjectModel.getDevice(srcpath);

      // ----------------------------------------------------------------------
      // Create the request object
      // ----------------------------------------------------------------------
      Element cmd = ObjectStore.callMethod("commands", "newCommand",
        new ListElem().add("Npa.Request.DeviceStatus.Statistics"));

      // The response carries a count under "number" and one indexed pair per statistic. For
      // example, number 2 yields "0.type"/"0.value" and "1.type"/"1.value".
      Element response =
        ObjectStore.callMethod("commands", "sendCommand",
        new ListElem().add(device).add(cmd));

      // ----------------------------------------------------------------------
      // Parse all the values from the response and add them to the
      // statistics object
      // ----------------------------------------------------------------------
      int numStatObjects = response.getChild("number").intValue();
      int i;

      // Each value is stored under its own type string, so the device's type names become the keys
      // of the result map.
      for (i = 0; i < numStatObjects; i++)
      {
        // --------------------------------------------------------------------
        // Parse the stat object type
        // --------------------------------------------------------------------
        String type = response.getChild(String.valueOf(i) + ".type").stringValue();

        // --------------------------------------------------------------------
        // Map by type
        // --------------------------------------------------------------------
        tempvalue.addChild(response.getChild(String.valueOf(i) + ".value"), type);
      }
    }
    catch (CommunicationException ex)
    {
      // --------------------------------------------------------------------
      // Rethrow communication exception so that rule framework can handle it
      // --------------------------------------------------------------------
      throw ex;
    }
    catch (Exception ex)
    {
      // ----------------------------------------------------------------------
      // Log error
      // ----------------------------------------------------------------------
      ObjectModel.logWithDevice(srcpath, "objectModel", Severity.ERROR,
        "Statistics.eval()", ex);
    }

    return tempvalue;
  }
}
