package purple;

import java.io.File;

/**
 * Starts the server of a test class on a data folder, with the address files
 * of discovery in it too, and stops it.
 */
public class TestServer
{
    public static CoreSession start( File dataDir ) throws Exception
    {
        System.setProperty( "directories.dataDir", dataDir.getPath() );
        util.Parameter.set( "addresses.fileName", new File( dataDir, "addresses.properties" ).getPath() );
        util.Parameter.set( "ipxAddresses.fileName", new File( dataDir, "ipxAddresses.properties" ).getPath() );
        Main.startup();
        return CoreServiceFactory.getInstance().getCoreService( "localhost" ).requestSession( "" );
    }

    public static void stop( CoreSession session ) throws Exception
    {
        session.releaseSession();
        Main.shutdown();
    }
}
