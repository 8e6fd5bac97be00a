package device.lexPrintServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;
import core.Task;
import device.lexNpaPrinter.LexmarkDevices;
import purple.Main;

/**
 * A print server's configuration.netwareSettings is read from its NAVM variables
 * (NavmMap ids, answered on UDP 9300), and set through _set_netwareSettings with a
 * NAVM write; a mask (its bits as _familyDependentInformation names them) is written
 * as the integer of the bits read with those set.
 */
@Timeout( 120 )
class NetwareSettingsTest
{
    /** NAVM data by component * 256 + variableId; any other variable is two zero bytes. */
    private static final Map<Integer, byte[]> VARIABLES = new HashMap<>();
    static {
        VARIABLES.put( 0x107, new byte[] { 0, 1 } );                       // Model ID
        VARIABLES.put( 0x109, new byte[] { 1, 4, 14, 0 } );                // Code Level 1.4.14
        VARIABLES.put( 0x110, "Ethernet\0".getBytes() );                   // Network Type
        VARIABLES.put( 0x30A, "PS1\0".getBytes() );                        // Netware Login Name
        VARIABLES.put( 0x30C, new byte[] { 64 } );                         // Netware System Settings: packetChecksums
        VARIABLES.put( 0x30D, new byte[] { 16 } );                         // IPX Frame Types: Ethernet 802.2
        VARIABLES.put( 0x312, "FS1\0".getBytes() );                        // Netware File Server 1
        VARIABLES.put( 0x326, new byte[] { 6 } );                          // Netware Port 0 Banner Page: Postscript
        VARIABLES.put( 0x322, new byte[] { 1 } );                          // Netware Port Enabled: parallelPort1
        VARIABLES.put( 0x32A, new byte[] { 'O', 0, '=', 0, 'A', 0, 0, 0 } ); // Netware NDS Context 1 (UTF-16LE)
    }

    private static final BlockingQueue<byte[]> writes = new LinkedBlockingQueue<>();

    /** The reply to an AdapterVariables.Read or Write request (9300V2 framing). */
    private static byte[] answer( byte[] p )
    {
        ByteArrayOutputStream npa = new ByteArrayOutputStream();
        npa.write( new byte[] { (byte)0xA5, 0, 0, 0, (byte)0xE0, 2, p[13] }, 0, 7 );
        if( p[13] == 2 ) {                                // Write: component, variableId, rc 0
            writes.add( p );
            npa.write( new byte[] { p[15], p[16], 0 }, 0, 3 );
        } else {
            npa.write( p[14] );
            for( int i = 0; i < p[14]; i++ ) {
                byte[] data = VARIABLES.getOrDefault( p[15 + 2 * i] * 256 + p[16 + 2 * i], new byte[2] );
                npa.write( new byte[] { p[15 + 2 * i], p[16 + 2 * i], (byte)data.length }, 0, 3 );
                npa.write( data, 0, data.length );
            }
        }
        byte[] r = npa.toByteArray();
        r[1] = (byte)((r.length - 3) >> 8);
        r[2] = (byte)(r.length - 3);
        return r;
    }

    private static final List<byte[]> seen = new ArrayList<>();

    /** The data the NAVM writes (as they come in writes) give the variable component * 256 + variableId. */
    private static byte[] written( int variable ) throws InterruptedException
    {
        for( int w = 0; ; w++ ) {
            if( w == seen.size() ) {
                byte[] next = writes.poll( 30, TimeUnit.SECONDS );
                assertNotNull( next, "no write of " + Integer.toHexString( variable ) );
                seen.add( next );
            }
            byte[] p = seen.get( w );
            for( int i = 0, at = 15; i < p[14]; i++, at += 3 + p[at + 2] ) {
                if( p[at] * 256 + p[at + 1] == variable )
                    return Arrays.copyOfRange( p, at + 3, at + 3 + p[at + 2] );
            }
        }
    }

    @Test
    void netwareSettingsAreReadFromTheNavmVariablesAndWritten() throws Exception
    {
        DatagramSocket socket = new DatagramSocket( 9300, InetAddress.getLoopbackAddress() );
        LexmarkDevices.answer( socket, NetwareSettingsTest::answer );
        System.setProperty( "directories.dataDir", Files.createTempDirectory( "netware" ).toString() );
        Main.startup();
        try {
            final Element configuration = LexmarkDevices.make( "LexPrintServer" ).getChild( "configuration" );
            Task task = LexmarkDevices.inTask( () -> configuration.getChild( "netwareSettings" ) );
            Element settings = task.getResult();
            assertEquals( "PS1", settings.getChild( "loginName" ).stringValue() );
            assertEquals( "Yes", settings.getChild( "frameTypes" ).getChild( "ethernet8022" ).stringValue() );
            assertEquals( "No", settings.getChild( "frameTypes" ).getChild( "ethernet8023" ).stringValue() );
            assertEquals( "Yes", settings.getChild( "pserverMode" ).getChild( "packetChecksums" ).stringValue() );
            assertEquals( "Yes", settings.getChild( "portsEnabled" ).getChild( "parallelPort1" ).stringValue() );
            Element pserver = settings.getChild( "pserverMode" );
            assertEquals( "Postscript Banner", pserver.getChild( "bannerPages" ).getChild( "parallelPort1" ).stringValue() );
            assertEquals( "FS1", pserver.getChild( "assignedFileServers" ).getChild( 0 ).stringValue() );
            assertEquals( "O=A", pserver.getChild( "ndsContext" ).stringValue() );

            Element newSettings = new MapElem();
            newSettings.addChild( "loginName", new StringElem( "NEWPS" ) );
            Element frameTypes = new MapElem();
            frameTypes.addChild( "ethernet8023", new StringElem( "Yes" ) );
            newSettings.addChild( "frameTypes", frameTypes );
            newSettings.addChild( "broadcastSAPs", new StringElem( "Yes" ) );
            Element bannerPages = new MapElem();
            bannerPages.addChild( "parallelPort1", new StringElem( "ASCII Banner" ) );
            newSettings.addChild( "pserverMode", new MapElem() );
            newSettings.getChild( "pserverMode" ).addChild( "bannerPages", bannerPages );
            LexmarkDevices.inTask( () -> configuration.getChild( "_set_netwareSettings", new ListElem().add( newSettings ) ) )
                          .getResult();
            assertTrue( new String( written( 0x30A ), "ISO8859_1" ).startsWith( "NEWPS\0" ) );  // Netware Login Name
            // the masks: the bits read, with those set, as one byte
            assertArrayEquals( new byte[] { 16 | 32 }, written( 0x30D ) );                // IPX Frame Types
            assertArrayEquals( new byte[] { 64 | 1 }, written( 0x30C ) );                 // Netware System Settings
            assertArrayEquals( new byte[] { 2 }, written( 0x326 ) );                      // Port 0 Banner Page: ASCII
        } finally {
            Main.shutdown();
            socket.close();
        }
    }
}
