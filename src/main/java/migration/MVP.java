/*
 * Chains upgrade steps 6.0→7.1→7.3→7.4: each branch updates the local version label, so "6.0" runs
 * all three steps, "7.2" runs the last two, and "7.3.5" runs only the 7.3-to-7.4 step.
 */
package migration;

public class MVP implements migration.Migrate
   {
      public void migrate(String fromVersion, String toVersion, String fromVersionString, String platformName)
         {
            if ("6.0".equals(fromVersionString))
               {
                new migration.v60to71.MVP().migrate(fromVersion, toVersion, fromVersionString, platformName);
                fromVersionString = "7.1";
               }

            if ("7.1".equals(fromVersionString) || "7.2".equals(fromVersionString))
               {
                new migration.v71to73.MVP().migrate(fromVersion, toVersion, fromVersionString, platformName);
                fromVersionString = "7.3";
               }

            // Each step receives the relabeled version string, while fromVersion is passed on
            // unchanged.
            if ("7.3".equals(fromVersionString) || "7.3.5".equals(fromVersionString))
               {
                new migration.v73to74.MVP().migrate(fromVersion, toVersion, fromVersionString, platformName);
                fromVersionString = "7.4";
               }
         }
   }
