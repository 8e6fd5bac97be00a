package util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deleting one persistent queue (as a service's reset does) keeps what the
 * other queues hold, also those not yet opened in this run.
 */
class PersistentQueueTest
{
    @Test
    void deletingOneQueueKeepsTheCountOfAQueueNotYetOpened( @TempDir Path dir ) throws Exception
    {
        // as an earlier run left them: one item in the DeviceStatus queue
        Files.write( dir.resolve( "PersistentQueues.properties" ), "DeviceStatus.putFile=1\nDeviceStatus.nextFile=0\n".getBytes() );
        // Set before the first PersistentQueue call.
        System.setProperty( "directories.persistentQueue", dir.toString() );

        // Deleting another queue must leave DeviceStatus at putFile 1 minus nextFile 0, a count of
        // 1.
        PersistentQueue.delete( "PrinterInventory" );
        assertEquals( 1, PersistentQueue.getInstance( "DeviceStatus" ).count() );
    }
}
