package logging;

import java.io.File;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Properties;

import util.Parameter;

//! Represents the main object for the logging framework.
/*!

This class is used by the rest of the system to perform logging.  Logging
is a flow framework; at its entry point, <i>write()</i>, an element
to be logged is allowed (or not) to continue each phase of processing
(i.e. pass a filter, flow through one of the various endpoints).
This class is responsible for the building of this flow framework.

Note that the order of flow is crucial.  Depending on the order of
flow, the desired results may not be achieved.  Be especially careful
if modifying this framework.

The constructor creates the filter, adds the asynchronous (or synchronous)
processor and the multi handler to it, and then adds the endpoint
LogLeaf objects requested by the properties.

<hr>

**LOG CHECKER SUPPORT METHODS**

<i>isLoggingEnabled()</i> - may be used to request the log checking
functionality, without actually performing the log.

<i>getSeverityLevel()</i> - may be used to request information about
the current logging severity level.

<i>setSeverityLevel()</i> - may be used to change the current logging
severity level.

<i>enumerateCategories()</i> - to support application interaction with the
logging subsystem.

<i>identifyCategories()</i> - related to <i>enumerateCategories()</i>,
but provides the information formatted as a String.

<i>setCategoryStatus()</i> - may be used to change the current state
of a specified logging category (i.e. ON, OFF, DEFERRED).

<hr>

**LOG WRITER SUPPORT METHODS**

<i>setMaximumLogFileSize()</i> - changes LogFile's attribute for a
maximum log file size. This also can be set via the property file,
(within the bounds of LogWriter's constructor).

<i>setLogFileName()</i> - changes the name of the logging file.

<i>cleanLog()</i> - erases the current log file.  Note that the
allowances and restrictions on application user access to this file rests
with the underlying file system.

<i>shutdown()</i> - to cleanly shutdown this module.  May be called by
the application (i.e. 'log.shutdown()').

<hr>

\par Data Members:

    <table border="0" cellspacing="2"> 
        <tr>
        <td><i>_ASYNC_DEFAULT</i></td>
        <td>[static, private]</td>
        <td>true</td>
        <td>- default logging mode.</td>
        </tr>
        <tr>
        <td><i>_ARCHIVE_APPEND_DEFAULT</i></td>
        <td>[static, private]</td>
        <td>true</td>
        <td>- default for appending a log file.</td>
        </tr>
        <tr>
        <td><i>_LOG_TO_SCREEN_DEFAULT</i></td>
        <td>[static, private]</td>
        <td>false</td>
        <td>- default logging to screen mode.</td>
        </tr>
        <tr>
        <td><i>_LOG_TO_FILE_DEFAULT</i></td>
        <td>[static, private]</td>
        <td>false</td>
        <td>- default logging to file mode.</td>
        </tr>
        <tr>
        <td><i>_DEFAULT_LOG_FILE_NAME</i></td>
        <td>[static, private]</td>
        <td>"MarkServ.log"</td>
        <td>- the default name of the log file.</td>
        </tr>
        <tr>
        <td><i>_logItemHandler</i></td>
        <td>[private]</td>
        <td>null</td>
        <td>- the main log item handler for the framework.</td>
        </tr>
        <tr>
        <td><i>_tunnelFilter</i></td>
        <td>[private]</td>
        <td>null</td>
        <td>- the filter for log items entering the framework.</td>
        </tr>
        <tr>
        <td><i>_tunnelLeafNodes</i></td>
        <td>[private]</td>
        <td>null</td>
        <td>- the leaf nodes of the logging flow framework.</td>
        </tr>
        <tr>
        <td><i>_sync</i></td>
        <td>[private]</td>
        <td>new</td>
        <td>- object lock for sync blocks.</td>
        </tr>
        <tr>
        <td><i>_throwArchiveExceptions</i></td>
        <td>[private]</td>
        <td>false</td>
        <td>- flag for throwing/suppressing of archive exceptions occurring in LogWriter.write()</td>
        </tr>
    </table>

**********************************************************************/
class LogWriter
{
    // data members
    
