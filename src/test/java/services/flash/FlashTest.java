/*
 * Tests the Flash service against a PrinterStandIn process started with --flash, which writes the
 * firmware it receives into the received directory. The directories.flashfiles property points at
 * a temp directory that write() fills, and FlashResources is expected to list the files placed
 * there. Each test discovers the printer with printer(), subscribes to its FlashStatus events with
 * observe(), runs the service with flash() and then blocks in await() until the final status
 * arrives. The first test checks that both file kinds arrive intact. The second test checks that
 * an unreachable device and a missing file each end in an error.
 */
package services.flash;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.StringElem;
import purple.CoreObserverImpl;
import purple.CoreSession;
import purple.TestServer;
import device.discovery.PrinterStandIn;

/** The Flash service sends firmware to the printer stand-in (stubs/printer, --flash) and waits for its reset. */
@Timeout( 300 )
class FlashTest
{
    private static Process printer;
    private static File flashFiles;
    private static File received;
    private static CoreSession session;

    @BeforeAll
    static void start() throws Exception
    {
        received = Files.createTempDirectory( "received" ).toFile();
        printer = PrinterStandIn.start( "--flash", received.getPath() );

        flashFiles = Files.createTempDirectory( "flash" ).toFile();
        // The property is set before TestServer.start, and the first test relies on FlashResources
        // listing exactly the files written into this directory.
        System.setProperty( "directories.flashfiles", flashFiles.getPath() );
        session = TestServer.start( Files.createTempDirectory( "data" ).toFile() );
    }

    @AfterAll
    static void stop() throws Exception
    {
        TestServer.stop( session );
        printer.destroy();
    }

    // Discovers the stand-in on 127.0.0.1 and returns its device id.
    private static String printer() throws Exception
    {
        MapElem address = new MapElem();
        address.addChild( "address", new StringElem( "127.0.0.1" ) );
        MapElem ip = new MapElem();
        ip.addChild( "include addresses", new ListElem().add( address ) );
        ip.addChild( "adapter types", new ListElem().add( "Generic SNMP" ) );
        ip.addChild( "methods", new ListElem().add( "IP Unicast" ) );
        MapElem configuration = new MapElem();
        configuration.addChild( "data", new MapElem() ).addChild( "IP", ip );
        session.callMethod( "discoveryService", "Configure", new ListElem().add( "Set" ).add( configuration ) );
        MapElem request = new MapElem();
        request.addChild( "type", new StringElem( "full" ) );
        session.callMethod( "discoveryService", "Control", new ListElem().add( "run" ).add( request ) );
        // Assumes discovery found only the printer, since the first entry of GetDevices is
        // returned as its id.
        return session.callRule( "GetDevices", new ListElem() ).getChild( 0 ).stringValue();
    }

    private static byte[] write( String name, int size ) throws Exception
    {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the content repeatable for a given size, so files of
        // different sizes, such as 1124 and 3384 bytes, get different bytes.
        new Random( size ).nextBytes( bytes );
        Files.write( new File( flashFiles, name ).toPath(), bytes );
        return bytes;
    }

    // Runs the Flash service with data = [ device id = { file, ... } ] and returns its feedback.
    private static Element flash( MapElem data ) throws Exception
    {
        MapElem request = new MapElem();
        request.addChild( "data", data );
        return session.callMethod( "flashService", "Control", new ListElem().add( "run" ).add( request ) );
    }

    // Collects the "<flashStatusString> <percentComplete>" of the FlashStatus events of a device.
    private static LinkedBlockingQueue observe( String deviceId ) throws Exception
    {
        // The observer may be called on another thread, and LinkedBlockingQueue hands each status
        // string safely to the test thread that takes from it.
        final LinkedBlockingQueue events = new LinkedBlockingQueue();
        session.addObserver( deviceId, "FlashStatus", new CoreObserverImpl() {
            public void event( String objectId, String name, Element value ) {
                // Each entry has the form "Flash request queued 10", made of the status text, a
                // space and the percentage.
                events.add( value.getChild( "flashStatusString" ).stringValue() + " "
                            + value.getChild( "percentComplete" ).intValue() );
            }
        } );
        return events;
    }

