/*
 * Migrates stored settings through ObjectStore calls, in a fixed order. It rewrites the device
 * display-name priority list and each filter's settings. It adds a next-index counter for custom
 * views and for application links, and replaces each custom-view task's bounds with separate
 * coordinates. It then updates user and group privileges and the saved ";"-delimited string
 * filters. Each data step reads from the global persistent store, transforms the value and writes
 * it back, and most steps catch NoSuchElementException and NotSupportedException so that absent
 * data skips only that step. One UpdateFilter instance serves both the filter-settings step and
 * migrateStringFilter.
 */
package migration.v71to73;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.ObjectStore;

import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

import migration.Migrate;

import util.Debug;

public class MVP implements Migrate
{
  UpdateFilter _updateFilter = new UpdateFilter();

  public MVP()
  {
  }

  /**
   * None of the four parameters is read; all data comes from the "global" and "user" persistent
   * stores and the account store.
   */
  public void migrate( String input, String output,
                       String type, String extra )
  {
    try {
      String store =
        ObjectStore.callRule( "GetPersistentData",
                              new ListElem().add( "global" ) ).stringValue();

      // migrate the device display name priority list
      try {
        Element val = ObjectStore.callMethod
                              (store, "getData",
                               new ListElem().add( "MarkVision" )
                                             .add( "DeviceDisplayNamePriority" ) );

        // Each stored property path is translated to its display label, keeping the stored order,
        // and "Login Name" is always appended last. For example, the stored [hostName path,
        // serialNumber path] becomes ["IP Hostname", "Serial Number", "Login Name"].
        ListElem priority = new ListElem();
        HashMap map = new HashMap( 5 );
        map.put( "getAddresses.*.ipAddress",        "IP Address" );
        map.put( "getAddresses.*.hostName",         "IP Hostname" );
        map.put( "getAddresses.*.ipxAddress",       "IPX Address" );
        map.put( "configuration.summary.serialNumber", "Serial Number" );
        map.put( "configuration.summary.propertyTag",  "Brass Tag" );

        ElementIterator it = val.iterator();

        while( it.hasNext() ) {
          priority.add( map.get( it.next().stringValue() ) );
        }
        priority.add( "Login Name" );

        ObjectStore.callRule( "SetDeviceNameDisplayOrder",
                              priority );

        // The old entry is deleted only after SetDeviceNameDisplayOrder returns, so if that call
        // throws, the stored list stays in place.
        ObjectStore.callMethod
          ( store, "deleteData",
            new ListElem().add( "MarkVision" )
                          .add( "DeviceDisplayNamePriority" ) );

      } catch(NoSuchElementException ex) {
        // ignore
      } catch(NotSupportedException ex) {
        // ignore
      }

      // migrate filters
      try {
        Element filters = ObjectStore.callMethod
                              ( store, "getData",
                                new ListElem().add( "MarkVision" )
                                              .add( "Filters" ) );

        // Each child name of Filters is one filter; the per-filter try lets a filter without a
        // settings entry be skipped while the rest are still migrated.
        Enumeration e = filters.getChildNames();
        while( e.hasMoreElements() ) {
          String filterName = (String)e.nextElement();

          try {
            // Reads Filters.<name>.settings, passes it through updateFilter and writes the result
            // back under the same key.
            ObjectStore.callMethod
              ( store, "putData",
                new ListElem().add( "MarkVision" )
                              .add( "Filters." + filterName + ".settings" )
                              .add( _updateFilter.updateFilter
                                    ( ObjectStore.callMethod
                                      ( store, "getData",
                                        new ListElem().add( "MarkVision" )
                                                      .add( "Filters." + filterName + ".settings" ) ) ) ) );
          } catch(NoSuchElementException ex) {
            // ignore
          } catch(NotSupportedException ex) {
            // ignore
          }
        }
      } catch(NoSuchElementException ex) {
        // ignore
      } catch(NotSupportedException ex) {
        // ignore
      }

      // calculate next custom view index and store it.
      // Also, replace each task's bounds with
      // x, y, width and height properties
      try {
        // Starting at 1 means that a store with no custom views records 1 as the next index.
        int index = 1;
        Element views = ObjectStore.callMethod
                              ( store, "getData",
                                new ListElem().add( "MarkVision" )
                                  .add( "CustomViews" ) );

        Enumeration e = views.getChildNames();
        while( e.hasMoreElements() ) {
          String p = (String)e.nextElement();
          // Child names are "CustomView" followed by a number; the index ends one above the
          // largest, so CustomView3 and CustomView7 give 8. A suffix that fails Integer.parseInt
          // throws NumberFormatException, which only the outer catch handles.
          int i = Integer.parseInt(p.substring("CustomView".length()));
          if( i >= index ) {
            index = i + 1;
          }

          Element v = views.getChild(p).getChild("tasks");
          ElementIterator it = v.iterator();
          while( it.hasNext() ) {
            Element task = it.next();
            // The bounds Rectangle is removed and split into four integer children, so
            // Rectangle(10, 20, 300, 200) becomes x=10, y=20, width=300, height=200. The tasks are
            // changed inside the views element, so writing views back stores them.
            Rectangle bounds = (Rectangle)task.removeChild("bounds").objectValue();

            task.addChild("x", new IntegerElem(bounds.x) );
            task.addChild("y", new IntegerElem(bounds.y) );

            task.addChild("width", new IntegerElem(bounds.width) );
            task.addChild("height", new IntegerElem(bounds.height) );
          }
        }

        // set the data to include the x, y, width, and height children

        ObjectStore.callMethod
          ( store, "putData",
            new ListElem().add( "MarkVision" )
              .add( "CustomViews" )
              .add( views ) );

        // The next index is written only after the views have been written; if that earlier
        // putData throws a caught exception, the index is not stored.
        ObjectStore.callMethod
          ( store, "putData",
            new ListElem().add( "MarkVision" )
              .add( "NextCustomViewIndex" )
              .add( new IntegerElem(index) ) );
      } catch(NoSuchElementException ex) {
        // ignore
      } catch(NotSupportedException ex) {
        // ignore
      }

      // calculate next application link index and store it
      try {
        int index = 1;
        Element links = ObjectStore.callMethod
                             ( store, "getData",
                               new ListElem().add( "MarkVision" )
                                             .add( "ApplicationLinks" ) );

        Enumeration e = links.getChildNames();
        while( e.hasMoreElements() ) {
          // Uses the same numbering rule as the custom views, applied to the "ApplicationLink"
          // prefix; for example, ApplicationLink1 and ApplicationLink4 give 5.
          int i = Integer.parseInt
            (((String)e.nextElement()).substring
                   ("ApplicationLink".length()));

          if( i >= index ) {
            index = i + 1;
          }
        }

        ObjectStore.callMethod
          ( store, "putData",
            new ListElem().add( "MarkVision" )
              .add( "NextApplicationLinkIndex" )
              .add( new IntegerElem(index) ) );
      } catch(NoSuchElementException ex) {
        // ignore
      } catch(NotSupportedException ex) {
        // ignore
      }

      // migrate the privileges and filters for all users
      String accStore =
        ObjectStore.callRule( "GetAccounts",
                              new ListElem() ).stringValue();

      // Each user element's string value names the object that later callMethod calls act on.
      Element acc = ObjectStore.callMethod
                          ( accStore, "getUsers",
                            new ListElem() );

      ElementIterator it = acc.iterator();
      while( it.hasNext() ) {
        acc = it.next();
        String names = acc.stringValue();

        // remove devremovalprivilege and add discoveryprivilege
        try {
          // This has its own try, so a user without DeviceRemoval still gets the later steps.
          ObjectStore.callMethod( names, "removePrivilege",
                                  new ListElem().add( "DeviceRemoval" ) );
        } catch( NoSuchElementException ex ) {
          // ignore
        }

        try {
          // getPrivilege works as an existence check: DiscoveryUsingQuickFind, with an empty map,
          // is added only when Discovery is found without an exception.
          ObjectStore.callMethod
                  ( names, "getPrivilege",
                    new ListElem().add( "Discovery" ) );

          ObjectStore.callMethod
                  ( names, "addPrivilege",
                    new ListElem().add( "DiscoveryUsingQuickFind" )
                                  .add( new MapElem() ) );
        } catch( NoSuchElementException ex ) {
          // ignore
        }

        // A user's own saved filters are kept under the user name followed by "._data".
        migrateStringFilter( names + "._data", "FindByAdvancedSearch" );
        migrateStringFilter( names + "._data", "FilterSelectionPanel" );
      }

      String names =
        ObjectStore.callRule( "GetPersistentData",
                              new ListElem().add( "user" ) ).stringValue();

      // The same two filter keys are also migrated in the global "user" persistent store.
      migrateStringFilter( names, "FindByAdvancedSearch" );
      migrateStringFilter( names, "FilterSelectionPanel" );

      // remove devremovalprivilege for groups
      acc = ObjectStore.callMethod
                          ( accStore, "getGroups",
                            new ListElem() );

      // Groups only lose DeviceRemoval; they get no Discovery privilege and no filter migration.
      it = acc.iterator();
      while( it.hasNext() ) {
        acc = it.next();
        names = acc.stringValue();

        try {
          ObjectStore.callMethod( names, "removePrivilege",
                                  new ListElem().add( "DeviceRemoval" ) );
        } catch( NoSuchElementException ex ) {
          // ignore
        }
      }
    } catch(Exception ex) {
      // Any exception not caught by a step, including those from the account calls, ends the
      // migration here.
      Debug.DUMP( ex );
    }
  }

  // read ; delimited filters, update them, then write new value
  private void migrateStringFilter( String names, String key )
          throws Exception
  {
    try {
      ListElem list = new ListElem();

      Element val = ObjectStore.callMethod( names, "getData",
                                      new ListElem().add( "MarkVision" )
                                                    .add( key ) );

      // The stored value is split on ";", and empty tokens are dropped by StringTokenizer, so
      // "a;;b" yields [a, b].
      StringTokenizer st =
              new StringTokenizer( val.stringValue(),
                                   ";" );

      while( st.hasMoreTokens() ) {
        list.add( st.nextToken() );
      }

      String out = "";
      ElementIterator it = _updateFilter.updateFilter(list).iterator();

      while( it.hasNext() ) {
        // Each updated filter is followed by "\n", so the written value is newline-separated with
        // a trailing newline, such as "a\nb\n", rather than ";"-delimited.
        out = out + it.next().stringValue() + "\n";
      }

      // Only a missing key is ignored below; a NotSupportedException propagates to migrate and
      // stops the remaining steps.
      ObjectStore.callMethod
        ( names, "putData",
          new ListElem().add( "MarkVision" )
                        .add( key ).add( out ) );
    } catch( NoSuchElementException ex ) {
      // ignore exception
    }
  }
}
