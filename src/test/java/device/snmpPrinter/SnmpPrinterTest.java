package device.snmpPrinter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;
import device.discovery.PrinterStandIn;
import purple.CoreObserverImpl;
import purple.CoreServiceFactory;
import purple.CoreSession;
import purple.Main;
import transport.rules.CommunicationException;

/**
 * The jobs of a discovered SNMP printer, through a session on the device
 * object of the printer stand-in (stubs/printer), whose table is a copy
 * that the tests edit.
 */
@Timeout( 300 )
class SnmpPrinterTest
{
    // a "paper low" alert on tray 1 (see the comments of printer.table)
    private static final String ALERT = "\n1.3.6.1.2.1.43.18.1.1.2.1.1 integer 4\n1.3.6.1.2.1.43.18.1.1.7.1.1 integer 807\n"
            + "1.3.6.1.2.1.43.18.1.1.8.1.1 string Tray 1 paper low\n1.3.6.1.2.1.43.18.1.1.9.1.1 timeticks 100\n";

    /**
     * The running process; each startPrinter call replaces it, so after a test restarts the
     * printer this holds the new process, which stop() destroys.
     */
    private static Process printer;
    /**
     * The temporary copy the process is started with; tests edit this file, never the one under
     * stubs.
     */
    private static Path table;
    /**
     * The text of stubs/printer/printer.table, read once. restoreTable compares against it, and
     * the settings test builds its long-value table from it with replace.
     */
    private static String original;
    private static CoreSession session;
    /**
     * The id of the first device GetDevices returned after discovery; get and call always address
     * it.
     */
    private static String device;

    private static void startPrinter() throws Exception
    {
        // Passing the copy's path with --table makes the process answer from the file the tests
        // edit.
        printer = PrinterStandIn.start( "--table", table.toString() );
    }

    private static void stopPrinter() throws Exception
    {
        printer.destroy();
        // Waiting for exit means the printer is gone before a test expects a request to fail.
        printer.waitFor();
    }

    @BeforeAll
    static void start() throws Exception
    {
        // A fresh temporary directory for each run, so appended alerts and rewrites never reach
        // the stubs file.
        table = Files.createTempDirectory( "printer" ).resolve( "printer.table" );
        original = new String( Files.readAllBytes( Paths.get( "stubs/printer/printer.table" ) ) );
        Files.write( table, original.getBytes() );
        // The copy has to exist before this, since the process is given its path.
        startPrinter();
        Path data = Files.createTempDirectory( "snmpPrinter" );
        // These properties are set before Main.startup, so the core writes its data and address
        // files into the temporary directory; namesAndAddresses reads addresses.fileName back.
        System.setProperty( "directories.dataDir", data.toString() );
        System.setProperty( "addresses.fileName", data.resolve( "addresses.properties" ).toString() );
        System.setProperty( "ipxAddresses.fileName", data.resolve( "ipxAddresses.properties" ).toString() );
        Main.startup();
        session = CoreServiceFactory.getInstance().getCoreService( "localhost" ).requestSession( "" );

        // Discovery must finish before GetDevices, whose first entry is taken as the device.
        PrinterStandIn.discover( session, "127.0.0.1" );
        device = session.callRule( "GetDevices", new ListElem() ).getChild( 0 ).stringValue();
    }

    @AfterAll
    static void stop() throws Exception
    {
        // The session is released before the core shuts down; the printer process is destroyed
        // last.
        session.releaseSession();
        Main.shutdown();
        printer.destroy();
    }

    // The printer's table as it was; a running stand-in reads it again.
    @AfterEach
    void restoreTable() throws Exception
    {
        // The table is rewritten only when its text differs, so tests that left it alone cause no
        // write.
        if( !new String( Files.readAllBytes( table ) ).equals( original ) )
            Files.write( table, original.getBytes() );
    }

    private static void raiseAlert() throws Exception
    {
        // ALERT starts with a newline, so its first row begins on a line of its own even when the
        // table has no trailing newline.
        Files.write( table, ALERT.getBytes(), StandardOpenOption.APPEND );
    }

    private static Element get( String attribute ) throws Exception
    {
        return session.getAttribute( device, attribute );
    }

    private static Element call( String method, ListElem args ) throws Exception
    {
        return session.callMethod( device, method, args );
    }

