package device.lexNpaPrinter;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
 * configuration.outputs of a Lexmark printer (made as in LexNpaPrinterTest) goes
 * through DcOutputHandler, bound to Npa.Response.DeviceCharacteristics.Output: a
 * face-down bin of one position that the printer gives no description is "Top Bin".
 */
@Timeout( 120 )
class LexNpaPrinterHandlersTest
{
    /** The reply to DeviceCharacteristics.Output (Npa.ctl): one output, id 1, no description. */
    private static byte[] reply( byte[] p ) throws Exception
    {
        byte[] npa = { 0x01, 0x03, 1, 1, 0, 1, 0, (byte)250, 0x20, 0 };
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write( new byte[] { 0, 1, 0, 0, 0, 0, p[2], p[3], p[4], p[5], p[6],
                              (byte)0xA5, 0, (byte)(npa.length + 1), 0 } );
        r.write( npa );
        return r.toByteArray();
    }

    @Test
    void outputsNameTheBinAsDcOutputHandlerDoes() throws Exception
    {
        final DatagramSocket printer = new DatagramSocket( 9300, InetAddress.getLoopbackAddress() );
        Thread answering = new Thread( () -> {
            try {
                while( true ) {
                    DatagramPacket in = new DatagramPacket( new byte[2048], 2048 );
                    printer.receive( in );
                    byte[] out = reply( in.getData() );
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
            final Element device = ObjectStore.instantiate( "LexNpaPrinter", null );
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

            ObjectStore.getObject( "" ).addChild( "_testCall", new core.OperationElem() {
                public Element eval( Element self, ListElem args ) {
                    return ObjectStore.getAttribute( device, "configuration.outputs.id.1.name" );
                }
            } );
            Task task = new Task( "_testCall", new ListElem() );
            task.start();
            assertEquals( "Top Bin", task.getResult().stringValue() );
        } finally {
            Main.shutdown();
            printer.close();
        }
    }
}
