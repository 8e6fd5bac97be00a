package device.lexNpaPrinter;

import static device.lexNpaPrinter.LexmarkDevices.inTask;
import static device.lexNpaPrinter.LexmarkDevices.npa;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import core.ObjectStore;

/**
 * The configuration of Lexmark printers (made as in LexNpaPrinterTest): refine
 * moves a printer to the class of the family line it reports (17), summary reads
 * the DeviceCharacteristics.Summary reply laid out as Npa.ctl says, and outputs
 * goes through DcOutputHandler (a face-down bin the printer gives no description
 * is "Top Bin").
 */
@Timeout( 120 )
class LexNpaPrinterConfigurationTest
{
    private static DatagramSocket printer;

    /** The printer: family line 17, its summary, one output (id 1, no description), no status alert. */
    private static byte[] answer( byte[] p )
    {
        // Bytes 11 and 12 form the command key. The & 0xFF stops Java's signed bytes from
        // extending, so 0xE0, 0x0E gives 0xE00E rather than a negative number.
        switch( ( p[11] & 0xFF ) << 8 | p[12] & 0xFF ) {
            case 0xE00E: return npa( 0xE0, 0x0E, 0x01, 17 );                    // MiscellaneousPrinterVariables.FamilyLine
            // The serialNumber 99ABC12 and npaExtLevel 17 asserted below come from this reply.
            case 0x0101: return npa( 0x01, 0x01, 4, 'T', '6', '4', '0', 7, '9', '9', 'A', 'B', 'C', '1', '2', 17,
                                     3, '1', '.', '0', 0, 45, 0, 0, 0, 0, 0, 64, 0, 3 );
            case 0x0103: return npa( 0x01, 0x03, 1, 1, 0, 1, 0, 250, 0x20, 0 );
            // Every other request gets this one reply, the status with no alert.
            default:     return npa( 0x02, 0x01, 0, 0, 0 );
        }
    }

    @BeforeAll
    static void start() throws Exception
    {
        printer = LexmarkDevices.start( LexNpaPrinterConfigurationTest::answer );
    }

    @AfterAll
    static void stop() throws Exception
    {
        LexmarkDevices.stop( printer );
    }

    @Test
    void refineMovesThePrinterToItsFamilyClassAndSummaryReadsTheReply() throws Exception
    {
        Element device = LexmarkDevices.make( "LexNpaPrinter" );
        // Each read runs in its own task, and getResult waits for it.
        assertEquals( "99ABC12", inTask( () -> ObjectStore.getAttribute( device, "configuration.summary.serialNumber" ) ).getResult().stringValue() );
        assertEquals( 17, inTask( () -> ObjectStore.getAttribute( device, "configuration.summary.npaExtLevel" ) ).getResult().intValue() );
        // The refined name joins the prtLexmark prefix and the serial number from the summary.
        assertEquals( "prtLexmark:99ABC12", inTask( () -> device.getChild( "refine", new ListElem() ) ).getResult().stringValue() );
        assertTrue( ObjectStore.instanceOf( device, "LexNpa17" ) );
    }

    @Test
    void outputsNameTheBinAsDcOutputHandlerDoes() throws Exception
    {
        Element device = LexmarkDevices.make( "LexNpaPrinter" );
        // Output 1 has no description in the 0x0103 reply, hence the default name.
        assertEquals( "Top Bin", inTask( () -> ObjectStore.getAttribute( device, "configuration.outputs.id.1.name" ) ).getResult().stringValue() );
    }
}
