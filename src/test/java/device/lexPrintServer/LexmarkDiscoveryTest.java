package device.lexPrintServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.StringElem;
import device.discovery.PrinterStandIn;
import purple.CoreObserverImpl;
import purple.CoreSession;
import purple.TestServer;
import util.PersistentQueue;

/**
 * Discovery with adapter type Lexmark of the Lexmark stand-in (stubs/lexmark): the
 * print server found by LexMIB refines over SNMP (the lex* objects: its key from
 * lexmacUAA) to its family class, LexMarkNetS; the printer on its port 1 is found
 * over NPA.  Found again, they are the same two.  Its capabilities say a Macon MFD is
 * attached: the printer's scanner status is read from the MFD (XMLNT), and its observer
 * gets the MFD's alert when that status changes (the stand-in's table edited).  A jam
 * written into the table comes as the printer's status alert on its print server's
 * port, and reaches the observer of the printer's deviceStatus.  The printer's jobs:
 * its supply status read, and read again after its level changed; the job accounting
 * file of its disk (the table's job rows) read by JobAccountingFromDisk into the rows
 * queued for the database; its serial number changed by ChangeSerialNumber.
 */
@Timeout( 120 )
class LexmarkDiscoveryTest
{
    /**
     * The name carries serial 99ABC12.
     * changeSerialNumberWritesThePrintersSerialNumberAndFindsItAgainUnderIt restores it in its
     * finally.
     */
    private static final String PRINTER = "deviceFactory.devices.prtLexmark:99ABC12";
    private static Path table;
    private static Process lexmark;
    private static CoreSession session;

    @BeforeAll
    static void start() throws Exception
    {
        table = Files.createTempFile( "lexmark", ".table" );
        Files.copy( Paths.get( "stubs/lexmark/lexmark.table" ), table, StandardCopyOption.REPLACE_EXISTING );
        // These two job rows are appended before the process starts. The accounting test expects
        // job ids 42 then 43, in this order.
        Files.write( table, "job 1 42 3 5 \"UR:ann;JN:report\"\njob 1 43 7 12 UR:bob\n".getBytes(), StandardOpenOption.APPEND );
        // The process is given the table's path, so edits to the file during the tests reach it
        // when it reads the table again.
        lexmark = PrinterStandIn.run( "stubs/lexmark/lexmark.py", "--table", table.toString() );
        // The server starts after the process, and all tests share both.
        session = TestServer.start( Files.createTempDirectory( "lexmark" ).toFile() );
    }

    @AfterAll
    static void stop() throws Exception
    {
        TestServer.stop( session );
        lexmark.destroy();
    }

    @Test
    void discoveryFindsThePrintServerAndItsPrinter() throws Exception
    {
        PrinterStandIn.discover( session, "127.0.0.1", "Lexmark" );
        // Discovering a second time must find the same two devices, not add more.
        PrinterStandIn.discover( session, "127.0.0.1", "Lexmark" );
        assertEquals( 2, session.callRule( "GetDevices", new ListElem() ).getNumChildren() );
        assertTrue( ObjectStore.instanceOf( ObjectStore.getObject( "deviceFactory.devices.ps002000010203" ), "LexMarkNetS" ) );
        assertTrue( ObjectStore.instanceOf( ObjectStore.getObject( PRINTER ), "LexNpa17" ) );
    }

    // Observes the event of the printer through the session while the change is made: the first value that names awaited.
    private static Element observe( String event, Runnable change, String awaited ) throws Exception
    {
        // The observer's callback thread fills this queue while the test thread polls it.
        final BlockingQueue<Element> values = new LinkedBlockingQueue<>();
        CoreObserverImpl observer = new CoreObserverImpl() {
            public void event( String objectId, String name, Element value ) {
                values.add( value );
            }
        };
        // The observer is added before the change, so the event it causes cannot be missed.
        session.addObserver( PRINTER, event, observer );
        try {
            change.run();
            Element value;
            do {
                // Sixty seconds with no value ends the loop with null. The caller's next getChild
                // then fails.
                value = values.poll( 60, TimeUnit.SECONDS );
            } while( value != null && !value.getRepresentation().contains( awaited ) );
            return value;
        } finally {
            // Forced unexport runs even when the wait fails, so no observer outlives its test.
            UnicastRemoteObject.unexportObject( observer, true );
        }
    }

    private static void edit( String from, String to )
    {
        try {
            // The whole file is rewritten. Edits are never undone within the class, and replace
            // leaves the file as it was if from is absent.
            Files.write( table, new String( Files.readAllBytes( table ) ).replace( from, to ).getBytes() );
        } catch( java.io.IOException e ) {
            throw new java.io.UncheckedIOException( e );
        }
    }

    @Test
    void aJamOnThePrinterBehindThePrintServerReachesTheObserverOfItsDeviceStatus() throws Exception
    {
        PrinterStandIn.discover( session, "127.0.0.1", "Lexmark" );
        // The jam lines go right after the summary line they replace.
        Element status = observe( "deviceStatus", () -> edit( "printer 1 DeviceStatus.Summary status 0",
            "printer 1 DeviceStatus.Summary status 0\nprinter 1 DeviceStatus.JamAlerts number.0.location 3\n"
            + "printer 1 DeviceStatus.JamAlerts number.0.id 1" ), "Paper Jam" );
        assertEquals( "Paper Jam", status.getChild( 0 ).getChild( "messageId" ).stringValue() );
    }