    // - private
    private static final boolean _ASYNC_DEFAULT         = true;
    private static final boolean _ARCHIVE_APPEND_DEFAULT = true;
    private static final boolean _LOG_TO_SCREEN_DEFAULT = false;
    private static final boolean _LOG_TO_FILE_DEFAULT   = false;
    /**
     * Passed as the fallback to Parameter.get when the file leaf is built. The log file name is
     * read through Parameter, not from prop.
     */
    private static final String  _DEFAULT_LOG_FILE_NAME = "MarkServ.log";    
    private LogItemHandler _logItemHandler  = null;
    private LogItemFilter  _tunnelFilter    = null;
    /**
     * Holds only LogLeaf endpoints, newest first, because addHandler uses addFirst. The attribute
     * setters walk this list by index.
     */
    private LinkedList     _tunnelLeafNodes = null;
    /**
     * Lock held by the constructors and shutdown().
     */
    private final Object _sync = new Object();
    /**
     * Set only by the two-argument constructor. While false, write() prints archive failures to
     * System.err and returns normally.
     */
    private boolean _throwArchiveExceptions = false;
    
    // member methods
    
    // - private
    
    //! Handles the addition of log items handlers to the framework.
    /*!
    This method is the core of the building of the logging
    flow framework.  This is the method where the tunnel leaf
    nodes are accumulated.
    
    \param logItemHandler The flow framework object being appended
                          to the current flow framework.
                          
    \exception LogWriterException Unable to add a handler to the flow
                                  framework.    
    */
    private void addHandler(LogItemHandler logItemHandler) throws LogWriterException
    {
        try
        {
            // Only LogLeaf endpoints are accepted here. The processors and the multi handler are
            // attached directly by the constructors; anything else is rejected.
            if (logItemHandler instanceof LogLeaf)
            {
	            // The leaf joins the pipeline before it is recorded, so a failed add leaves it out
	            // of _tunnelLeafNodes and the setters never reach it.
	            _logItemHandler.add(logItemHandler);
	            
	            // add the handler to the tunnel leaf nodes (known leaf nodes)
	            _tunnelLeafNodes.addFirst(logItemHandler);
            }
            else
            {
   	            throw new LogWriterException("Unable to add a LogItemHandler to the flow framework.");
   	        }
        }
        catch (Exception genException)
        {
            // Every failure, including the rejection thrown above, surfaces with this one message.
            // The original exception is not kept.
            throw new LogWriterException("Unable to add a LogItemHandler to the flow framework.");
        }            
    }//end addHandler()
    
    //! Our main method for submitting information to be logged.
    /*!
    This method is called via the LogWriter instance:
    <i>log.write()</i>.  So, when passing parameters, they
    must follow the method's defined order.
    
    \param cat The category of the information being logged.  Its
               value determines whether the information is to be logged
               to a persistent store or not.
    \param sev The severity of the information being logged.  Its
               value determines whether information is to be logged
               to a persistent store or not.
    \param message The message to place into the <i>LogItem</i>.
	\param serializableObject The <i>Object</i> (to be serialized) to place into the
	                          <i>LogItem</i>.
    
    \exception LogWriterException Exception occurred in LogWriter's write().
    */
    public void write (String cat,
                       Severity sev,
                       Object message,
                       Object serializableObject)
    throws LogWriterException
    {
        LogItem logItem = null;
        
        try
        {
            // The item comes from a shared pool. This method hands it back to the pool only on the
            // filtered path; otherwise it travels on through the pipeline.
            logItem = LogItemPool.getLogItem();
            
            // build the items that all log classes share
            logItem.setCategory(cat);
            logItem.setSeverity(sev);
            logItem.setSerializableObject(serializableObject);
            logItem.setMessage(message);
            // Thread name and date are captured on the caller's thread before the item enters the
            // pipeline, whatever processor follows.
            logItem.setThreadName(Thread.currentThread().getName());
            logItem.setDate(Calendar.getInstance());
            
            // send the item through the pipeline
            _logItemHandler.write(logItem);
        }  
        catch (LogFlowCommException logFlowCommException)
        {
            // Flow errors always reach the caller, regardless of _throwArchiveExceptions. Only the
            // message is carried over.
            throw (new LogWriterException(logFlowCommException.getMessage()));
        } 
	    catch (LogArchiveException logArchiveException)
	    {
	        // Try to allow the application to handle this exception.
	        if (_throwArchiveExceptions)
                throw (new LogWriterException(logArchiveException.getMessage()));
            
            // Else, just post its message - it's a logging exception.
            System.err.println(logArchiveException.getMessage());
	    } 
	    catch (LogFilteredException filtered)
	    {
            // the item was filtered out; return it to the pool
            LogItemPool.addLogItemToList(logItem);
	    } 
    }//end write()
    
