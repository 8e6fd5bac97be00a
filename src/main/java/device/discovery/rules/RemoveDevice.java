package device.discovery.rules;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import java.util.Vector;

import logging.Severity;
import logging.log;

/**
 * The rule "RemoveDevice": removes a device from the system.
 * <p>
 * Argument 0 is the device: its object id ("deviceFactory.devices.X") or
 * its name in deviceFactory.devices ("X").
 * <ol>
 * <li>The device stops observing its events: removeAllObservers, which
 * takes it off the status ping and alert lists and unregisters its alerts
 * (the device's _lastObserverRemoved); alerts still registered after that
 * are unregistered through the device's _unregisterAlerts.</li>
 * <li>Its copy in the deviceRefinery (a bidiInactive device) is removed, and
 * its addresses from the address files (the rule RemoveAddresses).</li>
 * <li>It is removed from deviceFactory.devices, and the deviceFactory
 * observers get ("deviceRemoved", "deviceFactory.devices.X").</li>
 * <li>Each device connected to it loses its reference to the device and
 * the address objects that go through the device; a connected device that
 * had such addresses (a printer behind a removed print server) and can no
 * longer be reached is removed in turn.  A print server is never removed
 * because a printer behind it was.</li>
 * </ol>
 * A device that is already gone is not an error.
 * <p>
 * The static helpers are used by util.ObjectModel and
 * device.lexPrintServer.ProtocolStateChange to repair connections between a
 * primary device (a print server) and its secondary devices (the printers
 * behind it).
 */
public class RemoveDevice extends OperationElem
{
    private static final String DEVICES = "deviceFactory.devices";

    private static final String DEVICES_PREFIX = DEVICES + ".";

    public Element eval(Element context, ListElem args)
    {
        String argument = args.getChild(0).stringValue();

        Element container;
        String key;
        String deviceName;

        Element devices = ObjectStore.getAttribute("deviceFactory", "devices");
        // A prefixed id is taken as a factory device even if no such key exists. The lookup below
        // then fails and logs.
        if (argument.startsWith(DEVICES_PREFIX))
        {
            container = devices;
            key = argument.substring(DEVICES_PREFIX.length());
        }
        else if (devices.hasChild(argument))
        {
            container = devices;
            key = argument;
        }
        else
        {
            // some other object id
            int dot = argument.lastIndexOf('.');
            try
            {
                container = ObjectStore.getObject((dot < 0) ? "" : argument.substring(0, dot));
            }
            catch (NoSuchElementException e)
            {
                log.write("device.discovery", Severity.WARNING, "RemoveDevice: there is no device " + argument);
                return NullElem.getInstance();
            }
            // With no dot, dot is -1 and the whole argument is the key.
            key = argument.substring(dot + 1);
        }

        // Only a device in deviceFactory.devices gets the full "deviceFactory.devices.X" name and
        // the deviceRemoved notification. Any other id keeps the argument as given.
        boolean isFactoryDevice = (container == devices);
        deviceName = isFactoryDevice ? DEVICES_PREFIX + key : argument;

        Element device;
        try
        {
            device = container.getChild(key);
        }
        catch (NoSuchElementException e)
        {
            log.write("device.discovery", Severity.WARNING, "RemoveDevice: there is no device " + deviceName);
            return NullElem.getInstance();
        }

        // the devices connected to this one, while it is still in the store
        Vector connected = getConnectedDeviceNames(device);

        // Both steps run while the device is still in its container. Each one logs its own failure
        // and carries on, so the removal goes ahead regardless.
        unregister(device, deviceName);
        removeFromRefinery(device, deviceName);
        // the next start does not discover it again from data/addresses.properties
        ObjectStore.callRule("RemoveAddresses", new ListElem().add(deviceName));

        try
        {
            // If this fails, the notification and the disconnecting below are skipped.
            container.removeChild(key);
        }
        catch (NoSuchElementException e)
        {
            // removed by someone else in the meantime
            log.write("device.discovery", Severity.WARNING, "RemoveDevice: " + deviceName + " was already removed");
            return NullElem.getInstance();
        }

        log.write("device.discovery", Severity.INFORMATION, "RemoveDevice removed " + deviceName);

        if (isFactoryDevice)
        {
            // Observers hear of the device only after it has left the store, so the id they get no
            // longer resolves.
            ObjectStore.callMethod(ObjectStore.getAttribute("deviceFactory"), "notifyObservers",
                new ListElem().add("deviceRemoved").add(deviceName));
        }

        // disconnect may remove a connected device in turn. Each one first loses its reference to
        // this device, so the recursion never reaches this device again.
        for (int i = 0; i < connected.size(); i++)
        {
            // The key is passed for connectedDevices entries that have no "name".
            disconnect((String) connected.elementAt(i), deviceName, key);
        }

        return NullElem.getInstance();
    }

