/*
 * Upgrades folders stepwise: "6.0" runs the 6.0-to-7.1 step, is relabeled "7.1" and then falls
 * into the 7.1-to-7.3 step, and "7.2" runs only the second step.
 */
package migration;

public class MigrateFolder implements Migrate
   {
      public void migrate(String fromVersion, String toVersion, String fromVersionString, String platformNameString)
         {
            if ("6.0".equals(fromVersionString))
               {
                  new migration.v60to71.MigrateFolder().migrate(fromVersion, toVersion, fromVersionString, platformNameString);
                  fromVersionString = "7.1";
               }

            if ("7.1".equals(fromVersionString) || "7.2".equals(fromVersionString))
               {
                  new migration.v71to73.MigrateFolder().migrate(fromVersion, toVersion, fromVersionString, platformNameString);
                  fromVersionString = "7.3";
               }
         }
   }
