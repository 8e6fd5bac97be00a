package device.lexNpaPrinter;

import core.Element;
import core.ExceptionElem;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

/**
 * Returns the supplies list object.
 */
public class Supplies7 extends LazyEvalElem
{
  /**
   * Evaluates the object
   * @param path object path
   * @param params method parameters
   * @return object element
   */
  public Element eval(Element path, ListElem params)
  {
    Element cmd = null;
    Element response = null;

    try
    {
      Element device = ObjectModel.getDevice(path);

      // build supply status
      cmd = ObjectStore.callMethod("commands", "newCommand",
        new ListElem().add("Npa.Request.DeviceStatus.SuppliesStatus"));

      response = ObjectStore.callMethod("commands", "sendCommand",
        new ListElem().add(device).add(cmd));

      // The response's "number" selects a prepared list on the path. For example, 5 selects
      // "_suppliesList_5".
      int complexcrc = response.getChild("number").intValue();
      // look up our supplies element keyed by the number from the response
      Element supp = path.getChild(new StringBuffer("_suppliesList_")
        .append(complexcrc).toString());
      // A missing list throws, gets logged below, and ends in the placeholder and throw instead.
      path.addChild(supp, getName());

      return supp;
    }
    catch (CommunicationException ex)
    {
      // Rethrow communication exception so that the caller can handle it
      throw ex;
    }
    catch (Exception ex)
    {
      ObjectModel.logWithDevice(path, "objectModel", Severity.ERROR, "Supplies7.eval()", ex);
    }

    // Only reached after a non-communication failure. Success always returns above.
    path.addChild(ExceptionElem.getNoSuchElementException(), getName());
    throw new NoSuchElementException();
  }
}