    //! Creates the <i>LogItemFilter</i> object to be used in this logging
    //! framework.
    /*!
    This method determines the type of the filter to be used.
    
    \param prop The contents of the file determining the state
                of the object constructed by this method.
    \param throwExceptions If true, exceptions are to be thrown.
                           Otherwise (i.e. false), exceptions are
                           not thrown.
                           
    \return The <i>LogItemFilter</i> (i.e. or derived)
            object for the filtering capabilities of this framework.    
    */
    private LogItemFilter createFilterObject(final Properties prop, final boolean throwExceptions)
    {
        // The plain filter is the default. It is replaced only when log.filter is exactly
        // "Enhanced", which is case-sensitive.
        LogItemFilter filter = new LogItemFilterImpl(throwExceptions);
        
        // look in the property for the filter property
        String propValue = prop.getProperty("log.filter");
        if ( propValue != null && propValue.equals("Enhanced"))
        {
            // log.baseSev is matched case-insensitively against the level names, so "warning"
            // selects Severity.WARNING. A missing or unknown value falls back to the enhanced
            // filter's own default level.
            String baseSeverityLevel = prop.getProperty("log.baseSev");
            if (baseSeverityLevel != null)
            {
                // Severity.equals(String) compares level names, so this is a name match, not an
                // identity check.
                if (Severity.CRITICAL.equals(baseSeverityLevel.toUpperCase()))
                {
	                filter = new LogItemEnhancedFilterImpl(Severity.CRITICAL, throwExceptions);
	            }
	            else if (Severity.ERROR.equals(baseSeverityLevel.toUpperCase()))
	            {
	                filter = new LogItemEnhancedFilterImpl(Severity.ERROR, throwExceptions);
	            }
	            else if (Severity.WARNING.equals(baseSeverityLevel.toUpperCase()))
                {
   	                filter = new LogItemEnhancedFilterImpl(Severity.WARNING, throwExceptions);
   	            }
   	            else if (Severity.INFORMATION.equals(baseSeverityLevel.toUpperCase()))
                {
   	                filter = new LogItemEnhancedFilterImpl(Severity.INFORMATION, throwExceptions);
   	            }                    
                else
                {
                    filter = new LogItemEnhancedFilterImpl(throwExceptions);
                }
            }
            else
            {
                filter = new LogItemEnhancedFilterImpl(throwExceptions);
            }
        }
        
        return (filter);
    }//createFilterObject()
    
    //! Determines if asynchronous operation of the LogLeaf functions is indicated.
    /*!
    If this flag is not set in the Property file, the framework
    adopts its default (i.e. true).
    
    \param prop The Property file for this logging subsystem.
    
    \return True, if asynchronous operation of the LogLeaf functions
            is indicated.  Otherwise (i.e. false), synchronous operation
            of the LogLeaf functions is indicated.
    */
    private boolean isAsync(final Properties prop)
    {
        // Boolean.valueOf yields true only for "true" in any case. Any other present value, such
        // as "yes", selects synchronous mode. Only an absent key uses _ASYNC_DEFAULT.
        String propValue = prop.getProperty("log.async");
        if (propValue != null)
        {
	        return (Boolean.valueOf(propValue).booleanValue());
        }
        
        return (_ASYNC_DEFAULT);
    }//end isAsync()
    
