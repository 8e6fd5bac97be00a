package device.lexNpaPrinter;

import static device.lexNpaPrinter.LexmarkDevices.inTask;
import static device.lexNpaPrinter.LexmarkDevices.npa;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.Task;

/**
 * A Lexmark printer object (lexmark.rules) with a 127.0.0.1 address sends its
 * requests as NPA datagrams (9300V2 framing) to UDP 9300, where this test
 * answers in the printer's place and sends the printer's alerts.
 */
@Timeout( 120 )
class LexNpaPrinterTest
{
    private static DatagramSocket printer;
    private static Element device;
    /** The NPA packets of the requests the printer got. */
    private static final BlockingQueue requests = new LinkedBlockingQueue();

    /** The printer's PRVM and OMVAR variables by id (one byte each), as last written. */
    private static final int[] prvm = new int[4], omvar = new int[4];

    /**
     * The printer: extension level 17, a status summary with no alert, a disk;
     * alert selections answered empty, a remote offline request accepted; its PRVM variables
     * are byte Settings (the display language with the one value English, the others
     * 0, 1, 2 and offline required), its OMVAR variables bytes.
     */
    private static byte[] answer( byte[] p )
    {
        if( p[10] == 0x50 )         // the alert channel's registration for large packets: no answer
            return null;
        // Recorded after the registration check, so request() never sees those packets. Offsets in
        // the copy are 7 less than in p.
        requests.add( Arrays.copyOfRange( p, 7, p.length ) );
        // The command key comes from bytes 11 and 12, read unsigned.
        switch( ( p[11] & 0xFF ) << 8 | p[12] & 0xFF ) {
            case 0x0101: return npa( 0x01, 0x01, 1, 'T', 1, '9', 17, 1, '1', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 );
            case 0x0104: return npa( 0x01, 0x04, 1, 31, 'D', 'I', 'S', 'K', ':', ' ', '1', ';', ' ', 's', 'i', 'z', 'e', ' ', '1', '0', '0',
                                     ';', ' ', 'f', 'r', 'e', 'e', 's', 'p', 'a', 'c', 'e', ' ', '5', '0' );
            case 0x0201: return npa( 0x02, 0x01, 0, 0, 0 );
            case 0x0302: return npa( 0x03, 0x02 );
            case 0xE009: return npa( 0xE0, 0x09 );
            case 0xE00F: return prvm( p );
            case 0xE011: if( p[13] == 0x01 )                        // ReadWriteVariables Read, Write
                             return npa( 0xE0, 0x11, 0x01, 1, 0, p[16], 1, omvar[p[16]] );
                         if( p[13] == 0x03 ) {
                             // A Write stores byte 18 as the new value.
                             omvar[p[16]] = p[18];
                             return npa( 0xE0, 0x11, 0x03, 1, 0, p[16], 0 );
                         }
            // An 0xE011 request that is neither 0x01 nor 0x03 falls through to this reply.
            default:     return npa( 0xE0, 0x11, 0x05, 0 );     // RemoteOnlineOffline: Accepted
        }
    }

    /** PrinterVariables Read, Information (of the one variable asked for) or Write: version 1, no language name, then the data. */
    private static byte[] prvm( byte[] p )
    {
        // Byte 13 is the subcommand. Read and Information take the variable id from byte 19; Write
        // takes it from byte 16.
        switch( p[13] ) {
            // Echoes the stored value, so a read after setVariable sees what was written.
            case 0x01:   return npa( 0xE0, 0x0F, 0x01, 1, 0, 0, p[19], 0, 0, 0, 0, 0, 2, 0, 0, 0, 1, prvm[p[19]], 0, 0 );
            // Only id 1 is described with the English value; any other id gets the other layout,
            // carrying its current value.
            case 0x02:   return p[19] == 1 ? npa( 0xE0, 0x0F, 0x02, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0,
                                                  0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 7, 'E', 'n', 'g', 'l', 'i', 's', 'h' )
                                           : npa( 0xE0, 0x0F, 0x02, 1, 0, 0, p[19], 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1,
                                                  0, 1, 0, prvm[p[19]], 0, 0, 0, 3, 0, 0, 0, 1, 0, 0, 2, 0, 0 );
            // Any subcommand other than 0x01 and 0x02 is handled as a Write.
            default:     prvm[p[16]] = p[18];
                         return npa( 0xE0, 0x0F, 0x03, 1, 0, p[16], 0, 0, 1, p[18] );
        }
    }

