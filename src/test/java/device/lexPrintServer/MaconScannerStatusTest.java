package device.lexPrintServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.AliasElem;
import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.StringElem;
import device.lexNpaPrinter.LexmarkDevices;
import purple.Main;

/**
 * A Macon MFD: devices with an XML address on 127.0.0.1 send it XMLNT requests
 * (UDP 6000), where this test answers as the MFD and sends its alerts.  The
 * scanner is busy, the fax in error (MaconScannerStatusMap).
 */
@Timeout( 120 )
class MaconScannerStatusTest
{
    private static DatagramSocket mfd;
    /** The XML of the requests the MFD got. */
    private static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /** The server's socket, where the MFD's alerts go. */
    private static volatile SocketAddress server;

    private static final String SCANNER = "<ListElem><MapElem><child name=\"error\"><BooleanElem>false</BooleanElem></child>"
                                          + "<child name=\"message\"><StringElem>Busy</StringElem></child></MapElem></ListElem>";
    private static final String FAX = "<MapElem><child name=\"error\"><BooleanElem>true</BooleanElem></child></MapElem>";

    /**
     * Acks each XMLNT request (12-byte header: version 2, type 0, more packets, 0, 0, sequence,
     * request id, channel id) with type 3, then answers it in one response packet (type 1):
     * the status of the object it names.
     */
    @BeforeAll
    static void start() throws Exception
    {
        // Only this socket binds UDP 6000, so every XMLNT request from the server comes here.
        mfd = new DatagramSocket( 6000, InetAddress.getLoopbackAddress() );
        Thread serving = new Thread( () -> {
            try {
                while( true ) {
                    DatagramPacket in = new DatagramPacket( new byte[2048], 2048 );
                    mfd.receive( in );
                    // The copy is from the 2048-byte buffer, not limited to the datagram. A
                    // datagram under 12 bytes makes the String length below negative, which ends
                    // the thread.
                    byte[] header = Arrays.copyOf( in.getData(), 12 );
                    if( header[1] != 0 )       // the server's ack of a response
                        continue;
                    String request = new String( in.getData(), 12, in.getLength() - 12 );
                    // alert sends to this address. It can only be used after at least one request
                    // has arrived.
                    server = in.getSocketAddress();
                    requests.add( request );
                    // The ack is the request's own header with type 3, so sequence, request id and
                    // channel id are echoed.
                    header[1] = 3;
                    mfd.send( new DatagramPacket( header, 12, server ) );
                    // Only a request naming the scanner gets SCANNER. Every other object gets the
                    // FAX status.
                    byte[] xml = ( "<response>" + ( request.contains( ">scanner<" ) ? SCANNER : FAX ) + "</response>" ).getBytes();
                    // This is a response header: version 2, type 1, bytes 2 to 7 zero, then the
                    // request's bytes 8 to 11. The XML follows from byte 12.
                    byte[] reply = Arrays.copyOf( new byte[] { 2, 1, 0, 0, 0, 0, 0, 0, header[8], header[9], header[10], header[11] }, 12 + xml.length );
                    System.arraycopy( xml, 0, reply, 12, xml.length );
                    mfd.send( new DatagramPacket( reply, reply.length, server ) );
                }
            } catch( Exception closed ) {
            }
        } );
        serving.setDaemon( true );
        serving.start();
        // This must be set before startup, so the server keeps its objects in a new folder.
        System.setProperty( "directories.dataDir", Files.createTempDirectory( "macon" ).toString() );
        Main.startup();
    }

    @AfterAll
    static void stop() throws Exception
    {
        // The server stops before the MFD socket closes. Closing it ends the serving thread.
        Main.shutdown();
        mfd.close();
    }

    /** Gives the device an XMLNT address (management protocol XML) where its NPA one is. */
    private static void addXmlAddress( Element device )
    {
        Element address = ObjectStore.instantiate( "Address", null );
        ObjectStore.setAttribute( address, "deviceProtocol", new StringElem( "XMLNT" ) );
        ObjectStore.setAttribute( address, "transportProtocol", new StringElem( "IP" ) );
        ObjectStore.setAttribute( address, "managementProtocol", new StringElem( "XML" ) );
        Element npa = device.getChild( "addresses" ).getChild( 0 );
        // These values are copied from the NPA address at this moment. Any change to that address
        // must come first, as in the alert test.
        ObjectStore.setAttribute( address, "relativeDestination", npa.getChild( "relativeDestination" ) );
        ObjectStore.setAttribute( address, "primaryDeviceReference", npa.getChild( "primaryDeviceReference" ) );
        ObjectStore.setAttribute( address, "transportAddress", new AliasElem( npa.getChild( "transportAddress" ) ) );
        ((ListElem)device.getChild( "addresses" )).add( address );
    }

    private static String request( String method, String args )
    {
        // The expected requests are compared as whole strings, requestID "1" included.
        return "<?xml version=\"1.0\"?><method name=\"" + method + "\" requestID=\"1\">" + args + "</method>";
    }

