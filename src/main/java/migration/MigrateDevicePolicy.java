/*
 * Runs the 7.1-to-7.3 device policy step only for "7.1" or "7.2"; any other version does nothing.
 */
package migration;

public class MigrateDevicePolicy implements Migrate
   {
      public void migrate(String fromVersion, String toVersion, String fromVersionString, String platformNameString)
         {
            if ("7.1".equals(fromVersionString) || "7.2".equals(fromVersionString))
            {
            new migration.v71to73.MigrateDevicePolicy().migrate(fromVersion, toVersion, fromVersionString, platformNameString);
               }
         }
   }
