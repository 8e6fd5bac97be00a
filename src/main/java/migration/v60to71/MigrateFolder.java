/*
 * Walks the folder tree depth first from the rootFolder attribute. In each folder it deletes
 * _processedCriteriaList and _delayProcessingAlerts when present. It also passes the filter's
 * _criteriaList through UpdateFilter and stores the result when it is non-null.
 */
package migration.v60to71;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;

import migration.Migrate;

import util.Debug;

public class MigrateFolder implements Migrate
{
	public void migrate( String task, String newVersion, String oldVersion, String platform )

	{
		migrateFolder( ObjectStore.getAttribute("rootFolder") );
	}

	private void migrateFolder( Element folder )
	{
		try
		{
			try {folder.getChild("_filter").removeChild("_processedCriteriaList");}
			catch( NoSuchElementException e ) { }

			try {folder.removeChild("_delayProcessingAlerts");}
			catch( NoSuchElementException e ) { }

			try
			{
				ListElem filters = (ListElem)folder.getChild("_filter").getChild("_criteriaList");

				UpdateFilter uf = new UpdateFilter(filters);
				filters = uf.getFilter();

				if( filters != null )
					folder.getChild("_filter").setChild("_criteriaList", filters);
			}
			catch( NoSuchElementException nsee )
			{
			}

			ElementIterator it = ObjectStore.getAttribute(folder,"_folders").iterator();
			while( it.hasNext() )
			{
				// Each recursive call catches its own errors, so a failing subfolder is dumped
				// while its siblings still migrate; a failure here, such as no _folders attribute,
				// skips only this folder's subtree.
				migrateFolder( it.next() );
			}
		}
		catch( Exception e )
		{
			Debug.DUMP(e);
		}
	}
}
