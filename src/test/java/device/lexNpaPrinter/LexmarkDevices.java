package device.lexNpaPrinter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Function;

import core.AliasElem;
import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.StringElem;
import core.Task;

/**
 * What the Lexmark device tests share: a device object with an NPA address on
 * 127.0.0.1, the device's side of UDP 9300, and calls run in core Tasks.
 */
public class LexmarkDevices
{
    /** Makes an object of the class in the device refinery, with a 9300V2 NPA address on 127.0.0.1. */
    public static Element make( String className )
    {
        Element device = ObjectStore.instantiate( className, null );
        ObjectStore.callMethod( "deviceRefinery", "addDevice", new ListElem().add( device ) );
        Element transportAddress = ObjectStore.instantiate( "TcpipTransportAddress", null );
        ObjectStore.setAttribute( transportAddress, "ipAddress", new StringElem( "127.0.0.1" ) );
        Element address = ObjectStore.instantiate( "Address", null );
        ObjectStore.setAttribute( address, "deviceProtocol", new StringElem( "9300V2" ) );
        ObjectStore.setAttribute( address, "transportProtocol", new StringElem( "IP" ) );
        ObjectStore.setAttribute( address, "managementProtocol", new StringElem( "NPA" ) );
        ObjectStore.setAttribute( address, "relativeDestination", new StringElem( "self" ) );
        ObjectStore.setAttribute( address, "primaryDeviceReference", new StringElem( ObjectStore.getName( device ) ) );
        // After this the address is appended to addresses. addXmlAddress in MaconScannerStatusTest
        // takes child 0 as this NPA address, so it must stay the first address.
        ObjectStore.setAttribute( address, "transportAddress", new AliasElem( transportAddress ) );
        ((ListElem)device.getChild( "addresses" )).add( address );
        return device;
    }

    /**
     * Opens the printer's side of UDP 9300 on 127.0.0.1, answering with answer, then
     * starts the server in-process with a new data folder.
     */
    public static DatagramSocket start( Function<byte[], byte[]> answer ) throws Exception
    {
        // This throws if 9300 is already bound on loopback. Only one printer socket can be open at
        // a time across the tests.
        DatagramSocket socket = new DatagramSocket( 9300, java.net.InetAddress.getLoopbackAddress() );
        // The answering thread is running before the server starts, so the server's first request
        // is answered.
        answer( socket, answer );
        // This must be set before startup. A fresh temporary folder means no objects are kept from
        // another run.
        System.setProperty( "directories.dataDir", java.nio.file.Files.createTempDirectory( "lexmark" ).toString() );
        purple.Main.startup();
        return socket;
    }

    /** Stops the server, then closes the printer's socket. */
    public static void stop( DatagramSocket socket ) throws Exception
    {
        // The server stops first. Closing the socket then makes receive throw, which ends the
        // answering thread.
        purple.Main.shutdown();
        socket.close();
    }

    /** Where the last request came from: the server's UDP socket, where alerts go too. */
    public static volatile java.net.SocketAddress server;

    /**
     * Answers each request datagram on the socket with the NPA packet that answer gives for it
     * (none for null), framed as a 9300V2 reply: the request's port number, request id and
     * channel id, then the NPA packet; until the socket closes.
     */
    public static void answer( final DatagramSocket socket, final Function<byte[], byte[]> answer )
    {
        Thread answering = new Thread( () -> {
            try {
                while( true ) {
                    // A datagram longer than 2048 bytes is cut to the buffer.
                    DatagramPacket in = new DatagramPacket( new byte[2048], 2048 );
                    socket.receive( in );
                    byte[] p = Arrays.copyOf( in.getData(), in.getLength() );
                    // This is recorded before the reply is built, so it is set even when answer
                    // gives null.
                    server = in.getSocketAddress();
                    byte[] npa = answer.apply( p );
                    if( npa == null )
                        continue;
                    // Any exception ends the loop for good, including one from answer or from a
                    // request shorter than 7 bytes. Example: a 9-byte NPA packet gives a 20-byte
                    // reply, where request bytes 2 to 6 go to reply bytes 6 to 10 and the NPA
                    // starts at byte 11.
                    byte[] reply = Arrays.copyOf( new byte[] { 0, 1, 0, 0, 0, 0, p[2], p[3], p[4], p[5], p[6] }, 11 + npa.length );
                    System.arraycopy( npa, 0, reply, 11, npa.length );
                    socket.send( new DatagramPacket( reply, reply.length, in.getSocketAddress() ) );
                }
            } catch( Exception closed ) {
            }
        } );
        // As a daemon thread it never keeps the JVM alive.
        answering.setDaemon( true );
        answering.start();
    }

    /** An NPA packet: 0xA5, its length after the first 3 bytes, no flag, then the bytes given. */
    public static byte[] npa( int... bytes )
    {
        byte[] p = new byte[4 + bytes.length];
        p[0] = (byte)0xA5;
        // The length counts the flag byte plus the data. Only the low byte is set, so at most 254
        // data bytes fit. Example: npa(0x02, 0x01, 0, 0, 0) gives A5 00 06 00 02 01 00 00 00.
        p[2] = (byte)(bytes.length + 1);
        for( int i = 0; i < bytes.length; i++ )
            p[4 + i] = (byte)bytes[i];
        return p;
    }

    /**
     * The counter gives each call its own operation name on the root object.
     */
    private static final java.util.concurrent.atomic.AtomicInteger calls = new java.util.concurrent.atomic.AtomicInteger();

    /** Starts the call in a core Task, as the server runs the calls of its clients. */
    public static Task inTask( final Callable call )
    {
        String name = "_testCall" + calls.incrementAndGet();
        ObjectStore.getObject( "" ).addChild( name, new core.OperationElem() {
            public Element eval( Element self, ListElem args ) {
                try {
                    // Checked exceptions are wrapped because eval cannot throw them. The call must
                    // return an Element or null, or the cast fails.
                    return (Element)call.call();
                } catch( Exception e ) {
                    throw new RuntimeException( e );
                }
            }
        } );
        // The Task runs the named operation with no arguments. Callers block on getResult.
        Task task = new Task( name, new ListElem() );
        task.start();
        return task;
    }
}
