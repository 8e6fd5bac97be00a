/*
 * Shared part of a flash request: holds the file and the device id, and talks to the device
 * adapter by starting named Tasks. Validation and the download itself are left to subclasses.
 */
package velroVia;

import core.ListElem;
import core.MapElem;
import core.NumberElem;
import core.StringElem;
import core.Task;

import ixraVik.FlashFile;
import ixraVik.FlashRequest;

import java.io.IOException;

import logging.Severity;
import logging.log;

/**
 * Abstract class that implements some common FlashRequest methods
 **/
public abstract class FlashRequestImpl implements FlashRequest
{
    FlashFile _flashFile;
    String _deviceID;

    public boolean waitForReset()
    {
	/*
	 * Run a WaitForAdapterReset task for the device and wait for its
	 * result.
	 */
	Task task = 
	    new Task("WaitForAdapterReset", new ListElem().add(_deviceID));
	task.start();

	// The boolean from the WaitForAdapterReset result is what FlashRequestFactory uses to report
	// success or failure.
	return task.getResult().booleanValue();
    }

    public void updateFlashStatus(String flashStatusString,
				  int percentComplete)
    {
	try {
	    MapElem flashStatus = new MapElem();
	    flashStatus.addChild("flashStatusString", 
				 new StringElem(flashStatusString));
	    flashStatus.addChild("percentComplete", 
				 new NumberElem(new Integer(percentComplete)));
	    Task task = 
		new Task("UpdateFlashStatus", new ListElem().add(_deviceID)
			 .add(flashStatus));
	    
	    // The task result is never read, and any exception is logged and swallowed. A failed
	    // status update therefore never interrupts the flash sequence.
	    task.start();
	} catch(Exception e) {
            log.dump( "ixraVik", Severity.ERROR, "Exception in updateFlashStatus:", e );
	}
    }

    /* abstract methods  */
    public abstract boolean isValidFlashFile();
    public abstract void downloadFlashFile() throws IOException;

    public FlashRequestImpl(FlashFile flashFile, String deviceID) {
	_flashFile = flashFile;
	_deviceID = deviceID;
    }    
}
