/*
 * In its constructor, parses the fixed binary header at the start of a flash file, filling the
 * firmware level and build date that the FlashFileImpl getters return. The firmware level comes
 * from three level bytes formatted by the chosen scheme. When those bytes are all zero, it comes
 * instead from a 32-byte text field further on. Any read error leaves the fields at their unset
 * values, so the getters then throw.
 */
package velroVia;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;

import util.Format;

/**
 * Abstract class that implements some common methods for sh2
 * FlashFile files
 **/
abstract public class Sh2AdapterFile extends FlashFileImpl
{
    /**
     * Header fields in file order; the two strings come from 100-byte blocks.
     */
    String       _copyRight;
    String       _IdString;
    int          _fileLength;
    short        _fileCRC;
    short        _indexBitCount;
    short        _lengthBitCount;
    byte         _utilityVersion;
    byte         _compressionVersion;
    // scheme can be 1 or 2 depending on version of firmware level in header
    int _codeLevelScheme = 1;

	/**
	 * Gets information from the file header.
	 **/
	private void readFileHeader() 
	{
            DataInputStream input = null;

            try
            {
                input = new DataInputStream( new FileInputStream( _file ) );               
                byte[] temp = new byte[100];
                
                input.read( temp, 0, temp.length );
                _copyRight = new String( temp );
                
                input.read( temp, 0, temp.length );
                _IdString = new String( temp );
                
                // The date word comes before the length and checksum in the file, but it is
                // decoded only at the end.
                int date = input.readInt();
                
                _fileLength         = ( int )  input.readInt();
                _fileCRC            = ( short )input.readShort();
                _indexBitCount      = ( short )input.readShort();
                _lengthBitCount     = ( short )input.readShort();
                _utilityVersion     = ( byte ) input.readByte();
                _compressionVersion = ( byte ) input.readByte();
                
                // The three level bytes sit at offset 216, after 100+100+4+4+2+2+2+1+1 header
                // bytes.
                byte[] levelBytes = new byte[3];
                input.read( levelBytes, 0, levelBytes.length );
                int    firmwareRev = (levelBytes[0]<<16)|levelBytes[1]<<8|levelBytes[2];
                
                if ( firmwareRev != 0 )
                {
                    if (_codeLevelScheme == 2)
                    {
                        // Scheme 2 pads each byte, read as unsigned, with '0' to two characters
                        // before joining them with dots.
                        _firmwareLevel = Format.pad(Integer.toString(levelBytes[0] & 0xFF), '0', 2, true);
                        _firmwareLevel += ".";
                        _firmwareLevel += Format.pad(Integer.toString(levelBytes[1] & 0xFF), '0', 2, true);
                        _firmwareLevel += ".";
                        _firmwareLevel += Format.pad(Integer.toString(levelBytes[2] & 0xFF), '0', 2, true);
                    }
                    else
                    {
                        // Scheme 1 joins the signed byte values with dots, e.g. bytes 3, 1, 0 give
                        // 3.1.0.
                        _firmwareLevel = new String( new Byte( levelBytes[0] ).toString() + "." +
                            new Byte( levelBytes[1] ).toString() + "." +
                            new Byte( levelBytes[2] ).toString() );
                    }
                } 
                else
                {
                    // The stream now stands at offset 219, so the text field starts at 219 + 0x25
                    // = 256.
                    _firmwareLevel = extractFirmwareRevision( input );
                }
                
                // The date packs the month in the top byte, the day in the next byte and the year
                // in the low 16 bits.
                int month = ( int )( date & 0xFF000000 ) >>> 24;
                int day   = ( int )( date & 0x00FF0000 ) >>> 16;
                int year  = ( int )( date & 0x0000FFFF );
                Calendar calendar = Calendar.getInstance();

                // clear zeroes the time fields, so _date is midnight of that day in the default
                // time zone.
                calendar.clear();
                // Calendar months are zero-based, hence month - 1.
                calendar.set( year, month - 1, day );
                _date = calendar.getTime().getTime();
            }
            catch ( Exception e )
            {
                // unreadable header, leave the remaining fields unset
            }
            finally
            {
                if ( input != null )
                {
                    try
                    {
                        input.close();
                    }
                    catch ( IOException e )
                    {
                    }
                }
            }
	}

    /**
     * Reads the firmware revision string that follows the header. Only
     * called if the firmware level bytes in the header are all zero.
     **/
    private String extractFirmwareRevision( DataInputStream input ) throws IOException
    {
        int    offset = 0x25;
        String firmwareRevision = null;
        
        input.skipBytes( offset );
        byte[] temp = new byte[32];
                
        input.read( temp, 0, temp.length );
        firmwareRevision = new String( temp );

        return firmwareRevision;
    }

    public Sh2AdapterFile(String filename)
    {
	super(filename);
	
	readFileHeader();
    }

    /**
     * The scheme is stored before readFileHeader runs, because parsing already depends on it.
     */
    public Sh2AdapterFile(String filename, int codeLevelScheme)
    {
	super(filename);

	_codeLevelScheme = codeLevelScheme; // 1 or 2
	readFileHeader();
    }
}