    // Takes events until the given one has come count times; returns them all.
    private static List await( LinkedBlockingQueue events, String last, int count ) throws Exception
    {
        Vector seen = new Vector();
        while( count > 0 ) {
            // take() blocks until an event arrives, so if the expected status never comes, only
            // the class's 300-second @Timeout ends the test.
            Object event = events.take();
            seen.add( event );
            // Only occurrences of last decrease count. For example, await(events, "Flash update
            // successful 100", 2) returns after the second success, one per flashed file, and the
            // returned list also includes every intermediate event.
            if( event.equals( last ) )
                count--;
        }
        return seen;
    }

    @Test
    void flashOfEachDownloadKindReachesThePrinterWhichResets() throws Exception
    {
        // 2 * 512 + 100 = 1124 bytes, which the printer is expected to store unchanged as
        // dev_flash.
        byte[] tftp = write( "adapter.flb", 2 * 512 + 100 );
        // 384 + 3000 = 3384 bytes, of which only the last 3000 (everything after byte 384) are
        // expected in dev_flash_mfd.
        byte[] ftp = write( "adapter.mf2", 384 + 3000 );
        Element files = session.callRule( "FlashResources", new ListElem() );
        // The flash directory is a fresh temp directory, so it holds exactly the two files written
        // above.
        assertEquals( 2, files.getNumChildren() );
        ListElem names = new ListElem();
        for( int i = 0; i < 2; i++ )
            names.add( files.getChild( i ).getChild( "flashFileName" ) );

        String deviceId = printer();
        LinkedBlockingQueue events = observe( deviceId );
        MapElem data = new MapElem();
        // Maps the device id to the two flashFileName values, so a single run flashes both files
        // to this one device.
        data.addChild( deviceId, names );
        assertEquals( "SUCCESS", flash( data ).getChild( "state" ).stringValue() );

        List seen = await( events, "Flash update successful 100", 2 );
        // containsAll ignores order and duplicates, so this only checks that each intermediate
        // stage was reported at least once.
        assertTrue( seen.containsAll( Arrays.asList( "Flash request queued 10", "Validating flash file 20",
            "Beginning flash file download 30", "Flash file download complete 60", "Waiting for device to reset 70" ) ),
            seen.toString() );
        assertArrayEquals( tftp, Files.readAllBytes( new File( received, "dev_flash" ).toPath() ) );
        assertArrayEquals( Arrays.copyOfRange( ftp, 384, ftp.length ),
                           Files.readAllBytes( new File( received, "dev_flash_mfd" ).toPath() ) );
    }

    @Test
    void flashWhereNothingAnswersOrOfAMissingFileEndsInError() throws Exception
    {
        // a printer at 127.0.0.2, where nothing answers
        Element device = ObjectStore.instantiate( "SnmpPrinter", null );
        MapElem address = new MapElem();
        address.addChild( "ipAddress", new StringElem( "127.0.0.2" ) );
        ObjectStore.getAttribute( device, "transportAddresses" ).addChild( "IP", address );
        ObjectStore.setAttribute( "unreachable", device );
        LinkedBlockingQueue events = observe( "unreachable" );
        // Discovery runs again here, so this test does not depend on the other test having found
        // the printer first.
        String deviceId = printer();
        LinkedBlockingQueue printerEvents = observe( deviceId );
        // An empty temp file outside the flash directory is used, so the unreachable device's
        // failure comes from the transfer and not from a missing file.
        File file = Files.createTempFile( "firmware", ".pxl" ).toFile();

        MapElem data = new MapElem();
        data.addChild( "unreachable", new ListElem().add( file.getPath() ) );
        // missing.flb is never written, so the real printer is given a path that does not exist.
        data.addChild( deviceId, new ListElem().add( new File( flashFiles, "missing.flb" ).getPath() ) );
        Element feedback = flash( data );

        // Both devices fail, and the overall state is ERROR. Each device's events still pass the
        // download stage (30) before ending in the I/O error status.
        assertEquals( "ERROR", feedback.getChild( "state" ).stringValue() );
        assertEquals( "ERROR", feedback.getChild( "results" ).getChild( "unreachable" ).getChild( "state" ).stringValue() );
        assertTrue( await( events, "I/O error downloading flash file 100", 1 ).contains( "Beginning flash file download 30" ) );
        assertTrue( await( printerEvents, "I/O error downloading flash file 100", 1 ).contains( "Beginning flash file download 30" ) );
    }
}
