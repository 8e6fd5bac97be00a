package migration;

/**
 * Platform names for platformNameString. A migration does nothing for versions it does not handle,
 * and MigrateUnix compares against the same literal as UNIX.
 */
public interface Migrate
   {
      static final String WINDOWS_NT = "Windows NT";
      static final String MAC_OS = "Mac OS";
      static final String UNIX = "UNIX";

         /**
          *  migrate method to upgrade files and properties.
          * @param fromVersion String
          *    - version used to perform migration(ex. "6.0");
          * @param toVersion String
          *    - version to migrate to(ex.-"7.2")
          * @param fromVersionString String
          *    - key to select the version specific migration to invoke
          * @param platformNameString String
          *    - key to map based on the platform to invoke migrations
      */
      public void migrate(String fromVersion, String toVersion, String fromVersionString, String platformNameString);
   }
