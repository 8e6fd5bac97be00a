package device.lexNpaPrinter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.AliasElem;
import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.StringElem;
import core.Task;
import purple.Main;

/**
 * A Lexmark printer object (lexmark.rules) with a 127.0.0.1 address sends its
 * status request as an NPA datagram (9300V2 framing) to UDP 9300, where this
 * test answers in the printer's place.
 */
@Timeout( 120 )
class LexNpaPrinterTest
{
    private static DatagramSocket printer;
    private static Element device;

    @BeforeAll
    static void start() throws Exception
    {
        printer = new DatagramSocket( 9300, InetAddress.getLoopbackAddress() );
        System.setProperty( "directories.dataDir", Files.createTempDirectory( "lexmark" ).toString() );
        Main.startup();

        device = ObjectStore.instantiate( "LexNpaPrinter", null );
        ObjectStore.callMethod( "deviceRefinery", "addDevice", new ListElem().add( device ) );
        Element transportAddress = ObjectStore.instantiate( "TcpipTransportAddress", null );
        ObjectStore.setAttribute( transportAddress, "ipAddress", new StringElem( "127.0.0.1" ) );
        Element address = ObjectStore.instantiate( "Address", null );
        ObjectStore.setAttribute( address, "deviceProtocol", new StringElem( "9300V2" ) );
        ObjectStore.setAttribute( address, "transportProtocol", new StringElem( "IP" ) );
        ObjectStore.setAttribute( address, "managementProtocol", new StringElem( "NPA" ) );
        ObjectStore.setAttribute( address, "relativeDestination", new StringElem( "self" ) );
        ObjectStore.setAttribute( address, "primaryDeviceReference", new StringElem( ObjectStore.getName( device ) ) );
        ObjectStore.setAttribute( address, "transportAddress", new AliasElem( transportAddress ) );
        ((ListElem)device.getChild( "addresses" )).add( address );
    }

    @AfterAll
    static void stop() throws Exception
    {
        Main.shutdown();
        printer.close();
    }

    /** Starts the call in a core Task, as the server runs the calls of its clients. */
    private static Task inTask( final java.util.concurrent.Callable call ) throws Exception
    {
        ObjectStore.getObject( "" ).addChild( "_testCall", new core.OperationElem() {
            public Element eval( Element self, ListElem args ) {
                try {
                    return (Element)call.call();
                } catch( Exception e ) {
                    throw new RuntimeException( e );
                }
            }
        } );
        Task task = new Task( "_testCall", new ListElem() );
        task.start();
        return task;
    }

    /** Answers one request with the DeviceStatus.Summary bytes given; returns the request's NPA packet. */
    private static BlockingQueue answerOnce( final int status, final int alert1, final int alert2 )
    {
        final BlockingQueue requests = new ArrayBlockingQueue( 1 );
        new Thread( () -> {
            try {
                DatagramPacket in = new DatagramPacket( new byte[2048], 2048 );
                printer.receive( in );
                byte[] p = in.getData();
                // 9300V2 reply header: version, type, ack number, sequence number, then the
                // request's port number, request id and channel id; then the NPA packet.
                byte[] reply = { 0, 1, 0, 0, 0, 0, p[2], p[3], p[4], p[5], p[6],
                                 (byte)0xA5, 0, 6, 0, 0x02, 0x01, (byte)status, (byte)alert1, (byte)alert2 };
                printer.send( new DatagramPacket( reply, reply.length, in.getSocketAddress() ) );
                requests.add( Arrays.copyOfRange( p, 0, in.getLength() ) );
            } catch( Exception e ) {
                requests.add( e );
            }
        } ).start();
        return requests;
    }

