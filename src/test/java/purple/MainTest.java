/*
 * Checks server start-up in three ways. The first test runs the server in this JVM, calls a rule
 * over an RMI session, and gets an observer callback before it shuts the server down; after that
 * the debug port must refuse connections. The second starts a process whose RMI registry port is
 * already taken and expects it to fail with an ExportException before any service starts or a data
 * folder is made. The third shows that a trace port that is not a number still lets the trace file
 * be written.
 */
package purple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import core.Element;
import core.ListElem;

class MainTest
{
    @Test
    @Timeout( 120 )
    void clientUsesASessionOverRmiUntilTheServerStops( @TempDir Path dir ) throws Exception
    {
        System.setProperty( "directories.dataDir", dir.toString() );
        Main.startup();
        try {
            CoreSession session = CoreServiceFactory.getInstance().getCoreService( "localhost" ).requestSession( "" );
            assertEquals( 0, session.callRule( "GetDevices", new ListElem() ).getNumChildren() );

            // Capacity 1 is enough for the one expected event; take blocks the test thread until
            // the observer's callback adds it, and the test's timeout limits the wait.
            final BlockingQueue events = new ArrayBlockingQueue( 1 );
            CoreObserverImpl observer = new CoreObserverImpl() {
                public void event( String objectId, String name, Element value ) {
                    events.add( objectId + " " + name + " " + value.stringValue() );
                }
            };
            session.addObserver( "deviceFactory", "newDevice", observer );
            // The arguments are the event name and its value, which give the string "deviceFactory
            // newDevice x".
            session.callMethod( "deviceFactory", "notifyObservers", new ListElem().add( "newDevice" ).add( "x" ) );
            assertEquals( "deviceFactory newDevice x", events.take() );
            // Forced unexport takes the observer out of RMI before the session is released.
            UnicastRemoteObject.unexportObject( observer, true );
            session.releaseSession();
        } finally {
            Main.shutdown();
        }
        // Connecting to the debug port must fail once shutdown has run, which shows the port is
        // closed.
        assertThrows( IOException.class, () -> new Socket( InetAddress.getLoopbackAddress(), Main.getDebugPort() ) );
    }

    @Test
    @Timeout( 120 )
    void startOnABusyPortEndsBeforeAnyServiceStarts( @TempDir Path dir ) throws Exception
    {
        // Port 0 lets the system pick a free port, and keeping the socket open keeps it busy while
        // the child process tries to use it for its registry.
        try( ServerSocket busy = new ServerSocket( 0 ) ) {
            Process server = TestServer.process( dir.toFile(), "-Drmi.registry.port=" + busy.getLocalPort() );
            // A process that is still running after the wait is killed and the test fails, so a
            // hung start cannot block the run.
            if( !server.waitFor( 60, TimeUnit.SECONDS ) )
            {
                server.destroyForcibly();
                fail( "the server did not end" );
            }
            String output = new String( server.getInputStream().readAllBytes() );
            assertNotEquals( 0, server.exitValue() );
            assertTrue( output.contains( "ExportException" ) );
            assertFalse( output.contains( "Granite Service starting" ) );
            // No data folder shows the process ended before it set up its data.
            assertFalse( dir.resolve( "data" ).toFile().exists() );
        }
    }

    // A trace host whose port is no number: the server traces to its file all the same
    @Test
    @Timeout( 120 )
    void traceGoesToItsFileWhenTheTraceHostPortIsNoNumber( @TempDir Path dir ) throws Exception
    {
        TestServer.stopProcess( TestServer.startProcess( dir.toFile(), "-Dtrace.host=127.0.0.1", "-Dtrace.port=none" ) );
        assertTrue( new String( Files.readAllBytes( dir.resolve( "granite.trace" ) ) ).contains( "Granite Tracing Started" ) );
    }
}
