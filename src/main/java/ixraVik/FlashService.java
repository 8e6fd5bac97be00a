/*
 * Flashes each listed file to one device in order. It returns TRUE only if every file was
 * recognised by FlashFileFactory and its FlashRequestFactory run reported success.
 */
package ixraVik;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;

import logging.Severity;
import logging.log;

public class FlashService 
{
    private static FlashService _instance = new FlashService();
    
    public static FlashService getInstance()
    {
	return _instance;
    }
    
    public Element ixraVik( String deviceId, ListElem files) 
    {
        FlashFile flashFile;
	// A failure only flips the overall flag; the loop still tries every remaining file.
	BooleanElem overallStatus = BooleanElem.TRUE;
	boolean tempStatus;
	    
        for(ElementIterator i = files.iterator(); i.hasNext();)
        {
	    // Each list item is taken as a full file path via stringValue.
	    String filename = i.next().stringValue();

	    flashFile = FlashFileFactory.getInstance().newFlashFile(filename);
	    if (flashFile == null)
	    {
	        log.write( "ixraVik", Severity.ERROR, "Invalid flash file: " + filename );
		overallStatus = BooleanElem.FALSE;
	    }
	    else
	    {			    
	        tempStatus = FlashRequestFactory.getInstance().newFlashRequest(
									   deviceId, flashFile);
		if (!tempStatus) 
		{
                    overallStatus = BooleanElem.FALSE;
                }
            }	    
        }
	return overallStatus;
    }
}
