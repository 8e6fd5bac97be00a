package accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import core.Element;
import core.ListElem;
import device.discovery.PrinterStandIn;
import purple.CoreServiceFactory;
import purple.CoreSession;
import purple.TestServer;

/**
 * Accounts, folders and per-user data, and a discovered device with its name,
 * kept by a server started as the README says, stopped, and started again.
 */
class RestartTest
{
    /**
     * A new session is requested after each start, since the previous process and its sessions are
     * gone.
     */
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
        Process server = TestServer.startProcess( dir.toFile() );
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
            // Stored before any user is set, so it goes to the data of no user. After
            // SetCurrentUser the same rule gives the user's own data object, and the two values
            // must stay apart across the restart.
            session.callMethod( data, "putData", new ListElem().add( "prefs" ).add( "colour" ).add( "grey" ) );
            session.callRule( "SetCurrentUser", args( "ann", "pw" ) );
            data = session.callRule( "GetPersistentData", new ListElem().add( "user" ) ).stringValue();
            session.callMethod( data, "putData", new ListElem().add( "prefs" ).add( "colour" ).add( "blue" ) );
            // Released before the process is stopped.
            session.releaseSession();
        } finally {
            TestServer.stopProcess( server );
        }

        // Same directory as the first run, so everything checked below comes from what the first
        // process left there.
        server = TestServer.startProcess( dir.toFile() );
        try {
            CoreSession session = session();
            String ann = session.callMethod( "accounts", "getUser", new ListElem().add( "ann" ) ).stringValue();
            Element groups = session.callMethod( ann, "getGroups", new ListElem() );
            // Only one group and one folder were made for the user, so child 0 is the one to check
            // by name.
            assertEquals( "staff", session.callMethod( groups.getChild( 0 ).stringValue(), "getName", new ListElem() ).stringValue() );
            Element folders = session.callMethod( ann, "getFolders", new ListElem() );
            assertEquals( "Lab", session.callMethod( folders.getChild( 0 ).stringValue(), "getName", new ListElem() ).stringValue() );
            String root = session.callRule( "GetFolders", new ListElem() ).stringValue();
            // The folder the user reaches through the group must have the same key as the root's
            // first subfolder, so references between objects survive the restart, not just names.
            assertEquals( folders.getChild( 0 ).stringValue(),
                          session.callMethod( root, "getFolders", new ListElem() ).getChild( 0 ).stringValue() );
            // Read before SetCurrentUser, so this is the no-user data that held grey.
            String data = session.callRule( "GetPersistentData", new ListElem().add( "user" ) ).stringValue();
            assertEquals( "grey", session.callMethod( data, "getData", args( "prefs", "colour" ) ).stringValue() );
            // Logging in again after the restart must lead back to the user's own data and its
            // blue value.
            session.callRule( "SetCurrentUser", args( "ann", "pw" ) );
            data = session.callRule( "GetPersistentData", new ListElem().add( "user" ) ).stringValue();
            assertEquals( "blue", session.callMethod( data, "getData", args( "prefs", "colour" ) ).stringValue() );
            session.releaseSession();
        } finally {
            TestServer.stopProcess( server );
        }
    }

    /**
     * Lets a lambda take the session and throw checked exceptions, which Runnable and Consumer do
     * not allow.
     */
    private interface Job
    {
        void run( CoreSession session ) throws Exception;
    }

    // Starts a server in dir, runs the job in a session of it, and stops the server.
    private static void inServer( Path dir, Job job ) throws Exception
    {
        Process server = TestServer.startProcess( dir.toFile() );
        try {
            CoreSession session = session();
            job.run( session );
            // Skipped if the job throws; the finally block still stops the server.
            session.releaseSession();
        } finally {
            TestServer.stopProcess( server );
        }
    }

    private static String device( CoreSession session ) throws Exception
    {
        return session.callRule( "GetDevices", new ListElem() ).getChild( 0 ).stringValue();
    }

    @Test
    @Timeout( 300 )
    void aDiscoveredDeviceIsReadAndKeepsItsNameAfterARestart( @TempDir Path dir ) throws Exception
    {
        // Started before both server runs and destroyed only after them, so the second server can
        // still read from the device.
        Process printer = PrinterStandIn.start();
        try {
            inServer( dir, session -> {
                PrinterStandIn.discover( session, "127.0.0.1" );
                // The name is set through a method call and checked through getAttribute within
                // the same run.
                session.callMethod( device( session ), "setName", new ListElem().add( "Lab printer" ) );
                assertEquals( "Lab printer", session.getAttribute( device( session ), "getName" ).stringValue() );
            } );
            inServer( dir, session -> {
                // After the restart, getSetting takes a list of setting names and returns a map
                // from each name to an entry whose value child holds the setting.
                assertEquals( "admin@localhost", session.callMethod( device( session ), "getSetting", new ListElem()
                        .add( new ListElem().add( "general.contact" ) ) ).getChild( "general.contact" ).getChild( "value" ).stringValue() );
                // refreshName must return the name set before the restart.
                assertEquals( "Lab printer", session.callMethod( device( session ), "refreshName", new ListElem() ).stringValue() );
            } );
        } finally {
            printer.destroy();
        }
    }
}