    // An observer that queues the events it gets.
    private static class Events extends CoreObserverImpl
    {
        /**
         * Unbounded, so add never blocks the thread that delivers the event.
         */
        final BlockingQueue<Element> queue = new LinkedBlockingQueue<Element>();

        Events() throws Exception
        {
        }

        public void event( String objectId, String name, Element value )
        {
            // Only the value is kept; objectId and name are dropped, so waitFor can match on the
            // value's text alone.
            queue.add( value );
        }
    }

    // Waits (bounded by the test's @Timeout) for an event whose value holds the text.
    private static Element waitFor( Events events, String text ) throws Exception
    {
        while( true )
        {
            // take blocks until an event arrives; values that do not match are discarded and a
            // later waitFor will not see them.
            Element value = events.queue.take();
            if( value.print( "" ).contains( text ) )
                return value;
        }
    }

    @Test
    void statusReadsTheAlertTableAndTheSupplies() throws Exception
    {
        assertEquals( 60, get( "status.supplyStatus.1.percentFull" ).intValue() );
        assertEquals( "Percent", get( "status.supplyStatus.1.capacityUnits" ).stringValue() );
        assertEquals( "Ready", get( "status.panel.lines.0" ).stringValue() );
        assertEquals( "Green", get( "status.panel.leds.0.color" ).stringValue() );
        // With no alert rows in the table, the first deviceStatus item is Ready.
        assertEquals( "Ready", get( "status.deviceStatus" ).getChild( 0 ).getChild( "messageId" ).stringValue() );   // no alert rows

        raiseAlert();
        // Read again after raiseAlert, so the new row is now the first item.
        Element status = get( "status.deviceStatus" );
        assertEquals( "Tray 1 paper low", status.getChild( 0 ).getChild( "messageId" ).stringValue() );
        assertEquals( "Warning", status.getChild( 0 ).getChild( "severity" ).stringValue() );

        // below the supply percentage, the toner (60 %) adds a "Supply Low" item
        session.callRule( "ChangeSupplyPercentage", new ListElem().add( 70 ).add( true ) );
        // The finally block sets the percentage back to 10, so the next check and later tests see
        // no Supply Low item.
        try {
            assertTrue( get( "status.deviceStatus" ).print( "" ).contains( "Supply Low" ) );
        } finally {
            session.callRule( "ChangeSupplyPercentage", new ListElem().add( 10 ).add( true ) );
        }
        // At 10 the toner's 60 % is above the percentage, so no Supply Low item remains.
        assertFalse( get( "status.deviceStatus" ).print( "" ).contains( "Supply Low" ) );
    }

    @Test
    void aPrinterThatStopsAnsweringGoesOfflineAndComesBack() throws Exception
    {
        Events events = new Events();
        session.addObserver( device, "bidiStatus", events );       // puts the printer on the ping list
        assertTrue( session.getAttribute( "_pingList.list" ).print( "" ).contains( device ) );
        // With no process answering, requests to the device fail with CommunicationException.
        stopPrinter();
        try {
            assertThrows( CommunicationException.class, () -> get( "status.deviceStatus" ) );
            // The rule is called directly so the test need not wait for its scheduled run; it is
            // the ping that raises bidiInactive.
            session.callRule( "StatusPing", new ListElem() );       // what the schedule runs
            waitFor( events, "bidiInactive" );
        } finally {
            // Restarted in finally, so the other tests find a running printer even if the wait
            // failed.
            startPrinter();
        }
        session.callRule( "StatusPing", new ListElem() );
        // The ping after the restart is needed to get bidiActive, and the address is unchanged
        // afterwards.
        waitFor( events, "bidiActive" );
        assertEquals( "127.0.0.1", get( "getAddress.transportAddress.ipAddress" ).stringValue() );
        session.removeObserver( device, "bidiStatus", events );
        // Removing the only bidiStatus observer takes the device off the ping list again.
        assertFalse( session.getAttribute( "_pingList.list" ).print( "" ).contains( device ) );
        // Events is a remote object, so each test unexports its instance once the observer is
        // removed.
        UnicastRemoteObject.unexportObject( events, true );

        // a new interval re-arms the scheduled ping
        Element scheduled = session.getAttribute( "_scheduledGlobalRules.StatusPing" );
        // The scheduled entry is read before the change and compared after it; a different entry
        // shows the ping was re-armed.
        session.callRule( "ChangeStatusPingInterval", new ListElem().add( 120 ) );
        assertFalse( scheduled.isDataEqual( session.getAttribute( "_scheduledGlobalRules.StatusPing" ) ) );
    }

