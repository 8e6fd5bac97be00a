/*
 * Registers or unregisters polling of a data processor for a client; any alert command other than
 * Register unregisters. A static table shared by all instances maps the client's object-store name
 * joined with CommandProcessors.<processor> to its scheduler key, so each pair is registered at
 * most once. Registering adds an observer on the client and schedules the processor at the
 * client's pollingRate, and unregistering reverses both using the stored key.
 */
package commands;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import java.util.Hashtable;

import logging.Severity;
import logging.log;

import util.Convert;

public class SnmpAlert extends OperationElem {
	/**
	 * Key example: client dev1 and processor alarm give dev1CommandProcessors.alarm; the value is
	 * the scheduler key, or NullElem when polling was disabled.
	 */
	static Hashtable _registrationTable = new Hashtable();
    public Element eval(Element workData, ListElem args) {
        Element client = args.getChild(0);
        Element dataProcessor = args.getChild(1);
        Element logicalDevice = args.getChild(2);
        
        Element alertCommand = args.getChild(3);

		if ("Register".equals(alertCommand.stringValue()))
			register(client, dataProcessor, logicalDevice);
		else
			unregister(client, dataProcessor, logicalDevice);
    	return NullElem.getInstance();
    } 

	private void register(Element client, Element dataProcessor, Element logicalDevice) {
		String processorName = "CommandProcessors." + dataProcessor.stringValue();
		if (_registrationTable.containsKey(ObjectStore.getName(client) + processorName)) {
			log.write("commands.snmp", Severity.INFORMATION, "Already registered alert " + processorName);
			return;
		}
		
		Element pollingRate = client.getChild("pollingRate");
		if (pollingRate.intValue() > 0) {
			ObjectStore.callMethod(client, "addObserver", 
				(new ListElem()).
				add(Convert.firstToUpperCase(dataProcessor.stringValue())).
				add(logicalDevice));

			Element schedulerKey = ObjectStore.callRule("Scheduler.schedule",
				(new ListElem()).
				add(processorName).add(pollingRate).add(client));
			_registrationTable.put(ObjectStore.getName(client) + processorName, schedulerKey);

			log.write("commands.snmp", Severity.INFORMATION, "Registered alert " + processorName);
		}
		else {
			// NullElem is still stored, so the pair counts as registered and later Register calls
			// are skipped until unregister removes it.
			_registrationTable.put(ObjectStore.getName(client) + processorName, NullElem.getInstance());
			log.write("commands.snmp", Severity.WARNING, "Alerts (polling) disabled for " + processorName);
		}
	}

	private void unregister(Element client, Element dataProcessor, Element logicalDevice) {
		String processorName = "CommandProcessors." + dataProcessor.stringValue();
		Element schedulerKey = (Element)_registrationTable.remove(ObjectStore.getName(client) + processorName);
		if (schedulerKey == null) {
			log.write("commands.snmp", Severity.INFORMATION, "Already unregistered alert " + processorName);
			return;
		}

		// Only a key with a non-null string value is unscheduled and has its observer removed;
		// otherwise the entry is just dropped and logged as disabled.
		if (schedulerKey.stringValue() != null) {
			ObjectStore.callRule("Scheduler.unschedule", (new ListElem()).add(schedulerKey));

			ObjectStore.callMethod(client, "removeObserver", 
				(new ListElem()).
				add(Convert.firstToUpperCase(dataProcessor.stringValue())).
				add(logicalDevice));

			log.write("commands.snmp", Severity.INFORMATION, "Unregistered alert " + processorName);
		}
		else {
			log.write("commands.snmp", Severity.WARNING, "Alerts (polling) disabled for " + processorName);
		}
	}
     
}
