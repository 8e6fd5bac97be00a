package device.lexNpaPrinter;

import core.Element;
import core.ElementIterator;
import core.ExceptionElem;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;

import logging.Severity;

import util.ObjectModel;

/**
 * Returns the supply status information object.
 */
public class SupplyStatus extends LazyEvalElem
{
  /**
   * Evaluates the object
   * @param path object path
   * @param params method parameters
   * @return object element
   */
  public Element eval(Element path, ListElem params)
  {
    Element device = ObjectModel.getDevice(path);
    Element tempstatus = null;

    // get the supply status type
    String compType = path.getChild("_supplyStatusType").stringValue();

    // device has no supplies
    if (compType.equals("None"))
    {
      // "None" sends no request and goes straight to the placeholder.
      tempstatus = ExceptionElem.getNoSuchElementException();
    }
    else
    {
      // The status type is appended to the command name. For example, "X" gives
      // "Npa.Request.LexmarkExtension.SupplyStatus.X".
      Element cmd = ObjectStore.callMethod("commands", "newCommand",
        new ListElem().add(new StringBuffer("Npa.Request.LexmarkExtension.SupplyStatus")
        .append(".").append(compType).toString()));

      Element response = ObjectStore.callMethod("commands", "sendCommand",
        new ListElem().add(device).add(cmd));

      try
      {
        tempstatus = response.getChild("supplyStatus");
        // Because filtering runs inside this try, a device without configuration supplies ids also
        // ends up with the placeholder.
        tempstatus = filterSupplyObjects(device, tempstatus);
      }
      catch (NoSuchElementException ex)
      {
        tempstatus = ExceptionElem.getNoSuchElementException();
      }
    }

    // Add object to status element if the object is registered
    try
    {
      // The placeholder is published here too, when registered, before the throw below.
      if (device.getChild("_registeredEvents").getChild("supplyStatus").booleanValue())
      {
        path.addChild("supplyStatus", tempstatus);
      }
    }
    catch(NoSuchElementException e)
    {
    }

    if (tempstatus instanceof ExceptionElem)
    {
      throw new NoSuchElementException();
    }

    return tempstatus;
  }

  /**
   * This function is used to remove supply objects that are not
   * configured for host display.
   *
   * @param device The device whose supply objects are being filtered.
   * @param supplyObjects A reference to the list of objects that are being filtered.
   * @return a filtered copy of the supply objects
   */
  private Element filterSupplyObjects(Element device, Element supplyObjects)
  {
    // backup the supplies object
    Element tempSuppliesObj = (Element) supplyObjects.clone();

    ElementIterator it;
    Element supplies = device.getChild("configuration").getChild("supplies").getChild("id");

    // iterate through the supplies list object
    for (it = supplyObjects.iterator(); it.hasNext(); )
    {
      String supplyId = it.nextName();    
      boolean configuredForHostDisplay = true;

      try
      {
        // A supply with no configuration entry or no "_hostDisplay" flag is kept.
        configuredForHostDisplay = supplies.getChild(supplyId)
          .getChild("_hostDisplay").booleanValue();
      }
      catch (NoSuchElementException ex)
      {
        // if it can't find the object, then dont filter the supply object
      }
      
      if (!configuredForHostDisplay)
      {
        ObjectModel.logWithDevice(device, "objectModel", Severity.WARNING,
          new StringBuffer("Filtering supply status, installed ID=").append(supplyId).toString());
        tempSuppliesObj.removeChild(supplyId);
      }

      // get the next supply object
      it.next();
    }

    // return the filtered copy of the supplies object
    return tempSuppliesObj;
  }
}
