package ixraVik;

import velroVia.FlashRequestTcpip;

import java.io.IOException;

import logging.Severity;
import logging.log;

import util.Debug;

public class FlashRequestFactory
{
    private static FlashRequestFactory _instance = 
	new FlashRequestFactory();

    public static FlashRequestFactory getInstance()
    {
	return _instance;
    }

    /**
     * Instantiates an implementation of FlashRequest for the
     * <code>FlashFile</code> object and performs the flash update.
     *
     * @param deviceId device ID of the device associated with the flash
     * @param flashFile <code>FlashFile</code> object
     * @return true if flash update was successful, otherwise, false.
     **/
    public boolean newFlashRequest(String deviceId, FlashFile flashFile) 
    {	
	// Stays false on any exception, invalid file or failed reset; only a true waitForReset sets
	// it.
	boolean success = false;

	try {
            log.write( "ixraVik", Severity.INFORMATION,
                "FlashRequestFactory.newFlashRequest(" +
                flashFile.getFlashFileName() + ", " + deviceId + ")" );

	    // implicitly assuming tcpip at this time ....
	    FlashRequest flashRequest = new FlashRequestTcpip(flashFile,
							      deviceId);

	    // Percentages are fixed milestones (20, 30, 60, 70, 100), not measured transfer progress;
	    // every failure path shown here reports 100.
	    flashRequest.updateFlashStatus("Validating flash file", 20);

	    if(!flashRequest.isValidFlashFile())
	    {
		flashRequest.updateFlashStatus("Flash file is invalid", 100);
		// Caught by the outer catch below and logged; the method returns false and nothing
		// propagates.
		throw new FlashFileException("Invalid flash file");
	    }
	    
	    // Only IOException gets a specific device status here; other exceptions go to the outer
	    // catch with no final status update.
	    try {
		flashRequest.updateFlashStatus("Beginning flash file download",
					       30);
		flashRequest.downloadFlashFile();
		flashRequest.updateFlashStatus("Flash file download complete",
					       60);
		flashRequest.updateFlashStatus("Waiting for device to reset",
					       70);

		if (flashRequest.waitForReset()) {
		    flashRequest.updateFlashStatus("Flash update successful", 
						   100);
		    success = true;
		} else {
		    flashRequest.updateFlashStatus("Flash update failure", 
						   100);
		}

	    } catch(IOException ex) {
		flashRequest.updateFlashStatus("I/O error downloading flash " +
					       "file", 100);
                Debug.DUMP( "log", ex );

                log.dump( "ixraVik", Severity.ERROR, "FlashRequestFactory.newFlashRequest() failed.", ex );
	    }
	} catch(Exception ex) {
            Debug.DUMP( "log", ex );

            log.dump( "ixraVik", Severity.ERROR, "FlashRequestFactory.newFlashRequest() failed.", ex );
	}

	return(success);
    }
}
