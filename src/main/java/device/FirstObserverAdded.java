package device;

import core.BooleanElem;
import core.Element;
import core.LatchElem;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

public class FirstObserverAdded extends OperationElem {

  public Element eval(Element devContext, ListElem args) {

    // This is the extended addObserver method for devices.
    // Whenever an observer is added, the tag is registered.
    // Whenever an observer is added, the device is added
    // to local lists if necessary.
    Element tag;
    // If the tag is in the event map, the device joins the ping and alert lists as flagged, and
    // the alert is registered with DeviceAlertHandler.
    try {
      tag = args.getChild(0);
      String tagStr = tag.stringValue();
      Element eventInfo =
          devContext.getChild("_eventHandling").getChild("eventMap").
          getChild(tagStr);
      if (eventInfo.getChild("doStatusPing").booleanValue()) {
        ObjectStore.callMethod("_pingList", "add",
            new ListElem().add(ObjectStore.getName(devContext)));
      }
      if (eventInfo.getChild("doAlertReregister").booleanValue()) {
        ObjectStore.callMethod("_alertList", "add",
            new ListElem().add(ObjectStore.getName(devContext)));
      }
      String regName = eventInfo.getChild("registrationName").stringValue();
      ObjectStore.callMethod(
          "commands", "registerAlert",
          new ListElem().add(devContext).add(regName).
          add("DeviceAlertHandler"));

      if (regName.equals("remoteOffline")) {
        // A remoteOffline registration also puts a fresh latch on the device.
        devContext.addChild("_offlineLatch", new LatchElem());
      }

      // The tag is recorded as registered only after every step above has succeeded.
      devContext.getChild("_registeredEvents").addChild(tagStr,
          BooleanElem.TRUE);
    } catch (NoSuchElementException e) {
        // first argument not a registered event name
      tag = args.getChild(0);
      String tagStr = tag.stringValue();
      // For the deviceGraphics tag, the device instead observes deviceStatus with DeviceGraphics.
      if (tagStr.equals("deviceGraphics")) {
              ObjectStore.callMethod(devContext, "addObserver",
                                     new ListElem().add("deviceStatus").
                                     add("DeviceGraphics"));
      }
    }
    return NullElem.getInstance();
  }
}
