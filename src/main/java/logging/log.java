package logging;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Writes messages to a log files.
 * <br>Currently supports
 * <ul>
 *   <li>Log file</li>
 *   <li>Severity levels</li>
 *   <li>Categories</li>
 *   <li>Binary and text (serialized) output</li>
 *   <li>Log file rollover on start-up and size.</li>
 * </ul>
 *
 * <P>If there is an exception during initialization, it is reported to <CODE>System.err</CODE>
 * and logging stays disabled.
 * <br>The side-effect of determining logging status is to enable/disable logging.
 */
public class log
   {
      /**
       * Logging status used when the <code>log.flag</code> property is not specified.
       */
      private static final boolean _DEFAULT_LOGGING_ENABLED=false;


      /**
       * Null means logging is off. The operations below call through this field and treat the
       * resulting NullPointerException as "not enabled". Only the static initializer, enable,
       * shutdown and buildDebugSubsystem assign it, and the last three do so under _sync.
       */
      private static LogWriter _logWriter=null;
      /**
       * Guards replacement of _logWriter only. Write, dump and the setters take no lock and read
       * the field once per call.
       */
      private static final Object _sync=new Object();

      /**
       * Runs once, at class load. If log.flag is absent or not "true", the writer stays null.
       * enable() can still bind one later, because it does not consult log.flag.
       */
      static
         {
            try
               {
                  // Initialize the logging subsystem.
                  Properties properties=getSystemAndOrLogProperties();

                  if (determineLoggingStatus(properties)==true)
                     {
                        // A LogWriterException or NoClassDefFoundError here is caught below, so
                        // logging stays off and class initialization still succeeds.
                        _logWriter=new LogWriter(properties);
                                               // Side-effect of giving reference
                                               // to the static object is to enable logging.
                     }
               } // try
            catch (NoClassDefFoundError ncdfe)
               {
                  // Failure to build the logging object
                  // disables logging.

                  _logWriter=null; // Turn off logging.
                  System.err.println("NoClassDefFoundError caught in initialization.");

                  // Nothing more to do, proceed.
               }
            catch (LogWriterException lwe)
               {
                  // Failure to build the logging object
                  // disables logging.

                  _logWriter=null; // Turn off any subsequent writes to log file.
                  System.err.println(lwe.getMessage());

                  // Nothing more to do, proceed.
               }
            catch (Exception e)
               {
                  // Failure to build the logging object
                  // disables logging.

                  System.err.println("Exception caught in the logging static initializer.");

                  // Nothing more to do, proceed.
               }
         } // static class initializer

      // Construction
      //    None. All methods are static.

      // Initialization


      /**
       * Resolves the file used to obtain the system and log properties.
       *
       * @return    <code>Properties</code> Has either all the system properties only,
       *            assuming there is no log property in file, or all the system properties
       *            and log properties
       */
      private static Properties getSystemAndOrLogProperties()
         {
            final String _DEFAULT_LOG_FILE_NAME="log.properties";

            Properties properties;

            String property_log_file=_DEFAULT_LOG_FILE_NAME;

            try
               {
                  // The system property log.properties names the classpath resource to load, e.g.
                  // -Dlog.properties=debuglog.properties. Without it, the resource log.properties
                  // is used.
                  property_log_file = System.getProperty("log.properties",_DEFAULT_LOG_FILE_NAME);

                  // System properties become defaults, so getProperty falls back to them, while
                  // entries loaded from the file take precedence. If a security manager refuses
                  // access, only the file entries remain.
                  properties=new Properties(System.getProperties());
               } // try
            catch (SecurityException se)
               {
                  // The system properties are not accessible.
                  properties=new Properties();
               }

            try
               {
                  // getSystemResourceAsStream returns null for a missing resource and load then
                  // throws. The catch reports it, and the caller still gets the system properties
                  // alone. The resource is resolved through the system class loader.
                  properties.load(ClassLoader.getSystemResourceAsStream(property_log_file));
               } // try
            catch (Exception e)
               {
                  System.err.println("Exception caught in getSystemAndOrLogProperties().");
               }

            return properties;

         } // getSystemAndOrLogProperties


      /**
       * Determines if logging is enabled.
       * <br>This is based on existance of a property in the properties parameter.
       *
       * @param properties Name/Value pair properties whose values are used for
       *                   configuring the log subsystem.
       *
       * @return           True (logging enabled);  False, otherwise.
       */
      private static boolean determineLoggingStatus(Properties properties)
         {
            boolean loggingEnabled=_DEFAULT_LOGGING_ENABLED;

            String value=properties.getProperty("log.flag");

            if (value!=null)
               {
                  // Boolean.valueOf is true only for "true" in any case. Any other value, e.g.
                  // "yes" or "1", disables logging. log.flag may also come from a system property
                  // through the defaults.
                  loggingEnabled=Boolean.valueOf(value).booleanValue();
               } // if

            return loggingEnabled;
         } // determineLoggingStatus(Properties)


      /**
       * Bind to the logging subsystem, if it is not bound yet.
       * <br>After a <code>NoClassDefFoundError</code> or <code>LogWriterException</code>,
       * the <code>logWriter</code> is null.
       *
       * @return      True, if logging is enabled;  False, otherwise.
       */
      public static boolean enable()
         {
            // Stays true when a writer is already bound; an existing writer is never rebuilt here.
            boolean retval=true;

            synchronized(_sync)
               {
                  try
                     {
                        if (_logWriter==null)
                           {
                              Properties properties=getSystemAndOrLogProperties();

                              _logWriter=new LogWriter(properties);
                           }
                     } // try
                  catch (NoClassDefFoundError ncdfe)
                     {
                        // Failure to build the logging object
                        // disables logging.

                        _logWriter=null; // Turn off logging.
                        System.err.println("NoClassDefFoundError caught in log.enable().");
                        retval=false;

                        // Nothing more to do, proceed.
                     }
                  catch (LogWriterException lwe)
                     {
                        _logWriter=null; // Turn off logging as long as initial
                                           // build fails. Not good but what can
                                           // we do.
                        System.err.println(lwe.getMessage());
                        retval=false;
                        // Proceed ... nothing more to to.
                     }
                  catch (Exception e)
                     {
                        // The field is assigned only after construction succeeds, so it is still
                        // null here.
                        System.err.println("Exception caught in log.enable().");
                        retval=false;
                     }
               }

            return retval;
         } // enable


      /**
       * Disables logging at higher level of abstraction if it is enabled.
       *
       */
      public static boolean disable()
         {
            // Identical to shutdown(); enable() is needed to log again.
            return shutdown();
         }


      // Operations

      /**
       * Write to the log file.
       * <p><br>Writes only if logging is enabled.
       * <br>Warning: Do not make synchronous!  Force application objects to protect
       * their iteration on the object's array.
       * <br>Convenience message with binary data set to null.
       *
       * @param  category       Arbitrary string used for categorizing data.
       * @param  severity       Log message severity.
       * @param  message        Text message.
       *
       * @return                True (when message written successfully).
       *                        False, otherwise.
       */
      public static boolean write(String category,Severity severity,Object message)
         {
           boolean fully_written=true;
           try
             {
               // Any NullPointerException, including one raised inside the writer, is reported as
               // "not written" with no message. Because there is no lock, a call that read the
               // field before shutdown() cleared it still reaches the old writer.
               _logWriter.write(category,severity,message,null);
             }
           catch(NullPointerException ne)
             {
               // logWriter not defined; the input is ignored.
               fully_written=false;
             }
           catch(LogWriterException lwe)
             {
               // Log file is full or some other error
               System.err.println(lwe.getMessage());
               fully_written=false;
             }
           catch (Exception e)
             {
               System.err.println("Exception caught in log.write().");
               fully_written=false;
             }

           return fully_written;
         }


      /**
       * Write to the log file.
       * Writes only if logging is enabled.
       * <br>Warning: Do not make synchronous!  Force application objects to protect
       * their iteration on the object's array.
       *
       * @param  category       Arbitrary string used for categorizing data.
       * @param  severity       Log message severity.
       * @param  message        Text message.
       * @param  binaryData     Binary data destined to be logged.
       *
       * @return                True (when message written successfully).
       *                        False, otherwise.
       */
      public static boolean write(String category,Severity severity,Object message,Object binaryData)
         {
           boolean fully_written=true;
           try
             {
               // Same outcome rules as the three-argument write. binaryData is passed through
               // unchanged and may be null.
               _logWriter.write(category,severity,message,binaryData);
             }
           catch(NullPointerException ne)
             {
               // logWriter not defined; the input is ignored.
               fully_written=false;
             }
           catch(LogWriterException lwe)
             {
               // Log file is full or some other error
               System.err.println(lwe.getMessage());
               fully_written=false;
             }
           catch (Exception e)
             {
               System.err.println("Exception caught in log.write().");
               fully_written=false;
             }

           return fully_written;
         }


      /**
       * Serialize a dump of the Throwable <code>e</code> to log file.
       * Save the serialzied representation to log file.
       * <br>Writes only if logging is enabled.
       * <br>Warning: Do not make synchronous!  Force application objects to protect
       * their iteration on the object's array.
       *
       * @param  category       Arbitrary string used for categorizing data.
       * @param  severity       Log message severity.
       * @param  message        Text message.
       * @param  e              Throwable exception or error written to log file.
       *
       * @return                True (when message written successfully).
       *                        False, otherwise.
       */
      public static boolean dump(String category,Severity severity,Object message,Throwable e)
         {
           boolean fully_written=true;
           try
             {
               // The Throwable travels in the binary-data argument of the same writer call that
               // write uses.
               _logWriter.write(category,severity,message,e);
             }
           catch(NullPointerException ne)
             {
               // logWriter not defined; the input is ignored.
               fully_written=false;
             }
           catch(LogWriterException lwe)
             {
               // Log file is full or some other error
               System.err.println(lwe.getMessage());
               fully_written=false;
             }
           catch (Exception ee)
             {
               System.err.println("Exception caught in log.write().");
               fully_written=false;
             }

           return fully_written;

         } // dump


      /**
       * Specifies if logging is enabled.
       *
       * @return   True ( not null ),  False, otherwise.
       */
      public static boolean isLoggingEnabled()
         {
            boolean _isLoggingEnabled=false;

            try
               {
                  // Called only as a probe: a null writer throws here. Any other exception also
                  // leaves the result false.
                  _logWriter.getSeverityLevel(); // Fill result if we get here.
                  _isLoggingEnabled=true;
               } // try
            catch(NullPointerException npe)
               {
                  // log file not defined or already shutdown
                  _isLoggingEnabled=false;
                  // proceed
               }
            catch(Exception e)
               {
                  // proceed
               }

            return _isLoggingEnabled;
         }


      /**
       * Based on current severity and category, specifies if logging is enabled.
       *
       * @param    severity
       * @param    category
       *
       * @return   True (logging enabled at current severity and category),  False, otherwise.
       *
       */
      public static boolean isLoggingEnabled(Severity severity,String category)
         {
            boolean _isLoggingEnabled=false;

            try
               {
                  // Null writer, or any exception from the writer, yields false.
                  _isLoggingEnabled=_logWriter.isLoggingEnabled(severity,category);
               } // try
            catch(NullPointerException npe)
               {
                  // log file not defined or already shutdown
                  _isLoggingEnabled=false;
               }
            catch(Exception e)
               {
                  System.err.println("Exception caught in log.isLoggingEnabled().");
               }

            return _isLoggingEnabled;
         }


      /**
       * Reports current severity level.
       *
       * @return  Severity The current severity level; null when the log file is
       *                   uninitialized or no longer available.
       */
      public static Severity currentSeverityLevel()
         {
            Severity severity=null;

            try
               {
                  // Stays null when the writer is unbound or throws.
                  severity=_logWriter.getSeverityLevel();
               } // try
            catch(NullPointerException npe)
               {
                  // log file not defined or already shutdown
                  // proceed ... nothing left to do.
               }
            catch(Exception e)
               {
                  System.err.println("Exception caught in log.currentSeverityLevel().");
               }

            return severity;
         }


      /**
       * Set severity level for all categories.
       *
       * @param severity   Severity level to be used as a filter for all categories.
       *
       * @return           True (Settings was accepted),  False, otherwise.
       *
       */
      public static boolean setSeverityLevel(Severity severity)
         {
            boolean level_set=true;

            try
               {
                  _logWriter.setSeverityLevel(severity);
               } // try
            catch(NullPointerException npe)
               {
                  // log file not defined
                  level_set=false;
               }
            catch(Exception e)
               {
                  System.err.println("Exception caught in log.setSeverityLevel().");
                  level_set=false;
               }

            return level_set;
         }


      /**
       * Set category enablement to ignore or accept.
       *
       * @param category         String is used to specify category enablement.
       * @param catState         <i>Desired</i> state of the category.
       *
       * @return                 True (when state was accepted),  False, otherwise.
       */
      public static boolean setCategoryStatus(String category,LogCatState catState)
         {
            boolean catState_set=true;

            try
               {
                  _logWriter.setCategoryStatus(category,catState);
               } // try
            catch(NullPointerException npe)
               {
                  // log file not defined
                  catState_set=false;
               }
            catch(Exception e)
               {
                  System.err.println("Exception caught in log.setCategoryStatus().");
                  catState_set=false;
               }

            return catState_set;
         }


      /**
       * Concatenate the list of categories into a String and return the String.
       *
       * @return   String identifying the categories in string.
       */
      public static String identifyCategories()
         {
            // The prefix is always present, so disabled logging yields "Categories:{Unknown}".
            StringBuffer stringBuffer=new StringBuffer("Categories:");

            try
               {
                  stringBuffer.append(_logWriter.identifyCategories());
               } // try
            catch(NullPointerException npe)
               {
                  // log file not defined
                  stringBuffer.append("{Unknown}");
               }
            catch(Exception e)
               {
                  System.err.println("Exception caught in log.identifyCategories().");
                  stringBuffer.append("{Unknown}");
               }

            return stringBuffer.toString();
         }


      /**
       * Return the Enumerated categories.
       *
       * @return  The categories in an Enumeration. If the categories cannot be enumerated, then this
       *          method returns null.
       */
      public static Enumeration enumerateCategories()
        {
          Enumeration categories=null;

          try
            {
              // Null when logging is off or the writer throws.
              categories=_logWriter.enumerateCategories();
            } // try
          catch(NullPointerException npe)
            {
              // leave categories set to null.
            }
          catch(Exception e)
            {
              System.err.println("Exception caught in log.enumerateCategories().");
            }

          return categories;
        }

      /**
       * Return the Enumerated categories and their description as found in the properties file.<br>
       * The description is read from the property<br>
       * _log.cat.[category string].desc = [the description of the category], optional.<br>
       *
       * @return  The categories in an Enumeration of category string, status and definition.
       *          If the categories cannot be enumerated, then this method returns null.
       */
      public static Enumeration enumerateCategoriesWithDesc()
        {
          final String LOG_CAT_PREFIX="log.cat.";
          Enumeration categories=null;
          String category;
          Object status;
          String definition;

          try
            {
              Vector catlist = new Vector();
              // Expects the writer's enumeration to alternate category name and status. The result
              // is flat triples: name, status, description.
              Enumeration catenum=_logWriter.enumerateCategories();
              // The properties file is re-read on every call.
              Properties properties=getSystemAndOrLogProperties();

              while(catenum.hasMoreElements())
                {
                  category=(String)catenum.nextElement();
                  status=catenum.nextElement();
                  // Category "net" reads "_log.cat.net.desc". The description is null when that
                  // property is absent.
                  definition =properties.getProperty("_" + LOG_CAT_PREFIX + category + ".desc");

                  catlist.add(category);
                  catlist.add(status);
                  catlist.add(definition);
                }

              categories=catlist.elements();
            } // try
          catch(NullPointerException npe)
            {
              // leave categories set to null.
            }
          catch(Exception e)
            {
              System.err.println("Exception caught in log.enumerateCategories().");
            }

          return categories;
        }


      /**
       * Sets the maximum size of the logging file before rolling over.
       *
       * @param bytes  Size of the logging file (in bytes?).
       *
       * @return       True (setting accepted),  False, otherwise.
       *
       */
      public static boolean setMaximumLogFileSize(long bytes)
         {
            boolean maxLogfileSizeSet=true;

            try
               {

                  // Validation of the size belongs to the writer. A LogWriterException is printed
                  // and reported as false.
                  _logWriter.setMaximumLogFileSize(bytes);
               } // try
            catch(NullPointerException npe)
               {
                  // log file not defined
                  maxLogfileSizeSet=false;
               }
            catch(LogWriterException lwe)
               {
                  System.err.println(lwe.getMessage());
                  maxLogfileSizeSet=false;
               }
            catch(Exception e)
               {
                  System.err.println("Exception caught in log.setMaximumLogFileSize().");
                  maxLogfileSizeSet=false;
               }

            return maxLogfileSizeSet;
         }


      /**
       * Set the logging file name.
       *
       * @param fileName  A <code>String</code> argument defines the log file name
       *
       * @return          True, if log file name is successfully set;
       *                  False, otherswise.
       *
       */

      public static boolean setLogFileName(String fileName)
         {
           boolean log_file_name_set=true;
           try
             {
               // Any rejection by the writer is printed and reported as false.
               _logWriter.setLogFileName(fileName);
             } // try
           catch(NullPointerException npe)
             {
               // log file not defined
               log_file_name_set=false;
             }
           catch(LogWriterException lwe)
             {
               System.err.println(lwe.getMessage());
               log_file_name_set=false;
             }
           catch (Exception e)
             {
               System.err.println("Exception caught in log.setLogFileName().");
               log_file_name_set=false;
             } // catch

           return log_file_name_set;
         }


      /**
       * Truncate old log file.
       *
       *
       * @return   True (rollover successful),  False, otherwise.
       *
       */
      public static boolean cleanLog()
         {
            boolean logfileRolledover=true;

            try
               {
                  _logWriter.cleanLog();
               } // try
            catch(NullPointerException npe)
               {
                  // log file not defined
                  logfileRolledover=false;
               }
            catch(LogWriterException lwe)
               {
                  System.err.println(lwe.getMessage());
                  logfileRolledover=false;
               }
            catch(Exception e)
               {
                  System.err.println("Exception caught in log.cleanLog().");
                  logfileRolledover=false;
               }

            return logfileRolledover;
         }


      /**
       * Shuts down the Logging Writer.
       * <br> After <code>shutdown()</code>, <code>enable</code>
       * must be used, if <code>logging</code> is desired.
       *
       * @return        True, if shutdown was successful or logging was not enabled.
       *                False, otherwise.
       */
      public static boolean shutdown()
         {
            boolean shutdown;

            synchronized(_sync)
               {
                  // The field is cleared before the old writer is shut down. Calls that start
                  // after this point see logging disabled, even if the shutdown below fails.
                  LogWriter logWriter = _logWriter;

                  _logWriter=null; // Make subsequent calls ignore the
                                   // log subsystem while the old one
                                   // is shut down.

                  try
                     {
                        logWriter.shutdown(); // Use old reference to shut down.

                        shutdown=true;
                     } // try
                  catch(java.lang.NullPointerException npe)
                     {
                        // No writer was bound, which counts as success, so repeated shutdown calls
                        // return true.
                        shutdown=true; // Logging was not enabled; nothing to shut down.
                     }
                  catch(Exception e)
                     {
                        System.err.println("Exception caught in log.shutdown().");
                        shutdown=false;
                     }
               }

            return shutdown;
         }


      /**
       * Creates a logging subsystem that may be modified under its own
       * control.
       * <br>Note: This operation is not advisable except for debugging the
       * library.
       *
       * @return         True (Sub-system is accepted),  False, otherwise.
       *
       */
      public static boolean buildDebugSubsystem()
         {
            boolean debuggingSubsystemBuilt=true;

            synchronized(_sync)
               {
                  try
                     {
                        Properties properties=getSystemAndOrLogProperties();

                        // Unlike enable(), this builds a new writer even when one is already
                        // bound.
                        _logWriter=new LogWriter(properties,true);
                     } // try
                  catch (NoClassDefFoundError ncdfe)
                     {
                        // Failure to build the logging object disables logging.
                        _logWriter=null; // Turn off logging.
                        System.err.println("NoClassDefFoundError caught in log.buildDebugSubsystem().");
                        debuggingSubsystemBuilt=false;
                     }
                  catch(LogWriterException lwe)
                     {
                        _logWriter=null; // Turn off logging as long as initial
                                           // build fails. Not good but what can
                                           // we do.
                        System.err.println(lwe.getMessage());
                        debuggingSubsystemBuilt=false;
                     }
                  catch(Exception e)
                     {
                        // On exceptions other than the two above, _logWriter keeps whatever it
                        // held before.
                        System.err.println("Exception caught in log.buildDebugSubsystem().");
                        debuggingSubsystemBuilt=false;
                     }

               }

            return debuggingSubsystemBuilt;

         } // buildDebugSubsystem



   } // class log
