package device.lexPrintServer;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import device.lexNpaPrinter.LexmarkDevices;

/**
 * The print server's side of UDP 9300 in the tests: answers the AdapterVariables
 * (p[12] 2) and IndexedAdapterVariables (4) reads from its variables (NavmMap ids),
 * keeps its writes and the data they write.
 */
class NavmAdapter
{
    /** NAVM data by component * 256 + variableId, indexed ones by that * 256 + index; any other variable is two zero bytes. */
    final Map<Integer, byte[]> variables = new HashMap<>();
    /** The writes, as they came. */
    final BlockingQueue<byte[]> writes = new LinkedBlockingQueue<>();
    /**
     * Writes taken from the queue are kept here, so each written call can search all earlier
     * writes again.
     */
    private final List<byte[]> seen = new ArrayList<>();
    private DatagramSocket socket;

    /** Answers on UDP 9300 and starts the server, until close. */
    NavmAdapter start() throws Exception
    {
        socket = LexmarkDevices.start( this::answer );
        return this;
    }

    void close() throws Exception
    {
        LexmarkDevices.stop( socket );
    }

    /** The reply to a Read or Write (9300V2 framing). */
    private byte[] answer( byte[] p )
    {
        // p[12] is 2 for AdapterVariables and 4 for IndexedAdapterVariables. p[13] 2 is a Write,
        // and p[14] counts the items starting at p[15].
        boolean indexed = p[12] == 4;
        ByteArrayOutputStream npa = new ByteArrayOutputStream();
        // The two length bytes are filled in at the end. Command and subcommand are echoed after
        // the 0xE0 byte.
        npa.write( new byte[] { (byte)0xA5, 0, 0, 0, (byte)0xE0, p[12], p[13] }, 0, 7 );
        if( p[13] == 2 ) {                                // Write: kept (read back), component, variableId, (index,) rc 0
            // Only non-indexed writes are kept. Each item is component, variableId, length, data.
            // Example: 01 0C 06 with six data bytes is kept under 0x10C, and the next item starts
            // 9 bytes on.
            for( int i = 0, at = 15; !indexed && i < p[14]; i++, at += 3 + p[at + 2] )
                variables.put( p[at] * 256 + p[at + 1], Arrays.copyOfRange( p, at + 3, at + 3 + p[at + 2] ) );
            writes.add( p );
            // This echoes the first item's component and variableId (and index for indexed), then
            // rc 0.
            npa.write( p, 15, indexed ? 3 : 2 );
            npa.write( 0 );
        } else if( indexed ) {                            // count, then component, variableId, index, word length, data
            ByteArrayOutputStream items = new ByteArrayOutputStream();
            int count = 0;
            for( int i = 0, at = 15; i < p[14]; i++, at += 3 ) {
                // An indexed key is (component * 256 + variableId) * 256 + index, e.g. component
                // 2, variable 1, index 3 is 0x20103. Absent variables are left out, and count
                // covers only those present.
                byte[] data = variables.get( (p[at] * 256 + p[at + 1]) * 256 + p[at + 2] );
                if( data == null )
                    continue;
                count++;
                items.write( new byte[] { p[at], p[at + 1], p[at + 2], 0, (byte)data.length }, 0, 5 );
                items.write( data, 0, data.length );
            }
            npa.write( count );
            npa.write( items.toByteArray(), 0, items.size() );
        } else {                                          // count, then component, variableId, length, data
            npa.write( p[14] );
            for( int i = 0, at = 15; i < p[14]; i++, at += 2 ) {
                // An unknown variable reads as two zero bytes.
                byte[] data = variables.getOrDefault( p[at] * 256 + p[at + 1], new byte[2] );
                npa.write( new byte[] { p[at], p[at + 1], (byte)data.length }, 0, 3 );
                npa.write( data, 0, data.length );
            }
        }
        byte[] r = npa.toByteArray();
        // The length counts the bytes after the first 3, high byte first. A reply of 7 bytes plus
        // one count byte gives 5.
        r[1] = (byte)((r.length - 3) >> 8);
        r[2] = (byte)(r.length - 3);
        return r;
    }

    /** The data the AdapterVariables writes (as they come in writes) give the variable component * 256 + variableId. */
    byte[] written( int variable ) throws InterruptedException
    {
        // Each call starts from the first write. A new write is taken from the queue only when all
        // seen ones are searched, and 30 s with none fails the test.
        for( int w = 0; ; w++ ) {
            if( w == seen.size() ) {
                byte[] next = writes.poll( 30, TimeUnit.SECONDS );
                assertNotNull( next, "no write of " + Integer.toHexString( variable ) );
                seen.add( next );
            }
            byte[] p = seen.get( w );
            // Only AdapterVariables writes are searched. The first match in arrival order wins.
            for( int i = 0, at = 15; p[12] == 2 && i < p[14]; i++, at += 3 + p[at + 2] ) {
                if( p[at] * 256 + p[at + 1] == variable )
                    return Arrays.copyOfRange( p, at + 3, at + 3 + p[at + 2] );
            }
        }
    }
}
