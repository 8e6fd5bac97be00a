package ixraVik;

import core.Element;
import core.ListElem;
import core.OperationElem;
import core.StringElem;
import core.Task;

import java.io.File;

import util.Parameter;

/**
 * Return the location of the directory where the flash files are kept
 */
public class FlashLocation extends OperationElem
{
    /**
     * Return the location of the directory where the flash files are kept
     */
    public Element eval( Element caller, ListElem args )
    {
        // The path is built inside invokeBlockingResult and that result is returned as the
        // Element.
        Task task = Task.getCurrentTask();
        
        return ( Element )task.invokeBlockingResult( new Task.Runnable(){
            public Object run()
            {
                return new StringElem(
                    getFlashResourceLocation().getAbsolutePath());
            }});
    }

    /**
     * Return the File object representing the directory where the flash files
     * are stored.
     */
    public static File getFlashResourceLocation()
    {
        // Resolved on each call; the directory is not checked for existence here.
        return new File( Parameter.get("directories.flashfiles") );
    }
}
