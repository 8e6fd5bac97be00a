package accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import core.Element;
import core.ListElem;
import purple.CoreServiceFactory;
import purple.CoreSession;
import purple.Main;

/**
 * Accounts, folders and per-user data kept by a server started as the
 * README says, stopped, and started again.
 */
class RestartTest
{
    // Starts the server in its own JVM in dir and waits until it runs.
    private static Process startServer( File dir ) throws Exception
    {
        Process server = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-cp", System.getProperty( "java.class.path" ),
                                             "service.GraniteService" )
            .directory( dir ).redirectErrorStream( true ).start();
        BufferedReader out = new BufferedReader( new InputStreamReader( server.getInputStream() ) );
        String line;
        while( ( line = out.readLine() ) != null && !line.contains( "Granite Service running" ) )
            ;
        assertTrue( line != null, "the server did not start" );
        new Thread( () -> { try { while( out.readLine() != null ); } catch( Exception e ) {} } ).start();
        return server;
    }

    // Asks the server to shut down on its debug console and waits until it has.
    private static void stopServer( Process server ) throws Exception
    {
        try( Socket console = new Socket( InetAddress.getLoopbackAddress(), Main.getDebugPort() ) ) {
            new PrintWriter( console.getOutputStream(), true ).println( "shutdown" );
            while( console.getInputStream().read() != -1 )
                ;
        }
        server.waitFor();
    }

    private static CoreSession session() throws Exception
    {
        return CoreServiceFactory.getInstance().getCoreService( "localhost" ).requestSession( "" );
    }

    private static ListElem args( String a, String b )
    {
        return new ListElem().add( a ).add( b );
    }

    @Test
    @Timeout( 300 )
    void usersGroupsFoldersAndDataAreThereAfterARestart( @TempDir Path dir ) throws Exception
    {
        Process server = startServer( dir.toFile() );
        try {
            CoreSession session = session();
            String ann = session.callMethod( "accounts", "newUser", args( "ann", "pw" ) ).stringValue();
            String staff = session.callMethod( "accounts", "newGroup", new ListElem().add( "staff" ) ).stringValue();
            session.callMethod( ann, "addGroup", new ListElem().add( staff ) );
            String root = session.callRule( "GetFolders", new ListElem() ).stringValue();
            String lab = session.callMethod( root, "addFolder", new ListElem().add( "Lab" ) ).stringValue();
            session.callMethod( staff, "addFolder", new ListElem().add( lab ) );
            // the data of no user in particular, then ann's
            String data = session.callRule( "GetPersistentData", new ListElem().add( "user" ) ).stringValue();
            session.callMethod( data, "putData", new ListElem().add( "prefs" ).add( "colour" ).add( "grey" ) );
            session.callRule( "SetCurrentUser", args( "ann", "pw" ) );
            data = session.callRule( "GetPersistentData", new ListElem().add( "user" ) ).stringValue();
            session.callMethod( data, "putData", new ListElem().add( "prefs" ).add( "colour" ).add( "blue" ) );
            session.releaseSession();
        } finally {
            stopServer( server );
        }

        server = startServer( dir.toFile() );
        try {
            CoreSession session = session();
            String ann = session.callMethod( "accounts", "getUser", new ListElem().add( "ann" ) ).stringValue();
            Element groups = session.callMethod( ann, "getGroups", new ListElem() );
            assertEquals( "staff", session.callMethod( groups.getChild( 0 ).stringValue(), "getName", new ListElem() ).stringValue() );
            Element folders = session.callMethod( ann, "getFolders", new ListElem() );
            assertEquals( "Lab", session.callMethod( folders.getChild( 0 ).stringValue(), "getName", new ListElem() ).stringValue() );
            String root = session.callRule( "GetFolders", new ListElem() ).stringValue();
            assertEquals( folders.getChild( 0 ).stringValue(),
                          session.callMethod( root, "getFolders", new ListElem() ).getChild( 0 ).stringValue() );
            String data = session.callRule( "GetPersistentData", new ListElem().add( "user" ) ).stringValue();
            assertEquals( "grey", session.callMethod( data, "getData", args( "prefs", "colour" ) ).stringValue() );
            session.callRule( "SetCurrentUser", args( "ann", "pw" ) );
            data = session.callRule( "GetPersistentData", new ListElem().add( "user" ) ).stringValue();
            assertEquals( "blue", session.callMethod( data, "getData", args( "prefs", "colour" ) ).stringValue() );
            session.releaseSession();
        } finally {
            stopServer( server );
        }
    }
}
