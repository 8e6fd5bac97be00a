package purple;

import java.io.File;

/**
 * Starts the server of a test class on a data folder, with a session, and
 * stops it.
 */
public class TestServer
{
    public static CoreSession start( File dataDir ) throws Exception
    {
        System.setProperty( "directories.dataDir", dataDir.getPath() );
        Main.startup();
        return CoreServiceFactory.getInstance().getCoreService( "localhost" ).requestSession( "" );
    }

    public static void stop( CoreSession session ) throws Exception
    {
        session.releaseSession();
        Main.shutdown();
    }
}
