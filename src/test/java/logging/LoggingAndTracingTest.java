/*
 * Starts a TraceViewer in a child JVM on a free loopback port and copies its output lines into a
 * queue from a daemon thread. It waits until the viewer prints its waiting line and accepts a
 * connection, then points trace.host, trace.port and the log and trace file names at it and at a
 * temp folder before starting the in-process server. The tests switch categories through the
 * Logging and Trace rules and check either the log file or the lines the viewer prints. The
 * session and the queue are shared by both tests, so viewer lines left unread by one test are
 * still queued for the other.
 */
package logging;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import purple.CoreSession;
import purple.TestServer;

/**
 * A session client switches a log category and a trace category at run time;
 * the trace goes to a running util.TraceViewer (trace.host/trace.port).
 */
@Timeout( 120 )
class LoggingAndTracingTest
{
    private static File dir;
    private static Process viewer;
    /**
     * Unbounded, so the reader never blocks; take blocks until the reader thread has added a line.
     */
    private static final BlockingQueue viewed = new LinkedBlockingQueue();
    private static CoreSession session;

    @BeforeAll
    static void start() throws Exception
    {
        dir = Files.createTempDirectory( "logging" ).toFile();
        // Port 0 lets the system choose a free port; the socket is closed again so the viewer can
        // bind that port.
        ServerSocket free = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
        int port = free.getLocalPort();
        free.close();
        viewer = new ProcessBuilder( "java", "-cp", System.getProperty( "java.class.path" ), "util.TraceViewer", "" + port )
            .redirectErrorStream( true ).start();
        final BufferedReader out = new BufferedReader( new InputStreamReader( viewer.getInputStream() ) );
        // Draining the viewer's output keeps the child from blocking on a full pipe; the loop ends
        // at end of stream and any read error just ends the thread.
        Thread reader = new Thread( () -> {
            try {
                for( String line; ( line = out.readLine() ) != null; )
                    viewed.add( line );
            } catch( Exception e ) { }
        } );
        // A daemon thread does not keep the test JVM alive after the viewer is destroyed.
        reader.setDaemon( true );
        reader.start();
        // Lines printed before the waiting message are thrown away.
        while( !( (String)viewed.take() ).startsWith( "Waiting for trace" ) )
            ;
        while( true ) { // its server thread may not be listening yet
            try {
                new Socket( InetAddress.getLoopbackAddress(), port ).close();
                break;
            } catch( ConnectException notYet ) {
                // A viewer that has already died fails the start instead of leaving the loop
                // retrying for ever.
                assertTrue( viewer.isAlive() );
            }
        }

        // These are set before TestServer.start, so the server reads them when it starts.
        System.setProperty( "trace.host", "127.0.0.1" );
        System.setProperty( "trace.port", "" + port );
        System.setProperty( "trace.fileName", new File( dir, "granite.trace" ).getPath() );
        System.setProperty( "log.fileName", new File( dir, "MarkServ.log" ).getPath() );
        session = TestServer.start( new File( dir, "data" ) );
    }

    @AfterAll
    static void stop() throws Exception
    {
        // The session is released before the server shuts down; the viewer is destroyed last.
        TestServer.stop( session );
        viewer.destroy();
    }

    /**
     * Each argument is added to the list in order and the rule is called on the shared session.
     */
    private static Element rule( String name, Object... args ) throws Exception
    {
        ListElem list = new ListElem();
        for( Object arg : args )
            list.add( arg );
        return session.callRule( name, list );
    }

    @Test
    void logCategorySwitchedOffAndOnAtRunTime() throws Exception
    {
        // Only the parse done while system.sydavel is on should leave a "Parsed" line in the log.
        rule( "Logging", "setCategory", "system.sydavel", "off" );
        rule( "ParseTextStream", "// while off" );
        rule( "Logging", "setCategory", "system.sydavel", "on" );
        rule( "ParseTextStream", "// while on" );

        rule( "Logging", "setEnabled", false ); // writes what is queued and closes the log
        // The file is read while logging is disabled, after the queued entries have been written
        // out.
        String log = new String( Files.readAllBytes( new File( dir, "MarkServ.log" ).toPath() ) );
        // Logging is turned back on before the assertions, so a failing assertion still leaves
        // logging enabled for the other test.
        rule( "Logging", "setEnabled", true );
        assertTrue( log.contains( "Parsed // while on" ) );
        assertFalse( log.contains( "Parsed // while off" ) );
    }

    // Persisting the discovery service traces, under the key services.discovery,
    // that its address file is not there yet.
    private static String persistDiscovery( String addressFile ) throws Exception
    {
        // Each call uses its own address file name, so the expected trace line tells the two calls
        // apart.
        String path = new File( dir, addressFile ).getPath();
        rule( "Parameter", "set", "addresses.fileName", path );
        session.callMethod( "discoveryService", "Control", new ListElem().add( "persist" ) );
        // The line the viewer is expected to show, built from the same path that was set.
        return "services.discovery: " + path + " could not be opened for reading.";
    }

    @Test
    void traceCategorySwitchedOnReachesTheTraceViewer() throws Exception
    {
        // This first persist happens before the services.discovery trace category is switched on.
        String whileOff = persistDiscovery( "off.properties" );
        rule( "Trace", "setCategory", "services.discovery", "on" );
        String whileOn = persistDiscovery( "on.properties" );

        String line;
        // Reads viewer lines until the one for the switched-on call arrives; any line for the
        // earlier call seen on the way fails the test.
        do {
            line = (String)viewed.take();
            assertFalse( line.contains( whileOff ) );
        } while( !line.contains( whileOn ) );
    }
}
