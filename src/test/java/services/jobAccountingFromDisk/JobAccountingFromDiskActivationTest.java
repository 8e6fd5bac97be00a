/*
 * Starts the whole program on a temporary data directory and defines a DiskPrinter object through
 * a script. The test makes the object's capabilities throw CommunicationException, then invokes
 * _JobAccountingFromDiskWriteDataToDb as if relaying the deviceFactory's activateNewDeviceBidi
 * notice. Because the device cannot be reached, the rule is expected to register as a bidiStatus
 * observer. After capabilities is replaced and bidiStatus is notified, that observer entry must be
 * gone.
 */
package services.jobAccountingFromDisk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.OperationElem;
import purple.Main;
import transport.rules.CommunicationException;

/** Job accounting from disk is turned on for a printer that cannot be reached once it is back. */
@Timeout( 60 )
class JobAccountingFromDiskActivationTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // The data directory must be set before Main.startup so the run reads and writes only this
        // fresh temporary directory.
        System.setProperty( "directories.dataDir", Files.createTempDirectory( "jobAccountingFromDisk" ).toString() );
        Main.startup();
    }

    @AfterAll
    static void stop() throws Exception
    {
        Main.shutdown();
    }

    private static String bidiStatusObservers( Element device )
    {
        Element table = device.getChild( "_eventObservers" );
        // Returns the name of the first observer registered for bidiStatus, or an empty string
        // when the device has no bidiStatus entry.
        return table.hasChild( "bidiStatus" ) ? table.getChild( "bidiStatus" ).getChildNames().nextElement().toString() : "";
    }

    @Test
    void aNewPrinterThatCannotBeReachedIsActivatedWhenItAnnouncesItIsBack() throws Exception
    {
        ObjectStore.callRule( "ParseTextStream", new ListElem().add(
            "DiskPrinter extends Object { category = \"Printer\"; }\n" +
            "deviceFactory.devices.diskPrinter = new DiskPrinter();\n" ) );
        Element device = ObjectStore.getObject( "deviceFactory.devices.diskPrinter" );
        device.addChild( "capabilities", new OperationElem() {
            public Element eval( Element self, ListElem args ) {
                // Every call to capabilities fails while this operation is installed, so the
                // device cannot be activated on the first attempt.
                throw new CommunicationException( "printer offline" );
            }
        } );

        // the deviceFactory's new device, relayed by JobAccountingFromDisk.NewDeviceObserver
        ObjectStore.callRule( "_JobAccountingFromDiskWriteDataToDb", new ListElem().add( ObjectStore.getObject( "deviceFactory" ) )
                              .add( "activateNewDeviceBidi" ).add( "deviceFactory.devices.diskPrinter" ) );
        // Instead of activating the device, the writer rule registered itself to hear when the
        // device's bidi status changes.
        assertEquals( "_JobAccountingFromDiskWriteDataToDb", bidiStatusObservers( device ) );

        // back (no disk): device.SetBidiStatus announces it, the writer activates and stops observing
        device.addChild( "capabilities", new MapElem() );
        ObjectStore.callMethod( device, "notifyObservers", new ListElem().add( "bidiStatus" ).add( "bidiActive" ) );
        // The whole bidiStatus entry is removed, not just emptied, once the writer handles the
        // bidiActive notice.
        assertFalse( device.getChild( "_eventObservers" ).hasChild( "bidiStatus" ) );
    }
}