    /** Sends the MFD's alert to the server: an XMLNT packet of type 2 holding the event and its data. */
    private static void alert( String event, String data ) throws Exception
    {
        byte[] xml = ( "<method name=\"event\"><arg name=\"event\">" + event + "</arg><arg name=\"data\">" + data + "</arg></method>" ).getBytes();
        // Type 2 marks an alert. It has no request to answer.
        byte[] alert = Arrays.copyOf( new byte[] { 2, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0 }, 12 + xml.length );
        System.arraycopy( xml, 0, alert, 12, xml.length );
        mfd.send( new DatagramPacket( alert, alert.length, server ) );
    }

    @Test
    void thePrintServersScannerStatusIsReadFromTheMfdAndMerged() throws Exception
    {
        final Element device = LexmarkDevices.make( "LexPrintServer" );
        addXmlAddress( device );

        // mfpSettings (DetermineMaconXmlSupport) makes scsiSettings a LexMarkNetScsiCapabilitiesMacon
        Element status = LexmarkDevices.inTask( () -> {
            Element configuration = device.getChild( "configuration" );
            // This is read only for its effect, which must come before scsiSettings is read.
            configuration.getChild( "mfpSettings" );
            return configuration.getChild( "scsiSettings" ).getChild( "optraImageStatus" );
        } ).getResult();

        // requests is shared by both tests. Each test takes exactly the requests it causes, in
        // order. take blocks until one comes, bounded only by @Timeout.
        assertEquals( request( "getAttribute", "<arg name=\"objName\">scanner</arg><arg name=\"attribName\">scannerStatus</arg>" ), requests.take() );
        assertEquals( request( "getAttribute", "<arg name=\"objName\">fax</arg><arg name=\"attribName\">faxStatus</arg>" ), requests.take() );
        assertEquals( "Busy", status.getChild( "scanner" ).getChild( "currentStatus" ).stringValue() );
        assertEquals( "Busy", status.getChild( "copy" ).getChild( "currentStatus" ).stringValue() );
        assertEquals( "Error", status.getChild( "fax" ).getChild( "currentStatus" ).stringValue() );
    }

    @Test
    void aScannerAlertFromTheMfdReachesTheObserversOfScannerStatus() throws Exception
    {
        // The server was already started by start(), so only the printer's socket is opened here.
        // The finally closes it, which ends its answering thread.
        DatagramSocket printer = new DatagramSocket( 9300, InetAddress.getLoopbackAddress() );
        // the printer answers its status ping (and all else) with a DeviceStatus summary with no alert
        LexmarkDevices.answer( printer, p -> LexmarkDevices.npa( 0x02, 0x01, 0, 0, 0 ) );
        try {
            // the MFD's printer, on the first parallel port of a print server, addressed as
            // ParallelPort.DiscoverAttachments does: the port number of its alert channel is
            // the one XMLNT alerts carry
            final Element printServer = LexmarkDevices.make( "LexPrintServer" );
            final Element device = LexmarkDevices.make( "LexNpaPrinter" );
            Element npa = device.getChild( "addresses" ).getChild( 0 );
            ObjectStore.setAttribute( npa, "relativeDestination", new StringElem( "parallelPort1" ) );
            ObjectStore.setAttribute( npa, "primaryDeviceReference", new StringElem( ObjectStore.getName( printServer ) ) );
            addXmlAddress( device );
            // add throws once four statuses are waiting, so each alert's status must be taken
            // before more come.
            final BlockingQueue statuses = new ArrayBlockingQueue( 4 );
            // addObserver below names this root-object operation. The observed value is its third
            // argument.
            ObjectStore.getObject( "" ).addChild( "_scannerObserver", new core.OperationElem() {
                public Element eval( Element self, ListElem args ) {
                    statuses.add( args.getChild( 2 ) );
                    return args.getChild( 2 );
                }
            } );

            // a client has read the printer's status, then observes its scannerStatus
            LexmarkDevices.inTask( () -> {
                device.getChild( "status" );
                return ObjectStore.callMethod( device, "addObserver", new ListElem().add( "scannerStatus" ).add( "_scannerObserver" ) );
            } ).getResult();
            assertEquals( request( "addObserver", "<arg name=\"objName\">scanner</arg><arg name=\"event\">scannerStatus</arg>"
                                                  + "<arg name=\"observer\">graniteScannerObserver</arg>" ), requests.take() );
            assertEquals( request( "addObserver", "<arg name=\"objName\">fax</arg><arg name=\"event\">faxStatus</arg>"
                                                  + "<arg name=\"observer\">faxStatusObserver</arg>" ), requests.take() );
            // The addObserver requests have already arrived, so server is set for the alert.
            alert( "scannerStatus", SCANNER );
            Element status = (Element)statuses.take();
            assertEquals( "Busy", status.getChild( "scanner" ).getChild( "currentStatus" ).stringValue() );
            assertEquals( "Busy", status.getChild( "copy" ).getChild( "currentStatus" ).stringValue() );
            // No fax status has come for this printer yet, so the merged status has fax Ready.
            assertEquals( "Ready", status.getChild( "fax" ).getChild( "currentStatus" ).stringValue() );
            // a fax alert is merged into the printer's last scanner status
            alert( "faxStatus", FAX );
            status = (Element)statuses.take();
            assertEquals( "Busy", status.getChild( "scanner" ).getChild( "currentStatus" ).stringValue() );
            assertEquals( "Error", status.getChild( "fax" ).getChild( "currentStatus" ).stringValue() );
        } finally {
            printer.close();
        }
    }
}
