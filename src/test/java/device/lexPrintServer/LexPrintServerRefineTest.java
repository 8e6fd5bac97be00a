package device.lexPrintServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.Task;
import device.lexNpaPrinter.LexmarkDevices;
import purple.Main;

/**
 * A print server object with an NPA address on 127.0.0.1 runs refine; this
 * test answers its NAVM reads on UDP 9300 (NavmMap ids, Npa.ctl layout) as a
 * "MarkNet S" adapter with one integrated port; the MAC address is then read
 * through configuration.macAddress (LAA, else UAA).
 */
@Timeout( 120 )
class LexPrintServerRefineTest
{
    /** NAVM data by component * 256 + variableId. */
    private static final Map<Integer, byte[]> VARIABLES = new HashMap<>();
    static {
        VARIABLES.put( 0x101, new byte[] { 1 } );                          // Adapter Descriptor
        VARIABLES.put( 0x102, "MarkNet S\0".getBytes() );                  // Adapter Name
        VARIABLES.put( 0x103, new byte[] { 0, 0x20, 0, 1, 2, 3 } );        // UAA
        VARIABLES.put( 0x104, new byte[] { 0, 0, 0, 0 } );                 // Adapter Capabilities
        VARIABLES.put( 0x106, new byte[] { 1 } );                          // Number Of Ports
        VARIABLES.put( 0x107, new byte[] { 0, 1 } );                       // Model ID
        VARIABLES.put( 0x10C, new byte[6] );                               // LAA: none, so the MAC is the UAA
        VARIABLES.put( 0x201, new byte[] { 1 } );                          // Port Type: IOP
        VARIABLES.put( 0x202, new byte[] { 1 } );                          // Port Status: NPAP Active
    }

    /** The reply to an AdapterVariables.Read request (9300V2 framing): each variable asked for, with its data. */
    private static byte[] answer( byte[] p )
    {
        ByteArrayOutputStream npa = new ByteArrayOutputStream();
        npa.write( new byte[] { (byte)0xA5, 0, 0, 0, (byte)0xE0, 2, 1, p[14] }, 0, 8 );
        for( int i = 0; i < p[14]; i++ ) {
            byte[] data = VARIABLES.getOrDefault( p[15 + 2 * i] * 256 + p[16 + 2 * i], new byte[0] );
            npa.write( new byte[] { p[15 + 2 * i], p[16 + 2 * i], (byte)data.length }, 0, 3 );
            npa.write( data, 0, data.length );
        }
        byte[] r = npa.toByteArray();
        r[2] = (byte)(r.length - 3);   // NPA length: the packet after its first 3 bytes
        return r;
    }

    @Test
    void refineOverNavmMakesAMarkNetSWithItsIntegratedPort() throws Exception
    {
        DatagramSocket socket = new DatagramSocket( 9300, InetAddress.getLoopbackAddress() );
        LexmarkDevices.answer( socket, LexPrintServerRefineTest::answer );
        System.setProperty( "directories.dataDir", Files.createTempDirectory( "lexPrintServer" ).toString() );
        Main.startup();
        try {
            final Element device = LexmarkDevices.make( "LexPrintServer" );
            Task task = LexmarkDevices.inTask( () -> new ListElem().add( device.getChild( "refine", new ListElem().add( "IP" ) ) )
                                                                  .add( device.getChild( "configuration" ).getChild( "macAddress" ) ) );

            assertEquals( "ps002000010203", task.getResult().getChild( 0 ).stringValue() );
            assertEquals( "002000010203", task.getResult().getChild( 1 ).stringValue() );
            assertTrue( ObjectStore.instanceOf( device, "LexMarkNetS" ) );
            assertTrue( ObjectStore.instanceOf( device.getChild( "ports" ).getChild( "integratedPort1" ), "IntegratedPortV2" ) );
        } finally {
            Main.shutdown();
            socket.close();
        }
    }
}
