package commands;

import core.BooleanElem;
import core.CompositeElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import graphics.MapGraphicId;

import logging.Severity;

import transport.rules.CommunicationException;

import util.Format;
import util.ObjectModel;

/**
 * Operation that turns a status-alert command into a time-ordered list of status items plus a
 * deviceStatus list ordered by severity. Args: 0 is the device, 1 is the command.
 */
public class StatusAlertHandler extends OperationElem
{
	// Severity values of status items
	static final String _SEVERITY_ERROR   = "Error";
	static final String _SEVERITY_WARNING = "Warning";
	static final String _SEVERITY_OTHER   = "Other";
	
	/**
	 * Parallel to _ctlNames: if command flag i is true, request type i is queried. Both arrays
	 * must keep the same length and order.
	 */
	private static String[] _summaryNames =
		{	"status.printerOffline",
			"alert1.supplyAlert",
			"alert1.paperJamAlert",
			"alert1.outputAlert",
			"alert1.inputAlert",
			"alert2.warningAlert",
			"alert2.serviceRequiredAlert",
			"alert2.operatorInterventionAlert"
		};
	private static String[] _ctlNames =
		{	"Offline",
			"SuppliesAlerts",
			"JamAlerts",
			"OutputAlerts",
			"InputAlerts",
			"WarningAlerts",
			"ServiceRequiredAlerts",
			"OperatorInterventionAlerts"
		};
		
	public StatusAlertHandler()
	{
		super();
	}
	
	/**
	 * Summary commands start from a fresh state element. Other commands reuse the device's stored
	 * "_statusAlertStateData". Returns the command, or NullElem when no list was built, when
	 * deviceStatus is unchanged, or on error.
	 */
	public Element eval(Element self, ListElem args)
	{
		Element statusItemState = null;
		Element device = args.getChild(0);
		Element command = args.getChild(1);

		try
		{
			ListElem statusList = null;
			ElementIterator iterator;
			int mode = 0;

			if (((Command) command).getCommand().endsWith(".Summary"))
			{
				mode = 0;
				
				// With extended DSA support this handler does nothing: summaries pass through
				// unchanged and other commands produce nothing.
				if (device.getChild("capabilities").hasChild("_extendedDsaSupport"))
					return command;  // extended DSA support, return the command as it is
				
				statusItemState = new CompositeElem("sys.class.StatusAlertStateData");
			}
			else
			{
				mode = 1;
				
				if (device.getChild("capabilities").hasChild("_extendedDsaSupport"))
					return NullElem.getInstance(); // extended DSA, don't build status list
				
				statusItemState = ObjectStore.getAttribute(device, "_statusAlertStateData");
			}
			
			// Null means another query is already running. The call has only set its restart flag,
			// so the running query starts over.
			statusList = buildStatusList(device, statusItemState, command);
			if (statusList == null)
				return NullElem.getInstance();
							
			// add raw list of status items, then deviceStatus list
			command.addChild(statusList, "_timeOrderedList");
			
			Element deviceStatusList = generateDeviceStatusList(statusList);
			command.addChild("deviceStatus", deviceStatusList);

			if (mode != 0)
			{
				// not a summary: if the new deviceStatus list equals the
				// device's current one, there is nothing to report.

				boolean found = false;
				Element oldStatus = device.getChild("status");
				iterator = oldStatus.iterator(false);
				while (iterator.hasNext())
				{
					if (iterator.nextName().equals("deviceStatus"))
					{
						found = true;
						break;
					}
					// next() is only called for names that do not match, so the loop stops at the
					// first "deviceStatus" child.
					iterator.next();
				}
				
				// If the comparison throws, the change is reported anyway.
				try
				{
					if (found)
					{
						if (deviceStatusList.isDataEqual(oldStatus.getChild("deviceStatus")))
							return NullElem.getInstance();
					}
				}
				catch (Exception e)
				{
				}
			}

			return command;
		}
		catch (CommunicationException ce)
		{
			// communication exceptions are passed on without logging
			if (statusItemState != null)
			{
				// Both flags are cleared so the next call starts a new query instead of finding
				// currentlyQuerying still true.
				statusItemState.addChild(BooleanElem.FALSE, "currentlyQuerying");
				statusItemState.addChild(BooleanElem.FALSE, "restart");
			}
			throw ce;
		}
		catch (Exception e)
		{
			if (statusItemState != null)
			{
				statusItemState.addChild(BooleanElem.FALSE, "currentlyQuerying");
				statusItemState.addChild(BooleanElem.FALSE, "restart");
			}

      ObjectModel.logWithDevice(
        device,
				"objectModel",
        Severity.ERROR,
				"bidiStatus = " +
        device.getChild("bidiStatus").stringValue() +
				"\nException executing StatusAlertHandler.eval() follows:",
				e);

			return NullElem.getInstance();
		}
		
	}
	
