/*
 * Maps a flash file path to an instance of a velroVia class chosen by the file's extension,
 * created by reflection through its one-String constructor. The factory is shared through a single
 * static instance.
 */
package ixraVik;

import logging.Severity;
import logging.log;

import util.Convert;

public class FlashFileFactory
{
    private static FlashFileFactory _instance = new FlashFileFactory();

    public static FlashFileFactory getInstance()
    {
        return _instance;
    }

    /**
     * Instantiates a FlashFile (or null).
     * 
     * @param fileName
     *            full path and name of the flash file.
     **/
    public FlashFile newFlashFile( String fileName )
    {		
	// build class name
	int index = fileName.lastIndexOf('.');
	// With no '.' in the name, lastIndexOf gives -1, so the whole name becomes the extension.
	String extension = fileName.substring(index + 1).toLowerCase();
	extension = Convert.firstToUpperCase(extension);

        try
        {
            FlashFile flashFile = (FlashFile) Class.forName("velroVia." + extension + "FlashFile").getConstructor(fileName.getClass()).newInstance(fileName);
            return flashFile;
        }
        catch (Exception e)
        {	   
	    // Any failure, such as no matching class or a constructor that throws, is logged, and the
	    // method then returns null.
	    log.write("ixraVik", Severity.WARNING, "Unknown flash file " + 
		      "extension <" + extension + ">", e);
        }

        return null;
    }
}
