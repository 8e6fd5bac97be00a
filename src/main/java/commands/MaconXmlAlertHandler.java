package commands;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import util.Debug;
import util.ObjectModel;

/**
  * The MaconXmlAlertHandler merges an incoming Xml scanner or fax alert into the
  * device's scanner status and attaches that status to the alert.
  *
  */
public class MaconXmlAlertHandler extends OperationElem
{
    /**
     * values holds the device reference at 0 and the alert at 1. The alert is always returned, and
     * its "data" child is removed for every alert type. Only scanner and fax alerts also get a
     * "scannerStatus" child.
     */
    public Element eval(Element state, ListElem values) throws ObjectStoreException 
    {
    	Element newAlert = values.getChild(1);
    	
        try
        {
        	Element device = ObjectModel.getDevice(values.getChild(0));

			// get the previous scanner status
        	Element status = device.getChild("status");
			// This is a clone or a fresh template, so merging here leaves the device's saved
			// status untouched; the merged result travels with the alert.
			Element scannerStatus = getPreviousScannerStatus(status);
                
			// get alert objects inside pagedata 
			Element pageData = newAlert.removeChild("data");

			if ("Xml.Response.Alert.scannerStatus".equals(newAlert.stringValue())) 
			{
				// scanner elements
				mergeScannerStatusRepresentation(scannerStatus, "scanner", pageData);
				newAlert.addChild("scannerStatus", scannerStatus);
			} 
			else if ("Xml.Response.Alert.faxStatus".equals(newAlert.stringValue())) 
			{
				// fax elements
				mergeScannerStatusRepresentation(scannerStatus, "fax", pageData);
				newAlert.addChild("scannerStatus", scannerStatus);
			}
        } 
		catch (ObjectStoreException e) 
		{
        }

		return newAlert;
    }

	// build a new overall status from new scanner and fax alerts
   	public static Element mergeSynchronousStatus(Element newScannerAlert, Element newFaxAlert) throws ObjectStoreException
    {
		// start from a fresh status template
		Element scannerStatus = getStatusTemplate();

		// add new alert 
		mergeScannerStatusRepresentation(scannerStatus, "scanner", newScannerAlert);
		mergeScannerStatusRepresentation(scannerStatus, "fax",     newFaxAlert);
			
		return scannerStatus;
    }

	// get a copy of the last status from the device, or a new template if it doesn't exist
	private Element getPreviousScannerStatus(Element status) throws ObjectStoreException
	{
		Element currentStatus = null;

		boolean hasScannerStatus = false;
	
		// do we have a former scanner status saved in the network printer object?
		ElementIterator elemIter = status.iterator(false);	

		while (elemIter.hasNext()) 
		{
			String elemIterName = elemIter.nextName();
			if (elemIterName.equals("scannerStatus")) 
			{
				hasScannerStatus = true;
				break;
			}
			elemIter.next();
		}

		if (hasScannerStatus)
		{
			Debug.TRACE("commands.xml", "Has scannerStatus child");

			// status has entry by this name - use it...
			currentStatus = (Element) status.getChild("scannerStatus").clone();
		}
		else
		{
			Debug.TRACE("commands.xml", "No scannerStatus child...retrieving template");
			
			// first time...or no record in object - get the clear status from the rules file
			currentStatus = getStatusTemplate();
		}
	
		return currentStatus;
	}


	// store the mapped alert as the current status for the given alert type
	private static void mergeScannerStatusRepresentation(Element currentStatus, String typeOfAlert, Element newAlert) 
	{
		Element currentAlertStatus;

		// merge new scanner state element with old scanner status element
		currentAlertStatus = new MapElem();					
		currentAlertStatus.addChild("currentStatus", mapMaconAlert(typeOfAlert, newAlert));

		// set the state element for this alert type; a scanner alert also sets the copy state element
		currentStatus.addChild(typeOfAlert, currentAlertStatus);

		if (typeOfAlert.equals("scanner")) 
		{
			// The element added under "scanner" is added again under "copy", so both keys report
			// the same scanner state.
			currentStatus.addChild("copy", currentAlertStatus);
		}
	}

    // map an incoming alert to its internal representation from the status map
    private static Element mapMaconAlert(String typeOfAlert, Element inAlert) throws ObjectStoreException 
	{
		Element alertMap = ObjectStore.getAttribute("MaconScannerStatusMap").getChild("maconAlertsMap");
		Element alertLookUp = alertMap.getChild(typeOfAlert);

		Element newScannerAlertList = null;

		if ("scanner".equals(typeOfAlert)) 
		{
			// Scanner alerts must be a ListElem, and only their first item is mapped.
			newScannerAlertList = ((ListElem)inAlert).getChild(0); /* first item in list */
		}
		else if ("fax".equals(typeOfAlert))
		{
			newScannerAlertList = inAlert;
		}
		else
		{
			// Only "scanner" and "fax" have a mapping.
			throw new ObjectStoreException("unknown map typeOfAlert: " + typeOfAlert);
		}

		// if the error field holds a value listed in the error map, the alert is "Error";
		// otherwise the message field selects the alert. Defaults to "Ready".
		Element previouslyMadeAlert;
		String errorFieldName = alertLookUp.getChild("errorField").stringValue();
		String messageFieldName  = alertLookUp.getChild("messageField").stringValue();

		// "Ready" remains the result whenever a field or lookup entry is missing and getChild
		// throws ObjectStoreException.
		previouslyMadeAlert = alertLookUp.getChild("Ready");

		try 
		{
			String errorFieldValue = newScannerAlertList.getChild(errorFieldName).stringValue();
			// errorMap sits beside the per-type lookups, so scanner and fax share one set of error
			// values. Only whether the value is a key matters.
			if (alertMap.getChild("errorMap").hasChild(errorFieldValue))
			{
				previouslyMadeAlert = alertLookUp.getChild("Error");
			}
			else
			{
				previouslyMadeAlert = alertLookUp.getChild(newScannerAlertList.getChild(messageFieldName).stringValue());
			}
		} 
		catch (ObjectStoreException e) 
		{
		}	

		return previouslyMadeAlert;
    }

	// fresh copy of the status template
    private static Element getStatusTemplate() 
	{
		// Cloned so callers can fill in the status without altering the stored template.
		return (Element)ObjectStore.getAttribute("MaconScannerStatusMap").getChild("xmlAlertsTemplate").clone();
    }
}
