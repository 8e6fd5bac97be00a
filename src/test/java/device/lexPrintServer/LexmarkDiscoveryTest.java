package device.lexPrintServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.ListElem;
import core.ObjectStore;
import device.discovery.PrinterStandIn;
import purple.CoreSession;
import purple.TestServer;

/**
 * Discovery with adapter type Lexmark of the Lexmark stand-in (stubs/lexmark): the
 * print server found by LexMIB refines over SNMP (the lex* objects: its key from
 * lexmacUAA) to its family class, LexMarkNetS; the printer on its port 1 is found
 * over NPA.  Found again, they are the same two.
 */
@Timeout( 120 )
class LexmarkDiscoveryTest
{
    @Test
    void discoveryFindsThePrintServerAndItsPrinter() throws Exception
    {
        Process lexmark = PrinterStandIn.run( "stubs/lexmark/lexmark.py" );
        CoreSession session = TestServer.start( Files.createTempDirectory( "lexmark" ).toFile() );
        try {
            PrinterStandIn.discover( session, "127.0.0.1", "Lexmark" );
            PrinterStandIn.discover( session, "127.0.0.1", "Lexmark" );
            assertEquals( 2, session.callRule( "GetDevices", new ListElem() ).getNumChildren() );
            assertTrue( ObjectStore.instanceOf( ObjectStore.getObject( "deviceFactory.devices.ps002000010203" ), "LexMarkNetS" ) );
            assertTrue( ObjectStore.instanceOf( ObjectStore.getObject( "deviceFactory.devices.prtLexmark:99ABC12" ), "LexNpa17" ) );
        } finally {
            TestServer.stop( session );
            lexmark.destroy();
        }
    }
}
