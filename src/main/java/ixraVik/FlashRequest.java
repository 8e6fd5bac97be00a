package ixraVik;

import java.io.IOException;

/**
 * FlashRequestFactory calls these in order: validate, download, then waitForReset, with
 * updateFlashStatus reporting progress between steps.
 */
public interface FlashRequest 
{
    /**
     * Determines if the flash file is valid.
     * @return true if file is valid, otherwise, false.
     **/
    public boolean isValidFlashFile();

    /**
     * Downloads the flash file to the device.
     * @exception java.io.IOException Thrown if there is an I/O error 
     *                                downloading the flash file.
     **/
    public void downloadFlashFile() throws IOException;

    /**
     * Wait for device to reset after flashing.
     **/
    public boolean waitForReset();

    /**
     * For status updates.
     **/
    public void updateFlashStatus(String flashStatusString, int percentComplete);
}