    //! Parses the flow control property file to set up and maintain the logging chain.
    //! Called from the constructor.
    /*!

    \param prop  The Properties for the file (already open on disk) for
                 conversion into the Properties object.
    \param async Identifies the flow objects to be asynchronous
                 or synchronous.  If true, asynchronous support is requested.
                 Otherwise (i.e. false), synchronous support is requested.
                 
    \exception LogWriterException Unable to add a handler to the flow framework.
    */
    private void parsePropertiesFile(final Properties prop, final boolean async)
    throws LogWriterException
    {
        // logging flags
	    boolean logFlagScreen = false;
	    boolean logFlagFile = false;
	    
	    // The screen leaf is added before the file leaf, so after addFirst the file leaf sits
	    // ahead of it in _tunnelLeafNodes.
	    String propValue = prop.getProperty("log.screen");
	    if (propValue != null)
	    {
	        logFlagScreen = Boolean.valueOf(propValue).booleanValue();
	    }
	    if (logFlagScreen)
	    {
	        // The PrintWriter is built with autoflush, so each println reaches System.out at once.
	        addHandler(new LogStream(new PrintWriter(System.out, true)));
	    }
	    
	    // look in the property for the log file flag
	    propValue = prop.getProperty("log.file");
	    if (propValue != null)
	    {
	        logFlagFile = Boolean.valueOf(propValue).booleanValue();
	    }
	    // A file leaf is built only when log.file is "true" in any case. Otherwise none of the
	    // log.file.* settings are read.
	    if (logFlagFile)
	    {
	        parseLogFileProperties(prop, async);
	    }
	                
	    // look for the log severity
	    propValue = prop.getProperty("log.sev");
	    // An unrecognized value leaves the filter's current level unchanged. This runs before
	    // setLogCategoryFilter in the constructors.
	    if (propValue != null)
	    {
            if (Severity.CRITICAL.equals(propValue.toUpperCase()))
            {
 				setSeverityLevel(Severity.CRITICAL);
            }
			else if (Severity.ERROR.equals(propValue.toUpperCase()))
            {
				setSeverityLevel(Severity.ERROR);
 			}
			else if (Severity.WARNING.equals(propValue.toUpperCase()))
 			{
				setSeverityLevel(Severity.WARNING);
 			}
			else if (Severity.INFORMATION.equals(propValue.toUpperCase()))
 			{
				setSeverityLevel(Severity.INFORMATION);
			}
	    }
	                
	}//end parsePropertiesFile()
    
