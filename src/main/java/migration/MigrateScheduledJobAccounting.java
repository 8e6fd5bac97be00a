package migration;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.StringElem;

public class MigrateScheduledJobAccounting implements Migrate
   {
      public void migrate(String fromVersion, String toVersion, String fromVersionString, String platformNameString)
         {
            // Only 6.0 data is migrated.
            if ("6.0".equals(fromVersionString))
               {
                  // The persistent rename happens first. If the runtime lookup below fails, the
                  // method returns with that rename already done and no entries repointed.
                  try
                     {
                      // Rename the JobAccounting element in the persistent object
                        Element oldJobAccounting = ObjectStore.getAttribute("serviceManager._persistentData._schedule").removeChild("JobAccounting");
                        ObjectStore.getAttribute("serviceManager._persistentData._schedule").addChild("JobAccountingFromDisk", oldJobAccounting);
                     }
                  catch (NoSuchElementException e)
                     {
                     // Nothing to migrate.
                        return;
                     }

                  // Get the renamed element from the runtime schedule data
                  Element oldJobAccountingRT;
                  try
                     {
                        // The runtime schedule data is fetched by calling GetServiceData with
                        // "_schedule"; a missing JobAccountingFromDisk child ends the migration.
                        oldJobAccountingRT = ObjectStore.callMethod("serviceManager", "GetServiceData", new ListElem().add("_schedule")).getChild("JobAccountingFromDisk");
                     }
                  catch (NoSuchElementException e)
                     {
                        return;
                     }
                  // Now point each of the JobAccounting service entries to the renamed service.
                  new ListElem();
                  for (ElementIterator entries = oldJobAccountingRT.iterator(); entries.hasNext();)
                     {
                        Element entry = entries.next();
                        // Only entries whose service is exactly "JobAccounting" are changed; all
                        // others keep their service.
                        if (entry.getChild("service").stringValue().equals("JobAccounting"))
                           {
                              entry.setChild("service", new StringElem("JobAccountingFromDisk"));
                           }
                     }//for
               }// if ("6.0".equals(fromVersionString))
         }// migrate(String fromVersion, String toVersion, String fromVersionString, String platformNameString)
   }