    @Test
    void thePrintersScannerStatusIsReadFromTheMfdAndItsAlertReachesTheObserver() throws Exception
    {
        PrinterStandIn.discover( session, "127.0.0.1", "Lexmark" );
        Element status = session.getAttribute( PRINTER, "status.scannerStatus" );
        assertEquals( "Ready", status.getChild( "scanner" ).getChild( "currentStatus" ).stringValue() );

        // This edit replaces the Ready read just above, and nothing sets it back.
        status = observe( "scannerStatus", () -> edit( "scannerStatus 0.message Ready", "scannerStatus 0.message Busy" ), "Busy" );
        assertEquals( "Busy", status.getChild( "scanner" ).getChild( "currentStatus" ).stringValue() );
        assertEquals( "Busy", status.getChild( "copy" ).getChild( "currentStatus" ).stringValue() );
    }

    @Test
    void theSupplyStatusIsReadFromThePrinterAndAgainAfterItsLevelChanged() throws Exception
    {
        PrinterStandIn.discover( session, "127.0.0.1", "Lexmark" );
        assertEquals( 100, session.getAttribute( PRINTER, "status.supplyStatus" ).getChild( "1" ).getChild( "percentFull" ).intValue() );
        // The level goes from 5 to 2. 2 of 5 is the 40 percent expected below.
        edit( "numberOfSupplies.0.currentLevel   5", "numberOfSupplies.0.currentLevel   2" );
        int percentFull;
        // This loop has no bound of its own; only the class @Timeout ends it.
        do {
            percentFull = session.getAttribute( PRINTER, "status.supplyStatus" ).getChild( "1" ).getChild( "percentFull" ).intValue();
        } while( percentFull == 100 );      // until the stand-in has read its table again
        assertEquals( 40, percentFull );
    }

    private static MapElem map( String name, Element value )
    {
        MapElem map = new MapElem();
        map.addChild( name, value );
        return map;
    }

    @Test
    void jobAccountingFromDiskQueuesARowForEachJobOfTheDisksFile() throws Exception
    {
        PrinterStandIn.discover( session, "127.0.0.1", "Lexmark" );
        MapElem writerData = map( "writerName", new StringElem( "_DatabaseWriter" ) );
        writerData.addChild( "writerParams", map( "url", new StringElem( "jdbc:mariadb://127.0.0.1:3306/granite" ) ) );
        MapElem configuration = map( "name", new StringElem( "writerData" ) );
        configuration.addChild( "data", writerData );
        // The database writer is configured before the run, so the rows it queues have a
        // destination.
        session.callMethod( "jobAccountingFromDiskService", "Configure", new ListElem().add( "Set" ).add( configuration ) );
        MapElem selection = map( "typeName", new StringElem( "deviceIdList" ) );
        selection.addChild( "typeData", new ListElem().add( PRINTER ) );
        PersistentQueue queue = PersistentQueue.getInstance( "JobAccountingFromDisk" );
        // The queue persists and may hold rows already. The new rows are read from index queued
        // on.
        int queued = queue.count();
        Element result = session.callMethod( "jobAccountingFromDiskService", "Control",
                                             new ListElem().add( "run" ).add( map( "printerSelection", selection ) ) );
        assertEquals( "SUCCESS", result.getChild( "state" ).stringValue() );

        assertEquals( queued + 2, queue.count() );
        for( int i = 0; i < 2; i++ ) {
            Element job = queue.peek( queued + i ).getChild( 1 ).getChild( 0 ).getChild( "RAWJAPRINTJOB" );
            assertEquals( 42 + i, job.getChild( "JOB_ID NUMBER(5)" ).intValue() );
            assertTrue( job.getChild( "DATA_SOURCE VARCHAR2(32)" ).stringValue().endsWith( ", Disk" ) );
        }
    }

    @Test
    void changeSerialNumberWritesThePrintersSerialNumberAndFindsItAgainUnderIt() throws Exception
    {
        PrinterStandIn.discover( session, "127.0.0.1", "Lexmark" );
        String renamed = "deviceFactory.devices.prtLexmark:NEW1234";
        session.callRule( "ChangeSerialNumber", new ListElem().add( PRINTER ).add( "NEW1234" ) );
        try {
            Element devices = session.callRule( "GetDevices", new ListElem() );
            assertEquals( 2, devices.getNumChildren() );
            // The order of GetDevices is not fixed, so either child may be the renamed printer.
            assertTrue( renamed.equals( devices.getChild( 0 ).stringValue() ) || renamed.equals( devices.getChild( 1 ).stringValue() ) );
            assertEquals( "NEW1234", session.getAttribute( renamed, "configuration.summary.serialNumber" ).stringValue() );
        } finally {
            // This runs in finally so that PRINTER names the printer again for the other tests.
            session.callRule( "ChangeSerialNumber", new ListElem().add( renamed ).add( "99ABC12" ) );   // for the other tests
        }
    }
}