    //! Parses the flow control property file to set specific <i>LogFile</i> endpoint flow
    //! framework object.
    //! Called from <i>parsePropertiesFile</i>.
    /*!

    \param prop  The Properties for the file (already open on disk) for
                 conversion into the Properties object.
    \param async Identifies the flow objects to be asynchronous
                 or synchronous.  If true, asynchronous support is requested.
                 Otherwise (i.e. false), synchronous support is requested.
                 
    \exception LogWriterException Unable to add a handler to the flow framework.
    */
    private void parseLogFileProperties(final Properties prop, final boolean async)
    throws LogWriterException
    {
        // get maximum log size
        long logSize = 0;
        try
        {
            // A missing or non-numeric size makes Long.parseLong throw, which leaves 0. With 0 or
            // less, MAX_FILE_SIZE is not set below.
            logSize = Long.parseLong(prop.getProperty("log.file.size"));
        }
        catch (Exception e)
        {
            logSize = 0;
        }
        
        // get log append parameter
        boolean append = true;
        try
        {
            append = (Boolean.valueOf(prop.getProperty("log.file.append"))).booleanValue();
        }
        catch (Exception e)
        {
            append = true;
        }
        
        // get truncation percentage
        int truncPer = 0;
        try
        {
            // Same pattern as the size: a missing or bad value gives 0, and TRUNC_PER is left
            // unset. Any non-zero value, including a negative one, is passed on.
            truncPer = Integer.parseInt(prop.getProperty("log.file.truncper"));
        }
        catch (Exception e)
        {
            truncPer = 0;
        }
        
        // get and extract our log file
        String logFileName = Parameter.get("log.fileName", _DEFAULT_LOG_FILE_NAME);    
        
        try
        {
            // Async mode uses LogFile and sync mode LogSyncFile. Both receive the same attributes,
            // so the two branches must be kept in step.
            if (async)
            {
        	    LogFile bisLog = new LogFile(new File(logFileName), append);
        
        	    // set attributes
	            if(truncPer != 0)
	            {
	                bisLog.setAttributes(LogLeafAttr.TRUNC_PER.getAttribute(), String.valueOf(truncPer));
	            }
	            if(logSize > 0)
	            {
	                // Attribute values travel as strings; a size of 1048576 is passed as
	                // "1048576".
	                bisLog.setAttributes(LogLeafAttr.MAX_FILE_SIZE.getAttribute(), String.valueOf(logSize));
	            }  	    
	    
	            addHandler(bisLog);
	        }
	        else    // sync
	        {
	            LogSyncFile bisLog = new LogSyncFile(new File(logFileName), append);
	        
	            // set attributes
	            if(truncPer != 0)
	            {
	                bisLog.setAttributes(LogLeafAttr.TRUNC_PER.getAttribute(), String.valueOf(truncPer));
	            }
	            if(logSize > 0)
	            {
	                bisLog.setAttributes(LogLeafAttr.MAX_FILE_SIZE.getAttribute(), String.valueOf(logSize));
	            }
	        
	            addHandler(bisLog);    
	        }
	    }
	    catch (LogArchiveException lae)
	    {
	        // A LogArchiveException while creating the file leaf is only reported. Construction
	        // then continues with no file endpoint. A LogWriterException from addHandler still
	        // propagates.
	        System.err.println("Failed to add the log to file archive.");
	        System.err.println("File Name: " + logFileName);    
	    }       
 	}//end parseLogFileProperties()
 	
    //! Log tag based information setup method.
    /*!
    This method requires that the <i>_tunnelFilter</i> is set up before
    this method is called.
    
    \param prop The Properties for the file (already open on disk) for 
                conversion into the Properties object.
    */
    private void setLogCategoryFilter(final Properties prop)
    {
        try
        {
            // Needs _tunnelFilter to exist. Every NullPointerException is swallowed, including one
            // raised inside setCatFilter, so category setup can fail without notice.
            _tunnelFilter.setCatFilter(prop);
        }
        catch (NullPointerException npe)
        {
        }
    }//end setLogCategoryFilter()
    
    //! Returns the current logging severity level
    /*!
    \return The current logging severity level.
    */
    public Severity getSeverityLevel()
    {
        try
        {
    	    // Returns null once shutdown() has cleared the filter, so callers must allow for it.
    	    return (_tunnelFilter.getSevFilter());
   	    }
        catch (NullPointerException npe)
		{
		    return (null);
		}
    }//End getSeverityLevel()
    
    //! Sets the logging severity level (upper threshold).
    /*!
    \param severity New severity level.
    */
    public void setSeverityLevel(Severity severity)
    {
        try
        {
	        // Does nothing once shutdown() has cleared the filter.
	        _tunnelFilter.setSevFilter(severity);
	    }
        catch (NullPointerException npe)
		{		    
		}
    }//End setSeverityLevel()
    
    //! Sets the status of the specified category.
    /*!
    \param category The category under consideration.
    \param status The status new state for the category.
    */
    public void setCategoryStatus(String category, LogCatState status)
    {
        try
        {
	        // Does nothing once shutdown() has cleared the filter.
	        _tunnelFilter.setCategoryState(category, status);
	    }
        catch (NullPointerException npe)
		{		    
		}
    }//End setCategoryStatus()
    
