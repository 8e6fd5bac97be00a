package services.jobAccountingFromDisk;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;
import logging.log;

import transport.rules.CommunicationException;

/**
 * <p>Title:<p>
 * JobAccountingFromDisk<p>
 * <p>Description:<p>
 * Static helpers of the job accounting from disk service.
 * <ul>
 * <li>{@link #isJobAccountingFromDiskPossible} tells whether a device
 * keeps its job accounting on its disk (the same test as
 * JobAccountingFromDiskTask.verifyCapability), but lets a
 * CommunicationException through so that the callers can observe the
 * device's bidi status instead.</li>
 * <li>{@link #observeDeviceFactory} makes the service observe the
 * deviceFactory's "newDevice" event while printer selection "all" is
 * active, so that job accounting from disk is activated on every new
 * device.</li>
 * </ul>
 * The deviceFactory notifies "newDevice" with the new device's object id
 * as its data, so its observers are called with
 * (deviceFactory, "newDevice", deviceId).  The database writer
 * _JobAccountingFromDiskWriteDataToDb dispatches on the event name and
 * activates a new device for (publisher, "activateNewDeviceBidi", deviceId),
 * so it cannot observe "newDevice" itself.  The observer is therefore a
 * small relay ({@link NewDeviceObserver}) that this class puts into the
 * service object as its member "_newDeviceObserver" (the same way
 * JobAccountingFromDiskTask puts a ServiceProgressPassThrough into
 * "_observers"), and that calls the writer with the event renamed.
 */
public class JobAccountingFromDisk {
    private static final String LoggingId =
            "objectModel.services.jobAccountingFromDisk";
    private static final String DatabaseWriter =
            "_JobAccountingFromDiskWriteDataToDb";
    private static final String DeviceFactory = "deviceFactory";
    private static final String NewDeviceEvent = "newDevice";
    private static final String ActivateNewDevice = "activateNewDeviceBidi";
    private static final String NewDeviceObserverName = "_newDeviceObserver";
    private static final String MsgObserving =
            "JobAccountingFromDisk: observing the deviceFactory for new devices- ";
    private static final String MsgNotObserving =
            "JobAccountingFromDisk: no longer observing the deviceFactory for new devices- ";
    private static final String MsgNewDevice =
            "JobAccountingFromDisk: new device- ";

    /**
     * Checks that the device supports job accounting from disk: it has the
     * capability storageManagement.Disk.jobAccounting and a disk among its
     * configuration options.
     *
     * @param device Element
     * @return boolean
     * @throws CommunicationException if the device cannot be reached
     */
    public static boolean isJobAccountingFromDiskPossible(Element device) throws
            CommunicationException {
        boolean lRet = false;
        try {
            // Only the existence of each child matters, and the values are discarded. A missing
            // child throws ObjectStoreException, which means false.
            device.getChild("capabilities").getChild("storageManagement").
                    getChild("Disk").getChild("jobAccounting");
            device.getChild("configuration").getChild("options").getChild(
                    "name").getChild("Disk");
            lRet = true;
        } catch (CommunicationException ex) {
            throw ex;
        } catch (ObjectStoreException ex) {
            lRet = false;
        }
        return lRet;
    }

    /**
     * Starts or stops observing the deviceFactory for new devices on behalf
     * of the service.
     *
     * @param serviceContext Element the service object
     * @param on boolean true to observe, false to stop observing
     */
    public static synchronized void observeDeviceFactory(Element serviceContext,
            boolean on) {
        // For a service at "x.y", the path is "x.y._newDeviceObserver".
        String observerPath = new StringBuffer(ObjectStore.getName(
                serviceContext)).append(".").append(NewDeviceObserverName).
                              toString();
        ListElem args = new ListElem().add(NewDeviceEvent).add(observerPath);
        if (on) {
            // The member is stored before addObserver, so the deviceFactory can find the observer
            // by its path as soon as it is registered. Turning on again replaces the member and
            // calls addObserver again.
            ObjectStore.setAttribute(serviceContext, NewDeviceObserverName,
                                     new NewDeviceObserver());
            ObjectStore.callMethod(DeviceFactory, "addObserver", args);
            log.write(LoggingId, Severity.INFORMATION,
                      new StringBuffer(MsgObserving).append(observerPath).
                      toString());
        } else {
            // The observer is removed from the deviceFactory before the member is removed, so no
            // notification is sent to a path that no longer exists.
            ObjectStore.callMethod(DeviceFactory, "removeObserver", args);
            try {
                // The member is absent when observing was never turned on.
                serviceContext.removeChild(NewDeviceObserverName);
            } catch (NoSuchElementException ex) {
                // Was not observing.
            }
            log.write(LoggingId, Severity.INFORMATION,
                      new StringBuffer(MsgNotObserving).append(observerPath).
                      toString());
        }
    }

    /**
     * Observer of the deviceFactory's "newDevice" event.  Called with
     * (deviceFactory, "newDevice", deviceId), it calls the database writer
     * with (deviceFactory, "activateNewDeviceBidi", deviceId).
     */
    static class NewDeviceObserver extends OperationElem {
        public Element eval(Element self, ListElem args) throws
                ObjectStoreException {
            // Anything but an observer call (e.g. a plain read of the
            // member) does nothing.
            if (args != null && args.getNumChildren() >= 3 &&
                args.getChild(1).stringValue().equals(NewDeviceEvent)) {
                String deviceName = args.getChild(2).stringValue();
                log.write(LoggingId, Severity.INFORMATION,
                          new StringBuffer(MsgNewDevice).append(deviceName).
                          toString());
                // The publisher is passed on unchanged; only the event name is replaced.
                ObjectStore.callRule(DatabaseWriter, new ListElem().add(
                        args.getChild(0)).add(ActivateNewDevice).add(
                        deviceName));
            }
            return NullElem.getInstance();
        }
    }
}