    /**
     * Whether a secondary device (a printer) whose connection to a primary
     * device has just gone can be removed: true when it has no connected
     * device left and no address of its own, only addresses through primary
     * devices it is no longer connected to.
     */
    public static boolean checkConnectedSecondaryDeviceForRemoval(Element device)
    {
        return isUnreachable(device);
    }

    /**
     * Whether a primary device (a print server or group) whose connection to
     * a secondary device has just gone can be removed: true when it has no
     * connected device left and no address of its own.
     */
    public static boolean checkConnectedPrimaryDeviceForRemoval(Element device)
    {
        return isUnreachable(device);
    }

    /**
     * Removes from a secondary device the address objects that match every
     * entry of params (any of primaryDeviceReference, relativeDestination,
     * transportProtocol): from its addresses and its ports' addresses.
     */
    public static void deleteAddressObjectsFromSecondaryDevice(Element device, Element params)
    {
        deleteMatchingAddresses(device, params);
    }

    /**
     * Removes from a primary device the address objects that match every
     * entry of params (any of primaryDeviceReference, relativeDestination,
     * transportProtocol): from its addresses and its ports' addresses.
     */
    public static void deleteAddressObjectsFromPrimaryDevice(Element device, Element params)
    {
        deleteMatchingAddresses(device, params);
    }


    /**
     * Stop observing the device's events, and unregister its alerts.
     */
    private static void unregister(Element device, String deviceName)
    {
        try
        {
            ObjectStore.callMethod(device, "removeAllObservers", new ListElem());
        }
        catch (Exception e)
        {
            log.write("device.discovery", Severity.WARNING,
                "RemoveDevice: could not remove the observers of " + deviceName + ": " + e);
        }

        try
        {
            // This is only for events still registered after removeAllObservers above.
            if (device.hasChild("_registeredEvents") && (device.getChild("_registeredEvents").getNumChildren() > 0)
                && device.hasChild("_unregisterAlerts"))
            {
                device.getChild("_unregisterAlerts");
            }
        }
        catch (Exception e)
        {
            log.write("device.discovery", Severity.WARNING,
                "RemoveDevice: could not unregister the alerts of " + deviceName + ": " + e);
        }
    }

    /**
     * A bidiInactive device keeps a copy in the deviceRefinery.
     */
    private static void removeFromRefinery(Element device, String deviceName)
    {
        try
        {
            // Only a device with _statusPingRefineryId has a copy in the deviceRefinery.
            if (device.hasChild("_statusPingRefineryId"))
            {
                String id = device.getChild("_statusPingRefineryId").stringValue();
                ObjectStore.callMethod("deviceRefinery", "removeDevice", new ListElem().add(id));
            }
        }
        catch (Exception e)
        {
            log.write("device.discovery", Severity.WARNING,
                "RemoveDevice: could not remove " + deviceName + " from the deviceRefinery: " + e);
        }
    }

    /**
     * Take a removed device out of a device it was connected to.
     */
    private static void disconnect(String connectedName, String removedName, String removedKey)
    {
        try
        {
            Element connectedDevice;
            try
            {
                connectedDevice = ObjectStore.getObject(connectedName);
            }
            catch (NoSuchElementException e)
            {
                // A connected device that is already gone needs nothing.
                return;
            }

            removeConnection(connectedDevice, removedName, removedKey);

            // addresses through the removed device make it a secondary device
            Element params = new core.MapElem();
            params.addChild("primaryDeviceReference", new core.StringElem(removedName));
            // Matching on primaryDeviceReference alone removes every address that goes through the
            // removed device.
            boolean wasSecondary = deleteMatchingAddresses(connectedDevice, params) > 0;

            // only a device reached through the removed one goes with it
            if (wasSecondary && checkConnectedSecondaryDeviceForRemoval(connectedDevice))
            {
                log.write("device.discovery", Severity.INFORMATION,
                    "RemoveDevice: " + connectedName + " cannot be reached without " + removedName + ", removing it");
                // The removal goes through the rule, so the connected device gets the full
                // treatment, including its own connections.
                ObjectStore.callRule("RemoveDevice", new ListElem().add(connectedName));
            }
        }
        catch (ObjectStoreException e)
        {
            log.write("device.discovery", Severity.WARNING,
                "RemoveDevice: could not disconnect " + connectedName + " from " + removedName + ": " + e);
        }
    }

    /**
     * Remove the entries of device's connectedDevices that refer to the
     * removed device.
     */
    private static void removeConnection(Element device, String removedName, String removedKey)
    {
        if (!device.hasChild("connectedDevices"))
        {
            return;
        }

        Element connectedDevices = device.getChild("connectedDevices");
        Vector names = new Vector();
        for (ElementIterator i = connectedDevices.iterator(); i.hasNext(); )
        {
            String name = i.nextName();
            Element reference = i.next();
            String referenceName = referenceName(reference);
            // An entry matches by its name equal to the full id, or, when it has no name, by its
            // entry key equal to the removed key.
            if (removedName.equals(referenceName) || ((referenceName == null) && name.equals(removedKey)))
            {
                names.addElement(name);
            }
        }
        removeChildren(connectedDevices, names);
    }

