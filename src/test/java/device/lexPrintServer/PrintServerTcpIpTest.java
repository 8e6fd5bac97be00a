package device.lexPrintServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import device.lexNpaPrinter.LexmarkDevices;

/**
 * A print server's transportProtocol.tcp reads its trap destinations (rows of indexed NAVM
 * variables) and its number of restricted servers; transportProtocol.ipx._set_enabled "No"
 * writes the NAVM variable IPX Enabled as 0, and nothing once it reads 0 (No); setVariable
 * refuses a value that is none of IPX Enabled's settings.
 */
@Timeout( 120 )
class PrintServerTcpIpTest
{
    private static final NavmAdapter adapter = new NavmAdapter();
    static {
        adapter.variables.put( 0x504, new byte[] { 3 } );                  // IP Number Restricted Servers
        adapter.variables.put( 0x303, new byte[] { 1 } );                  // IPX Enabled: Yes
        // Index rows .1 and .2 hold the trap rows that are read, which gives the two destinations
        // checked below.
        adapter.variables.put( 0x50501, new byte[] { 1 } );                // IP Trap Index.1, .2 (no .3)
        adapter.variables.put( 0x50502, new byte[] { 2 } );
        // A row's id is the variable's id with the row number as its low byte: 0x50602 is Trap
        // Address row 2, 127.0.0.3.
        adapter.variables.put( 0x50601, new byte[] { 127, 0, 0, 2 } );     // IP Trap Address.1, .2
        adapter.variables.put( 0x50602, new byte[] { 127, 0, 0, 3 } );
        // 1 | 16 = 17: bit 1 is Cold Start and bit 16 is Authentication Failure. Link Down's bit
        // is clear, so it reads "No".
        adapter.variables.put( 0x50701, new byte[] { 1 | 16 } );           // IP Trap Mask.1: Cold Start, Authentication Failure
        adapter.variables.put( 0x50702, new byte[] { 4 } );
    }

    /**
     * The path is evaluated from the element inside a task; a number in it, such as
     * "trapDestinations.1", names a row.
     */
    private static Element read( Element from, String path )
    {
        return LexmarkDevices.inTask( () -> core.ObjectStore.evalElement( from, path ) ).getResult();
    }

    @Test
    void trapDestinationsAndRestrictedServersAreReadAndIpxIsDisabled() throws Exception
    {
        adapter.start();
        try {
            final Element device = LexmarkDevices.make( "LexPrintServer" );
            Element protocols = device.getChild( "configuration" ).getChild( "transportProtocol" );
            assertEquals( 3, read( protocols, "tcp.numRestrictedServers" ).intValue() );
            assertEquals( 2, read( protocols, "tcp.trapDestinations" ).getNumChildren() );
            assertEquals( "127.0.0.2", read( protocols, "tcp.trapDestinations.1.address" ).stringValue() );
            assertEquals( "127.0.0.3", read( protocols, "tcp.trapDestinations.2.address" ).stringValue() );
            Element mask = read( protocols, "tcp.trapDestinations.1.mask" );
            assertEquals( "Yes", mask.getChild( "Cold Start" ).stringValue() );
            assertEquals( "Yes", mask.getChild( "Authentication Failure" ).stringValue() );
            assertEquals( "No", mask.getChild( "Link Down" ).stringValue() );

            final Element ipx = protocols.getChild( "ipx" );
            // IPX Enabled reads 1 (Yes) at this point, so this set writes 0.
            LexmarkDevices.inTask( () -> ipx.getChild( "_set_enabled", new ListElem().add( "No" ) ) ).getResult();
            assertArrayEquals( new byte[] { 0 }, adapter.written( 0x303 ) );      // IPX Enabled: No
            // it now reads No (0 as ProtocolActive names it): no write
            adapter.writes.clear();
            LexmarkDevices.inTask( () -> ipx.getChild( "_set_enabled", new ListElem().add( "No" ) ) ).getResult();
            assertTrue( adapter.writes.isEmpty() );

            // IPX Enabled is No (0) or Yes (1) (ProtocolActive; writable, no IPX transport): SetVariable
            // refuses 2 as a data error and writes nothing
            Element refused = LexmarkDevices.inTask( () -> device.getChild( "setVariable",
                    new ListElem().add( "adapter.ipxEnabled" ).add( new IntegerElem( 2 ) ) ) ).getResult();
            // A refused variable comes back under its name prefixed with "!", with
            // errorFlags.dataError set to "Yes".
            assertEquals( "Yes", refused.getChild( "!adapter.ipxEnabled" ).getChild( "errorFlags.dataError" ).stringValue() );
            assertTrue( adapter.writes.isEmpty() );
        } finally {
            adapter.close();
        }
    }
}