    @Test
    void configurationReadsTheSummaryInputsOutputsInterpretersAndOptions() throws Exception
    {
        assertEquals( "Generic Printer", get( "configuration.summary.modelName" ).stringValue() );
        assertEquals( "SN12345", get( "configuration.summary.serialNumber" ).stringValue() );
        // The summary gives pages per minute: 2100 sheets per hour divided by 60 is 35.
        assertEquals( 35, get( "configuration.summary.speed" ).intValue() );      // 2100 sheets per hour
        assertEquals( "Monochrome", get( "configuration.summary.colorCapabilities" ).stringValue() );
        assertEquals( "en", get( "configuration.summary.language" ).stringValue() );
        assertEquals( "en", call( "getVariableInfo", new ListElem().add( "general.language" ) )
                .getChild( "general.language" ).getChild( "0.text" ).stringValue() );     // from the summary
        assertEquals( "ASCII", get( "_encoding.general" ).stringValue() );       // prtLocalizationCharacterSet 3
        assertEquals( 250, get( "configuration.inputs.name.Tray 1.capacity" ).intValue() );
        assertEquals( "Letter", get( "configuration.inputs.id.2.formSize" ).stringValue() );
        assertEquals( 150, get( "configuration.outputs.name.Top Bin.capacity" ).intValue() );
        assertEquals( "PostScript 3", get( "configuration.interpreters.id.2.name" ).stringValue() );
        // 131072 allocation units of 1024 bytes give 134217728 bytes.
        assertEquals( 131072 * 1024, get( "configuration.options.name.RAM.size" ).intValue() );   // hrStorageSize in allocation units of 1024
        assertEquals( "Black", get( "configuration.supplies.name.Black Toner.color" ).stringValue() );
        assertEquals( 65535, get( "familyId" ).intValue() );
    }

    private static MapElem setting( String name, Object value )
    {
        // Builds the {setting, value} map that setSetting and SetSetting take; an Integer becomes
        // an IntegerElem and any other value is cast to String, so other types throw
        // ClassCastException.
        MapElem setting = new MapElem();
        setting.addChild( "setting", new StringElem( name ) );
        setting.addChild( "value", value instanceof Integer ? (Element)new core.IntegerElem( (Integer)value )
                                                            : new StringElem( (String)value ) );
        return setting;
    }