	/**
	 * Only one query runs per state element, guarded by "currentlyQuerying". A second caller sets
	 * "restart" and gets null, and the running query repeats all types. Old items are marked
	 * _toBeDeleted, items reported again are unmarked, new ones are appended, and marked ones are
	 * removed. An empty result becomes a single Ready item.
	 */
	public static ListElem buildStatusList(
		Element device,
		Element statusItemState,
		Element command)
	{
		// Save the types of alerts we want
		ListElem typesList = new ListElem();

		ListElem statusList = null;
		String type;
		Element newCommand;
		Element response;
		int numResponses;
		Element statusItem;
		Element prevStatusItem;
		ElementIterator iterator;
		int i;
		
		byte location;
		byte id;
		byte alertCode;

		for (i = 0; i < _summaryNames.length; i++)
		{
			if (command.getChild(_summaryNames[i]).booleanValue() == true)
				typesList.add(_ctlNames[i]);
		}

		statusItemState.addChild(typesList, "typesToQuery");

		if (statusItemState.getChild("currentlyQuerying").booleanValue() == false)
		{
			statusItemState.addChild(BooleanElem.TRUE, "currentlyQuerying");

			// Get the list of items I already have.
			if (!ObjectStore.getAttribute(device, "_statusAlertStateData").getChild("instanceStatusPresent").booleanValue())
			{
				// We have never run a full update, so just start from scratch.
				statusList = new ListElem();
			}
			else
			{
				// This is a clone, so marking and removal do not alter the device's current list.
				statusList = (ListElem)device.getChild("status").getChild("_timeOrderedList").clone();
			}

			// Start my query
			do
			{
				// Prime the items for deletion.  If after a full update an
				// item is still primed, delete it.
				statusItemState.addChild(BooleanElem.FALSE, "restart");
				// The marks are reapplied on every pass, so a restart judges every item again.
				int listLen = statusList.getNumChildren();
				for (i = 0; i < listLen; i++)
				{
					Element statusItemInList = statusList.getChild(i);
					statusItemInList.addChild(BooleanElem.TRUE, "_toBeDeleted");
				}
				
				// Decide which ones to ask about, and ask
				iterator = statusItemState.getChild("typesToQuery").iterator();
				while (iterator.hasNext())
				{
					type = ((StringElem)iterator.next()).stringValue();

					if (type.equals("Offline"))
					{
						// Offline needs no device request. Its item comes from a fixed
						// description.
						statusItem = ObjectStore.instantiate("StatusItem", new ListElem().add(1).add("Offline|||IDO_GENERIC_ERROR|Error"));
						if ((prevStatusItem = findStatusItem(statusList, statusItem)) != null)
						{
							// Found a match between new and old lists.  Do not delete the duplicate.
							prevStatusItem.addChild(BooleanElem.FALSE, "_toBeDeleted");
						}
						else
						{
							// No match.  Add it to the list
							MapGraphicId.setGraphicId(device, statusItem);
							statusList.add(statusItem);
						}
					}
					else
					{
						newCommand = (Element) ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Npa.Request.DeviceStatus." + type));

						// Send the request to the device
						response = (Element)ObjectStore.callMethod("commands", "sendCommand",
							new ListElem().add(device).add(newCommand)
							);
				
						// If the response has no "number" child, numResponses stays 0 and no items
						// are added for this type.
						numResponses = 0;
						// See if there are any entries by trying to get the "number" item for reply data
						try
						{
							// response can actually be NullElem here
							numResponses = response.getChild("number").intValue();
						}
						catch (NoSuchElementException e)
						{
						}
						
						for(i = 0;  i < numResponses; i++)
						{
							if (type.equals("InputAlerts"))
							{
								// inputId, then the high and low bytes of the status
								location	= (byte)(response.getChild(i + ".inputId").intValue() & 0xff);
								// Example: status 0x1203 gives id 0x12 and alertCode 0x03.
								id	= (byte)(response.getChild(i + ".status").intValue() >> 8 & 0xff);
								alertCode	= (byte)(response.getChild(i + ".status").intValue() & 0xff);
							}
							else if (type.equals("OutputAlerts"))
							{
								// outputId, then the high and low bytes of the status
								location	= (byte)(response.getChild(i + ".outputId").intValue() & 0xff);
								id	= (byte)(response.getChild(i + ".status").intValue() >> 8 & 0xff);
								alertCode	= (byte)(response.getChild(i + ".status").intValue() & 0xff);
							}
							else if (type.equals("JamAlerts"))
							{
								// the jam position takes the place of the alert code
								location	= (byte)(response.getChild(i + ".location").intValue() & 0xff);
								id	= (byte)(response.getChild(i + ".id").intValue() & 0xff);
								alertCode	= (byte)(response.getChild(i + ".position").intValue() & 0xff);
							}
							else
							{
								location	= (byte)(response.getChild(i + ".location").intValue() & 0xff);
								id	= (byte)(response.getChild(i + ".id").intValue() & 0xff);
								alertCode	= (byte)(response.getChild(i + ".alertCode").intValue() & 0xff);
							}
							
							statusItem = newStatusItem(device, type, location, id, alertCode);
							
							// Bogus entries have an empty messageId.  Do not add them to the list.
							if (statusItem.getChild("messageId").stringValue().length() != 0)
							{
								if ((prevStatusItem = findStatusItem(statusList, statusItem)) != null)
								{
									// Found a match between new and old lists.  Do not delete the duplicate.
									prevStatusItem.addChild(BooleanElem.FALSE, "_toBeDeleted");
								}
								else
								{
									// No match.  Add it to the list
									statusList.add(statusItem);
								}
							}
						}
						
						// Leave the type loop early. The do-while then repeats every type.
						if (statusItemState.getChild("restart").booleanValue())
						{
							break;
						}
					}
				}
			} while (statusItemState.getChild("restart").booleanValue()); // start over if another request came in meanwhile
	
			// Remove the items which are still signaled for deletion.
			for(i = statusList.getNumChildren() - 1; i >= 0; i--)
			{
				if(statusList.getChild(i).getChild("_toBeDeleted").booleanValue())
				{
					statusList.removeChild(i);
				}
			}			
			
			// If there were no alerts, then the printer is Ready.
			if (statusList.getNumChildren() == 0)
			{
				statusItem = ObjectStore.instantiate("StatusItem", new ListElem().add(1).add("Ready|||IDO_NONE|Ready"));
				MapGraphicId.setGraphicId(device, statusItem);
				statusList.add(statusItem);
			}
			
			// Done with the full update.  Remove the querying flag...
			statusItemState.addChild(BooleanElem.FALSE, "currentlyQuerying");
			
			// ...and return the list.
			return statusList;
		}
		else
		{
			// No statusList.  Trigger the restart flag for the running update.
			statusItemState.addChild(BooleanElem.TRUE, "restart");
			return null;
		}
	}

