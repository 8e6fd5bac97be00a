/*
 * Walks the whole folder tree from the root returned by GetFolders. It renames the root to the
 * empty string, then, for each folder below it, turns backslashes in the name into forward slashes
 * and passes the folder's filter through UpdateFilter. The recursive migrateFolder visits the tree
 * depth-first.
 */
package migration.v71to73;

import core.Element;
import core.ElementAlreadyExistsException;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;

import migration.Migrate;

import util.Debug;

public class MigrateFolder implements Migrate
{
  UpdateFilter _updateFilter = new UpdateFilter();

  public MigrateFolder()
  {
  }

  public void migrate( String input, String output, String optFile, String outputDir )
  {
    try {
      String root =
        ObjectStore.callRule( "GetFolders",
                              new ListElem() ).stringValue();

      try {
        ObjectStore.callMethod( root, "setName",
                                new ListElem().add( "" ) );
      } catch(ElementAlreadyExistsException ex) {
        // ignore if the "" folder already exists
      }

      Element folders = ObjectStore.callMethod( root, "getFolders",
                                                new ListElem() );

      ElementIterator it = folders.iterator();
      while( it.hasNext() ) {
        String folder = it.next().stringValue();
        migrateFolder( folder );
      }
    } catch(Exception ex) {
      Debug.DUMP( ex );
    }
  }

  private void migrateFolder( String folder )
  {
    // Each call has its own catch, so an error in one folder skips that folder's remaining steps
    // and its subfolders, but not its siblings.
    try {
      String name =
        ObjectStore.callMethod( folder, "getName",
                                new ListElem() ).stringValue();

      // For example, a name a\b becomes a/b; names without a backslash are not rewritten.
      if( name.indexOf( '\\' ) != -1 ) {
        ObjectStore.callMethod( folder, "setName",
                                new ListElem().add( name.replace('\\', '/') ) );
      }

      // A folder without a filter raises NoSuchElementException, which is ignored so that its
      // subfolders are still visited.
      try {
        ObjectStore.callMethod( folder, "setFilter",
                                new ListElem()
                                  .add( _updateFilter.updateFilter
                                      ( ObjectStore.callMethod
                                          ( folder, "getFilter",
                                            new ListElem() ) ) ) );
      } catch(NoSuchElementException ex) {
        // ignore exception
      }

      Element val = ObjectStore.callMethod
                                 ( folder, "getFolders",
                                   new ListElem() );

      ElementIterator it = val.iterator();
      while( it.hasNext() ) {
        String s = it.next().stringValue();
        migrateFolder( s );
      }
    } catch(Exception ex) {
      Debug.DUMP( ex );
    }
  }
}
