/*
 * Builds adapter flash files in a temp directory and reads them through FlashFileFactory, which
 * picks the reader from the file name. DataOutputStream writes the header big-endian: two 100-byte
 * texts, a packed date, the length, the CRC, further fields, three level bytes and padding up to
 * byte 256. A 32-byte revision string follows the header. The .flb level is formatted zero-padded,
 * .pen without padding, and .psh with zero level bytes falls back to the revision string. A file
 * cut inside the header makes both the level and the date throw FlashFileException.
 */
package velroVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ixraVik.FlashFile;
import ixraVik.FlashFileException;
import ixraVik.FlashFileFactory;

/** The header of the adapter flash files, read as FlashFileFactory makes them. */
class Sh2AdapterFileTest
{
    @TempDir
    File dir;

    /**
     * Pads with zero bytes or cuts the text to exactly size bytes, giving a fixed-width field.
     */
    private static byte[] text( String s, int size )
    {
        return Arrays.copyOf( s.getBytes(), size );
    }

    // Writes a flash file with the given firmware level bytes, and the revision
    // string that follows the header, cut to size bytes.
    private String write( String name, byte[] level, int size ) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        out.write( text( "Copyright", 100 ) );
        out.write( text( "MarkNet adapter", 100 ) );
        // Packs month 3 into the top byte, day 14 into the next byte and year 2001 into the low 16
        // bits, which the reader must turn into 14 March 2001.
        out.writeInt( 3 << 24 | 14 << 16 | 2001 );     // month, day, year
        out.writeInt( 4096 );
        out.writeShort( 0x1234 );
        out.writeShort( 12 );
        out.writeShort( 4 );
        out.writeByte( 1 );
        out.writeByte( 2 );
        out.write( level );
        // Header offsets are 100 + 100 + 4 + 4 + 2 + 2 + 2 + 1 + 1 = 216 up to the level, 219
        // after it, and 219 + 0x25 = 256 where the revision string begins.
        out.write( new byte[0x25] );
        out.write( text( "4.20.3", 32 ) );
        File file = new File( dir, name );
        // The assembled 288 bytes are padded with zeros up to size, or cut short when size is
        // smaller.
        Files.write( file.toPath(), Arrays.copyOf( bytes.toByteArray(), size ) );
        return file.getPath();
    }

    @Test
    void headerFieldsAreReadAndTheLevelByScheme() throws Exception
    {
        byte[] level = { 1, 10, 17 };
        // The cast holds because an .flb name yields an Sh2AdapterFile, whose _ fields are read
        // directly from this package.
        Sh2AdapterFile flb = (Sh2AdapterFile)FlashFileFactory.getInstance().newFlashFile( write( "a.flb", level, 1000 ) );
        // The level bytes { 1, 10, 17 } are formatted as two-digit parts, giving "01.10.17".
        assertEquals( "01.10.17", flb.getFirmwareLevel() );
        assertTrue( flb._IdString.startsWith( "MarkNet adapter" ) );
        assertEquals( 4096, flb._fileLength );
        assertEquals( 0x1234, flb._fileCRC );
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set( 2001, Calendar.MARCH, 14 );
        // clear() zeroes every time field, so the expected value is midnight local time on 14
        // March 2001.
        assertEquals( date.getTime().getTime(), flb.getLastModified() );

        FlashFile pen = FlashFileFactory.getInstance().newFlashFile( write( "a.pen", level, 1000 ) );
        assertEquals( "1.10.17", pen.getFirmwareLevel() );

        // no level bytes: the revision string after the header
        FlashFile psh = FlashFileFactory.getInstance().newFlashFile( write( "b.psh", new byte[3], 1000 ) );
        assertTrue( psh.getFirmwareLevel().startsWith( "4.20.3" ) );
    }

    @Test
    void aShortFileHasNoLevelOrDate() throws Exception
    {
        // At 150 bytes the file ends inside the second text field, before the date at byte 200 and
        // the level at byte 216.
        FlashFile flb = FlashFileFactory.getInstance().newFlashFile( write( "short.flb", new byte[] { 1, 2, 3 }, 150 ) );
        assertThrows( FlashFileException.class, () -> flb.getFirmwareLevel() );
        assertThrows( FlashFileException.class, () -> flb.getLastModified() );
    }
}
