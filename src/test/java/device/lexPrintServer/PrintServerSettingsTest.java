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

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.ObjectStore;
import device.lexNpaPrinter.LexmarkDevices;
import purple.Main;

/**
 * The print server's AppleTalk address, SLP, NTP (by the fax country code) and display
 * encoding (by the web page language) are read from its NAVM variables (NavmMap ids,
 * answered on UDP 9300); enabling SLP writes SLP Enabled, SLP Update NVRAM and SLP Reset.
 */
@Timeout( 120 )
class PrintServerSettingsTest
{
    /** NAVM data by component * 256 + variableId; any other variable is two zero bytes. */
    private static final Map<Integer, byte[]> VARIABLES = new HashMap<>();
    static {
        VARIABLES.put( 0x107, new byte[] { 0, 1 } );              // Model ID
        VARIABLES.put( 0x109, new byte[] { 1, 4, 14, 0 } );       // Code Level 1.4.14
        VARIABLES.put( 0x602, new byte[] { (byte)0xFF, 0 } );     // AppleTalk Net 65280
        VARIABLES.put( 0x603, new byte[] { (byte)0x81 } );        // AppleTalk Node 129
        VARIABLES.put( 0x701, new byte[] { 0 } );                 // SLP Enabled: no
        VARIABLES.put( 0x901, new byte[] { 1 } );                 // Fax Country Code: USA-Canada
        VARIABLES.put( 0xA01, "French\0".getBytes() );            // Web Page Language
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

    private static Element read( java.util.concurrent.Callable call )
    {
        return LexmarkDevices.inTask( call ).getResult();
    }

    @Test
    void printServerSettingsAreReadFromTheNavmVariablesAndSlpIsWritten() throws Exception
    {
        DatagramSocket socket = new DatagramSocket( 9300, InetAddress.getLoopbackAddress() );
        LexmarkDevices.answer( socket, PrintServerSettingsTest::answer );
        System.setProperty( "directories.dataDir", Files.createTempDirectory( "psettings" ).toString() );
        Main.startup();
        try {
            final Element device = LexmarkDevices.make( "LexPrintServer" );
            final Element configuration = device.getChild( "configuration" );
            assertEquals( "65280.129", read( () -> configuration.getChild( "transportProtocol" )
                    .getChild( "appleTalk" ).getChild( "address" ) ).stringValue() );
            assertEquals( "ISO8859_1", read( () -> device.getChild( "_encoding" ).getChild( "display" ) ).stringValue() );

            // a readable fax country code: the NTP capabilities Ver2, its codes those of the groups read
            configuration.addChild( "_ntpSupported", BooleanElem.TRUE );
            assertTrue( ObjectStore.instanceOf( read( () -> configuration.getChild( "ntpSettings" ) ),
                                                "LexMarkNetNtpCapabilitiesVer2" ) );
            Element info = read( () -> device.getChild( "getVariableInfo", new ListElem().add( "adapter.fax.countryCode" ) ) );
            assertEquals( "US/Can Atl", info.getChild( "adapter.fax.countryCode" ).getChild( "1.text" ).stringValue() );

            assertTrue( ObjectStore.instanceOf( read( () -> configuration.getChild( "slpSettings" ) ),
                                                "LexMarkNetSlpCapabilities" ) );
            read( () -> configuration.getChild( "slpSettings" )
                                     .getChild( "_set_slpEnabled", new ListElem().add( new IntegerElem( 1 ) ) ) );
            assertArrayEquals( new byte[] { 1 }, written( 0x701 ) );   // SLP Enabled
            assertArrayEquals( new byte[] { 1 }, written( 0x702 ) );   // SLP Update NVRAM
            assertArrayEquals( new byte[] { 1 }, written( 0x703 ) );   // SLP Reset
        } finally {
            Main.shutdown();
            socket.close();
        }
    }
}
