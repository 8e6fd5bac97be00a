/*
 * Base for flash files: keeps the path, its uppercased extension and optional header data. Null
 * and 0 act as "unknown" markers that make the getters throw FlashFileException.
 */
package velroVia;

import core.Element;
import core.StringElem;

import ixraVik.FlashFile;
import ixraVik.FlashFileException;

import java.io.File;

/**
 * Abstract class that implements some common FlashFile methods
 **/
public abstract class FlashFileImpl implements FlashFile
{
    /**
     * Default upload target for both TFTP and FTP; Mf2FlashFile replaces it.
     */
    String _directory = "/dev/flash";
    String _extension;
    File _file;
    String _firmwareLevel = null;
    long   _date = 0;

    public String getFlashFileName()
    {
	return _file.toString();
    }

    public String getFirmwareLevel() throws FlashFileException
    {	
	if (_firmwareLevel == null)
	    throw new FlashFileException("Unable to get firmware level for this device type");
	
	return _firmwareLevel;
    }

    public String getTFTPDirectory()
    {
	return ( _directory ); 
    }

    public long getLastModified()
    {
        if ( _date == 0 )
        {
            throw new FlashFileException( "Unable to get date last modified" );
        }
        
        return ( _date );
    }

    public Element getSupportedFlashFileId()
    {
        // _extension is already uppercase from the constructor, so "x.flb" yields "FLB".
        return( new StringElem( _extension.toUpperCase() ) );
    }

    public int getDownloadMethod()
    {
        return( DOWNLOAD_TFTP );
    }

    /**
     * Subclass constructors may read the file right after this, so _file must be set here first.
     */
    public FlashFileImpl(String filename)
    {
	_file = new File(filename);

	// set file extension
	_extension = filename.substring(filename.lastIndexOf('.') + 1).toUpperCase();
    }
}
