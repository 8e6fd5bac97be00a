/*
 * Performs a flash upload over IP. The constructor asks the device adapter for its IP transport
 * address. downloadFlashFile then picks TFTP or FTP from the file's download method and pushes the
 * local file to that address, using getTFTPDirectory() as the remote path in both cases.
 * Validation always succeeds, so FlashRequestFactory goes straight to the download.
 */
package velroVia;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import core.Element;
import core.ListElem;
import core.Task;

import ixraVik.FlashFile;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import logging.Severity;
import logging.log;

import transportImpl.TcpipAddress;

import util.Parameter;

/**
 * Class that implements a FlashRequest using tcp/ip.
 **/
public class FlashRequestTcpip extends FlashRequestImpl
{
    /**
     * Set once in the constructor; every download and log line reads it.
     */
    TcpipAddress _address;

    public void downloadFlashFile() throws IOException
    {
        log.write( "ixraVik", Severity.INFORMATION, "FlashRequestTcpip.downloadFlashFile() " +
            _flashFile.getFlashFileName() + " to " + 
            _address.getInetAddress().getHostAddress());
			
	// Among the classes here, only Mf2FlashFile overrides the FlashFileImpl default of TFTP.
	switch (_flashFile.getDownloadMethod())
	{
        case FlashFile.DOWNLOAD_FTP:         
            downloadFtp();
            break;

        case FlashFile.DOWNLOAD_TFTP:
            downloadTftp();
            break;

        default:
            throw new IOException("Unknown Download Method");
        }
    }     
 
    private void downloadTftp() throws IOException
    {
        TFTPSession   tftp = null;
        InputStream   in   = null;

	try {
            tftp = new TFTPSession();
            in   = new BufferedInputStream( new FileInputStream( _flashFile.getFlashFileName() ) );

            // The retry count, timeout count and receive timeout come from parameters, defaulting
            // to 5, 2 and 1.
            int maxRetries  = Integer.parseInt( Parameter.get( "services.flash.tftpRetries",  "5" ) );
            int maxTimeouts = Integer.parseInt( Parameter.get( "services.flash.tftpTimeouts", "2" ) );
            int timeout     = Integer.parseInt( Parameter.get( "services.flash.tftpRcvTimeout", "1" ) );

            tftp.setMaxSndRetries( maxRetries );
            tftp.setMaxRcvTimeouts( maxTimeouts );
            // The parameter is in seconds, so the default of 1 becomes 1000 ms.
            tftp.setDefaultTimeout( timeout * 1000 );
            tftp.open();
            // binary transfer mode to the standard TFTP port
            tftp.sendFile( _flashFile.getTFTPDirectory(), 
                    1, in, 
                    _address.getInetAddress().getHostAddress(), 
                    69 );
        }
        finally
        {
            // Close failures are ignored, so they cannot replace an exception thrown by the
            // transfer itself.
            try
            {
                tftp.close();
            }
            catch ( Exception e )
            {
                // so what.
            }

            try
            {
                in.close();
            }
            catch ( Exception e )
            {
                // so what.
            }
        }
    }
    
    private void downloadFtp() throws IOException
    {
        FTPClient ftp = new FTPClient();
        String host   = _address.getInetAddress().getHostAddress();

        try
        {
            ftp.connect( host );

            // The connect reply code is checked explicitly, and a reply that is not a positive
            // completion (2xx) aborts before login.
            int reply = ftp.getReplyCode();

            if ( ! FTPReply.isPositiveCompletion( reply ) )
            {
        		throw new IOException( "Error connecting to server: " + host );
            }

            // Logs in anonymously with an empty password; a false return becomes an IOException.
            if ( ! ftp.login( "anonymous", "" ) )
            {
                throw new IOException( "Error logging in as anonymous" );
            }

            // Binary mode keeps the image bytes unaltered in transfer.
            if ( ! ftp.setFileType( FTP.BINARY_FILE_TYPE ) )
            {
                throw new IOException( "Error setting file type to IMAGE" );
            }

            // Unlike the TFTP path, which sends the whole file, the FTP upload starts after the
            // first NETWORK_HEADER_SIZE (384) bytes.
            InputStream in = new BufferedInputStream( 
                new FileInputStream( _flashFile.getFlashFileName() ) );

            // skip past the network header
            in.skip(FlashFile.NETWORK_HEADER_SIZE);

            try
            {
                if ( ! ftp.storeFile( _flashFile.getTFTPDirectory(), in ) )
                {
                    throw new IOException( "Error storing file on server: " +
                        _flashFile.getFlashFileName() + ", " + host );
                }
            }
            finally
            {
                // This inner finally closes the local stream whether or not storeFile succeeded;
                // the outer one then disconnects.
                in.close();
            }
        }
        finally
        {
            if ( ftp.isConnected() )
            {
                try
                {
                    ftp.disconnect();
                }    
                catch ( IOException e )
                {
                }
            }
        }
    }

    public boolean isValidFlashFile()
    {
        return( true );
    }

    public FlashRequestTcpip(FlashFile flashFile, String deviceID) {
	super(flashFile, deviceID);

	/*
	 * Look up the device's IP transport address through a CallMethod task.
	 */
	Task task = new Task("CallMethod", new ListElem().add(_deviceID)
                             .add("getTransportAddress")
			     .add("IP"));
	
	// The getResult element must have an ipAddress child holding the address text for
	// TcpipAddress.
	task.start();
	Element result = task.getResult();

	_address = new TcpipAddress(result.getChild("ipAddress").stringValue());
    }
}