    /** The next request the printer got with these command bytes. */
    private static byte[] request( int... command ) throws Exception
    {
        // Non-matching packets are dropped for good, so the order of request() calls must follow
        // the order in which requests arrive. Each call blocks until a match or the class timeout.
        while( true ) {
            byte[] p = (byte[])requests.take();
            int i = 0;
            // Offset 4 of the stored copy is datagram byte 11. For example, request(0x02, 0x01)
            // matches the stored {0xA5, 0, 3, 0x10, 0x02, 0x01}.
            while( i < command.length && ( p[4 + i] & 0xFF ) == command[i] )
                i++;
            if( i == command.length )
                return p;
        }
    }

    /** Sends the NPA packet as an alert (9300V2 with an ack number) to the server's socket. */
    private static void alert( byte[] npa ) throws Exception
    {
        // The 11-byte prefix goes first, then the NPA packet from index 11.
        byte[] alert = Arrays.copyOf( new byte[] { 0, 1, 0, 1, 0, 1, 41, 0, 0, 0, 0 }, 11 + npa.length );
        System.arraycopy( npa, 0, alert, 11, npa.length );
        printer.send( new DatagramPacket( alert, alert.length, LexmarkDevices.server ) );
    }

    /** Has the observer of that name put each value it is notified of in the queue. */
    private static BlockingQueue observer( String name )
    {
        // Holds 4 values; a fifth notification before any take makes add throw.
        final BlockingQueue values = new ArrayBlockingQueue( 4 );
        ObjectStore.getObject( "" ).addChild( name, new core.OperationElem() {
            public Element eval( Element self, ListElem args ) {
                // The third argument is the notified value, which the test reads.
                values.add( args.getChild( 2 ) );
                return args.getChild( 2 );
            }
        } );
        return values;
    }

    @BeforeAll
    static void start() throws Exception
    {
        printer = LexmarkDevices.start( LexNpaPrinterTest::answer );
        // One device serves every test, so only the per-test reset below keeps them apart.
        device = LexmarkDevices.make( "LexNpaPrinter" );
    }

    @BeforeEach
    void forgetEarlierRequests()
    {
        // Drops the requests from earlier tests and from making the device, so request() matches
        // only this test's packets.
        requests.clear();
        // Variables go back to 0, the value a Read returns before any Write.
        Arrays.fill( prvm, 0 );
        Arrays.fill( omvar, 0 );
    }

    @AfterAll
    static void stop() throws Exception
    {
        LexmarkDevices.stop( printer );
    }

    @Test
    void statusRequestGoesOutAsNpaAndTheReplyComesBackAsAttributes() throws Exception
    {
        Element command = ObjectStore.callMethod( "commands", "newCommand", new ListElem().add( "Npa.Request.DeviceStatus.Summary" ) );

        Element response = inTask( () -> ObjectStore.callMethod( "commands", "sendCommand", new ListElem().add( device ).add( command ) ) ).getResult();

        // The stored copy starts at datagram byte 7.
        assertArrayEquals( new byte[] { (byte)0xA5, 0, 3, 0x10, 0x02, 0x01 }, request( 0x02, 0x01 ) );
        assertFalse( response.getChild( "status.printerOffline" ).booleanValue() );
        assertEquals( "Ready", response.getChild( "deviceStatus" ).getChild( 0 ).getChild( "messageId" ).stringValue() );
    }

    @Test
    void statusPingIsTrueWhenThePrinterAnswers() throws Exception
    {
        assertTrue( inTask( () -> device.getChild( "_statusPing", new ListElem() ) ).getResult().booleanValue() );
    }

    @Test
    void requestOfflineWaitsForThePrintersOfflineAlert() throws Exception
    {
        BlockingQueue offline = observer( "_offlineObserver" );
        Task task = inTask( () -> ObjectStore.callMethod( device, "requestOffline", new ListElem().add( "_offlineObserver" ) ) );

        // Index 6 of the copy is datagram byte 13. The ExtensionAlerts request must arrive before
        // the offline request, since request() drops what it skips.
        assertEquals( 0x02, request( 0xE0, 0x09 )[6] & 0x02 );                 // ExtensionAlerts: variableChangeRemoteOffline
        assertEquals( 0x01, request( 0xE0, 0x11, 0x05 )[7] );                  // RemoteOnlineOffline: request Offline
        // Sent only after the offline request has arrived. The task finishes only on this alert.
        alert( npa( 0xE1, 0x02, 0x02, 0x01 ) );                                 // state Offline
        assertTrue( task.getResult().booleanValue() );
        assertTrue( ((Element)offline.take()).booleanValue() );
    }

