package device.lexNpaPrinter;

import commands.Command;

import core.Element;
import core.ListElem;
import core.NotSupportedException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import java.io.IOException;
import java.io.OutputStream;

import util.ObjectModel;

/**
 * storageManagement.files._readJobAccountingFile(stream): reads the job accounting
 * file of the printer's disk and writes its bytes into the java.io.OutputStream
 * given (services.jobAccountingFromDisk.FileReader).  The file is read a piece at a
 * time (LexmarkExtension.SimpleFileIO.Read from an offset) until its size is read or
 * a piece comes back empty.  A printer without simple file I/O
 * (LexmarkExtension.DeviceCapabilities) has no file to read.
 */
public class ReadJobAccountingFile extends OperationElem
{
    // the bytes a read asks for: its reply fits the 2048 bytes a UDP packet is received in
    private static final int _PIECE = 1024;

    public Element eval( Element files, ListElem args )
    {
        Element device = ObjectModel.getDevice( files );
        // A printer without simple file I/O fails before any request is sent.
        if ( !device.getChild( "deviceCapabilities" ).getChild( "simpleFileIO" ).booleanValue() )
        {
            throw new NotSupportedException( "The printer has no simple file I/O." );
        }
        OutputStream stream = (OutputStream) args.getChild( 0 ).objectValue();
        long offset = 0;
        long fileSize;
        byte[] piece;
        // This is a do-while, so even an empty file costs one request.
        do
        {
            Element cmd = ObjectStore.callMethod( "commands", "newCommand",
                    new ListElem().add( "Npa.Request.LexmarkExtension.SimpleFileIO.Read" ) );
            ((Command) cmd).setAttribute( "offset", new Long( offset ) );
            ((Command) cmd).setAttribute( "length", new Integer( _PIECE ) );
            Element rsp = ObjectStore.callMethod( "commands", "sendCommand",
                    new ListElem().add( device ).add( cmd ) );
            // The size is taken as unsigned 32 bits: a reported -1 becomes 4294967295. Each
            // reply's size is used for the next test.
            fileSize = rsp.getChild( "fileSize" ).numberValue().longValue() & 0xFFFFFFFFL;
            piece = (byte[]) rsp.getChild( "data" ).objectValue();
            try
            {
                // The caller's stream is written to but never closed here.
                stream.write( piece );
            }
            catch ( IOException e )
            {
                throw new ObjectStoreException( "Unable to keep the job accounting file.", e );
            }
            // The offset moves by what came back, which can be less than _PIECE. An empty piece
            // ends the loop, so a short file cannot loop forever.
            offset += piece.length;
        }
        while ( piece.length > 0 && offset < fileSize );
        return NullElem.getInstance();
    }
}
