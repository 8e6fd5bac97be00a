/*
 * Converts persisted Action service data so that printer events are keyed by message ids from
 * UpdateStatus instead of by event names. A first pass walks every action's event map. It renames
 * plain events and expands three named group triggers into the individual events they cover. A
 * second pass walks every event source adapter in the event manager. It renames keys in its event
 * map and its action count map in the same way, also rewriting the messageId stored in each moved
 * event value. Both passes edit the service data element in place.
 */
package migration.v60to71;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.StringElem;

import java.util.Enumeration;

import migration.Migrate;

public class MVM implements Migrate
{
	public void migrate( String task, String newVersion, String oldVersion, String platform)

	{
		// Any failure, including a missing child or an element of an unexpected type, jumps to the
		// catch at the end and stops the whole task; changes already made stay in place.
		try
		{
			// Get action service data.
			Element data = ObjectStore.callMethod("serviceManager", "GetServiceData", new ListElem().add("Action"));

			// The Action service data is walked from persistedData through actionService to
			// _actionMap, which holds one child per action.
			Element actionMap = data.getChild("persistedData")
			                        .getChild("actionService")
			                        .getChild("_actionMap");

			// Iterate over the action map.
			Enumeration actionEnum = actionMap.getChildNames();
			while(actionEnum.hasMoreElements())
			{
				// Retrieve and update the event map.
				MapElem actionData = (MapElem)actionMap.getChild((String)actionEnum.nextElement());
				MapElem eventMap = (MapElem)actionData.getChild("_eventMap");

				// Iterate over the event map
				Enumeration eventEnum = eventMap.getChildNames();
				String key, val, eventName, messageId;
				while (eventEnum.hasMoreElements())
				{
					// Fetch each key and value.
					key = (String)eventEnum.nextElement();
					// Values are cast to StringElem, so any other element type here aborts the
					// task through the outer catch.
					val = ((StringElem)eventMap.getChild(key)).stringValue();

					// If the key is an event, replace it.
					if (val.equals("event"))
					{
						// Retrieve the event name and message id.
						eventName = key.substring(key.indexOf(".")+1);
						// Text after the first dot is the event name: PrinterDSA.Paper Out gives
						// Paper Out, and a key with no dot is taken whole because indexOf returns
						// -1. A null message id leaves the entry unchanged.
						messageId = new UpdateStatus(eventName).getMessageId();

						// Replace it with the message id.
						if (messageId != null)
						{
							// The entry is rebuilt under the message id with the same "event"
							// value, so for an id M the key PrinterDSA.<name> becomes
							// PrinterDSA.M.
							eventMap.removeChild("PrinterDSA."+eventName);
							eventMap.addChild("PrinterDSA."+messageId,new StringElem(val));

							// "Close Door/Cover" also maps to "Door Open".
							if (eventName.equals("Close Door/Cover"))
								eventMap.addChild("PrinterDSA.Door Open",new StringElem("event"));
						}
					}
					// Else, if it's a group trigger, remove the old key
					// and add its children.
					else
					{
						// Retrieve the trigger name.
						eventName = key.substring(key.indexOf(".")+1);

						// Values other than "event" change only for three known group names; the
						// group key is removed and replaced by the individual events it stands
						// for, each marked "event".
						if (eventName.equals("JamAlerts"))
						{
							eventMap.removeChild(key);

							// The jam group expands into several jam events.
							eventMap.addChild("PrinterDSA.Internal Paper Jam", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Jam Alert", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Paper Jam", new StringElem("event"));
						}
						else if(eventName.equals("OperatorInterventionAlerts"))
						{
							eventMap.removeChild(key);

							// Several names here, such as Door Open, Life Warning and Output Bin
							// Full, are also added by the Close Door/Cover case or the
							// WarningAlerts group, so one map can receive the same key more than
							// once.
							eventMap.addChild("PrinterDSA.Check Duplex Connection", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Check Finisher Alignment", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Check Power To Finisher", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Complex Page", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Cover Closed", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Cover Open", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Cover Open Or Cartridge Missing", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Data Transmission Error", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Defective Option", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Defective Supply", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Door Open", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Duplex Cover Open", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Duplex Tray Missing", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Engine CRC Failure", new StringElem("event"));
							eventMap.addChild("PrinterDSA.External Network Adapter Lost", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Fan Stall", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Fax Connection Lost", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Files Will Be Deleted", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Finisher Door Or Interlock Open", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Finisher Paper Wall Open", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Fuser Unit Or Coating Roller Missing", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Incompatible Duplex Device", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Incompatible Input Device", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Incompatible Output Device", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Incompatible Unknown Device", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Incorrect Envelope Size", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Incorrect Manual Feed", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Incorrect Media Size", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Incorrect Option Installation", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Input Configuration Error", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Insert Duplex Page and Press Go", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Insufficient Collation Memory", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Insufficient Defrag Memory", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Insufficient Fax Memory", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Insufficient Memory", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Insufficient Memory - Held Jobs May Be Lost", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Insufficient Memory For Resource Save", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Internal Network Adapter Needs Service", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Invalid Or Missing Left Cartridge", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Invalid Or Missing Right Cartridge", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Invalid Supply", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Life Exhausted", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Life Warning", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Memory Full", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Offline For Warning Prompt", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Operation Failed", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Operator Intervention Alert", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Option Full", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Option Missing", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Output Bin Full", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Output Configuration Error", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Page Error", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Paper Feed Mechanism Missing", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Port Disabled", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Priming Failure", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Print Jobs on Option", new StringElem("event"));
							eventMap.addChild("PrinterDSA.PS Job Timeout", new StringElem("event"));
							eventMap.addChild("PrinterDSA.PS Manual Timeout", new StringElem("event"));
							eventMap.addChild("PrinterDSA.PS Memory Shortage", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Reattach Input Device", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Reattach Output Device", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Resolution Reduction", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Scheduled Maintenance", new StringElem("event"));
							eventMap.addChild("PrinterDSA.SIMM Checksum Error", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Supply Empty", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Toner Cartridge Eject Handle Pulled", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Toner Cartridge Not Installed Correctly", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Too Many Options Installed", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Tray Missing", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Tray Missing During Power On", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Tray Sensing Error", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Unformatted Option", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Unknown Configuration Error", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Unlicensed Supply", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Unsupported Option", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Unsupported Supply", new StringElem("event"));
						}
						else if (eventName.equals("WarningAlerts"))
						{
							eventMap.removeChild(key);

							eventMap.addChild("PrinterDSA.Input Empty", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Input Low", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Life Exhausted", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Life Warning", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Output Bin Full", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Output Bin Nearly Full", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Supply Low", new StringElem("event"));
							eventMap.addChild("PrinterDSA.Warning Alert", new StringElem("event"));
						}
					}
				}
			}

			// Iterate over the event sources
			Enumeration printerEnum = data.getChild("persistedData")
			                              .getChild("eventManager")
			                              .getChild("_eventSourceElementMap")
			                              .getChildren();

			// Second pass: each child of _eventSourceElementMap is a map whose _eventSourceAdapter
			// carries the _eventMap and _actionCountMap renamed below.
			while(printerEnum.hasMoreElements())
			{
				MapElem eventSourceAdapter = (MapElem)printerEnum.nextElement();
				MapElem eventSource = (MapElem)eventSourceAdapter.getChild("_eventSourceAdapter");

				MapElem eventMap = (MapElem)eventSource.getChild("_eventMap");
				// The maps are printed to standard output before and after each rename, as a trace
				// of what changed.
				System.out.println("==============================================");
				ObjectStore.print(">","data in :\n", eventMap);
				System.out.println("==============================================");

				Enumeration eventEnum = eventMap.getChildNames();
				while(eventEnum.hasMoreElements())
				{
					String key = (String)eventEnum.nextElement();
					// Same key parsing as the first pass, but with no check on the value, so every
					// key whose name maps to a message id is renamed.
					String eventName = key.substring(key.indexOf(".")+1);
					String messageId = new UpdateStatus(eventName).getMessageId();

					if (messageId != null)
					{
						// The removed value is moved rather than rebuilt, so its other contents
						// survive; only the messageId child of its first element is replaced to
						// match the new key.
						Element value = eventMap.removeChild(key);

						Element childElem = value.getChild(0);
						childElem.removeChild("messageId");
						childElem.addChild("messageId", new StringElem(messageId));

						eventMap.addChild("PrinterDSA."+messageId, value);
					}
				}
				System.out.println("==============================================");
				ObjectStore.print(">","data out :\n", eventMap);
				System.out.println("==============================================");

				// Action counts use the same keys as the event map; their values move unchanged
				// under the renamed key.
				MapElem eventCount = (MapElem)eventSource.getChild("_actionCountMap");
				System.out.println("==============================================");
				ObjectStore.print(">","mAcMap in :\n",  eventCount);
				System.out.println("==============================================");

				eventEnum = eventCount.getChildNames();
				while(eventEnum.hasMoreElements())
				{
					String key = (String)eventEnum.nextElement();
					String eventName = key.substring(key.indexOf(".")+1);
					String messageId = new UpdateStatus(eventName).getMessageId();

					if (messageId != null)
					{
						Element value = eventCount.removeChild(key);
						eventCount.addChild("PrinterDSA."+messageId, value);
					}
				}
				System.out.println("==============================================");
				ObjectStore.print(">","mAcMap out :\n",  eventCount);
				System.out.println("==============================================");
			}
		}
		catch( java.lang.Exception e )
		{
			// Errors are only printed, so the migration runner sees a normal return and no backup
			// restore takes place.
			e.printStackTrace();
		}
	}
}
