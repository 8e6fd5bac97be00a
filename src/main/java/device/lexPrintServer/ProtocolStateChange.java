package device.lexPrintServer;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import device.discovery.rules.RemoveDevice;

import logging.Severity;

import util.ObjectModel;

/**
  * This operation will change the given protocol state attribute if appropriate.
  *
  * When changing to No, it will only perform the change if there is another
  *   valid protocol to support remaining operations.  In this case the
  *   transport address will be removed, objects dependant on it will be removed and
  *   the protocol will be changed from the default protocol.
  */
public class ProtocolStateChange extends OperationElem {
    String _protocol = null;
    String _variable = null;
    boolean _reset = true;

    public Element eval(Element self, ListElem args) {
        Element object = util.ObjectModel.getDevice(self);
        // yes and no are matched ignoring case and normalised to Yes and No, so the comparison
        // with the stored value is exact. Any other value throws only when it differs from the
        // current value.
        String value = args.getChild(0).stringValue();
        if (value.toLowerCase().equals("yes")) value = "Yes";
        else
        if (value.toLowerCase().equals("no")) value = "No";

        boolean reset = _reset;
        try {
            // An optional second argument overrides the constructor's reset default for this call.
            reset = args.getChild(1).booleanValue();
        }
        catch (NoSuchElementException nse) {}

        ListElem getVariableParams = new ListElem().add(_variable);
        Element currentState = 
            ObjectStore.callMethod(object, "getVariable", getVariableParams);
        String currentValue;
        try {
            currentValue = currentState.getChild(_variable).stringValue();
        }
        catch (NoSuchElementException nse) {
            // A missing current value becomes "none", which never equals Yes or No, so the change
            // always proceeds.
            currentValue = "none";
        }

        // We perform no action if the new value is the same as the current
        if (!currentValue.equals(value)) {
            // If we can perform the operation, do it.
            if (value.equals("Yes")) {
                ObjectStore.callMethod(object, "setVariable", new ListElem().add(_variable).add(value));

                if (reset)
                    object.getChild("reset");
            }
            else
            if (value.equals("No")) {
                boolean canSet = false;
                String protocolName = null;
                // Only TCP/IP and Netware have a transport to tear down. Any other protocol is
                // switched off without checks.
                if (_protocol.equals("TCP/IP")) {
                    protocolName = "IP";
                }
                else
                if (_protocol.equals("Netware")) {
                    protocolName = "IPX";
                }
                else {
                    // We can just set this one off with no further action
                    canSet = true;
                }

                // Try to disable the protocol
                if (!canSet) {
                    canSet = ProtocolStateChange.disableTransportProtocol(object, protocolName);
                }
                
                // If we can set the variable, do it
                if (canSet) {
                    ObjectStore.callMethod(object, "setVariable", new ListElem().add(_variable).add(value));

                    if (reset)
                        object.getChild("reset");
                }
                else {
                    String message = "Unable to disable the " + protocolName +
                        " transport protocol.";
                    throw new ObjectStoreException(message);
                }
            }
            else {
                String message = "Invalid value: " + value;
                throw new ObjectStoreException(message);
            }
        }

        return NullElem.getInstance();
    }

    /**
     * Returns false only when the protocol is the current transport and no alternate exists.
     * Otherwise it returns true: the protocol has no transport address, or its addresses were
     * removed, or the defaults were switched to the alternate.
     */
    public static boolean disableTransportProtocol(Element object, String protocolName) {
        boolean result = false;
        try {
            // throws if the transport address does not exist
            ObjectStore.callMethod(  object,
                                     "getTransportAddress",
                                     new ListElem().add(protocolName));

            // See if we have to change transports or we can just remove this
            if (true == CheckProtocolChange.isCurrentTransport(object, protocolName)) {
                if (true == CheckProtocolChange.alternateTransportAvailable(object, protocolName)) {
                    result = true;
                    util.ObjectModel.logWithDevice(
                        object, "device",
                        logging.Severity.INFORMATION,
                        "Removing the " + protocolName + " default transport protocol.");
                    ProtocolStateChange.switchDefaultTransports(object, protocolName);
                }
                else {
                    result = false;
                    util.ObjectModel.logWithDevice(
                        object, "device",
                        logging.Severity.ERROR,
                        "Error disabling the " + protocolName + 
                        " transport protocol, there is no alternate transport protocol available.");
                }
            }
            else {
                // Connected devices are cleaned before this device's own address objects, and the
                // transport address is removed last.
                result = true;

                // Remove any peer devices that reference this address in an address object
                Element policyParams = new MapElem();
                policyParams.addChild("transportProtocol", new StringElem(protocolName));
                policyParams.addChild("primaryDeviceReference", new StringElem(ObjectStore.getName(object)));

                deleteAddressObjectsFromConnectedSecondaryDevices(object, policyParams);

                // Remove any address object references in this device
                device.discovery.rules.RemoveDevice
                    .deleteAddressObjectsFromPrimaryDevice(object, policyParams);

                // Remove this specific device protocol 
                deleteTransportAddresses(object, protocolName);
            }
        }
        /* The transport address does not exist */
        catch(NoSuchElementException nse) {
            // A NoSuchElementException from any step in the try, not only the first lookup, ends
            // here and returns true.
            result = true;
        }

        return result;
    }

    /**
     * For each connected device, looks up its name child in the store and removes address objects
     * that match the protocol and primary device given in address.
     */
    private static void deleteAddressObjectsFromConnectedSecondaryDevices(Element object, Element address) {
        object.getName();

        Element connectedDevices;

        connectedDevices = object.getChild("connectedDevices");

        ElementIterator children = connectedDevices.iterator();
        while (children.hasNext()) {
            Element nextChild = children.next();

            Element reference = nextChild.getChild("name");
            String descriptionKey = reference.stringValue();
            Element connectedObj = ObjectStore.getObject(descriptionKey);

            device.discovery.rules.RemoveDevice
                    .deleteAddressObjectsFromSecondaryDevice(connectedObj, address);
        }
    }

