/*
 * Runs one alert poll for a client: the operation's own name selects an entry in the client's
 * _eventHandling.alertMap, which names a parent asset, a data method and a response command. The
 * method is called on the parent asset, and its result is compared with the copy saved under
 * _previous_<dataName>. When they differ, the new value is saved and sent as an
 * Snmp.Response.Alert.<responseName> command to the client's _commandHandlers through
 * handleAlerts. It always returns NullElem.
 */
package commands;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import logging.Severity;
import logging.log;

import transport.rules.CommunicationException;

import util.ObjectModel;

public class SnmpAlertHandler extends OperationElem {
    public Element eval(Element workData, ListElem args) {
        Element logicalDevice = null;
        try {
            Element client = args.getChild(2);
            logicalDevice = client;
            Element alertMap = client.getChild("_eventHandling").getChild("alertMap");
            Element eventMapEntry = alertMap.getChild(this.getName());
            
            String parentName = eventMapEntry.getChild("parentName").stringValue();
            String dataName = eventMapEntry.getChild("dataName").stringValue();
            String commandName = eventMapEntry.getChild("responseName").stringValue();
            Element parentAsset = client.getChild(parentName);

            Element oldData = null;
            // Get data. Prior data check.
            try {
                oldData = parentAsset.getChild("_previous_" + dataName);
            }
            catch (NoSuchElementException e) {}
            // Any exception from the data call through dispatch is dropped here, so the outer
            // handlers only see failures in the lookups above.
            try {
                Element newData = ObjectStore.callMethod(parentAsset, dataName, (new ListElem()).add(parentAsset));
                if (!newData.isDataEqual(oldData)) {
                    parentAsset.addChild("_previous_" + dataName, newData);
                    Element command = ObjectStore.callMethod("commands", "newCommand",
                        (new ListElem()).add("Snmp.Response.Alert." + commandName));
                    command.addChild(dataName, newData);
                    ObjectStore.callMethod(client.getChild("_commandHandlers"), "handleAlerts",
                        (new ListElem()).add(client).add(command));
                }
            }
            catch (Exception okay) {            
            }
		}
		catch (CommunicationException cme){
        	throw cme;
		}
		catch (Exception e) {
			if (logicalDevice != null)
				ObjectModel.logWithDevice(logicalDevice, "objectModel", Severity.ERROR, "SnmpAlertHandler.eval()", e);
			else
				log.write("objectModel", Severity.ERROR, "SnmpAlertHandler.eval()", e);
		}
        
        return NullElem.getInstance();
    } 
     
}