	/**
	 * Exact table matches are used as they are. Only items without an exact match are refined by
	 * lookupNpaId.
	 */
	private static Element newStatusItem(
		Element device,
		String type,
		byte location,
		byte id,
		byte alertCode)
	{
		Element statusItem =
			initialStatusItemLookup(device, type, location, id,	alertCode);

		if(statusItem.getChild("_exactMatch").booleanValue() == false)
		{
			lookupNpaId(device, statusItem, type, location, id,	alertCode);
		}

		MapGraphicId.setGraphicId(device, statusItem);

		return statusItem;
	}
	
	/**
	 * Example: location 2, id -1 (0xff), alertCode 10 give alertName "02ff0a". The item is built
	 * from "<description>|No|<exactMatch>".
	 */
	static Element initialStatusItemLookup(
		Element device,
		String type,
		byte location,
		byte id,
		byte alertCode)
	{
		String bitmap;
		BooleanElem exactMatch;

		// Bytes are signed, so each piece is masked to 0..255 before it is
		// turned into a two-digit hex string.
		//
		String alertName = Format.pad(Integer.toHexString(
			(int)location & 0xff), '0', 2, true) +
			Format.pad(Integer.toHexString((int)id & 0xff), '0', 2, true) +
			Format.pad(Integer.toHexString((int)alertCode & 0xff), '0', 2, true);

		//Attempt to find an exact match
		Element dsaLookup = ObjectStore.getAttribute(device, "_dsaLookup");

		bitmap = findAlertExact(dsaLookup, type, alertName);
		if(bitmap != null)
		{
			exactMatch = BooleanElem.TRUE;
		}
		else
		{
			bitmap = findAlertPattern(
				(Element)dsaLookup.getChild("pattern"),
				type,
				alertName);
			exactMatch = BooleanElem.FALSE;
		}

	   ObjectModel.logWithDevice(
        device,
				"objectModel._npaStatus",
        Severity.INFORMATION,
				"\nDSA = " + type + " " + alertName + ": " + bitmap + "|" + exactMatch.stringValue());

		return ObjectStore.instantiate(
			"StatusItem",
			new ListElem().add(1).
			add(bitmap + "|No|" + exactMatch.stringValue()));
	}

