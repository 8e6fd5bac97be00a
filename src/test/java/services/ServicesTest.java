/*
 * Exercises the services layer of a running test server through one shared session. It covers a
 * scripted service's life cycle and status events, persistence to the data directory and its
 * reset, adding and removing schedules, and server discovery over UDP. The server starts once in a
 * fresh temporary directory before all tests and stops after them, so state one test leaves, such
 * as parameters or saved files, can still be there in the next. Calls go through call, which
 * passes the object id, method name and argument list to the session.
 */
package services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;
import purple.CoreObserverImpl;
import purple.CoreSession;
import purple.TestServer;

/**
 * JUnit applies the class-level limit as 120 seconds to each test method.
 */
@Timeout( 120 )
class ServicesTest
{
    private static File dataDir;
    private static CoreSession session;

    @BeforeAll
    static void startServer() throws Exception
    {
        dataDir = Files.createTempDirectory( "services" ).toFile();
        session = TestServer.start( dataDir );
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        TestServer.stop( session );
    }

    private static Element call( String objectId, String method, ListElem args ) throws Exception
    {
        return session.callMethod( objectId, method, args );
    }

    @Test
    void serviceMovesThroughItsStatesWithStatusEvents() throws Exception
    {
        // Defines TestService as a PersistenceService with _simpleService set and makes one
        // instance, so the Control calls below drive a service object that exists only for this
        // test.
        session.callRule( "ParseTextStream", new ListElem().add(
            "TestService extends PersistenceService { _simpleService = true; }\n" +
            "testService = new TestService();\n" ) );
        call( "serviceManager", "RegisterService", new ListElem().add( "Test" ).add( "testService" ) );

        // The observer's event method is called from outside the test thread, so a synchronized
        // Vector collects the status values in arrival order.
        final Vector events = new Vector();
        CoreObserverImpl observer = new CoreObserverImpl() {
            public void event( String objectId, String name, Element value ) {
                events.add( value.stringValue() );
            }
        };
        session.addObserver( "testService", "status", observer );
        call( "testService", "Control", new ListElem().add( "start" ) );
        call( "testService", "Control", new ListElem().add( "run" ).add( "persist" ) );
        call( "testService", "Control", new ListElem().add( "stop" ) );
        // The assertion below relies on every status event having arrived by the time the stop
        // call returned; unexporting ends delivery to this observer.
        UnicastRemoteObject.unexportObject( observer, true );

        // start gives start pending then ready, run gives running then back to ready, and stop
        // gives stop pending then stopped.
        assertEquals( "[start pending, ready, running, ready, stop pending, stopped]", events.toString() );
        assertEquals( "stopped", call( "testService", "Status", new ListElem().add( "get" ) ).stringValue() );
    }

    @Test
    void persistSavesRegisteredObjectsAndParametersAndResetRemovesThem() throws Exception
    {
        // After a persist run, the service manager's persistent data must be a .elm file and the
        // parameters must be mvserver.properties, both in the data directory.
        call( "persistenceService", "Control", new ListElem().add( "persist" ).add( "persist" ) );
        assertTrue( new File( dataDir, "serviceManager._persistentData.elm" ).exists() );
        assertTrue( new File( dataDir, "mvserver.properties" ).exists() );

        call( "persistenceService", "Control", new ListElem().add( "reset" ) );
        // After reset no .elm file may remain; the parameter file is not checked here.
        assertEquals( 0, dataDir.list( ( d, name ) -> name.endsWith( ".elm" ) ).length );
    }

    @Test
    void scheduleIsListedUntilRemoved() throws Exception
    {
        MapElem schedule = new MapElem();
        schedule.addChild( "frequency", new StringElem( "minute.7" ) );
        // The returned id is what UnscheduleService later takes to remove this schedule.
        Element id = call( "serviceManager", "ScheduleService",
                           new ListElem().add( "Persistence" ).add( schedule ).add( "persist" ) );
        // The listing is matched as text, so it only has to contain the frequency string.
        assertTrue( call( "serviceManager", "ListSchedule", new ListElem().add( "Persistence" ) ).getRepresentation()
                    .contains( "minute.7" ) );

        // an id that is not scheduled is refused, and the service's schedules stay
        assertThrows( Exception.class, () -> call( "serviceManager", "UnscheduleService",
                                                   new ListElem().add( "Persistence" ).add( "no such schedule" ) ) );
        assertTrue( call( "serviceManager", "ListSchedule", new ListElem().add( "Persistence" ) ).getRepresentation()
                    .contains( "minute.7" ) );

        call( "serviceManager", "UnscheduleService", new ListElem().add( "Persistence" ).add( id ) );
        assertFalse( call( "serviceManager", "ListSchedule", new ListElem().add( "Persistence" ) ).getRepresentation()
                     .contains( "minute.7" ) );
    }

    @Test
    void serverDiscoveryQueryListsTheServersThatAdvertised() throws Exception
    {
        // otherServer plays a second server that advertises itself to this one.
        try( DatagramSocket otherServer = new DatagramSocket() ) {
            int port;
            // This socket is bound and closed only to learn a port number that was free, which
            // then becomes the discovery multicast port.
            try( DatagramSocket free = new DatagramSocket() ) {
                port = free.getLocalPort();
            }
            session.callRule( "Parameter", new ListElem().add( "set" ).add( "services.serverDiscovery.multicastPort" ).add( "" + port ) );
            // A TTL of 0 keeps the multicast traffic on this host.
            session.callRule( "Parameter", new ListElem().add( "set" ).add( "device.discovery.SLP.multicast.ttl" ).add( "0" ) );
            assertTrue( call( "serverDiscoveryService", "Control", new ListElem().add( "start" ) ).booleanValue(),
                        "the listener joins its multicast group" );

            // The other server's SLP service registration (header, lifetime, URL)
            String url = "service:MVServer.Lexmark://127.0.0.1:9190";
            // The buffer holds the 14 header bytes, a two-byte URL length and the URL, so its size
            // is 16 plus the URL length; the URL is ASCII, so its length equals its byte count.
            byte[] registration = ByteBuffer.allocate( 16 + url.length() ).put( new byte[] { 1, 3, 0, 0, 0, 0, 'e', 'n', 0, 3, 0, 1, 0, 0 } )
                .putShort( (short)url.length() ).put( url.getBytes() ).array();
            Element servers;
            long bound = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos( 30 );
            // The registration is sent again on every pass, because a datagram that arrives before
            // the listener is ready, or is dropped, is lost. The loop ends on the first non-empty
            // list or after 30 seconds.
            do {
                otherServer.send( new DatagramPacket( registration, registration.length, InetAddress.getLoopbackAddress(), port ) );
                servers = call( "serverDiscoveryService", "Query", new ListElem().add( "server list" ) );
            } while( servers.getNumChildren() == 0 && System.nanoTime() < bound );
            assertEquals( "9190", servers.iterator().next().getChild( "portNumber" ).stringValue() );
            call( "serverDiscoveryService", "Control", new ListElem().add( "stop" ) );
        }
    }
}
