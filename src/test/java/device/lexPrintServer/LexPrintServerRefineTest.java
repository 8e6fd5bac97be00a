package device.lexPrintServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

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

    /** Answers AdapterVariables.Read requests (9300V2 framing) until the socket closes. */
    private static void answer( DatagramSocket socket )
    {
        try {
            while( true ) {
                DatagramPacket in = new DatagramPacket( new byte[2048], 2048 );
                socket.receive( in );
                byte[] p = in.getData();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                reply.write( new byte[] { 0, 1, 0, 0, 0, 0, p[2], p[3], p[4], p[5], p[6], (byte)0xA5, 0, 0, 0, (byte)0xE0, 2, 1, p[14] }, 0, 19 );
                for( int i = 0; i < p[14]; i++ ) {
                    byte[] data = VARIABLES.getOrDefault( p[15 + 2 * i] * 256 + p[16 + 2 * i], new byte[0] );
                    reply.write( new byte[] { p[15 + 2 * i], p[16 + 2 * i], (byte)data.length }, 0, 3 );
                    reply.write( data, 0, data.length );
                }
                byte[] r = reply.toByteArray();
                r[13] = (byte)(r.length - 14);   // NPA length: the packet after its first 3 bytes
                socket.send( new DatagramPacket( r, r.length, in.getSocketAddress() ) );
            }
        } catch( Exception closed ) {
        }
    }

    @Test
    void refineOverNavmMakesAMarkNetSWithItsIntegratedPort() throws Exception
    {
        DatagramSocket socket = new DatagramSocket( 9300, InetAddress.getLoopbackAddress() );
        System.setProperty( "directories.dataDir", Files.createTempDirectory( "lexPrintServer" ).toString() );
        Main.startup();
        try {
            new Thread( () -> answer( socket ) ).start();
            final Element device = ObjectStore.instantiate( "LexPrintServer", null );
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

            ObjectStore.getObject( "" ).addChild( "_testRefine", new core.OperationElem() {
                public Element eval( Element self, ListElem args ) {
                    Element key = device.getChild( "refine", new ListElem().add( "IP" ) );
                    return new ListElem().add( key ).add( device.getChild( "configuration" ).getChild( "macAddress" ) );
                }
            } );
            Task task = new Task( "_testRefine", new ListElem() );
            task.start();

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
