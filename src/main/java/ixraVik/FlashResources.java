/*
 * Lists the flash directory and builds one map for each file that FlashFileFactory recognises.
 * Each map holds the display name, the full path and the extension id, plus the last-modified time
 * and firmware level where the header yielded them. The work runs inside a Task.Runnable handed to
 * invokeBlockingResult on the current task, and whatever that returns is the result. Failures are
 * logged rather than thrown, so callers get an empty or partial list instead of an error.
 */
package ixraVik;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NumberElem;
import core.OperationElem;
import core.StringElem;
import core.Task;

import java.io.File;

import logging.Severity;
import logging.log;

import util.Parameter;

/**
 * Returns the list of available FlashFiles and their last modified timestamps.
 **/
public class FlashResources extends OperationElem
{   
    /**
     * Returns the list of available FlashFiles and their last modified 
     * timestamps.
     **/
    public Element eval
        ( Element caller,
          ListElem args )
    {
        Task task = Task.getCurrentTask();
        
        return ( Element )task.invokeBlockingResult( new Task.Runnable(){
            public Object run()
            {
                ListElem result = new ListElem();
                File    path;
                String  files[];
                
                try
                {
                    path  = FlashLocation.getFlashResourceLocation();
                    // File.list returns null when the path is not a readable directory; that case
                    // is handled below rather than here.
                    files = path.list();
                }
                catch ( Exception e )
                {
                    log.dump( "ixraVik", Severity.ERROR, "Exception getting flash dir:", e );

                    return result;
                }
                
                log.write( "ixraVik", Severity.INFORMATION, "Flash file directory name: " +
                    path.getAbsolutePath() );

                if ( files == null )
                {
                    log.write( "ixraVik", Severity.WARNING, "Flash dir doesn't contain any flash" +
                        " files: " + path.getAbsolutePath() );

                    return result;
                }
                
                int       resultIndex = 0;
                FlashFile flashFile;
                MapElem   flashFileElement;
                String    extension;

                for ( int i = 0; i < files.length; i += 1 )
                {
                    try
                    {
                        // The full path joins the directory and the name with the file.separator
                        // parameter. The same string is stored as flashFileName, so it can later
                        // be passed back to the factory.
                        flashFile = FlashFileFactory.getInstance().newFlashFile
                            ( path + Parameter.get( "file.separator" ) +
                              files[ i ] );
                        
                        // Null means no class matches the extension or construction failed. Such
                        // files are left out here because the factory has already logged them.
                        if ( flashFile == null )
                        {
                            continue;
                        }
                        
                        flashFileElement = new MapElem();

                        flashFileElement.addChild
                            ( "displayName", new StringElem( files[ i ] ) );

                        flashFileElement.addChild
                            ( "flashFileName", new StringElem
                              ( path + Parameter.get( "file.separator" ) +
                                files[ i ] ) );
                        
                        flashFileElement.addChild
                            ( "flashFileId", flashFile.getSupportedFlashFileId() );

                        // Header-less or unreadable files throw FlashFileException from these
                        // getters. The key is then just omitted, and the entry is still listed.
                        try
                        {
                            flashFileElement.addChild
                                ( "lastModified", new NumberElem
                                  ( new Long( flashFile.getLastModified() ) ) );
                        }
                        catch ( FlashFileException e )
                        {
                        }

                        try
                        {
                            flashFileElement.addChild
                                ( "firmwareLevel", new StringElem( flashFile.getFirmwareLevel() ) );
                        }
                        catch ( FlashFileException e )
                        {
                        }

                        extension = files[ i ].substring( files[ i ].lastIndexOf( '.' ) + 1 );

                        extension = extension.toUpperCase();
                        
                        // resultIndex only advances when an entry is added, so indices stay
                        // contiguous when files are skipped.
                        result.addChild( resultIndex++, flashFileElement );
                    }
                    catch ( Exception e )
                    {
                        // A failure on one file is logged, and the loop goes on with the next
                        // file.
                        log.dump( "ixraVik", Severity.ERROR, "Exception building flash file list:", e );
                    }        
                }
                
                return result;
            }});
    }
}
