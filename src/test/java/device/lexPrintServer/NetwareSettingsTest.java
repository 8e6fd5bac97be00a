package device.lexPrintServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;
import core.Task;
import device.lexNpaPrinter.LexmarkDevices;

/**
 * A print server's configuration.netwareSettings is read from its NAVM variables
 * (NavmMap ids, answered on UDP 9300), and set through _set_netwareSettings with a
 * NAVM write; a mask (its bits as _familyDependentInformation names them) is written
 * as the integer of the bits read with those set.
 */
@Timeout( 120 )
class NetwareSettingsTest
{
    /**
     * One adapter serves the whole class; its variables are filled in the static block, so they
     * are in place before start and before the device's first read.
     */
    private static final NavmAdapter adapter = new NavmAdapter();
    static {
        adapter.variables.put( 0x107, new byte[] { 0, 1 } );                       // Model ID
        adapter.variables.put( 0x109, new byte[] { 1, 4, 14, 0 } );                // Code Level 1.4.14
        adapter.variables.put( 0x110, "Ethernet\0".getBytes() );                   // Network Type
        adapter.variables.put( 0x30A, "PS1\0".getBytes() );                        // Netware Login Name
        // The read mask 64 keeps its bit when written: broadcastSAPs "Yes" adds 1, so the byte
        // written is 64 | 1 = 65.
        adapter.variables.put( 0x30C, new byte[] { 64 } );                         // Netware System Settings: packetChecksums
        // Ethernet 802.2 (16) stays set and ethernet8023 "Yes" adds 32, so the byte written is 48.
        adapter.variables.put( 0x30D, new byte[] { 16 } );                         // IPX Frame Types: Ethernet 802.2
        adapter.variables.put( 0x312, "FS1\0".getBytes() );                        // Netware File Server 1
        adapter.variables.put( 0x326, new byte[] { 6 } );                          // Netware Port 0 Banner Page: Postscript
        adapter.variables.put( 0x322, new byte[] { 1 } );                          // Netware Port Enabled: parallelPort1
        // UTF-16LE takes two bytes per character and ends with a two-byte zero: "O=A" is 6 bytes
        // plus 2, which makes 8.
        adapter.variables.put( 0x32A, new byte[] { 'O', 0, '=', 0, 'A', 0, 0, 0 } ); // Netware NDS Context 1 (UTF-16LE)
    }

    @Test
    void netwareSettingsAreReadFromTheNavmVariablesAndWritten() throws Exception
    {
        adapter.start();
        try {
            // configuration is taken outside the task, but every read of the device runs through
            // LexmarkDevices.inTask and its getResult.
            final Element configuration = LexmarkDevices.make( "LexPrintServer" ).getChild( "configuration" );
            Task task = LexmarkDevices.inTask( () -> configuration.getChild( "netwareSettings" ) );
            Element settings = task.getResult();
            assertEquals( "PS1", settings.getChild( "loginName" ).stringValue() );
            assertEquals( "Yes", settings.getChild( "frameTypes" ).getChild( "ethernet8022" ).stringValue() );
            assertEquals( "No", settings.getChild( "frameTypes" ).getChild( "ethernet8023" ).stringValue() );
            assertEquals( "Yes", settings.getChild( "pserverMode" ).getChild( "packetChecksums" ).stringValue() );
            assertEquals( "Yes", settings.getChild( "portsEnabled" ).getChild( "parallelPort1" ).stringValue() );
            Element pserver = settings.getChild( "pserverMode" );
            assertEquals( "Postscript Banner", pserver.getChild( "bannerPages" ).getChild( "parallelPort1" ).stringValue() );
            assertEquals( "FS1", pserver.getChild( "assignedFileServers" ).getChild( 0 ).stringValue() );
            assertEquals( "O=A", pserver.getChild( "ndsContext" ).stringValue() );

            // Only the fields to change are given; each mask written keeps the bits that were read
            // and are not named here.
            Element newSettings = new MapElem();
            newSettings.addChild( "loginName", new StringElem( "NEWPS" ) );
            Element frameTypes = new MapElem();
            frameTypes.addChild( "ethernet8023", new StringElem( "Yes" ) );
            newSettings.addChild( "frameTypes", frameTypes );
            newSettings.addChild( "broadcastSAPs", new StringElem( "Yes" ) );
            Element bannerPages = new MapElem();
            bannerPages.addChild( "parallelPort1", new StringElem( "ASCII Banner" ) );
            newSettings.addChild( "pserverMode", new MapElem() );
            newSettings.getChild( "pserverMode" ).addChild( "bannerPages", bannerPages );
            LexmarkDevices.inTask( () -> configuration.getChild( "_set_netwareSettings", new ListElem().add( newSettings ) ) )
                          .getResult();
            // The value written ends with a zero byte, and only that prefix is checked, read back
            // as ISO8859_1.
            assertTrue( new String( adapter.written( 0x30A ), "ISO8859_1" ).startsWith( "NEWPS\0" ) );  // Netware Login Name
            // the masks: the bits read, with those set, as one byte
            assertArrayEquals( new byte[] { 16 | 32 }, adapter.written( 0x30D ) );                // IPX Frame Types
            assertArrayEquals( new byte[] { 64 | 1 }, adapter.written( 0x30C ) );                 // Netware System Settings
            // The banner page is a single code, not a mask: Postscript (6) is replaced by ASCII
            // (2), and 6 | 2 would have given 6.
            assertArrayEquals( new byte[] { 2 }, adapter.written( 0x326 ) );                      // Port 0 Banner Page: ASCII
        } finally {
            // The adapter is closed in finally, so it is released even when an assertion fails.
            adapter.close();
        }
    }
}