    @Test
    void statusRequestGoesOutAsNpaAndTheReplyComesBackAsAttributes() throws Exception
    {
        BlockingQueue requests = answerOnce( 0x01, 0x00, 0x00 );
        Element command = ObjectStore.callMethod( "commands", "newCommand", new ListElem().add( "Npa.Request.DeviceStatus.Summary" ) );

        Element response = inTask( () -> ObjectStore.callMethod( "commands", "sendCommand", new ListElem().add( device ).add( command ) ) ).getResult();

        byte[] request = (byte[])requests.take();
        assertEquals( 0, request[0] );      // 9300V2
        assertEquals( 41, request[2] );     // the printer itself ("self")
        assertArrayEquals( new byte[] { (byte)0xA5, 0, 3, 0x10, 0x02, 0x01 }, Arrays.copyOfRange( request, 7, request.length ) );
        assertTrue( response.getChild( "status.printerOffline" ).booleanValue() );
        assertFalse( response.getChild( "alert1.paperJamAlert" ).booleanValue() );
        assertEquals( "Offline", response.getChild( "deviceStatus" ).getChild( 0 ).getChild( "messageId" ).stringValue() );
    }

    @Test
    void statusPingIsTrueWhenThePrinterAnswers() throws Exception
    {
        BlockingQueue requests = answerOnce( 0x00, 0x00, 0x00 );

        Element alive = inTask( () -> device.getChild( "_statusPing", new ListElem() ) ).getResult();

        assertTrue( requests.take() instanceof byte[] );
        assertTrue( alive.booleanValue() );
    }

    /**
     * Answers each request of the device with the NPA packet that answer gives, until the request
     * of the command bytes last; gives each request's NPA packet and keeps where it came from
     * (the server's socket, where alerts go too).
     */
    private static BlockingQueue talk( final byte[] last, final java.util.function.Function<byte[], byte[]> answer )
    {
        final BlockingQueue requests = new ArrayBlockingQueue( 16 );
        Thread answering = new Thread( () -> {
            try {
                byte[] npa = new byte[8];
                do {
                    DatagramPacket in = new DatagramPacket( new byte[2048], 2048 );
                    printer.receive( in );
                    byte[] p = Arrays.copyOf( in.getData(), in.getLength() );
                    if( p[10] == 0x50 )           // the alert channel's registration for large packets
                        continue;
                    server = in.getSocketAddress();
                    requests.add( Arrays.copyOfRange( p, 7, p.length ) );
                    npa = answer.apply( p );
                    byte[] reply = Arrays.copyOf( new byte[] { 0, 1, 0, 0, 0, 0, p[2], p[3], p[4], p[5], p[6] }, 11 + npa.length );
                    System.arraycopy( npa, 0, reply, 11, npa.length );
                    printer.send( new DatagramPacket( reply, reply.length, in.getSocketAddress() ) );
                } while( !Arrays.equals( last, Arrays.copyOfRange( npa, 4, 4 + last.length ) ) );
            } catch( Exception closed ) {
            }
        } );
        answering.setDaemon( true );
        answering.start();
        return requests;
    }

    private static volatile java.net.SocketAddress server;

    /** Sends the NPA packet as an alert (9300V2 with an ack number) to where the requests came from. */
    private static void alert( byte[] npa ) throws Exception
    {
        byte[] alert = Arrays.copyOf( new byte[] { 0, 1, 0, 1, 0, 1, 41, 0, 0, 0, 0 }, 11 + npa.length );
        System.arraycopy( npa, 0, alert, 11, npa.length );
        printer.send( new DatagramPacket( alert, alert.length, server ) );
    }

    @Test
    void aJamAlertFromThePrinterReachesTheObserverOfItsDeviceStatus() throws Exception
    {
        final BlockingQueue statuses = new ArrayBlockingQueue( 4 );
        ObjectStore.getObject( "" ).addChild( "_testObserver", new core.OperationElem() {
            public Element eval( Element self, ListElem args ) {
                statuses.add( args.getChild( 2 ) );
                return args.getChild( 2 );
            }
        } );
        // SelectDeviceStatusAlerts is answered empty, a status ping's Summary with no alert,
        // JamAlerts with one jam in tray 1, and then the printer has done
        talk( new byte[] { 0x02, 0x03 }, p -> p[11] == 0x03 ? new byte[] { (byte)0xA5, 0, 3, 0, 0x03, 0x02 }
                                        : p[12] == 0x01 ? new byte[] { (byte)0xA5, 0, 6, 0, 0x02, 0x01, 0, 0, 0 }
                                                        : new byte[] { (byte)0xA5, 0, 7, 0, 0x02, 0x03, 1, 1, 1, 5 } );

        inTask( () -> ObjectStore.callMethod( device, "addObserver", new ListElem().add( "deviceStatus" ).add( "_testObserver" ) ) ).getResult();
        // an alert: a DeviceStatus summary that flags a paper jam
        alert( new byte[] { (byte)0xA5, 0, 6, 0, 0x02, 0x01, 0, 0x02, 0 } );

        Element status = (Element)statuses.take();
        assertEquals( "Paper Jam", status.getChild( 0 ).getChild( "messageId" ).stringValue() );
        assertEquals( "Tray 1", status.getChild( 0 ).getChild( "locationId" ).stringValue() );
    }

