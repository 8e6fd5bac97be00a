/*
 * Migrates stored MarkVision data: each global filter's settings list is passed through
 * UpdateFilter and written back when it changes, then "HomeTask" is put at the front of each
 * account user's frequent tasks and of the "user" persistent data's frequent tasks. All reads and
 * writes go through ObjectStore rules and methods. A missing element skips just that item, while
 * any other failure ends the run with a printed stack trace.
 */
package migration.v60to71;

import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.ObjectStore;
import core.StringElem;

import java.util.Enumeration;

import migration.Migrate;

public class MVP implements Migrate
{
	/**
	 * None of the four parameters is read, so the same steps run for every task, version pair and
	 * platform.
	 */
	public void migrate(String task, String newVersion, String oldVersion, String platform)
	{
		try
		{
			// Get the global data name.
			String globalId = ObjectStore.callRule("GetPersistentData", new ListElem().add("global")).stringValue();

			// Get and update global filters.
			try
			{
				MapElem filters = (MapElem)ObjectStore.callMethod(globalId, "getData", new ListElem().add("MarkVision").add("Filters"));

				Enumeration filterEnum = filters.getChildNames();
				MapElem filter;

				while (filterEnum.hasMoreElements())
				{
					try
					{
						// A filter with no readable "settings" child throws here and is skipped;
						// the loop goes on with the remaining filters.
						filter = (MapElem)filters.getChild((String)filterEnum.nextElement());

						ListElem settings = (ListElem)filter.getChild("settings");

						UpdateFilter uf = new UpdateFilter(settings);
						settings = uf.getFilter();

						// Only update if changes were made.
						if (settings != null)
							filter.addChild("settings",settings);
					}
					catch (NoSuchElementException nsee)
					{
					}
					catch (NotSupportedException nse)
					{
					}
				}
			}
			catch (NoSuchElementException nsee)
			{
			}
			catch (NotSupportedException nse)
			{
			}

			// Get user data and process frequent tasks.
			ListElem users = (ListElem)ObjectStore.callMethod(ObjectStore.callRule("GetAccounts", new ListElem()).stringValue(), "getUsers", new ListElem());
			ListElem frequentTasks;

			Enumeration userEnum = users.getChildren();
			while (userEnum.hasMoreElements())
			{
				// Get the frequent tasks.
				String id = ((StringElem)userEnum.nextElement()).stringValue()+"._data";
				try
				{
					frequentTasks = (ListElem)ObjectStore.callMethod(id, "getData", new ListElem().add("MarkVision").add("FrequentTasks"));
					// Index 0 puts HomeTask ahead of the existing tasks; a user without a
					// FrequentTasks entry is skipped.
					frequentTasks.addChild(0, new StringElem("HomeTask"));
				}
				catch( NoSuchElementException nsee )
				{
				}

			}

			// Fetch the user persistent data and add the Home task.
			try
			{
				String userId = ObjectStore.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
				frequentTasks = (ListElem)ObjectStore.callMethod(userId, "getData", new ListElem().add("MarkVision").add("FrequentTasks"));

				frequentTasks.addChild(0, new StringElem( "HomeTask"));
			}
			catch (NoSuchElementException nsee)
			{
			}
		}
		catch (java.lang.Exception e)
		{
			// Other exceptions, such as a failed cast, stop the migration here, and changes
			// already made stay in place.
			e.printStackTrace();
		}
	}
}