    //! Determines whether logging may be performed based upon the current state
    //! of the system.
    /*!
    \param severity The prospective severity of the message to be written.
    \param category The prospective category of the message to be written.
    
    \return True, if logging may be performed based upon the current
            state of the system.  Otherwise (i.e. false), logging of this
            information, based upon the current state of the system, is
            not to be performed.
    */
    public boolean isLoggingEnabled(Severity severity, String category)
    {
        try
        {
   	        // determine whether logging is enabled for the given prospective message
   	        return (_tunnelFilter.isLoggingEnabled(severity, category));
   	    }
        catch (NullPointerException npe)
		{
		    System.err.println("The LogItemFilter object is not accessible.");		    
            // With no filter the answer is true, so callers are not told to skip logging.
            return(true);
		}
    }//End isLoggingEnabled()
    
    //! Returns an enumeration of the filter's categories (filter categories only).
    /*!
    \return An enumeration of the filter's categories (filter categories only).
    */
    public Enumeration enumerateCategories()
    {
        try
        {
	        return (_tunnelFilter.getAllKnownCategories());
	    }
        catch (NullPointerException npe)
		{
		    System.err.println("The LogItemFilter object is not accessible.");		    
            // Returns null after shutdown(), so callers must check before iterating.
            return(null);
		}
    }//End enumerateCategories()
    
    //! Message-ready string information on the categories according to the
    //! current known categories as loaded into the filter.
    /*!
    \return The string of the log categories, or "Categories:{Unknown}"
            when the filter is not accessible.
    */
    public String identifyCategories()
    {
        try
        {
	        return (_tunnelFilter.identifyAllCategories());
	    }
        catch (NullPointerException npe)
		{
		    System.err.println("The LogItemFilter object is not accessible.");		    
		    return ("Categories:{Unknown}");
		}
    }//End identifyCategories()
    
    //! Changes LogFile's attribute for a maximum log file size.
    /*!
    This change is applied to every known leaf node.
    
    \param size The new maximum size of the log.
    
    \exception LogWriterException Exception occurred in LogWriter's setMaximumLogFileSize().
    */
    public void setMaximumLogFileSize(long size)
    throws LogWriterException
    {
    
        // The loop has no explicit end. LinkedList.get throws IndexOutOfBoundsException once the
        // index reaches the size, and that is the normal exit. An empty list exits on the first
        // get. After shutdown() the list is null, and the resulting NullPointerException becomes a
        // LogWriterException.
        try
        {
            // walk the leaf nodes until the index runs past the end
            int nextElem = 0;
            LogLeaf logLeaf = null;
    
            do
            {
                logLeaf = (LogLeaf)_tunnelLeafNodes.get(nextElem++);
    
                try
                {
                    // Every recorded leaf gets the attribute, the screen stream included. How a
                    // leaf treats it is up to that leaf.
                    logLeaf.setAttributes(LogLeafAttr.MAX_FILE_SIZE.getAttribute(), String.valueOf(size));
                }
                catch (LogArchiveException lae)
                {
                    // One leaf's archive failure is printed, and the walk continues with the next
                    // leaf.
                    System.err.println(lae.getMessage());
                }
            }
            while (true);
    	}
        catch (IndexOutOfBoundsException e1)
		{
            return;
   		}
   		catch (Exception e2)
		{
            throw (new LogWriterException("Exception occurred in LogWriter's setMaximumLogFileSize()."));
		}
    }//end setMaximumLogFileSize()
    