    /**
     * The object ids of the devices in device's connectedDevices.
     */
    private static Vector getConnectedDeviceNames(Element device)
    {
        Vector names = new Vector();
        try
        {
            if (device.hasChild("connectedDevices"))
            {
                for (ElementIterator i = device.getChild("connectedDevices").iterator(); i.hasNext(); )
                {
                    // Entries without a name, and names seen twice, are left out.
                    String name = referenceName(i.next());
                    if ((name != null) && !names.contains(name))
                    {
                        names.addElement(name);
                    }
                }
            }
        }
        catch (ObjectStoreException e)
        {
            // no usable connections
        }
        return names;
    }

    /**
     * The "name" of a connectedDevices entry, or null.
     */
    private static String referenceName(Element reference)
    {
        try
        {
            return reference.getChild("name").stringValue();
        }
        catch (ObjectStoreException e)
        {
            return null;
        }
    }

    /**
     * No connected device that still exists, and no address that does not
     * go through another device.
     */
    private static boolean isUnreachable(Element device)
    {
        String deviceName;
        try
        {
            // With no name, only addresses without a primaryDeviceReference count as the device's
            // own.
            deviceName = ObjectStore.getName(device);
        }
        catch (ObjectStoreException e)
        {
            deviceName = null;
        }

        Vector connected = getConnectedDeviceNames(device);
        for (int i = 0; i < connected.size(); i++)
        {
            try
            {
                // A single connected device still in the store keeps this one.
                ObjectStore.getObject((String) connected.elementAt(i));
                return false;
            }
            catch (NoSuchElementException e)
            {
                // a stale connection does not count
            }
        }

        try
        {
            if (!device.hasChild("addresses"))
            {
                // A device with no addresses and no live connection is unreachable.
                return true;
            }
            for (ElementIterator i = device.getChild("addresses").iterator(); i.hasNext(); )
            {
                Element address = i.next();
                String primary = null;
                if (address.hasChild("primaryDeviceReference"))
                {
                    primary = address.getChild("primaryDeviceReference").stringValue();
                }
                // An address whose primary is the device itself is also its own.
                if ((primary == null) || primary.equals(deviceName))
                {
                    // an address of its own
                    return false;
                }
            }
        }
        catch (ObjectStoreException e)
        {
            // cannot tell: keep the device
            return false;
        }

        return true;
    }

    /**
     * Remove from device's addresses and from its ports' addresses the
     * address objects that match every entry of params.  An empty params
     * matches nothing.
     *
     * @return the number of address objects removed
     */
    private static int deleteMatchingAddresses(Element device, Element params)
    {
        // matches() returns true for an empty params, so without this guard every address would be
        // removed.
        if ((params == null) || (params.getNumChildren() == 0))
        {
            return 0;
        }

        int count = 0;

        if (device.hasChild("addresses"))
        {
            // Only the addresses of the device and of its ports are searched.
            count += deleteMatchingAddressesFrom(device.getChild("addresses"), params);
        }

        if (device.hasChild("ports"))
        {
            try
            {
                for (ElementIterator i = device.getChild("ports").iterator(); i.hasNext(); )
                {
                    Element port = i.next();
                    if (port.hasChild("addresses"))
                    {
                        count += deleteMatchingAddressesFrom(port.getChild("addresses"), params);
                    }
                }
            }
            catch (ObjectStoreException e)
            {
                log.write("device.discovery", Severity.WARNING,
                    "RemoveDevice: could not look at the ports of " + device.getName() + ": " + e);
            }
        }

        return count;
    }

    private static int deleteMatchingAddressesFrom(Element addresses, Element params)
    {
        Vector names = new Vector();
        for (ElementIterator i = addresses.iterator(); i.hasNext(); )
        {
            String name = i.nextName();
            // Names are collected first and removed after the loop, so the container is not
            // changed while it is iterated.
            if (matches(i.next(), params))
            {
                names.addElement(name);
            }
        }
        removeChildren(addresses, names);
        return names.size();
    }

    /**
     * Whether every entry of params has an equal field in address.
     */
    private static boolean matches(Element address, Element params)
    {
        try
        {
            for (ElementIterator i = params.iterator(); i.hasNext(); )
            {
                String field = i.nextName();
                String value = i.next().stringValue();
                // Fields are compared by their string values, and a missing field never matches.
                if (!address.hasChild(field) || !value.equals(address.getChild(field).stringValue()))
                {
                    return false;
                }
            }
            return true;
        }
        catch (ObjectStoreException e)
        {
            return false;
        }
    }

    /**
     * Remove the named children, last first, so that the indices of a list
     * stay right.
     */
    private static void removeChildren(Element container, Vector names)
    {
        for (int i = names.size() - 1; i >= 0; i--)
        {
            try
            {
                container.removeChild((String) names.elementAt(i));
            }
            catch (NoSuchElementException e)
            {
                // already gone
            }
        }
    }
}