    @Test
    void aJobAccountingAlertReachesTheObserverOfJobAccounting() throws Exception
    {
        BlockingQueue jobs = observer( "_jobObserver" );
        inTask( () -> ObjectStore.callMethod( device, "addObserver", new ListElem().add( "jobAccounting" ).add( "_jobObserver" ) ) ).getResult();
        assertEquals( 0x04, request( 0xE0, 0x09 )[6] & 0x04 );                 // ExtensionAlerts: jobAccounting
        // one PDL description, interpreter 1, job 42 of 3 seconds (the rest of the record left out)
        alert( npa( 0xE1, 0x02, 0x03, 1, 1, 0, 42, 0, 3 ) );

        Element job = (Element)jobs.take();
        assertEquals( 42, job.getChild( "jobId" ).intValue() );
        assertEquals( 3, job.getChild( "jobDurationInSeconds" ).intValue() );
    }

    @Test
    void variablesAreWrittenAndReadOverPrvmAndOmvarAndAnUnknownOneIsAnInvalidId() throws Exception
    {
        Element written = inTask( () -> ObjectStore.callMethod( device, "setVariable", new ListElem()
            .add( "nvram.jobAccountingFromDisk" ).add( 2 ).add( "nvram.general.menuDisable" ).add( 1 ) ) ).getResult();
        // Each written name is echoed back as a child of the result.
        assertTrue( written.hasChild( "nvram.jobAccountingFromDisk" ) && written.hasChild( "nvram.general.menuDisable" ) );
        // The PRVM write must reach the printer before the OMVAR one, because request() drops what
        // it skips.
        assertArrayEquals( new byte[] { 1, 0, 2, 1, 2 }, Arrays.copyOfRange( request( 0xE0, 0x0F, 0x03 ), 7, 12 ) );  // PRVM Write id 2: 2
        assertArrayEquals( new byte[] { 1, 0, 2, 1, 1 }, Arrays.copyOfRange( request( 0xE0, 0x11, 0x03 ), 7, 12 ) );  // OMVAR Write id 2: 1

        Element read = inTask( () -> ObjectStore.callMethod( device, "getVariable", new ListElem()
            .add( "nvram.jobAccountingFromDisk" ).add( "nvram.general.menuDisable" ).add( "nvram.noSuchVariable" ) ) ).getResult();
        assertEquals( 2, read.getChild( "nvram.jobAccountingFromDisk" ).intValue() );
        assertEquals( 1, read.getChild( "nvram.general.menuDisable" ).intValue() );
        // A failed read comes back under its name prefixed with "!".
        assertEquals( "Yes", read.getChild( "!nvram.noSuchVariable" ).getChild( "errorFlags.invalidId" ).stringValue() );
    }

    @Test
    void jobAccountingFromDiskIsActivatedOnAPrinterWithADiskThroughItsNvramVariable() throws Exception
    {
        // as JobAccountingFromDisk.NewDeviceObserver relays a new device
        Task task = inTask( () -> ObjectStore.callRule( "_JobAccountingFromDiskWriteDataToDb", new ListElem()
            .add( ObjectStore.getObject( "deviceFactory" ) ).add( "activateNewDeviceBidi" ).add( ObjectStore.getName( device ) ) ) );
        // request() drops the packets it skips, so the PRVM write must come after the offline
        // request, and the alert must go out before waiting for that write.
        request( 0xE0, 0x11, 0x05 );                                            // RemoteOnlineOffline: Offline
        alert( npa( 0xE1, 0x02, 0x02, 0x01 ) );                                 // state Offline
        assertArrayEquals( new byte[] { 1, 0, 2, 1, 2 }, Arrays.copyOfRange( request( 0xE0, 0x0F, 0x03 ), 7, 12 ) );  // PRVM Write id 2: 2
        assertTrue( task.getResult().booleanValue() );
    }
}
