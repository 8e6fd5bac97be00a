package services.alertBasedServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static services.alertBasedServices.DatabaseWriterTest.URL;
import static services.alertBasedServices.DatabaseWriterTest.database;
import static services.alertBasedServices.DatabaseWriterTest.named;
import static services.alertBasedServices.DatabaseWriterTest.rows;
import static services.alertBasedServices.DatabaseWriterTest.sql;
import static services.alertBasedServices.DatabaseWriterTest.writeQueue;
import static services.alertBasedServices.DatabaseWriterTest.writerData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;
import device.discovery.PrinterStandIn;
import purple.CoreObserverImpl;
import purple.CoreSession;
import purple.TestServer;

/**
 * The database services on the discovered printer stand-in (stubs/printer),
 * through a session, against MariaDB.
 */
@Timeout( 300 )
class PrinterDatabaseServicesTest
{
    private static final String ALERT = "\n1.3.6.1.2.1.43.18.1.1.2.1.1 integer 4\n1.3.6.1.2.1.43.18.1.1.7.1.1 integer 807\n"
            + "1.3.6.1.2.1.43.18.1.1.8.1.1 string Tray 1 paper low\n1.3.6.1.2.1.43.18.1.1.9.1.1 timeticks 100\n";

    private static Process printer;
    private static Path table;
    private static CoreSession session;
    private static String device;

    @BeforeAll
    static void start() throws Exception
    {
        // Fails at once if MariaDB cannot be reached.
        try( Connection c = database() ) {}
        String[] tables = { "RAWPRNINV", "RAWPIINPUT", "RAWPIOUTPUT", "RAWPISUPPLY", "RAWPIOPTION", "RAWPIINTERPRETER", "RAWDEVICESTATUS" };
        for( int i = 0; i < tables.length; i++ )
            sql( "DROP TABLE IF EXISTS " + tables[i] );
        // A copy, so the test can append to it without changing stubs/printer/printer.table.
        table = Files.createTempDirectory( "printer" ).resolve( "printer.table" );
        Files.write( table, Files.readAllBytes( Paths.get( "stubs/printer/printer.table" ) ) );
        printer = PrinterStandIn.start( "--table", table.toString() );

        Path data = Files.createTempDirectory( "printerDatabase" );
        session = TestServer.start( data.toFile() );
        PrinterStandIn.discover( session, "127.0.0.1" );
        device = session.callRule( "GetDevices", new ListElem() ).getChild( 0 ).stringValue();
    }

    @AfterAll
    static void stop() throws Exception
    {
        TestServer.stop( session );
        printer.destroy();
    }

    @Test
    void printerInventoryWritesThePrinterAndItsPartsWithTheStandInsValues() throws Exception
    {
        session.callMethod( "printerInventoryService", "Configure",
                            new ListElem().add( "Set" ).add( named( "writerData", writerData( URL ) ) ) );
        MapElem selection = new MapElem();
        selection.addChild( "typeName", new StringElem( "deviceIdList" ) );
        selection.addChild( "typeData", new ListElem().add( device ) );
        MapElem run = new MapElem();
        run.addChild( "printerSelection", selection );
        // A run with a printerSelection limited to the discovered device; the result's state child
        // reports the outcome.
        Element result = session.callMethod( "printerInventoryService", "Control", new ListElem().add( "run" ).add( run ) );
        assertEquals( "SUCCESS", result.getChild( "state" ).stringValue() );
        assertTrue( writeQueue( "PrinterInventory" ) );

        // The last dot-separated segment of the device path is what appears in DEVICE_ID; for
        // example, deviceFactory.devices.printer1 gives printer1.
        String id = device.substring( device.lastIndexOf( '.' ) + 1 );
        assertEquals( "[" + id + "|Generic Printer|SN12345|admin@localhost|Test Lab|127.0.0.1]",
                      rows( "SELECT DEVICE_ID, MODEL_NAME, SERIAL_NUMBER, CONTACT, LOCATION, IP_ADDRESS FROM RAWPRNINV" ).toString() );
        // ORDER BY fixes the row order so that the string comparison is stable.
        assertEquals( "[1|Tray 1|250, 2|Tray 2|500]",
                      rows( "SELECT INPUT_ID, NAME, CAPACITY FROM RAWPIINPUT ORDER BY INPUT_ID" ).toString() );
        assertEquals( "[Black Toner|Toner, Fuser|Fuser]", rows( "SELECT NAME, TYPE FROM RAWPISUPPLY ORDER BY SUPPLY_ID" ).toString() );
        assertEquals( "[Top Bin]", rows( "SELECT NAME FROM RAWPIOUTPUT" ).toString() );
        // Two option rows must join the printer row on device and start time.
        assertEquals( 2, rows( "SELECT 1 FROM RAWPRNINV p JOIN RAWPIOPTION o ON o.DEVICE_ID = p.DEVICE_ID " +
                               "AND o.START_TIME_UTC = p.START_TIME_UTC" ).size() );
    }

    @Test
    void deviceStatusWritesARowWhenThePrinterStatusChanges() throws Exception
    {
        // Events arrive on another thread; the blocking queue lets the test wait until one comes.
        final BlockingQueue queued = new LinkedBlockingQueue();
        CoreObserverImpl observer = new CoreObserverImpl() {
            public void event( String objectId, String name, Element value ) {
                queued.add( name );
            }
        };
        // Each _databaseWriterExit event from databaseWriter adds its name to queued.
        session.addObserver( "databaseWriter", "_databaseWriterExit", observer );
        session.callMethod( "deviceStatusService", "Configure",
                            new ListElem().add( "Set" ).add( named( "writerData", writerData( URL ) ) ) );
        MapElem selection = new MapElem();
        selection.addChild( "typeName", new StringElem( "addDeviceIdList" ) );
        selection.addChild( "typeData", new ListElem().add( device ) );
        session.callMethod( "deviceStatusService", "Configure",
                            new ListElem().add( "Set" ).add( named( "printerSelection", selection ) ) );
        // A polling rate of 1 makes the device read its table again soon after the table changes.
        session.callMethod( device, "changePollingRate", new ListElem().add( 1 ) );
        // The appended alert is what the next poll sees as a status change.
        Files.write( table, ALERT.getBytes(), StandardOpenOption.APPEND );

        String query = "SELECT SEVERITY FROM RAWDEVICESTATUS WHERE MESSAGE_ID = 'Tray 1 paper low'";
        // Each event triggers one pass over the DeviceStatus queue, and the loop repeats until the
        // row exists. take has no timeout of its own, so the class's 300-second limit bounds the
        // wait.
        do {
            queued.take();                  // a status row was queued
            writeQueue( "DeviceStatus" );
        } while( rows( query ).isEmpty() );
        assertEquals( "[Warning]", rows( query ).toString() );
        UnicastRemoteObject.unexportObject( observer, true );
    }
}
