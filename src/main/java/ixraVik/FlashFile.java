package ixraVik;

import core.Element;

/**
 * Represents a flash file in a directory on the server.  An information class
 * that is instantiated by FlashResources with flash file info, and used by
 * PerformIxraVik to perform the actual flash update itself.
 **/
public interface FlashFile 
{	
    /**
     * Bytes skipped from the start of the file before an FTP upload; TFTP downloads send the whole
     * file.
     */
    static final int NETWORK_HEADER_SIZE = 384;
    // Download methods
    public static final int DOWNLOAD_FTP = 0;
    /**
     * Any download method other than these two makes FlashRequestTcpip.downloadFlashFile throw
     * IOException.
     */
    public static final int DOWNLOAD_TFTP = 1;

    /**
     * Get name of directory on device to dowload flash file to (without 
     * filename)
     **/
    public String getTFTPDirectory();

    /**
     * Get flash file name, i.e., full file path of the flash file on the 
     * server
     **/
    public String getFlashFileName();
    
    /**
     * Get the release level of the file, i.e. the major/minor/point
     * rev of the actual code version of the file.
     **/
    public String getFirmwareLevel();

    /**
     * Date last modified
     **/
    public long getLastModified();
    
    /**
     * Listed as flashFileId by FlashResources; FlashFileImpl returns the upper-cased extension.
     */
    public Element getSupportedFlashFileId();

    /**
     * Get the download method for this flash file type (e.g. FTP, TFTP)
     **/
    public int getDownloadMethod();
}
