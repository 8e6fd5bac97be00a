/*
 * Upgrades stepwise by source version: "6.0" runs the 6.0-to-7.1 step and is then treated as
 * "7.1"; the "7.1" and "7.2" branch only relabels the version and calls no step.
 */
package migration;

public class MVM implements Migrate
   {
      public void migrate(String fromVersion, String toVersion, String fromVersionString, String platformName)
         {
            if ("6.0".equals(fromVersionString))
               {
                  new migration.v60to71.MVM().migrate(fromVersion, toVersion, fromVersionString, platformName);
                  fromVersionString = "7.1";
               }

            if ("7.1".equals(fromVersionString) || "7.2".equals(fromVersionString))
            {
               fromVersionString = "7.3";
            }
          }
   }