    //! Changes LogFile's attribute for the name of the logging file.
    /*!
    This change is applied to every known leaf node.
    
    \param fileName The new name to give to the open log file.
    
    \exception LogWriterException Exception occurred in LogWriter's setLogFileName().
    */
    public void setLogFileName(String fileName)
    throws LogWriterException
    {
    
        try
        {
            // walk the leaf nodes until the index runs past the end
            int nextElem = 0;
            LogLeaf logLeaf = null;
    
            do
            {
                // Same walk as setMaximumLogFileSize. It ends on IndexOutOfBoundsException, and a
                // per-leaf LogArchiveException does not stop it.
                logLeaf = (LogLeaf)_tunnelLeafNodes.get(nextElem++);
    
                try
                {
                    logLeaf.setAttributes(LogLeafAttr.FILE_NAME.getAttribute(), fileName);
                }
                catch (LogArchiveException lae)
                {
                    System.err.println(lae.getMessage());
                }
            }
            while (true);
        }
        catch (IndexOutOfBoundsException e1)
		{
            return;
		}
		catch (Exception e2)
		{
            throw (new LogWriterException("Exception occurred in LogWriter's setLogFileName()."));
		}
    }//end setLogFileName()
    
    //! Erases the current log file.
    /*!
    This change is applied to every known leaf node.
    
    \exception LogWriterException Exception occurred in LogWriter's cleanLog().
    */
    public void cleanLog()
    throws LogWriterException
    {
    
        try
        {
            // walk the leaf nodes until the index runs past the end
            int nextElem = 0;
            LogLeaf logLeaf = null;
    
            do
            {
                logLeaf = (LogLeaf)_tunnelLeafNodes.get(nextElem++);
    
                try
                {
                    // CLEAN_LOG carries no value, hence null.
                    logLeaf.setAttributes(LogLeafAttr.CLEAN_LOG.getAttribute(), null);
                }
                catch (LogArchiveException lae)
                {
                    System.err.println(lae.getMessage());
                }
            }
            while (true);
        }
        catch (IndexOutOfBoundsException e1)
		{
            return;
		}
		catch (Exception e2)
		{
            throw (new LogWriterException("Exception occurred in LogWriter's cleanLog()."));
		}
    }//end cleanLog()
    
    //! To cleanly shutdown this module.
    //! May be called by the application.
    /*!
    This method would best be called by the application prior to
    terminating itself.  May be called by the application (i.e. 'log.shutdown()').
    */
    public void shutdown()
    {
        // The filter is cleared first, so the NullPointerException-guarded accessors become no-ops
        // early. A second call finds _tunnelLeafNodes null and takes the catch path, which still
        // frees the pool.
        synchronized (_sync)
        {
   	        try
   		    {
                // clean up manufactured objects
                _tunnelFilter = null;
                _tunnelLeafNodes.clear();
                _tunnelLeafNodes = null;
                // If cleanup() throws, the catch block finishes dropping the references and frees
                // the pool.
                _logItemHandler.cleanup();
                _logItemHandler = null;
            
                // clean up memory pool
                LogItemPool.freeLogItemList();
    		}
    		catch (Exception e)
    	    {
                // presume a cleanup taking place at runtime shutdown
                _tunnelLeafNodes= null;
   	            _logItemHandler = null;
                LogItemPool.freeLogItemList();
   	        }
   	    } //synchronized
    }//end shutdown()
    
    /*!Used to run internal tests.
    */
    public static void main(String[] args)
    {
        try
        {
            System.out.println("LogWriter.main() has started!");
        
            for (int index = 0; index < 4; index++)
            {
        			log.write("transport", Severity.INFORMATION, "test: " + index, null);
            }            
        }  
        catch (Exception e1)
        {
   		    System.err.println("Exception occurred: " + e1.getMessage());
        }
        finally
        {
            System.out.println("Shutting down the logging subsystem!");
            log.shutdown();
        }
        
        System.out.println("Exiting LogWriter.main()!");
    }//end main()
    
    // constructors

