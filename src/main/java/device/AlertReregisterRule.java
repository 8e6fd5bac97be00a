package device;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

public class AlertReregisterRule extends OperationElem {

  public Element eval(Element ruleContext, ListElem args)
      throws ObjectStoreException {

    // get _alertList.list MapElem
    Element list = ObjectStore.getAttribute("_alertList").getChild("list");

    // Check if the rule was called with the AlertReregister operation.
    // If so, loop through all the alerts, reregistering each one.
    String name = "AlertReregister";
    // With no argument the default name applies, and every entry in the list is refreshed.
    try {
      name = args.getChild(0).stringValue();
    } catch (NoSuchElementException nsee) {
      // This is okay if no arguments given, use "AlertReregister" as default.
    }
    if (name.equals("AlertReregister")) {
      ElementIterator eEmies = list.iterator();
      while (eEmies.hasNext()) {
        refreshEvents(list, eEmies.next());
      }
    // Otherwise just tell the specified device to reregister.
    } else {
      // Only the named entry is refreshed. A name missing from the list propagates
      // NoSuchElementException to the caller.
      refreshEvents(list, list.getChild(name));
    }

    return NullElem.getInstance();

  }

  /**
   * Reregisters all events for the alert for the given device.
   *
   * This implementation will remove devices from the list object if they
   * no longer exist.
   */
  private void refreshEvents(Element list, Element mapElem) {

    String deviceName = mapElem.getChild("name").stringValue();
    try {
      // A NoSuchElementException from the call drops the device from the list, keyed by its name.
      ObjectStore.callMethod(deviceName, "_refreshEvents", new ListElem());
    } catch (NoSuchElementException nsee) {
      list.removeChild(deviceName);
    }

  }

  public AlertReregisterRule() {

    // Schedule the periodic alert reregistration (interval in hours).
    int hours = (ObjectStore.callRule("AlertReregistrationInterval",
        new ListElem())).intValue();
    // Nothing is scheduled unless the interval is positive. Hours become seconds, e.g. 2 hours
    // gives 7200. The schedule result is kept under _scheduledGlobalRules.
    if (hours > 0) {
      ObjectStore.setAttribute("_scheduledGlobalRules", "AlertReregister",
          ObjectStore.callRule("Scheduler.schedule",
          (new ListElem())
              .add("AlertReregister")
              .add((hours * 60 * 60))));
    }

  }

}
