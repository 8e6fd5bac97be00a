package device;

import commands.Command;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import logging.Severity;
import logging.log;

public class LastObserverRemoved extends OperationElem {

	/**
	 * Args:  eventName to remove.
	 */
	public Element eval(Element ths, ListElem args) {
        // A missing event entry or child throws into the catch below. That skips every later step
        // but leaves the earlier ones done.
        try{
            String eventName = args.getChild(0).stringValue();
            
            Element eventEntry = ths.getChild("_eventHandling").getChild("eventMap").getChild(eventName);
            // Stop status pinging for this device.
            if (eventEntry.getChild("doStatusPing").booleanValue()) {
                // Removal from _pingList is by this object's store name.
                ObjectStore.callMethod("_pingList", "remove", new ListElem().add(ObjectStore.getName(ths)));
            }
            if (eventEntry.getChild("doAlertReregister").booleanValue()) {
                // Also remove ourselves from the alert re-registration list.
                ObjectStore.callMethod("_alertList", "remove", new ListElem().add(ObjectStore.getName(ths)));
            }
            
            // Clean up the _registeredEvents collection.
            
            ths.getChild("_registeredEvents").removeChild(eventName);

            // Remove the alert handler from the device
            String registrationName = eventEntry.getChild("registrationName").stringValue();
            // registrationName is read from the event entry before the handler is unregistered.
            ObjectStore.callMethod("commands", "unregisterAlert",
                new ListElem().add(ths).add(registrationName).add("DeviceAlertHandler"));

            // If this is an offline alert, reset the latch and request the device to go online.
            if (registrationName.equals("remoteOffline")) {
            	ths.getChild("_offlineLatch", new ListElem().add("reset"));
            	Command cmd = (Command) ObjectStore.callMethod("commands", "newCommand", new ListElem()
            		.add("Npa.Request.LexmarkExtension.ReadWriteVariables.RemoteOnlineOffline"));
        		cmd.setAttribute("request", "Online");
        		Element result = ObjectStore.callMethod("commands", "sendCommand", 
        			new ListElem().add(ths).add((Element)cmd));
        		// A rejected online request is only logged, and the rest of the cleanup still
        		// runs.
        		if (!result.getChild("result").stringValue().equals("Accepted")) {
        			log.write("device", Severity.WARNING, "The online request was rejected, device=" + ths);
        		}
            }
            
            // Remove the event from its parent group.
            try {
                // parentName is a query evaluated from ths. A missing parent is ignored so the
                // per-alert cleanup below still runs.
                Element parentGroup = ObjectStore.evalElement(ths, eventEntry.getChild("parentName").stringValue());
                parentGroup.removeChild(eventName);
            } catch (NoSuchElementException e) {
            }

            // Clean up per alert resources.
            if (eventName.equals("deviceStatus")) {
                Element statusAlertStateData = ObjectStore.getAttribute(ths, "_statusAlertStateData");
                ObjectStore.setAttribute(statusAlertStateData, "instanceStatusPresent", BooleanElem.FALSE);
            }
        }catch(NoSuchElementException e){
            // Special code to handle removal of a graphic.
            String eventName = args.getChild(0).stringValue();
            // When deviceGraphics cannot be cleaned up above, its DeviceGraphics observer is
            // removed from deviceStatus instead.
            if(eventName.equals("deviceGraphics")){
                ObjectStore.callMethod(ths, "removeObserver",
                                       new ListElem().add("deviceStatus").add("DeviceGraphics"));
            }
        }
        
        // The result is always the null element, whatever happened above.
        return NullElem.getInstance();
	}
}
