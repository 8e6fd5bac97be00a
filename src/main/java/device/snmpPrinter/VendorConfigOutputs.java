package device.snmpPrinter;

import commands.Command;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.ObjectStore;
import core.StringElem;

import device.NameIdMap;

import logging.Severity;
import logging.log;

import util.ObjectModel;
import util.Parameter;

/**
 *  Vendor specific output configuration information is gathered, if it
 *  is supported.  Generic SNMP attributes are used if no vendor
 *  name is given.
 *  </br></br>
 *
 *  Parameters:
 *   <ul>
 *    <li>device    THIS
 *    <li>args      String representing the vendor name.  The only
 *                  supported value is "qms".
 *   </ul>
 */
public class VendorConfigOutputs extends LazyEvalElem
{
  private static StringElem _UNKNOWN = new StringElem("Unknown");
  /**
   * Set once from the constructor's first argument. If it stays null, eval defers to the generic
   * ConfigOutputs.
   */
  private String _vendorName = null;

  public Element eval(Element obj, ListElem args)
  {
    if (_vendorName == null)
      return ((new ConfigOutputs(new ListElem())).eval(obj, args));
    else if ("qms".equals (_vendorName))
      return requestQmsOutputs(obj, args);
    else throw new NotSupportedException(
      "Unable to Query Output Attributes for vendor: " + _vendorName);
  }

  private Element requestQmsOutputs(Element obj, Element args)
  {
    Element device = ObjectModel.getDevice(obj);

    // create a command using the device
    Command cmd = (Command) ObjectStore.callMethod("commands", "newCommand",
      new ListElem().add("Snmp.Request.Read"));

    // Create the attributes with blank values. These will be
    // filled in by the sendCommandWithRetries basecommand.
    cmd.setAttribute("qmsPtrBinTable", null);

    // send the command
    Element response = (Element) ObjectStore.callMethod("commands",
      "sendCommandWithRetries", new ListElem().add(device).add(cmd)
      .add(Parameter.get("commands.snmp.retries", 1)));
    if (log.isLoggingEnabled(Severity.INFORMATION, "objectModel.read"))
    log.write("objectModel.read", Severity.INFORMATION, response.print(
      "VendorConfigOutputs.eval() response"));

    SnmpParse.snmpStandardizeResponseData(response);

    // construct the outputs (as an array of arrays...)
    Element id;
    Element binName;
    MapElem outputs = new MapElem();
    MapElem name = new MapElem();
    MapElem idItself = new MapElem();
    // Next, add the fields to the outputs object in the correct order
    outputs.addChild("name", name);
    outputs.addChild("id", idItself);

    try {
      // Only rows typed "Output" become entries. A missing count leaves outputs with just its
      // empty name and id maps, and a row with no type ends the loop.
      int n = (response.getChild("qmsPtrBinTable.count")).intValue();
      for (int i=0; i<n; i++) {
        if ("Output".equals((response.getChild(
            "qmsPtrBinTable." + i + ".qmsPrtBinType")).stringValue()))
        {
          try { // are we able to use the bin ID
            id = response.getChild("qmsPtrBinTable." + i + ".qmsPrtBinId");
            if (id.stringValue().trim().length() == 0) { // empty string
              throw new NoSuchElementException();
            }
          } catch (NoSuchElementException e1) { // nothing in id field
            // The fallback id is the 1-based position among all bin rows, not only outputs. For
            // example, the fifth row gets "5" even if it is the second output.
            id = new StringElem(String.valueOf(i + 1));
          }
          try { // are we able to use the bin name
            binName = response.getChild("qmsPtrBinTable." + i + ".qmsPrtBinName");
            if (binName.stringValue().trim().length() == 0) { // empty string
              throw new NoSuchElementException();
            }
          } catch (NoSuchElementException e1) { // nothing in name field
            // Without a usable name, the bin is named by its id.
            binName = id;
          }

          MapElem output = new MapElem();
          output.addChild("id", id);
          output.addChild("name", binName);

          // get form size information
          try {
            Element paperSize = response.getChild(
              "qmsPtrBinTable." + i + ".qmsPrtBinPaper");
            output.addChild("formSize", paperSize);
          } catch (Exception e) {
            // assume unknown if error getting paper
            output.addChild("formSize", _UNKNOWN);
          }

          NameIdMap.addItem(outputs, output);
        }
      }
    } catch (NoSuchElementException e4) {
      // do nothing
    }

    // The result is stored on obj as outputs as well as returned.
    obj.addChild("outputs", outputs);
    return outputs;
  }

  public VendorConfigOutputs (ListElem args)
  {
    try {
      // A missing first argument leaves _vendorName null, which selects the generic path.
      _vendorName = (args.getChild(0)).stringValue();
    } catch (NoSuchElementException e) { }
  }
}