    @Test
    void requestOfflineWaitsForThePrintersOfflineAlert() throws Exception
    {
        // ExtensionAlerts is answered empty, RemoteOnlineOffline with Accepted
        BlockingQueue requests = talk( new byte[] { (byte)0xE0, 0x11, 0x05 }, p -> p[12] == 0x09 ? new byte[] { (byte)0xA5, 0, 3, 0, (byte)0xE0, 0x09 }
                                                          : new byte[] { (byte)0xA5, 0, 5, 0, (byte)0xE0, 0x11, 0x05, 0 } );
        final BlockingQueue offline = new ArrayBlockingQueue( 4 );
        ObjectStore.getObject( "" ).addChild( "_offlineObserver", new core.OperationElem() {
            public Element eval( Element self, ListElem args ) {
                offline.add( args.getChild( 2 ) );
                return args.getChild( 2 );
            }
        } );
        Task task = inTask( () -> ObjectStore.callMethod( device, "requestOffline", new ListElem().add( "_offlineObserver" ) ) );

        byte[] registration = (byte[])requests.take();
        assertArrayEquals( new byte[] { (byte)0xE0, 0x09, 0x02 }, Arrays.copyOfRange( registration, 4, 7 ) );   // variableChangeRemoteOffline
        byte[] request = (byte[])requests.take();
        assertEquals( 0x01, request[7] );                                                                         // request Offline
        alert( new byte[] { (byte)0xA5, 0, 5, 0, (byte)0xE1, 0x02, 0x02, 0x01 } );                    // state Offline
        assertTrue( task.getResult().booleanValue() );
        assertTrue( ((Element)offline.take()).booleanValue() );
    }

    @Test
    void aJobAccountingAlertReachesTheObserverOfJobAccounting() throws Exception
    {
        final BlockingQueue jobs = new ArrayBlockingQueue( 4 );
        ObjectStore.getObject( "" ).addChild( "_jobObserver", new core.OperationElem() {
            public Element eval( Element self, ListElem args ) {
                jobs.add( args.getChild( 2 ) );
                return args.getChild( 2 );
            }
        } );
        // the printer's characteristics give extension level 17, a status ping no alert;
        // ExtensionAlerts is answered empty
        BlockingQueue requests = talk( new byte[] { (byte)0xE0, 0x09 },
            p -> p[11] == 0x01 ? new byte[] { (byte)0xA5, 0, 21, 0, 0x01, 0x01, 1, 'T', 1, '9', 17, 1, '1', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }
               : p[11] == 0x02 ? new byte[] { (byte)0xA5, 0, 6, 0, 0x02, 0x01, 0, 0, 0 }
                               : new byte[] { (byte)0xA5, 0, 3, 0, (byte)0xE0, 0x09 } );

        inTask( () -> ObjectStore.callMethod( device, "addObserver", new ListElem().add( "jobAccounting" ).add( "_jobObserver" ) ) ).getResult();
        byte[] registration = null;
        while( registration == null || registration[4] != (byte)0xE0 )
            registration = (byte[])requests.take();
        assertEquals( 0x04, registration[6] & 0x04 );                              // jobAccounting
        // one PDL description, interpreter 1, job 42 of 3 seconds (the rest of the record left out)
        alert( new byte[] { (byte)0xA5, 0, 10, 0, (byte)0xE1, 0x02, 0x03, 1, 1, 0, 42, 0, 3 } );

        Element job = (Element)jobs.take();
        assertEquals( 42, job.getChild( "jobId" ).intValue() );
        assertEquals( 3, job.getChild( "jobDurationInSeconds" ).intValue() );
    }
}