	// Search the supplied lookup table for a given alert description, by
	// exact match of the bitmap.
	private static String findAlertExact(Element dsaLookup, String type, String key)
	{
		try
		{
			// A lookup that throws ObjectStoreException at any level yields null.
			return dsaLookup.getChild("exact").getChild(type).getChild(key).stringValue();
		}
		catch (ObjectStoreException e)
		{
			return null;
		}
	}
	
	// Search the supplied pattern table for a given alert description, by
	// matching the bitmap against its wildcard patterns.  If nothing matches,
	// the enclosing tables are searched in turn.  The description follows the
	// first 7 characters of the matching entry.
	private static String findAlertPattern(Element dsaLookup, String type, String key)
	{
		String bitmap = findPatternMatch(dsaLookup.getChild(type), key);
		// Enclosing tables are searched outward. The loop only ends on a match.
		while(bitmap == null)
		{
			dsaLookup = ((CompositeElem)dsaLookup).getEnclosure();
			bitmap = findPatternMatch(dsaLookup.getChild(type), key);
		}
		return bitmap.substring(7);
	}

	// Helper function: Search a list of patterns for a pattern match against the
	// given key.  The first key.length() characters of each pattern are compared
	// with the key; '?' matches any character.  Return the first matching entry,
	// or null.
	public static String findPatternMatch(Element pattern, String key)
	{
		// Every pattern must be at least key.length() characters long, or charAt throws. Example:
		// "02??0a" matches key "02ff0a", and the whole entry is returned.
		int i, numPatterns = pattern.getNumChildren(), j, keyLen;
		String patternString = null;
		for (i = 0; i < numPatterns; i++)
		{
			patternString = pattern.getChild(i).stringValue();
			keyLen = key.length();
			for (j = 0; (j < keyLen && (patternString.charAt(j) == '?' || patternString.charAt(j) == key.charAt(j))); j++);
			if (j == keyLen) break; // got a match!
		}
		if (i == numPatterns) patternString = null;	// not found
		return patternString;
	}
	
	/**
	 * Items match when both messageId and locationId strings are equal. Returns the first match,
	 * or null.
	 */
	public static Element findStatusItem(
		ListElem statusList,
		Element statusItem)
	{
		Element found = null;
		
		int i, listitems;
		
		listitems = statusList.getNumChildren();
		for(i = 0; i < listitems; i++)
		{
			found = statusList.getChild(i);
			if(found.getChild("messageId").stringValue().equals(
				statusItem.getChild("messageId").stringValue()) &&
				found.getChild("locationId").stringValue().equals(
				statusItem.getChild("locationId").stringValue()))
			{
				break;
			}
		}
		if(i == listitems)
		{
			found = null;
		}
		
		return found;
	}
	
	/**
	 * Output order is Error items, then Other, then all remaining severities, Warning included.
	 * Each group is read from the end, so the most recently added items come first.
	 */
	public static Element generateDeviceStatusList(
		Element statusList)
	{
		ListElem deviceStatusList = new ListElem();
		int numItems = statusList.getNumChildren();
		String sev;
		Element si;
		int i;
		
		for (i = numItems - 1; i >= 0; i--)
		{
			si = statusList.getChild(i);
			sev = si.getChild("severity").stringValue();
			if (sev.equals(_SEVERITY_ERROR))
			{
				deviceStatusList.add(si);
			}
		}

		for (i = numItems - 1; i >= 0; i--)
		{
			si = statusList.getChild(i);
			sev = si.getChild("severity").stringValue();
			if (sev.equals(_SEVERITY_OTHER))
			{
				deviceStatusList.add(si);
			}
		}

		for (i = numItems - 1; i >= 0; i--)
		{
			si = statusList.getChild(i);
			sev = si.getChild("severity").stringValue();
			if (!sev.equals(_SEVERITY_ERROR) && !sev.equals(_SEVERITY_OTHER))
			{
				deviceStatusList.add(si);
			}
		}
		
		return deviceStatusList;
	}

