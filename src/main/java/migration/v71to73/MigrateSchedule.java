/*
 * Rewrites every recurring schedule held by the service manager into the new frequency form. It
 * registers the Discovery, JobAccountingFromDisk, PrinterInventory and Flash services, lists all
 * schedules, reschedules each entry that is not "Once", and unregisters the four services at the
 * end. An exception stops the run, and the unregistration calls after it are skipped.
 */
package migration.v71to73;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.ObjectStore;
import core.StringElem;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import migration.Migrate;

import util.Debug;

public class MigrateSchedule implements Migrate
{
  public MigrateSchedule()
  {
  }

  public void migrate( String input, String output,
                       String type, String extra )
  {
    try {
      // The four services are registered before ListSchedule and RescheduleService are called, and
      // are unregistered only after the loop.
      ObjectStore.callMethod(
        "serviceManager","RegisterService",
         new ListElem().add("Discovery")
                       .add("discoveryService") );

      ObjectStore.callMethod(
        "serviceManager","RegisterService",
         new ListElem().add("JobAccountingFromDisk")
                       .add("jobAccountingFromDiskService") );

      ObjectStore.callMethod(
        "serviceManager","RegisterService",
         new ListElem().add("PrinterInventory")
                       .add("printerInventoryService") );

      ObjectStore.callMethod(
        "serviceManager","RegisterService",
         new ListElem().add("Flash")
                       .add("flashService") );

      Element schedules =
        ObjectStore.callMethod
                    ( "serviceManager", "ListSchedule",
                      new ListElem() );

      // The listing is cloned, and the clone is edited and iterated, so the changes reach the
      // service only through RescheduleService.
      schedules = (Element)schedules.clone();

      ElementIterator it = schedules.iterator();
      while( it.hasNext() ) {
        Element entry = it.next();
        Element sch = entry.getChild("schedule");
        String val = sch.getChild("frequency").stringValue();

        if( !val.equals( "Once" ) ) {
          // Appends ".1" to the frequency, so "Weekly" becomes "Weekly.1"; "Once" entries are left
          // alone.
          sch.setChild("frequency",new StringElem(val+".1"));

          // The date is today's date in the short US format, taken when the entry is processed.
          sch.addChild("date", new StringElem(DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).format(Calendar.getInstance().getTime())) );

          // Service, schedule id and parameters come unchanged from the listed entry; only the
          // schedule part is new.
          ObjectStore.callMethod
                    ( "serviceManager", "RescheduleService",
                      new ListElem().add(entry.getChild("service"))
                                    .add(entry.getChild("scheduleId"))
                                    .add(sch)
                                    .add( entry.getChild("parameters")));
        }
      }

      ObjectStore.callMethod(
        "serviceManager","UnregisterService",
         new ListElem().add("Discovery") );

      ObjectStore.callMethod(
        "serviceManager","UnregisterService",
         new ListElem().add("JobAccountingFromDisk") );

      ObjectStore.callMethod(
        "serviceManager","UnregisterService",
         new ListElem().add("PrinterInventory") );

      ObjectStore.callMethod(
        "serviceManager","UnregisterService",
         new ListElem().add("Flash") );

    } catch(Exception ex) {
      Debug.DUMP( ex );
    }
  }
}
