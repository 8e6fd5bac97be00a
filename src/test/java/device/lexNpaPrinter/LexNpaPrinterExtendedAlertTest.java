package device.lexNpaPrinter;

import static device.lexNpaPrinter.LexmarkDevices.inTask;
import static device.lexNpaPrinter.LexmarkDevices.npa;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import core.ObjectStore;

/**
 * A Lexmark printer (made as in LexNpaPrinterTest) at NPA extension level 18 gets
 * job accounting as extended alerts, whose container is read with the printer's
 * _containerParseDataJobAccounting (field numbers ours, as in lexmark.rules).
 */
@Timeout( 120 )
class LexNpaPrinterExtendedAlertTest
{
    private static DatagramSocket printer;
    /** The extended alert registrations (ExtendedAlerts.Register) the printer got. */
    private static final BlockingQueue registrations = new LinkedBlockingQueue();

    /** The printer: extension level 18, no extended alert registered yet, no status alert. */
    private static byte[] answer( byte[] p )
    {
        if( p[10] == 0x50 )         // the alert channel's registration for large packets: no answer
            return null;
        // The same key as elsewhere: bytes 11 and 12, read unsigned.
        switch( ( p[11] & 0xFF ) << 8 | p[12] & 0xFF ) {
            case 0x0101: return npa( 0x01, 0x01, 1, 'T', 1, '9', 18, 1, '1', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 );
            case 0xE008: if( p[13] == 0x02 )
                             return npa( 0xE0, 0x08, 0x02, 0 );       // QueryRegistered: none
                         // Keeps the bytes from 14 on, so registered[2] below is request byte 16.
                         registrations.add( Arrays.copyOfRange( p, 14, p.length ) );
                         // Any 0xE008 subcommand other than 0x02 is taken as a registration and
                         // acknowledged.
                         return npa( 0xE0, 0x08, 0x03 );
            default:     return npa( 0x02, 0x01, 0, 0, 0 );
        }
    }

    @BeforeAll
    static void start() throws Exception
    {
        printer = LexmarkDevices.start( LexNpaPrinterExtendedAlertTest::answer );
    }

    @AfterAll
    static void stop() throws Exception
    {
        LexmarkDevices.stop( printer );
    }

    @Test
    void anExtendedJobAccountingAlertReachesTheObserverOfJobAccounting() throws Exception
    {
        Element device = LexmarkDevices.make( "LexNpaPrinter" );
        final BlockingQueue jobs = new LinkedBlockingQueue();
        ObjectStore.getObject( "" ).addChild( "_jobObserver", new core.OperationElem() {
            public Element eval( Element self, ListElem args ) {
                jobs.add( args.getChild( 2 ) );
                return args.getChild( 2 );
            }
        } );
        inTask( () -> ObjectStore.callMethod( device, "addObserver", new ListElem().add( "jobAccounting" ).add( "_jobObserver" ) ) ).getResult();
        // Blocks until the device registers; the class timeout bounds the wait.
        byte[] registered = (byte[])registrations.take();
        assertEquals( 0x01, registered[2] & 0x01 );                 // the JobAccountingAlert bit: byte 1 of the bits

        // 8 bytes of header, one entry flagging job accounting, then its container: job 42
        // of 3000 ms for user ann, 5 sheets from input 1
        byte[] header = "P{ID:1,DT:1}C{NE:1,LD:1}D{LD:1}".getBytes( "US-ASCII" );
        int[] fields = { 1, 0, 4, 7,   1, 1, 2, 0, 42,   3, 1, 2, 0x0B, 0xB8,   7, 2, 6, 'U', 'R', ':', 'a', 'n', 'n',
                         11, 0, 1, 2,   1, 0, 1, 1,   1, 1, 1, 5 };
        // 2 bytes before the header, 31 header bytes and 35 field bytes give 68.
        int containerLength = 2 + header.length + fields.length;
        // Type bytes, a count byte with its 8 bytes, the entry count with its 8 bytes, the 2-byte
        // length, then the container: 90 in all here.
        int[] alert = new int[2 + 9 + 1 + 8 + 2 + containerLength];
        int i = 0;
        // i ends at 11, past 8 bytes left at zero.
        alert[i++] = 0xE1;  alert[i++] = 0x01;  alert[i++] = 8;  i += 8;
        // Sets byte 1 of the entry's 8 bytes (index 13); i then ends at 20.
        alert[i++] = 1;  alert[i + 1] = 0x01;  i += 8;
        // Big-endian length, so 68 gives 0, 68. It must stay below 65536 to fit.
        alert[i++] = containerLength >> 8;  alert[i++] = containerLength & 0xFF;
        alert[i++] = 0;  alert[i++] = 1;
        for( byte b : header )
            alert[i++] = b;
        for( int f : fields )
            alert[i++] = f;
        byte[] packet = npa( alert );
        // The same 11-byte prefix as LexNpaPrinterTest.alert, with the packet copied in from index
        // 11.
        byte[] datagram = Arrays.copyOf( new byte[] { 0, 1, 0, 1, 0, 1, 41, 0, 0, 0, 0 }, 11 + packet.length );
        System.arraycopy( packet, 0, datagram, 11, packet.length );
        printer.send( new DatagramPacket( datagram, datagram.length, LexmarkDevices.server ) );

        // Blocks until the parsed alert reaches the observer.
        Element job = (Element)jobs.take();
        assertEquals( 42, job.getChild( "jobId" ).intValue() );
        // The container's 3000 ms is reported in seconds.
        assertEquals( 3, job.getChild( "jobDurationInSeconds" ).intValue() );
        assertEquals( "ann", job.getChild( "userDefinedData" ).getChild( "userName" ).stringValue() );
        assertEquals( 5, job.getChild( "inputId" ).getChild( "1" ).getChild( "sheetCount" ).intValue() );
    }
}
