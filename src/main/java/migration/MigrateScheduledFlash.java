/*
 * Chains the 7.1-to-7.3 and 7.3-to-7.4 scheduled flash steps: "7.1" or "7.2" run both through the
 * relabel, "7.3" and "7.3.5" run only the second, and "6.0" runs neither.
 */
package migration;

public class MigrateScheduledFlash implements Migrate
   {
         public void migrate(String fromVersion, String toVersion, String fromVersionString, String platformNameString)
                {
                  if ("7.1".equals(fromVersionString) || "7.2".equals(fromVersionString))
                     {
                       new migration.v71to73.MigrateScheduledFlash().migrate(fromVersion, toVersion, fromVersionString, platformNameString);
                        fromVersionString = "7.3";
                     }

                  if ("7.3".equals(fromVersionString) || "7.3.5".equals(fromVersionString))
                     {
                       new migration.v73to74.MigrateScheduledFlash().migrate(fromVersion, toVersion, fromVersionString, platformNameString);
                        fromVersionString = "7.4";
                     }
                }
   }