    private static void deleteTransportAddresses(Element object, String name) {
        Element tmp = object.getChild("transportAddresses");
        tmp.removeChild(name);
    }

    /**
     * name is unused. action is read as a child of each connected device for its effect.
     */
    private static void actionForConnectedSecondaryDevices(Element object, String name, String action) {
        object.getName();

        Element connectedDevices;

        connectedDevices = object.getChild("connectedDevices");

        ElementIterator children = connectedDevices.iterator();
        while (children.hasNext()) {
            Element nextChild = children.next();

            Element reference = nextChild.getChild("name");
            String descriptionKey = reference.stringValue();
            Element connectedObj = ObjectStore.getObject(descriptionKey);

            connectedObj.getChild(action);
        }
    }

    /**
     * Same as the overload above, but action is read with params.
     */
    private static void actionForConnectedSecondaryDevices(Element object, String name, String action, ListElem params) {
        object.getName();

        Element connectedDevices;

        connectedDevices = object.getChild("connectedDevices");

        ElementIterator children = connectedDevices.iterator();
        while (children.hasNext()) {
            Element nextChild = children.next();
            Element reference = nextChild.getChild("name");
            String descriptionKey = reference.stringValue();
            Element connectedObj = ObjectStore.getObject(descriptionKey);
            connectedObj.getChild(action, params);
        }
    }

    /**
     * Alerts are unregistered while the old transport address still exists. They are re-registered
     * with _refreshEvents(false) only after it is removed, so registration uses the alternate
     * address. Discovery parameters are switched last.
     */
    private static void switchDefaultTransports(Element object, String name) {
        // first unregister all alerts for the connected devices
        actionForConnectedSecondaryDevices(object, name, "_unregisterAlerts");
        object.getChild("_unregisterAlerts");

        // Remove the address object from this device so it won't be discovered again
        if (name.equals("IP")) {
            // Remove all address references that are IP
            ObjectStore.callRule("RemoveAddresses", new ListElem().add(ObjectStore.getName(object)));
        }

        // Remove any peer devices that reference the default address in an address object
        Element policyParams = new MapElem();
        policyParams.addChild("transportProtocol", new StringElem(name));
        policyParams.addChild("primaryDeviceReference", new StringElem(ObjectStore.getName(object)));

        deleteAddressObjectsFromConnectedSecondaryDevices(object, policyParams);

        // Remove any address object references in this device
        device.discovery.rules.RemoveDevice
            .deleteAddressObjectsFromPrimaryDevice(object, policyParams);
        // Remove this specific device protocol 
        deleteTransportAddresses(object, name);
        // register the connected devices for alerts on the alternate address.
        actionForConnectedSecondaryDevices(object, name, "_refreshEvents", new ListElem().add(false));
        object.getChild("_refreshEvents", new ListElem().add(false));
        // switch from _discoveryParameters to _discoveryParametersBackup for the right transport protocol
        switchDiscoveryParameters(object, name);
    }

    /**
     * Uses the transportProtocol of the address whose managementProtocol is NPA to choose the
     * backup parameters. If no such address is found, transport is null.
     */
    private static void switchDiscoveryParameters(Element object, String name) {
        // get transport protocol of management address
        Element addresses = object.getChild("addresses");
        String transport = null;
        Element address = null;
        try {
            address = addresses.getChild(0);
            for (int i = 0; !address.getChild("managementProtocol").stringValue().equals("NPA"); i++) {
                address = addresses.getChild(i);
            }
            transport = address.getChild("transportProtocol").stringValue();
        } catch (NoSuchElementException nse) {
            transport = null;
        }
        // get _discoveryParametersBackup
        Element backupParams = object.getChild("_discoveryParametersBackup");
        // remove the disabled protocol from the _discoveryParametersBackup
        try {
            // The disabled protocol is dropped from the backup first so it cannot be chosen below.
            // A missing entry is ignored.
            backupParams.removeChild(name);
        }
        catch (NoSuchElementException nse) {
        }
        // copy the value from the map (_discoveryParametersBackup) element according the transport protocol
        // into the _discoveryParameters element.
        if (transport == null) {
            // get the first child of the backup _discoveryParameters map and exit
            ElementIterator backup = backupParams.iterator();
            // The fallback is a clone of the first remaining backup entry. If the backup is empty,
            // _discoveryParameters is left unchanged.
            if (backup.hasNext()) {
                 object.addChild(  "_discoveryParameters",
                                             new ObjectElem(backup.next().clone()));
            }
        }
        else {
            try {
	       object.addChild(  "_discoveryParameters",
                          new ObjectElem(backupParams.getChild(transport).objectValue()));
            }
            catch (NoSuchElementException nse) {
                // get the first child of the backup _discoveryParameters map and exit
                ElementIterator backup = backupParams.iterator();
                if (backup.hasNext()) {
                     object.addChild(  "_discoveryParameters",
                                                 new ObjectElem(backup.next().clone()));
                }
            }
        }

    }

    /**
     * The arguments are the protocol name, the variable name and an optional reset flag, which
     * defaults to true. A failure on the first two leaves them null.
     */
    public ProtocolStateChange(ListElem args) {
        try {
            _protocol = args.getChild(0).stringValue();
            _variable = args.getChild(1).stringValue();
            try {
                _reset = args.getChild(2).booleanValue();
            }
            catch (NoSuchElementException nse) {}
        }
        catch (Exception ex) {}
    }
}
