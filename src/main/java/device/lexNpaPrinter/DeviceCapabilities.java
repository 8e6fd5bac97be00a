/*
 * Sends the device-capabilities extension query to the root element and copies its seven
 * capability flags into a new map under the same names, storing that map on the root under this
 * element's name. Communication failures propagate; other failures are logged, and the map,
 * possibly empty or partial, is returned without being stored.
 */
package device.lexNpaPrinter;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;

import logging.Severity;
import logging.log;

import transport.rules.CommunicationException;

//Description: This evaluation element reads the LexmarkExtension.DeviceCapabilities command from the printer
public class DeviceCapabilities
extends LazyEvalElem
    {
    @Override public Element eval(Element rootElem, ListElem rangeList)
        {
        Element capabilities = new MapElem();
        try
            {
            Element cmdDeviceCapabilities = ObjectStore.callMethod("commands", "newCommand",
                new ListElem().add("Npa.Request.LexmarkExtension.DeviceCapabilities"));
            Element resDeviceCapabilities = ObjectStore.callMethod("commands", "sendCommand",
                new ListElem().add(rootElem).add(cmdDeviceCapabilities));
            // Here addChild takes the element first and its key second; each response field
            // "capabilities.X" is stored under the short key X.
            capabilities.addChild(
                resDeviceCapabilities.getChild("capabilities.alertResponses"), "alertResponses");
            capabilities.addChild(
                resDeviceCapabilities.getChild("capabilities.commandResponses"), "commandResponses");
            capabilities.addChild(
                resDeviceCapabilities.getChild("capabilities.basicCommands"), "basicCommands");
            capabilities.addChild(
                resDeviceCapabilities.getChild("capabilities.passwordSupport"), "passwordSupport");
            capabilities.addChild(
                resDeviceCapabilities.getChild("capabilities.simpleFileIO"), "simpleFileIO");
            capabilities.addChild(
                resDeviceCapabilities.getChild("capabilities.advancedFileIO"), "advancedFileIO");
            capabilities.addChild(
                resDeviceCapabilities.getChild("capabilities.basicJobBuffering"), "basicJobBuffering");
            // Reached only when all seven lookups succeed, so a partial map is never attached to
            // rootElem.
            rootElem.addChild(capabilities, getName());
            }
        catch (CommunicationException cex)
            {
            throw cex;
            }
        catch (Exception ex)
            {
            log.dump("objectModel", Severity.ERROR, "DeviceCapabilities.eval()", ex);
            }
        return capabilities;
        }
    }
