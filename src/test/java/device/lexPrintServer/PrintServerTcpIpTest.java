package device.lexPrintServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import device.lexNpaPrinter.LexmarkDevices;
import purple.Main;

/**
 * A print server's transportProtocol.tcp reads its trap destinations (rows of indexed NAVM
 * variables) and its number of restricted servers; transportProtocol.ipx._set_enabled "No"
 * writes the NAVM variable IPX Enabled as 0, and nothing once it reads 0 (No).
 */
@Timeout( 120 )
class PrintServerTcpIpTest
{
    /** NAVM data by component * 256 + variableId, indexed ones by that * 256 + index (NavmMap ids). */
    private static final Map<Integer, byte[]> VARIABLES = new HashMap<>();
    static {
        VARIABLES.put( 0x504, new byte[] { 3 } );                  // IP Number Restricted Servers
        VARIABLES.put( 0x303, new byte[] { 1 } );                  // IPX Enabled: Yes
        VARIABLES.put( 0x50501, new byte[] { 1 } );                // IP Trap Index.1, .2 (no .3)
        VARIABLES.put( 0x50502, new byte[] { 2 } );
        VARIABLES.put( 0x50601, new byte[] { 127, 0, 0, 2 } );     // IP Trap Address.1, .2
        VARIABLES.put( 0x50602, new byte[] { 127, 0, 0, 3 } );
        VARIABLES.put( 0x50701, new byte[] { 1 | 16 } );           // IP Trap Mask.1: Cold Start, Authentication Failure
        VARIABLES.put( 0x50702, new byte[] { 4 } );
    }

    private static final BlockingQueue<byte[]> writes = new LinkedBlockingQueue<>();

    /** The reply to an AdapterVariables (p[12] 2) or IndexedAdapterVariables (4) Read or Write (9300V2 framing). */
    private static byte[] answer( byte[] p )
    {
        boolean indexed = p[12] == 4;
        ByteArrayOutputStream npa = new ByteArrayOutputStream();
        npa.write( new byte[] { (byte)0xA5, 0, 0, 0, (byte)0xE0, p[12], p[13] }, 0, 7 );
        if( p[13] == 2 ) {                                // Write: kept (read back), component, variableId, (index,) rc 0
            for( int i = 0, at = 15; !indexed && i < p[14]; i++, at += 3 + p[at + 2] )
                VARIABLES.put( p[at] * 256 + p[at + 1], Arrays.copyOfRange( p, at + 3, at + 3 + p[at + 2] ) );
            writes.add( p );
            npa.write( p, 15, indexed ? 3 : 2 );
            npa.write( 0 );
        } else if( indexed ) {                            // count, then component, variableId, index, word length, data
            ByteArrayOutputStream items = new ByteArrayOutputStream();
            int count = 0;
            for( int i = 0, at = 15; i < p[14]; i++, at += 3 ) {
                byte[] data = VARIABLES.get( (p[at] * 256 + p[at + 1]) * 256 + p[at + 2] );
                if( data == null )
                    continue;
                count++;
                items.write( new byte[] { p[at], p[at + 1], p[at + 2], 0, (byte)data.length }, 0, 5 );
                items.write( data, 0, data.length );
            }
            npa.write( count );
            npa.write( items.toByteArray(), 0, items.size() );
        } else {                                          // count, then component, variableId, length, data
            npa.write( p[14] );
            for( int i = 0, at = 15; i < p[14]; i++, at += 2 ) {
                byte[] data = VARIABLES.getOrDefault( p[at] * 256 + p[at + 1], new byte[2] );
                npa.write( new byte[] { p[at], p[at + 1], (byte)data.length }, 0, 3 );
                npa.write( data, 0, data.length );
            }
        }
        byte[] r = npa.toByteArray();
        r[1] = (byte)((r.length - 3) >> 8);
        r[2] = (byte)(r.length - 3);
        return r;
    }

    /** The data of the first AdapterVariables write of the variable component * 256 + variableId. */
    private static byte[] written( int variable ) throws InterruptedException
    {
        while( true ) {
            byte[] p = writes.poll( 30, TimeUnit.SECONDS );
            assertNotNull( p, "no write of " + Integer.toHexString( variable ) );
            for( int i = 0, at = 15; p[12] == 2 && i < p[14]; i++, at += 3 + p[at + 2] ) {
                if( p[at] * 256 + p[at + 1] == variable )
                    return Arrays.copyOfRange( p, at + 3, at + 3 + p[at + 2] );
            }
        }
    }

    private static Element read( Element from, String path )
    {
        return LexmarkDevices.inTask( () -> core.ObjectStore.evalElement( from, path ) ).getResult();
    }

    @Test
    void trapDestinationsAndRestrictedServersAreReadAndIpxIsDisabled() throws Exception
    {
        DatagramSocket socket = new DatagramSocket( 9300, InetAddress.getLoopbackAddress() );
        LexmarkDevices.answer( socket, PrintServerTcpIpTest::answer );
        System.setProperty( "directories.dataDir", Files.createTempDirectory( "tcpip" ).toString() );
        Main.startup();
        try {
            Element protocols = LexmarkDevices.make( "LexPrintServer" ).getChild( "configuration" ).getChild( "transportProtocol" );
            assertEquals( 3, read( protocols, "tcp.numRestrictedServers" ).intValue() );
            assertEquals( 2, read( protocols, "tcp.trapDestinations" ).getNumChildren() );
            assertEquals( "127.0.0.2", read( protocols, "tcp.trapDestinations.1.address" ).stringValue() );
            assertEquals( "127.0.0.3", read( protocols, "tcp.trapDestinations.2.address" ).stringValue() );
            Element mask = read( protocols, "tcp.trapDestinations.1.mask" );
            assertEquals( "Yes", mask.getChild( "Cold Start" ).stringValue() );
            assertEquals( "Yes", mask.getChild( "Authentication Failure" ).stringValue() );
            assertEquals( "No", mask.getChild( "Link Down" ).stringValue() );

            final Element ipx = protocols.getChild( "ipx" );
            LexmarkDevices.inTask( () -> ipx.getChild( "_set_enabled", new ListElem().add( "No" ) ) ).getResult();
            assertArrayEquals( new byte[] { 0 }, written( 0x303 ) );      // IPX Enabled: No
            // it now reads No (0 as ProtocolActive names it): no write
            writes.clear();
            LexmarkDevices.inTask( () -> ipx.getChild( "_set_enabled", new ListElem().add( "No" ) ) ).getResult();
            assertTrue( writes.isEmpty() );
        } finally {
            Main.shutdown();
            socket.close();
        }
    }
}
