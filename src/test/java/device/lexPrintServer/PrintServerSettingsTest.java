package device.lexPrintServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.ObjectStore;
import device.lexNpaPrinter.LexmarkDevices;

/**
 * The print server's AppleTalk address, SLP, NTP (by the fax country code) and display
 * encoding (by the web page language) are read from its NAVM variables (NavmMap ids,
 * answered on UDP 9300); enabling SLP writes SLP Enabled, SLP Update NVRAM and SLP Reset.
 */
@Timeout( 120 )
class PrintServerSettingsTest
{
    private static final NavmAdapter adapter = new NavmAdapter();
    static {
        adapter.variables.put( 0x107, new byte[] { 0, 1 } );              // Model ID
        adapter.variables.put( 0x109, new byte[] { 1, 4, 14, 0 } );       // Code Level 1.4.14
        // The net is two bytes, high byte first: 0xFF00 is 65280. The address reads as "net.node".
        adapter.variables.put( 0x602, new byte[] { (byte)0xFF, 0 } );     // AppleTalk Net 65280
        // As a Java byte, 0x81 is -127. The address shows 129, so the node is read unsigned.
        adapter.variables.put( 0x603, new byte[] { (byte)0x81 } );        // AppleTalk Node 129
        adapter.variables.put( 0x701, new byte[] { 0 } );                 // SLP Enabled: no
        adapter.variables.put( 0x901, new byte[] { 1 } );                 // Fax Country Code: USA-Canada
        // This language gives the display encoding ISO8859_1, which is checked below.
        adapter.variables.put( 0xA01, "French\0".getBytes() );            // Web Page Language
    }

    /**
     * Every read of the device runs as a task through LexmarkDevices.inTask; this returns that
     * task's result.
     */
    private static Element read( java.util.concurrent.Callable call )
    {
        return LexmarkDevices.inTask( call ).getResult();
    }

    @Test
    void printServerSettingsAreReadFromTheNavmVariablesAndSlpIsWritten() throws Exception
    {
        adapter.start();
        try {
            final Element device = LexmarkDevices.make( "LexPrintServer" );
            final Element configuration = device.getChild( "configuration" );
            assertEquals( "65280.129", read( () -> configuration.getChild( "transportProtocol" )
                    .getChild( "appleTalk" ).getChild( "address" ) ).stringValue() );
            assertEquals( "ISO8859_1", read( () -> device.getChild( "_encoding" ).getChild( "display" ) ).stringValue() );

            // a readable fax country code: the NTP capabilities Ver2, its codes those of the groups read
            configuration.addChild( "_ntpSupported", BooleanElem.TRUE );
            assertTrue( ObjectStore.instanceOf( read( () -> configuration.getChild( "ntpSettings" ) ),
                                                "LexMarkNetNtpCapabilitiesVer2" ) );
            // The code 1 read from 0x901 is named at key "1.text" of the variable's info.
            Element info = read( () -> device.getChild( "getVariableInfo", new ListElem().add( "adapter.fax.countryCode" ) ) );
            assertEquals( "US/Can Atl", info.getChild( "adapter.fax.countryCode" ).getChild( "1.text" ).stringValue() );

            assertTrue( ObjectStore.instanceOf( read( () -> configuration.getChild( "slpSettings" ) ),
                                                "LexMarkNetSlpCapabilities" ) );
            // One _set_slpEnabled of 1 writes three variables, each as the single byte 1; the
            // asserts below check each one.
            read( () -> configuration.getChild( "slpSettings" )
                                     .getChild( "_set_slpEnabled", new ListElem().add( new IntegerElem( 1 ) ) ) );
            assertArrayEquals( new byte[] { 1 }, adapter.written( 0x701 ) );   // SLP Enabled
            assertArrayEquals( new byte[] { 1 }, adapter.written( 0x702 ) );   // SLP Update NVRAM
            assertArrayEquals( new byte[] { 1 }, adapter.written( 0x703 ) );   // SLP Reset
        } finally {
            adapter.close();
        }
    }
}
