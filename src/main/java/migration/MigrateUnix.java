package migration;

import util.Parameter;

public class MigrateUnix implements Migrate
   {
      public void migrate(String fromVersion, String toVersion, String fromVersionString, String platformNameString)
         {
            // Runs only on the "UNIX" platform, and only for 6.0.
            if (!"UNIX".equals(platformNameString))
               {
                  return;
               }

            if ("6.0".equals(fromVersionString))
               {
                  String workingDir = Parameter.get("directories.workingDir");
                  String dataDir = Parameter.get("directories.dataDir");

                  {
                     // move ELM files, addresses.properties and mvserver.properties from the working directory to the data
                     // directory.
                     CopyDirectory cd = new CopyDirectory(workingDir, dataDir, true);
                     // The addresses file name comes from the addresses.fileName parameter,
                     // defaulting to addresses.properties. All three specs select files directly
                     // in the working directory, matched case-insensitively. forceOverwrite
                     // replaces existing copies in the data directory.
                     cd.addFiles(Parameter.get("addresses.fileName", "addresses.properties"));
                     cd.addFiles("mvserver.properties");
                     cd.addFiles("*.elm");
                     cd.moveFiles();
                     // Refreshed before directories.persistentQueue is read below.
                     Parameter.refresh(); // refresh the parameters
                  }
                  {
                     // move persistent queues from the $working/PersistentQueues to the new dir
                     String queueDir = Parameter.get("directories.persistentQueue");
                     // The "/" is normalised to the platform separator by CopyDirectory. Sources
                     // that failed to copy are kept.
                     CopyDirectory cd = new CopyDirectory(workingDir + "/PersistentQueues", queueDir, true);
                     cd.moveDir();
                  }
               } // if ("6.0".equals(fromVersionString))
         } // migrate(String fromVersion, String toVersion, String fromVersionString, String platformNameString)

   }
