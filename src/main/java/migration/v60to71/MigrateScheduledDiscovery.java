package migration.v60to71;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NonterminalElem;
import core.ObjectStore;

import logging.Severity;
import logging.log;

import migration.Migrate;

import util.Debug;

/*
 * Converts scheduled discovery entries to the new parameters format.  Ip and
 * Snmp entries become IP include addresses, Ipx entries become IPX include
 * addresses, and a new taskId is obtained from the discovery service's
 * "GetUniqueId" method.
 *
 * New parameters layout:
 *   <data>
 *      <IP>
 *         <include addresses>
 *             <entry>
 *                 <address> ip </address>
 *                 <readCommunityName> ... </readCommunityName>
 *                 <writeCommunityName> ... </writeCommunityName>
 *             </entry>
 *             ...
 *         <methods> IP Unicast </methods>
 *         <adapter types> Lexmark, Generic SNMP </adapter types>
 *      </IP>
 *      <IPX>
 *         <include addresses>
 *             <entry>
 *                 <address> ... </address>
 *             </entry>
 *             ...
 *         <methods> IPX Broadcast </methods>
 *      </IPX>
 *   </data>
 *   <taskId> ... </taskId>
 *
 * Entries that yield neither IP nor IPX data are logged and deleted.
 */

public class MigrateScheduledDiscovery implements Migrate
{
    /**
     * Returns quietly when there is no Discovery schedule.
     */
    public void migrate( String task, String newVersion, String oldVersion, String platform)
    {
	    Element schedule;
	    try {
	        schedule = ObjectStore.callMethod("serviceManager", "GetServiceData",
				new ListElem().add("_schedule")).getChild("Discovery");
	    }
        catch (NoSuchElementException nse)
        {
            return;
        }

		// We'll need to delete entries that could not be migrated.
		ListElem oldIdsToDelete = new ListElem();

        ElementIterator members = schedule.iterator();
        Element entry;

		while( members.hasNext() )
		{
			entry = members.next();
	        // Only entries whose service is Discovery are converted; others are left as they are.
	        if( entry.getChild("service").stringValue().equals("Discovery"))
	        {
				/*
				 * Each parameters entry has a type (Ip, Snmp or Ipx) and an
				 * address; Ip and Snmp entries also carry readCommunityName
				 * and writeCommunityName.  Ip and Snmp map to IP, Ipx to IPX.
				 */
				ElementIterator entries = entry.getChild("parameters").iterator();

				MapElem ip = new MapElem();
				MapElem ipx = new MapElem();

				ListElem ipMethods = new ListElem();
				ListElem ipxMethods = new ListElem();

				ListElem ipAddr = new ListElem();
				ListElem ipxAddr = new ListElem();

				Element el;
				MapElem mapEl;

				while( entries.hasNext() )
				{
					el = entries.next();

					// Ip and Snmp entries both go into the IP address list.
					if ( el.getChild("type").stringValue().equals("Ip") || el.getChild("type").stringValue().equals("Snmp") )
					{
						// The method name is added once, on the first entry of its kind.
						if (ipMethods.getNumChildren() == 0)
							ipMethods.add("IP Unicast");

						mapEl = new MapElem();

						mapEl.addChild("address", el.getChild("address"));
						mapEl.addChild("readCommunityName", el.getChild("readCommunityName"));
						mapEl.addChild("writeCommunityName", el.getChild("writeCommunityName"));

						// Add as long as no other attributes match.
						if (!hasMatch(mapEl,ipAddr))
							ipAddr.add(mapEl);
					}
					else if( el.getChild("type").stringValue().equals("Ipx") )
					{
						if (ipxMethods.getNumChildren() == 0)
							ipxMethods.add("IPX Broadcast");

						mapEl = new MapElem();

						mapEl.addChild("address", el.getChild("address"));
						ipxAddr.add(mapEl);
					}
				}

				// Default adapter types for IP discovery.
				ListElem ipAdapter = new ListElem().add("Lexmark").add("Generic SNMP");
				MapElem data = new MapElem();


				// A protocol section is written only when it has at least one address.
				if (ipAddr.getNumChildren() > 0)
				{
					ip.addChild("include addresses", ipAddr);
					ip.addChild("methods", ipMethods);
					ip.addChild("adapter types", ipAdapter);
					data.addChild("IP", ip);
				}

				if (ipxAddr.getNumChildren() > 0)
				{
					ipx.addChild("include addresses", ipxAddr);
					ipx.addChild("methods", ipxMethods);
					data.addChild("IPX", ipx);
				}

				if( data.getNumChildren() > 0 )
				{
					try
					{
						// Create a new parameters map with the parameters.
						MapElem newParameters = new MapElem();
						newParameters.addChild("data", data);
						// A new task id is requested for each entry. If this fails, the entry
						// keeps its old parameters and is not deleted.
						newParameters.addChild("taskId", ObjectStore.callMethod("discoveryService", "GetUniqueId", new ListElem()));

						// Set the new parameters map.
						entry.setChild("parameters", newParameters);
					}
					catch( Exception e )
					{
						Debug.DUMP(e);
					}
				}
				else
				{
					// This scheduled discovery cannot be imported.
					log.write("migration",Severity.ERROR,"  *** Failed to migrate entry '"+entry.getChild("scheduleId").stringValue()+"':\n"+entry.print(""));
					// Deletion is deferred until the walk over the schedule has finished, so the
					// list is not changed while it is being iterated.
					oldIdsToDelete.add(entry.getChild("scheduleId"));
				}
			}
		}

		// Remove and log all schedules that could not be migrated.
		String unmigratableSchedule;
		members = oldIdsToDelete.iterator();
		boolean matchNotFound;

		// The schedule must be a ListElem, because entries are removed by index.
		ListElem scheduleList = (ListElem)schedule;
		while (members.hasNext())
		{
			unmigratableSchedule = members.next().stringValue();
			matchNotFound = true;

			for (int i = 0; i < scheduleList.getNumChildren(); i++)
			{
				if (scheduleList.getChild(i).getChild("scheduleId").stringValue().equals(unmigratableSchedule))
				{
					// Only the first entry with a matching id is removed; the break also avoids
					// reading past a shifted index.
					scheduleList.removeChild(i);
					log.write("migration",Severity.ERROR,"*** Deleted (and did not migrate) schedule '"+unmigratableSchedule+"'");
					matchNotFound = false;
					break;
				}
			}

			if (matchNotFound)
			{
				log.write("migration",Severity.ERROR,"*** Did not find a match so could not delete '"+unmigratableSchedule+"'");
			}
		}
	}

	/**
	 * Returns true if any list member is data-equal to argFilter. An empty list gives false.
	 */
	private boolean hasMatch(
		NonterminalElem argFilter,
		NonterminalElem filtersList)
	{
		Element currentFilter;
		ElementIterator filtersListIter = filtersList.iterator();
		while (filtersListIter.hasNext()){
			currentFilter = filtersListIter.next();
			if (currentFilter.isDataEqual(argFilter))
				return true;
		}
		return false;

	}
}
