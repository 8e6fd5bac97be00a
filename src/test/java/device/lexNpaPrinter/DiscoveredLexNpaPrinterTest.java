package device.lexNpaPrinter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import core.ObjectStore;
import device.discovery.PrinterStandIn;
import purple.CoreSession;
import purple.TestServer;

/**
 * The printer of the Lexmark stand-in (stubs/lexmark), found by discovery on its print
 * server's port 1: a jam written into the stand-in's table comes as the printer's status
 * alert on that port, and reaches the observer of the printer's deviceStatus.
 */
@Timeout( 120 )
class DiscoveredLexNpaPrinterTest
{
    @Test
    void aJamOnThePrinterBehindThePrintServerReachesTheObserverOfItsDeviceStatus() throws Exception
    {
        Path table = Files.createTempDirectory( "lexmark" ).resolve( "lexmark.table" );
        Files.copy( Paths.get( "stubs/lexmark/lexmark.table" ), table );
        Process lexmark = PrinterStandIn.run( "stubs/lexmark/lexmark.py", "--table", table.toString() );
        CoreSession session = TestServer.start( Files.createTempDirectory( "lexmark" ).toFile() );
        final BlockingQueue statuses = new LinkedBlockingQueue();
        ObjectStore.getObject( "" ).addChild( "_jamObserver", new core.OperationElem() {
            public Element eval( Element self, ListElem args ) {
                statuses.add( args.getChild( 2 ) );
                return args.getChild( 2 );
            }
        } );
        try {
            PrinterStandIn.discover( session, "127.0.0.1", "Lexmark" );
            session.callMethod( "deviceFactory.devices.prtLexmark:99ABC12", "addObserver",
                                new ListElem().add( "deviceStatus" ).add( "_jamObserver" ) );
            Files.write( table, "printer 1 DeviceStatus.JamAlerts number.0.location 3\nprinter 1 DeviceStatus.JamAlerts number.0.id 1\n"
                         .getBytes(), StandardOpenOption.APPEND );

            Element status = (Element)statuses.take();
            while( status.getChild( 0 ).getChild( "messageId" ).stringValue().equals( "Ready" ) )
                status = (Element)statuses.take();
            assertEquals( "Paper Jam", status.getChild( 0 ).getChild( "messageId" ).stringValue() );
        } finally {
            TestServer.stop( session );
            lexmark.destroy();
        }
    }
}
