/*
 * Starts one printer process and one test server session for the whole class, then drives
 * discovery through that session: a run over a two-address range, the device list from the
 * GetDevices rule, removal through RemoveDevice, SNMP reads sent as commands inside a core Task,
 * and a timeout once the printer is killed. Every test shares the static printer and session, so
 * each depends on what earlier tests left behind. read() rediscovers when the device list is
 * empty, and the timeout test restarts the printer in a finally block.
 */
package device.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.Task;
import purple.CoreObserverImpl;
import purple.CoreSession;
import purple.TestServer;
import transport.rules.CommunicationException;

/** Discovery of the printer stand-in (stubs/printer) and SNMP commands to it. */
@Timeout( 300 )
public class DiscoveryTest
{
    /**
     * Reassigned by startPrinter whenever the timeout test restarts the printer; stop() destroys
     * whichever process is current.
     */
    private static Process printer;
    private static CoreSession session;

    private static void startPrinter() throws Exception
    {
        printer = PrinterStandIn.start();
    }

    @BeforeAll
    static void start() throws Exception
    {
        startPrinter();
        // Each run gets a new temporary directory for the server.
        session = TestServer.start( Files.createTempDirectory( "discovery" ).toFile() );
    }

    @AfterAll
    static void stop() throws Exception
    {
        TestServer.stop( session );
        printer.destroy();
    }

    // Runs a discovery of 127.0.0.1 and of 127.0.0.2, where nothing answers.
    private static void discover() throws Exception
    {
        PrinterStandIn.discover( session, "127.0.0.1-127.0.0.2" );
    }

    private static Element devices() throws Exception
    {
        return session.callRule( "GetDevices", new ListElem() );
    }

    @Test
    void discoveryFindsThePrinterOnceAndRemoveDeviceRemovesIt() throws Exception
    {
        // Vector is synchronized, since the RMI observer may add events from a thread other than
        // the test's.
        final Vector events = new Vector();
        CoreObserverImpl observer = new CoreObserverImpl() {
            public void event( String objectId, String name, Element value ) {
                events.add( name );
            }
        };
        // Registered before discovering, so events raised during the run are caught.
        session.addObserver( "discoveryService", "deviceDiscovered", observer );
        session.addObserver( "discoveryService", "taskStatus", observer );
        session.addObserver( "deviceFactory", "deviceRemoved", observer );

        discover();
        discover();
        Element devices = devices();
        assertEquals( 1, devices.getNumChildren() );
        // GetDevices returns names, so the device itself is fetched from the ObjectStore.
        Element device = ObjectStore.getObject( devices.getChild( 0 ).stringValue() );
        assertTrue( ObjectStore.instanceOf( device, "SnmpPrinter" ) );
        assertEquals( "127.0.0.1", ObjectStore.getAttribute( device, "transportAddresses.IP.ipAddress" ).stringValue() );
        assertTrue( events.contains( "deviceDiscovered" ) && events.contains( "taskStatus" ), events.toString() );

        session.callRule( "RemoveDevice", new ListElem().add( devices.getChild( 0 ) ) );
        assertEquals( 0, devices().getNumChildren() );
        assertTrue( events.contains( "deviceRemoved" ), events.toString() );
        // Forced unexport releases the observer even if a call to it is in progress.
        UnicastRemoteObject.unexportObject( observer, true );
    }

    // Sends an Snmp.Request.Read for the names to the discovered printer, in a core Task.
    private static Element read( String[] names ) throws Exception
    {
        // An earlier test may have removed the device, so discovery runs again when the list is
        // empty.
        if( devices().getNumChildren() == 0 )
            discover();
        final Element device = ObjectStore.getObject( devices().getChild( 0 ).stringValue() );
        final Element command = ObjectStore.callMethod( "commands", "newCommand", new ListElem().add( "Snmp.Request.Read" ) );
        for( int i = 0; i < names.length; i++ )
            command.addChild( names[i], NullElem.getInstance() );
        // The send is wrapped as an operation on the root object because Task is started by
        // operation name.
        ObjectStore.getObject( "" ).addChild( "_testRead", new core.OperationElem() {
            public Element eval( Element self, ListElem args ) {
                return ObjectStore.callMethod( "commands", "sendCommand", new ListElem().add( device ).add( command ) );
            }
        } );
        Task task = new Task( "_testRead", new ListElem() );
        task.start();
        // The CommunicationException expected by the timeout test surfaces from this call.
        return task.getResult();
    }

    @Test
    void snmpReadGetsValuesAndWalksTables() throws Exception
    {
        assertEquals( "Generic Printer", read( new String[] { "sysDescr" } ).getChild( "sysDescr" ).stringValue() );
        // a table walk gives each row's columns and the count, under literal names
        Element supplies = read( new String[] { "prtMarkerSuppliesTable.prtMarkerSuppliesLevel" } );
        // Two supply rows are walked; row 0 reports level 60.
        assertEquals( 2, supplies.getChild( "prtMarkerSuppliesTable.count" ).intValue() );
        assertEquals( 60, supplies.getChild( "prtMarkerSuppliesTable.0.prtMarkerSuppliesLevel" ).intValue() );
    }

    @Test
    void printerThatDoesNotAnswerTimesOut() throws Exception
    {
        read( new String[] { "sysDescr" } );    // discovered while the printer answers
        printer.destroy();
        // Waits for the process to exit, so the next read cannot be answered by a printer still
        // shutting down.
        printer.waitFor();
        try {
            assertThrows( CommunicationException.class, () -> read( new String[] { "sysDescr" } ) );
        } finally {
            // Restarted in finally, because later tests reuse the static printer whatever this
            // test's outcome.
            startPrinter();
        }
    }
}
