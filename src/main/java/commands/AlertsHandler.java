package commands;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

/**
 * Maps incoming alerts to alert event types and notifies the observers of the command.
 * Extended alerts fire one event for each entry of ExtendedAlertsMap present in the data.
 */
public class AlertsHandler extends OperationElem {
	/**
	 * @param e optional Element that has property of formal parameter
	 * @param a the list of arguments for this operation
	 * @return the value that results of evaluating this operation 
	 */
	public Element eval(Element e, ListElem a) {
		Element cmd = a.getChild(0);
		Element data  = a.getChild(1);
		
		try {

			// Any NotSupportedException raised in this block is caught below, and one notification
			// is still sent with the data as given.
			String alertCategory = data.stringValue();
		 
			// Only the extended category fans out into one event per matching map entry; every
			// other category fires a single event.
			if ("Npa.Response.LexmarkAlert.Extended".equals(alertCategory)) {
				Element handlers = cmd.getChild("_commandHandlers");
				Element extendedAlertsMap = handlers.getChild("ExtendedAlertsMap");
			  
				ElementIterator it = extendedAlertsMap.iterator();
				while (it.hasNext()) {
					// The else branch calls next() only to move past an entry whose name is absent
					// from the data, so each entry is consumed exactly once.
					if (data.hasChild(it.nextName())) {
						// Set the internal alert to match the current one
						((Command)data).setCommand(alertCategory + "." + it.next().stringValue());

						// And fire off the event
						this.getAlertEventAndNotifyObservers(cmd, data);
					}
					else {
						it.next();
					}				 
				}
				
				return data;
			}
			else {
				this.getAlertEventAndNotifyObservers(cmd, data);
				return data;
			}
		} catch (NotSupportedException ex) {							
			// Notify with the default Alert event type
			this.getAlertEventAndNotifyObservers(cmd, data); 
			return data;
		}
	}
 
	
	/**
	 * Looks up the alert event type for the data in AlertsMap, falling back to "Alert",
	 * and notifies the observers of the command.
	 *  
	 * @param cmd the configuration for the command
	 * @param data the data response for the command
	 */
	private void getAlertEventAndNotifyObservers(Element cmd, Element data) {
    // Default type, kept when the command has no AlertsMap or no entry for this category, since
    // both lookup failures are ignored.
    Element alertEventType = new StringElem("Alert");  
    try {
      Element ht = cmd.getChild("_commandHandlers").getChild("AlertsMap");
      alertEventType = ht.getChild(data.stringValue());
    } catch (NotSupportedException e) {
    } catch (NoSuchElementException e) {
    }		     
 
    // Observers receive the event type string first, then the data.
    ObjectStore.callMethod(cmd, "notifyObservers", new ListElem().add(alertEventType.stringValue()).add(data));
	}
}
