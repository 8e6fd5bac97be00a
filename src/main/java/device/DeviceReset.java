package device;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.OperationElem;
import core.Task;

public class DeviceReset extends OperationElem {

  private int _retries = 10;

  public Element eval(Element deviceElem, ListElem args) {

    //
    // sends a reset to all of the device's connected devices and then
    // retries the status ping for the device
    //

    Element theDevice = deviceElem;
    String theName = ObjectStore.getName(theDevice);

    // Each connected device is told, by this device's name, that it is resetting.
    ElementIterator connectedDevs =
        theDevice.getChild("connectedDevices").iterator();
    while (connectedDevs.hasNext()) {
      Element curDev = (Element)connectedDevs.next();

      ObjectStore.callMethod(curDev.getChild("name").stringValue(),
          "_connectedDeviceReset",
          (new ListElem()).add(theName));
    }

    // Add the device to the ping list while it resets
    String deviceName = ObjectStore.getName(deviceElem);
    // The device stays on the ping list only during the reset. It is removed after the loop
    // whatever the result.
    ObjectStore.callMethod("_pingList", "add",
        (new ListElem()).add(deviceName));
    // Set the bidi status to inactive
    deviceElem.getChild("_setBidiStatus",
        (new ListElem()).add("bidiInactive"));

    try {
      // A true first argument waits 10 seconds before the first ping.
      if (args.getChild(0).booleanValue()) {
        Task.getCurrentTask().sleep(10000);
      }
    } catch (NoSuchElementException nsee) {
        // This is okay, we assume no argument means do not sleep.
    }

    //retry status ping
    Element res = BooleanElem.FALSE;
    int i;
    // Up to _retries pings, 10 seconds apart, with no wait before the first. For example, 10
    // retries sleep at least 90 seconds. The last ping result is returned.
    for (i = 0; i < _retries; i++) {

      if (i > 0) {
        Task.getCurrentTask().sleep(10000);
      }

      res = ObjectStore.callRule("StatusPing",
          (new ListElem()).add(deviceName));

      if (res.booleanValue()) {
        break;
      }
    }

    // Remove the device from the ping list again
    ObjectStore.callMethod("_pingList", "remove",
        (new ListElem()).add(deviceName));

    return res;
  }

  public DeviceReset() {

    //set _retries to default
    _retries = 10;
  }

  public DeviceReset(ListElem args) {

    //set _retries
    try {
      _retries = args.getChild(0).intValue();
      // At least one ping always runs. An unreadable argument keeps the default of 10.
      if (_retries < 1) {
        _retries = 1;
      }
    } catch (Exception e) {
      // keep the default number of retries
    }

  }

}
