/*
 * Converts the parameters of scheduled flash tasks, held under Flash in the service manager's
 * _schedule data, from a list of file-and-device entries to a single data map keyed by device.
 * migrate returns early when no Flash entry exists; otherwise it rewrites each task's parameters
 * through convertFlashParams.
 */
package migration.v73to74;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;

import migration.Migrate;

public
class MigrateScheduledFlash implements Migrate
{
   //interface Migrate
   public
   void migrate( String componentId, String oldVersion,
                 String newVersion, String arguments )
   {
      Element flash;
      try
      {
         Element scheduler =
            ObjectStore.callMethod( "serviceManager", "GetServiceData",
                                    new ListElem().add( "_schedule" ) );

         flash = scheduler.getChild( "Flash" );
      }
      catch ( NoSuchElementException nse )
      {
         // No flash scheduled task to convert, just return.
         return;
      }

      for ( ElementIterator ei = flash.iterator(); ei.hasNext();  )
      {
         Element scheduledFlash = ei.next();
         scheduledFlash.setChild( "parameters",
                                  convertFlashParams(
                                     scheduledFlash.getChild( "parameters" ) ) );
      }
   }

   private
   Element convertFlashParams( Element oldParams )
   {
      // Parameters that already contain data are returned untouched, so running the migration a
      // second time changes nothing.
      if ( oldParams.hasChild( "data" ) )
      {
         return oldParams;// already in the new format
      }

      Element parameters = new MapElem();
      Element data = new MapElem();

      parameters.addChild( "data", data );

      Element flashFileName;

      // Each old entry pairs one file with many devices. For example, [{flashFileName: f,
      // deviceList: [d1, d2]}] becomes {data: {d1: [f], d2: [f]}}.
      for ( ElementIterator ei = oldParams.iterator(); ei.hasNext();  )
      {
         Element oldFlashParams = ei.next();

         flashFileName = oldFlashParams.getChild( "flashFileName" );

         for ( ElementIterator ei2 =
               oldFlashParams.getChild( "deviceList" ).iterator(); ei2
                  .hasNext();  )
         {
            data.addChild( ei2.next().stringValue(),
                           new ListElem().add( flashFileName ) );
         }
      }

      return parameters;
   }
}