  /**
   * Sets messageId, graphicId, severity and locationId according to the type. A configurableId of
   * 0 or -1 (0xff) means no configuration lookup.
   */
  private static void lookupNpaId(
		Element device,
		Element statusItem,
		String type,
		byte location,
		byte id,
		byte alertCode)
	{
		byte configurableId = 0;
    String configItem = "";
		String messageId = null;
		String graphicId = null;
		boolean setErrorGroup = false;

		if(type.equals("InputAlerts"))
		{
			configurableId = location;
			configItem = "inputs";

			// Input Tray Missing
			if((alertCode & 8) != 0)
			{
				messageId = "Tray Missing";
				graphicId = "IDO_MISSING_#";
			}
			// Load media
			else if((alertCode & 7) == 0)
			{
				messageId = "Load Media";
				graphicId = "IDO_LOAD_#";
				setErrorGroup = true;
			}
			// Other input alerts are reported as a generic error,
			// except on LexNpa17 and LexNpa7 devices.
			else if (!(ObjectStore.instanceOf(device, "LexNpa17") || ObjectStore.instanceOf(device, "LexNpa7")))
			{
				messageId = "Input Alert";
				graphicId = "IDO_GENERIC_ERROR";
				setErrorGroup = true;
			}
			// messageId String will stay null for unrecognized inputAlerts

			if(messageId != null)
			{
				statusItem.addChild(new StringElem(messageId), "messageId");
				statusItem.addChild(new StringElem(graphicId), "graphicId");

				if(setErrorGroup == true)
				{
					statusItem.addChild(new StringElem("Error"), "severity");
					statusItem.addChild(BooleanElem.TRUE, "enableReset");
					statusItem.addChild(BooleanElem.TRUE, "enableContinue");
				}
			}
		}
		else if(type.equals("OutputAlerts"))
		{
			// Bit 7 is the only thing we care about
			if((id & 0x80) != 0)
			{
				configurableId = location;
				configItem = "outputs";

				// Output Bin Full
				if((alertCode & 7) == 7)
				{
					messageId = "Output Bin Full";
					graphicId = "IDO_OUTPUTFULL_#";
				}
				else
				{
					messageId = "Output Alert";
					graphicId = "IDO_GENERIC_ERROR";
					setErrorGroup = true;
				}

				if(messageId != null)
				{
					statusItem.addChild(new StringElem(messageId), "messageId");
					statusItem.addChild(new StringElem(graphicId), "graphicId");

					if(setErrorGroup == true)
					{
						statusItem.addChild(new StringElem("Error"), "severity");
						statusItem.addChild(BooleanElem.TRUE, "enableReset");
						statusItem.addChild(BooleanElem.TRUE, "enableContinue");
					}
				}
			}
		}
		else if(type.equals("JamAlerts"))
		{
			// The "location" field gives the general location of the jam.  Only tray
			// and output bin jams get a location name here.
			// -----------------------------------------------------------------------------------
			switch (location)
			{
				case 1:
					// Tray jam.  Name the tray by its number
					if (id != -1)
					{
						statusItem.addChild(new StringElem("Tray " + id), "locationId");
						statusItem.addChild(new StringElem("IDO_JAM_#"), "graphicId");
					}
					break;
				case 2:
					// Output bin jam.  Use the standard configurable lookup to discern the
					// outputId
					configurableId = id;
					configItem = "outputs";
					break;
				default:
					// All other values are valid, but get no location name.
					break;
			}
		}
		else if(type.equals("OperatorInterventionAlerts") ||
			type.equals("WarningAlerts"))
		{
			// This type has several possible cases which each activate a different
			// configurable subsection.
			// -----------------------------------------------------------------------------------
			switch (location)
			{
				case 1:	// Input-type entity
					configurableId = id;
					configItem = "inputs";
					break;
				case 2:	// Output-type entity
					configurableId = id;
					configItem = "outputs";
					break;
				case 3:
					// Only a supply item when the alertCode is 6
					if (alertCode == 6)
					{
						configurableId = id;
						configItem = "supplies";
					}
					break;
				case 8:	// Supply-type entity
					configurableId = id;
					configItem = "supplies";
					break;
			}
		}
		else if(type.equals("SuppliesAlerts"))
		{
			configurableId = id;
			configItem = "supplies";
		}

		// Make sure the configurable id we're trying to look up is valid
		if((configurableId != 0) && (configurableId != -1))
		{
			try
			{
				// Path is configuration.<configItem>.id.<n>.name. n is signed, so id 0x85 is
				// looked up as "-123".
				String foundName = ObjectStore.getAttribute(device, "configuration").
					getChild(configItem).
					getChild("id").
					getChild(String.valueOf(configurableId)).
					getChild("name").
					stringValue();
	
				statusItem.addChild(new StringElem(foundName), "locationId");
			}
			catch(NoSuchElementException nse)
			{
			}
		}
	}
}
