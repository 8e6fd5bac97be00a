package device.lexNpaPrinter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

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
 * A Lexmark printer made as in LexNpaPrinterTest refines to the class of the
 * family line it reports (17) and reads configuration.summary from the
 * DeviceCharacteristics.Summary reply laid out as Npa.ctl says.
 */
@Timeout( 120 )
class LexNpaPrinterConfigurationTest
{
    /** The NPA reply to a request: its command bytes, then the fields of the reply. */
    private static byte[] reply( byte[] p, int length ) throws Exception
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write( p, 11, length - 11 );                           // command, sub-commands (and request fields)
        if( p[11] == (byte)0xE0 && p[12] == 0x0E )               // MiscellaneousPrinterVariables.FamilyLine
            b.write( 17 );
        else if( p[11] == 0x01 && p[12] == 0x01 )                // DeviceCharacteristics.Summary
            b.write( new byte[] { 4, 'T', '6', '4', '0', 7, '9', '9', 'A', 'B', 'C', '1', '2', 17, 3, '1', '.', '0',
                                  0, 45, 0, 0, 0, 0, 0, 64, 0, 3 } );
        else if( p[11] == 0x02 && p[12] == 0x01 )                // DeviceStatus.Summary
            b.write( new byte[3] );
        byte[] npa = b.toByteArray();
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write( new byte[] { 0, 1, 0, 0, 0, 0, p[2], p[3], p[4], p[5], p[6],
                              (byte)0xA5, 0, (byte)(npa.length + 1), 0 } );
        r.write( npa );
        return r.toByteArray();
    }

    private static Element inTask( final Element device, final String path ) throws Exception
    {
        ObjectStore.getObject( "" ).addChild( "_testCall", new core.OperationElem() {
            public Element eval( Element self, ListElem args ) {
                return path.equals( "refine" ) ? device.getChild( "refine", new ListElem() ) : ObjectStore.getAttribute( device, path );
            }
        } );
        Task task = new Task( "_testCall", new ListElem() );
        task.start();
        return task.getResult();
    }

    @Test
    void refineMovesThePrinterToItsFamilyClassAndSummaryReadsTheReply() throws Exception
    {
        final DatagramSocket printer = new DatagramSocket( 9300, InetAddress.getLoopbackAddress() );
        Thread answering = new Thread( () -> {
            try {
                while( true ) {
                    DatagramPacket in = new DatagramPacket( new byte[2048], 2048 );
                    printer.receive( in );
                    byte[] out = reply( in.getData(), in.getLength() );
                    printer.send( new DatagramPacket( out, out.length, in.getSocketAddress() ) );
                }
            } catch( Exception closed ) {
            }
        } );
        answering.setDaemon( true );
        answering.start();
        System.setProperty( "directories.dataDir", Files.createTempDirectory( "lexmark" ).toString() );
        Main.startup();
        try {
            Element device = ObjectStore.instantiate( "LexNpaPrinter", null );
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

            assertEquals( "99ABC12", inTask( device, "configuration.summary.serialNumber" ).stringValue() );
            assertEquals( 17, inTask( device, "configuration.summary.npaExtLevel" ).intValue() );
            assertEquals( "prtLexmark:99ABC12", inTask( device, "refine" ).stringValue() );
            assertTrue( ObjectStore.instanceOf( device, "LexNpa17" ) );
        } finally {
            Main.shutdown();
            printer.close();
        }
    }
}