    //! Default method to build an instance of this module.
    /*!
    \param prop The Properties for the file (already open on disk) for
                conversion into the Properties object.
                
    \exception LogWriterException A fatal error occurred while building the default logger.
    \exception NoClassDefFoundError Class not found during run time.
    */
    public LogWriter(final Properties prop)
    throws NoClassDefFoundError, LogWriterException
    {
        // This form never throws archive exceptions. The filter gets false, the processor and
        // multi handler use their no-argument forms, and _throwArchiveExceptions stays false.
        synchronized (_sync)
        {
            try
            {
	            // The mode is decided once here. It selects both the processor and the file leaf
	            // class.
	            boolean async = isAsync(prop);
	            
	            _tunnelLeafNodes = new LinkedList();
	            
	            // the filter object is the entry point of the pipeline
	            _tunnelFilter = createFilterObject(prop, false);
	            // The filter is also the head of the pipeline, so write() enters at the filter and
	            // each add() below chains onto it.
	            _logItemHandler = _tunnelFilter;
	    
	            // create asynch processor and add to pipeline
	            if (async)
	            {
	                // The processor goes in before the multi handler and the endpoints, keeping
	                // the flow order the class depends on.
	                _logItemHandler.add(new LogItemAsync());
	            }
	            else
	            {
	                // create sync processor and add to pipeline
    	            _logItemHandler.add(new LogItemSync());
    	        }
	    
	            // set up the multi handler so items can reach several endpoints
	            _logItemHandler.add(new LogItemMulti());
	            
	            // Runs only after the pipeline is built, because it adds endpoints and sets the
	            // severity on _tunnelFilter.
	            parsePropertiesFile(prop, async);
	                        
	            // category filters are generated from the Properties object
	            setLogCategoryFilter(prop);
	        }
        
            // construction error
            catch (NoClassDefFoundError e)
            {
                // reset state data
                _tunnelFilter = null;
                _tunnelLeafNodes = null;
                _logItemHandler = null;
                
                // Only this error resets the fields before rethrowing. A LogWriterException passes
                // out with no reset.
                throw (e);
            }
        }// end synchronized
    }//end constructor
    
    //! Reconfigurable method to build an instance of this module.
    /*!

    \param prop The Properties for the file (already open on disk) for
                conversion into the Properties object.
    \param throwArchiveExceptions Whether LogWriter.write() is to throw LogWriterExceptions
                to the caller (true) or to print the messages to System.err (false).
                
    \exception LogWriterException A fatal error occurred while building the default logger.
    \exception NoClassDefFoundError Class not found during run time.
    */
    public LogWriter(final Properties prop, final boolean throwArchiveExceptions)
    throws NoClassDefFoundError, LogWriterException
    {
        synchronized (_sync)
        {
            try
            {
                // Set before anything is built. The same flag goes to the filter, the processor
                // and the multi handler.
                _throwArchiveExceptions = throwArchiveExceptions;
                
	            boolean async = isAsync(prop);
	            
	            _tunnelLeafNodes = new LinkedList();
	            
	            // the filter object is the entry point of the pipeline
	            _tunnelFilter = createFilterObject(prop, throwArchiveExceptions);
	            _logItemHandler = _tunnelFilter;
	    
	            // create asynch processor and add to pipeline
	            if (async)
	            {
	                _logItemHandler.add(new LogItemAsync(throwArchiveExceptions));
	            }
	            else
	            {
	                // create sync processor and add to pipeline
	                _logItemHandler.add(new LogItemSync(throwArchiveExceptions));
	            }
	    
	            // set up the multi handler so items can reach several endpoints
	            _logItemHandler.add(new LogItemMulti(throwArchiveExceptions));
	            
	            parsePropertiesFile(prop, async);
	                        
	            // category filters are generated from the Properties object
	            setLogCategoryFilter(prop);                    
            }
        
            // construction error
            catch (NoClassDefFoundError e)
            {
                // reset state data
                _tunnelFilter = null;
                _tunnelLeafNodes = null;
                _logItemHandler = null;
                
                throw (e);
            }
        }// end synchronized
    }//end constructor
}//end LogWriter class