    @Test
    void settingsAndVariablesAreWrittenToThePrinterAndReadBack() throws Exception
    {
        ListElem contact = new ListElem().add( "general.contact" );
        assertEquals( "admin@localhost", call( "getSetting", new ListElem().add( contact ) )
                .getChild( "general.contact" ).getChild( "value" ).stringValue() );

        // setSetting returns a map of errors keyed by setting name; it is empty when every setting
        // was written, and the message prints it when it is not.
        Element errors = call( "setSetting", new ListElem().add( new ListElem().add( setting( "general.contact", "ops@localhost" ) )
                .add( setting( "tcpIp.defaultTtl", 128 ) ) ) );
        assertEquals( 0, errors.getNumChildren(), errors.print( "errors" ) );
        assertEquals( "ops@localhost", call( "getVariable", contact ).getChild( "general.contact" ).stringValue() );
        assertEquals( "ops@localhost", get( "configuration.summary.contact" ).stringValue() );
        assertEquals( "ops@localhost", get( "configuration.summary.contactSetting" ).stringValue() );
        assertEquals( "ops@localhost", get( "configuration.summary._info_contact.current" ).stringValue() );
        assertEquals( 128, call( "getSettingInfo", new ListElem().add( new ListElem().add( "tcpIp.defaultTtl" ) ) )
                .getChild( "tcpIp.defaultTtl" ).getChild( "current" ).intValue() );

        // out of the range 1..255 of the TTL
        errors = call( "setSetting", new ListElem().add( new ListElem().add( setting( "tcpIp.defaultTtl", 256 ) ) ) );
        // 256 is past the TTL's maximum of 255, so it is refused and the value stays at the 128
        // written above.
        assertEquals( "DATA_ERROR", errors.getChild( "tcpIp.defaultTtl" ).stringValue() );
        assertEquals( 128, call( "getVariable", new ListElem().add( "tcpIp.defaultTtl" ) )
                .getChild( "tcpIp.defaultTtl" ).intValue() );
        // A name that no setting has gives SETTING_NOT_SUPPORTED instead of a data error.
        assertEquals( "SETTING_NOT_SUPPORTED", call( "setSetting", new ListElem().add( new ListElem()
                .add( setting( "general.noSuchSetting", 1 ) ) ) ).getChild( "general.noSuchSetting" ).stringValue() );

        // setVariable and the summary's _set_location both write general.location, so each is read
        // back through the other path.
        call( "setVariable", new ListElem().add( "general.location" ).add( "Lab 2" ) );
        assertEquals( "Lab 2", get( "configuration.summary.location" ).stringValue() );
        call( "configuration.summary._set_location", new ListElem().add( "Lab 4" ) );
        assertEquals( "Lab 4", call( "getVariable", new ListElem().add( "general.location" ) )
                .getChild( "general.location" ).stringValue() );

        // a contact and a location whose reply passes a kilobyte, read in one request
        String longContact = "ops@" + "x".repeat( 600 ), longLocation = "Lab " + "y".repeat( 600 );
        // The running process reads the rewritten table; each value is 604 characters, so the two
        // together pass a kilobyte. restoreTable puts the original back after the test.
        Files.write( table, original.replace( "admin@localhost", longContact ).replace( "Test Lab", longLocation ).getBytes() );
        // Both variables are asked for in one getVariable call, so the reply holds both long
        // values at once.
        Element read = call( "getVariable", new ListElem().add( "general.contact" ).add( "general.location" ) );
        assertEquals( longContact, read.getChild( "general.contact" ).stringValue() );
        assertEquals( longLocation, read.getChild( "general.location" ).stringValue() );
    }

    @Test
    void theSettingManagerSetsASettingOnTheDevicesWithProgressEvents() throws Exception
    {
        // A selection of devices: settingType Printer and typeName deviceIdList, with typeData
        // listing just this device.
        MapElem devices = new MapElem();
        devices.addChild( "settingType", new StringElem( "Printer" ) );
        devices.addChild( "typeName", new StringElem( "deviceIdList" ) );
        devices.addChild( "typeData", new ListElem().add( device ) );
        assertEquals( "String", session.callMethod( "settingManager", "GetSettingInfo", new ListElem().add( devices )
                .add( new ListElem().add( "general.location" ) ) ).getChild( "general.location" )
                .getChild( "variableInformation" ).getChild( "commandType" ).stringValue() );
        assertTrue( session.callMethod( "settingManager", "ListSettings", new ListElem().add( "Printer" ) )
                .print( "" ).contains( "general.contact" ) );

        Events events = new Events();
        session.addObserver( "settingManager", "progress", events );
        // typeName is changed to all before SetSetting, while settingType stays Printer.
        devices.addChild( "typeName", new StringElem( "all" ) );
        Element results = session.callMethod( "settingManager", "SetSetting", new ListElem().add( "setLocation" ).add( devices )
                .add( new ListElem().add( setting( "general.location", "Lab 3" ) ) ).add( NullElem.getInstance() )
                .add( "settingManager" ) );
        // Results are keyed by device id; the message prints them all if this device did not
        // succeed.
        assertEquals( "SUCCESS", results.getChild( device ).getChild( "state" ).stringValue(), results.print( "results" ) );
        // The progress event that carries target completed names this device as its targetId.
        assertEquals( device, waitFor( events, "target completed" ).getChild( "targetId" ).stringValue() );
        assertEquals( "Lab 3", get( "configuration.summary.location" ).stringValue() );
        session.removeObserver( "settingManager", "progress", events );
        UnicastRemoteObject.unexportObject( events, true );
    }

    @Test
    void namesAndAddresses() throws Exception
    {
        // getName gives the IP host name before any other name the device has.
        assertEquals( "localhost", get( "getName" ).stringValue() );       // the IP host name comes first
        assertEquals( "localhost", get( "hostName" ).stringValue() );
        // The device was discovered over SNMP only, so it has no NPA address.
        assertTrue( call( "hasAddress", new ListElem().add( "SNMP" ) ).booleanValue() );
        assertFalse( call( "hasAddress", new ListElem().add( "NPA" ) ).booleanValue() );
        assertEquals( "127.0.0.1", get( "getAddresses" ).getChild( 0 ).getChild( "ipAddress" ).stringValue() );
        assertTrue( call( "getAddress.transportAddress.isInAddressSpace", new ListElem().add( "127.1.2.3" ).add( "255.0.0.0" ) )
                .booleanValue() );
        assertFalse( call( "getAddress.transportAddress.isInAddressSpace", new ListElem().add( "10.0.0.1" ).add( "255.0.0.0" ) )
                .booleanValue() );

        assertEquals( "public", get( "writeCommunityName" ).stringValue() );
        // Put back to public in finally, so other tests still see the default community name.
        call( "setWriteCommunityName", new ListElem().add( "private" ) );   // not a setting: kept in the address
        try {
            assertEquals( "private", get( "writeCommunityName" ).stringValue() );
        } finally {
            call( "setWriteCommunityName", new ListElem().add( "public" ) );
        }

        // the address file that discovery saves loses the printer's host name
        Path addresses = Paths.get( System.getProperty( "addresses.fileName" ) );
        // The line is written first so the test can see that RemoveAddresses deletes the localhost
        // entry.
        Files.write( addresses, "localhost=public,public,Printer\n".getBytes() );
        session.callRule( "RemoveAddresses", new ListElem().add( device ) );
        assertFalse( new String( Files.readAllBytes( addresses ) ).contains( "localhost=" ) );
    }

    @Test
    void resetSetsPrtGeneralResetAndFindsThePrinterAgain() throws Exception
    {
        assertTrue( call( "reset", new ListElem() ).booleanValue() );
        // testCommand reads prtGeneralReset directly over SNMP, to check the value that reset
        // wrote.
        Element reset = call( "testCommand", new ListElem().add( "Snmp.Request.Read" )
                .add( "prtGeneralTable.prtGeneralReset.1" ).add( NullElem.getInstance() ) );
        assertEquals( 4, reset.getChild( "prtGeneralTable.prtGeneralReset.1" ).intValue() );      // powerCycleReset
        // After the reset the device is found again, still bidiActive and at the same address.
        assertEquals( "bidiActive", get( "bidiStatus" ).stringValue() );
        assertEquals( "127.0.0.1", get( "getAddress.transportAddress.ipAddress" ).stringValue() );
    }

    @Test
    void anObserverOfDeviceStatusGetsAnEventWhenTheAlertTableChanges() throws Exception
    {
        Events events = new Events();
        session.addObserver( device, "deviceStatus", events );
        // Changing the polling rate re-arms the polling, so the alert appended next is seen on the
        // next poll.
        call( "changePollingRate", new ListElem().add( 1 ) );           // re-arms the polling
        raiseAlert();
        assertEquals( "Warning", waitFor( events, "Tray 1 paper low" ).getChild( 0 ).getChild( "severity" ).stringValue() );
        session.removeObserver( device, "deviceStatus", events );
        // Once the only observer is removed, the device has no registered events left.
        assertEquals( 0, get( "_registeredEvents" ).getNumChildren() );
        UnicastRemoteObject.unexportObject( events, true );
    }

    @Test
    void graphicIdsAndImages() throws Exception
    {
        Element ids = get( "graphicIds" );
        String list = ids.print( "" );
        // The printed list is searched for the ids 1 and 30 as values.
        assertTrue( list.contains( "= 1\n" ) && list.contains( "= 30\n" ), list );    // the printer, its black toner
        Element images = get( "graphics" ).getChild( "ImageIds" );
        byte[] base = (byte[])images.getChild( "1" ).objectValue();
        // The image bytes begin with the GIF89a signature of a GIF file.
        assertEquals( "GIF89a", new String( base, 0, 6 ) );
        // GetGraphics for family 65535, the familyId read in the configuration test, returns as
        // many images as ImageIds holds.
        assertEquals( images.getNumChildren(), session.callRule( "GetGraphics", new ListElem().add( "65535" ) ).getNumChildren() );
    }
}
