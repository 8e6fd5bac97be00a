package logging;

import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.Calendar;

import util.Format;

/**
 * An archive that writes logging data to a log file.
 * <p>
 * 
 */
class LogFile extends LogLeafImpl {
   // *************
   // private constants
   // *************
   private static final long _DEFAULT_MAX_LOG_SIZE =
      10L;

   /**
    * MAX_FILE_SIZE values are in units of 1,024,000 bytes (see setAttributes). Values below one
    * unit are ignored.
    */
   private static final long _DEFAULT_MIN_LOG_SIZE =
      1L;

   /**
    * This is a relative name, so it resolves against the working directory, not the log file's
    * folder.
    */
   private static final String _DEFAULT_TMP_FILE =
      "MSlog.tmp";
   /**
    * The truncation marker is placed at this percentage of the old size plus the new entry. Data
    * after the marker is what survives.
    */
   private static final int _DEFAULT_TRUNCATION_PERCENTAGE =
      50;
   /**
    * TRUNC_PER values below 25 are ignored. Values above 100 are capped at 100.
    */
   private static final int _DEFAULT_MIN_TRUNCATION_PERCENTAGE =
      25;

   // *************
   // private variables
   // *************
   private File _logFile; // Determines the target location of the
                          // outputstream.
   private long _maxLogSize =
      10 * (long)1024 * (long)10 * (long)100; // Determines maximum size of the
                                              // log
                                              // file.
   private long _truncPer =
      _DEFAULT_TRUNCATION_PERCENTAGE; // The percentage of the old file to keep
                                      // when truncating.
   private final Object _sync = new Object(); // Method locking object.


   // "printLogHeader()" method
   // Prints a header so the user knows that logging just began. The boolean 
   // argument is used to determine if the output should be appended to the 
   // end of the log.
   private void printLogHeader(boolean append)
         throws IOException {
      
      // If the user wants to append, but the file is too large, then re-create
      // the log file.
      if (_logFile.length() > _maxLogSize) {
         // A file already over the limit is overwritten, so logging never starts out over the
         // limit.
         append = false;
      }
      
      // FileWriter creates the file if it is missing. The append flag decides whether existing
      // entries survive.
      PrintWriter printer =
         new PrintWriter(new BufferedWriter(new FileWriter(_logFile.toString(),
                                                           append)));

      printer
            .println("--------------------------------------------------------");
      printer
            .println("--------------------------------------------------------");
      printer.println((new StringBuffer("Granite Logging Started: ")).append(
            Calendar.getInstance().getTime().toString()).toString());
      printer
            .println("--------------------------------------------------------");
      // Closing flushes the buffered header. Without it the header may never reach the file.
      printer.close();
   }


   // "truncateFileAndLog()" method
   // Truncates the current file and automatically logs the message. The
   // provided data is the complete, already formatted log entry.
   private void truncateFileAndLog(String data)
         throws IOException {

      PrintWriter writer = null;
      RandomAccessFile reader = null;
      // Keeps the name so the log can be recreated under it after the rename moves the data aside.
      String logFileName = _logFile.toString();
      
      // Rename the current log file to the temporary file.
      File renamedLogFile = new File(_DEFAULT_TMP_FILE);
      
      // If not successful, try to delete the previous tmp file and then try to 
      // rename the log one more time.
      if (!_logFile.renameTo(renamedLogFile)) {
         // A leftover temporary file can make renameTo fail on some platforms, so it is removed
         // before the second try.
         renamedLogFile.delete();
         if (!_logFile.renameTo(renamedLogFile)) {
            throw new IOException("Unable to rename the log file.");
         }
      }
      
      try {   
         // Open a reader to collect the current data.
         reader = new RandomAccessFile(renamedLogFile.toString(), "rw");
         
         // Skip the next four reads to ignore the header.
         reader.readLine();
         // The four reads match the four lines printLogHeader writes, so the copy starts after
         // that header.
         reader.readLine();
         reader.readLine();
         reader.readLine();
         
         // Find the start of the next line after the percentage mark.
   
           // Calculate the location of the percentage decrease.  Notice that
         // the new size includes the original data that will be truncated and
         // the data that will be appended to the log.
         float temp = (float)_truncPer / (float)100; 
         // Example: an old file of 10,240,000 bytes, a 500-character entry and 50% give a marker
         // at 5,120,250. If the header already reaches past the marker, copying starts right after
         // the header.
         long truncationMarker =
            (long) ((renamedLogFile.length() + data.length()) * temp);
      
         // If the current marker is too small, read the data to the
         // truncation marker.  Otherwise, the size is too large as is.
         if (reader.getFilePointer() < truncationMarker) {
   
            // Move to the truncation marker, and find the next whole line.
            reader.seek(truncationMarker);
            // Skips the rest of the partial line at the marker so the copy begins on a line
            // boundary.
            reader.readLine();
         } 
      }catch (IOException ioex) {
         // Close the reader and delete the tmp file.
         reader.close();
         renamedLogFile.delete();    
         
         // Point back to the original log file name.
         _logFile = new File(logFileName);
         throw new IOException("Unable to truncate the log file.");
      }
      
      // Create the truncated file and copy the old data to it.
      try {            
         // Passing false creates a fresh file under the original name.
         writer =
            new PrintWriter(new BufferedWriter(new FileWriter(logFileName, 
                                                              false)));
        
         // Write header information.
         writer
               .println("--------------------------------------------------------");
         writer
               .println("--------------------------------------------------------");
         writer.println((new StringBuffer("Granite Logging Continued: ")).append(
               Calendar.getInstance().getTime().toString()).toString());
         writer
               .println("--------------------------------------------------------");             
         // This line marks where older entries were cut away.
         writer.println("...");      
         writer
               .println("--------------------------------------------------------");
        
         // Copy the old data.
           
         // Collect the bytes in a buffer.
         String oldData = null;
         // Chunks are decoded with the platform default charset.
         byte[] buffer = new byte[1024];
         // Reading continues from wherever the header skip or the seek left the pointer.
         int numBytesRead = reader.read(buffer);
          
         // Dump the data in a loop.
         while (-1 != numBytesRead) {
            oldData = new String(buffer, 0, numBytesRead);
            writer.print(oldData);
           
            numBytesRead = reader.read(buffer);
         }
      
         // Print the new data.
         writer.print(data);
        
      }catch (IOException ioex) {
         throw new IOException("Unable to truncate the log file.");
      } finally {
         // Close the writer and reader and delete the tmp file.
         writer.close();
         reader.close();
         // Runs on both success and failure, so the temporary file never outlives this call.
         renamedLogFile.delete();    
         
         // Point back to the original log file name.
         _logFile = new File(logFileName);
      }
   }

   // "write(LogItem)" method 
   // Writes a LogItem to the log file.
   public void write(LogItem item) throws LogArchiveException {
      // Lock the process from the time we check to see if the file is too big
      // until we make the append call. This will prevent anyone from
      // re-instantiating the log file between these steps.
      synchronized(_sync) {
   
         // If there is enough to room, write the data to the log.  Otherwise,
         // trunace the log and write the data.
         try {
   
            // A file exactly at the limit counts as full. A missing file has length 0, so the
            // append below recreates it.
            if (_maxLogSize > _logFile.length()) {
   
               PrintWriter printer;
               // The writer is opened and closed per entry, so the next length check sees the
               // current size.
               printer =
                  new PrintWriter(new BufferedWriter(new FileWriter(_logFile
                                                                          .toString(),
                                                                    true)));
   
               // Print the current item's data.
               printer
                     .println("--------------------------------------------------------");
               printer.println((new StringBuffer("Time:         "))
                     .append(item.getDate())
                     .toString());
               printer.println((new StringBuffer("Thread Name:  "))
                     .append(item.getThreadName())
                     .toString());
               printer.println((new StringBuffer("Category:     "))
                     .append(item.getCategory())
                     .toString());
               printer.println((new StringBuffer("Severity:     "))
                     .append(item.getSeverity().getLevelString())
                     .toString());
               // The label carries its own padding ("Message:      " by default), so it is joined
               // to the message with no separator.
               printer.println(new StringBuffer(item.getLabel()).append(
                     item.getMessage().toString()).toString());
   
               // If a serializable object exists, print it. It could be a a byte
               // array, throwable object, or something else.
               Object obj = item.getSerializableObject();
   
               if (null != obj) {
                  printer.println("Serializable Object:");
                  if (obj instanceof byte[]) {
                     printer.println(Format.byteArrayToString((byte[])obj));
                  } else if (obj instanceof Throwable) {
                     // The stack trace is captured as text so it can be written like any other
                     // field.
                     StringWriter errorWriter = new StringWriter();
                     PrintWriter error = new PrintWriter(errorWriter);
   
                     try {
                        ((Throwable)obj).printStackTrace(error);
                     } catch (NullPointerException nex) {
                        throw new LogArchiveException(
                              "Unable to get the stack trace of the throwable object.");
                     }
   
                     printer.println(errorWriter.toString());
                  } else {
                     printer.println(obj.toString());
                  }
               }
   
               // Add some closing information.
               printer
                     .println("--------------------------------------------------------");
               printer.println();
   
               // Close the writer.
               printer.close();
   
            } else {      
               // The entry is built in memory first, because truncateFileAndLog needs its length
               // to place the marker and writes it after the copied data.
               CharArrayWriter maxWriter = new CharArrayWriter();
               BufferedWriter maxBuffer = new BufferedWriter(maxWriter);
               
               // Create the log entry with vital info.
               maxBuffer
                     .write("--------------------------------------------------------");
               maxBuffer.newLine();
               maxBuffer.write(((new StringBuffer("Time:         "))
                     .append(item.getDate())
                     .toString()));
               maxBuffer.newLine();
               maxBuffer.write(((new StringBuffer("Thread Name:  "))
                     .append(item.getThreadName())
                     .toString()));
               maxBuffer.newLine();
               maxBuffer.write(((new StringBuffer("Category:     "))
                     .append(item.getCategory())
                     .toString()));
               maxBuffer.newLine();
               maxBuffer.write(((new StringBuffer("Severity:     "))
                     .append(item.getSeverity().getLevelString())
                     .toString()));
               maxBuffer.newLine();
               maxBuffer.write(((new StringBuffer(item.getLabel()))
                     .append(item.getMessage().toString()))
                     .toString());
               maxBuffer.newLine();
   
               // If a serializable object exists, print it. It could be a byte
               // array, throwable object, or something else.
               Object obj = item.getSerializableObject();
   
               if (null != obj) {
   
                  // Add the message and type of object.
                  maxBuffer.write("Serializable Object:");
                  maxBuffer.newLine();
   
                  if (obj instanceof byte[]) {
                     maxBuffer.write(Format.byteArrayToString((byte[])obj));
   
                  } else if (obj instanceof Throwable) {
                     StringWriter errorWriter = new StringWriter();
                     PrintWriter error = new PrintWriter(errorWriter);
   
                     try {
                        ((Throwable)obj).printStackTrace(error);
                     } catch (NullPointerException nex) {
                        throw new LogArchiveException(
                              "Unable to get the stack trace of the throwable object.");
                     }
   
                     maxBuffer.write(errorWriter.toString());
   
                  } else {
                     maxBuffer.write(obj.toString());
                  }
   
                  maxBuffer.newLine();
               }
   
               // Add some closing information.
               maxBuffer
                     .write("--------------------------------------------------------");
               maxBuffer.newLine();
               maxBuffer.newLine();
              
               // Finish writing the data.
               maxBuffer.flush();
                          
               // Truncate the current file and write the data.
               truncateFileAndLog(maxWriter.toString());
            }
         } catch (SecurityException secex) {
            throw new LogArchiveException("Unable to write to the log file.");
         } catch (IOException ioex) {
            throw new LogArchiveException((new StringBuffer("IOException: "))
                  .append(ioex.getMessage()).toString());
         } catch (Exception ex) {
            // A LogArchiveException raised inside the try also lands here and is rethrown with an
            // "Exception: " prefix.
            throw new LogArchiveException((new StringBuffer("Exception: "))
                  .append(ex.getMessage()).toString());
          }
      }
   }

   // "cleanup()" method
   // Cleans up the log file before it is discarded.
   public void cleanup()
         throws LogArchiveException {

      synchronized(_sync) {
         try {
            PrintWriter logWriter;
            // Append mode keeps existing entries. The file is created if it is missing.
            logWriter =
               new PrintWriter(new BufferedWriter(new FileWriter(_logFile
                     .toString(), true)));
            logWriter.flush();
            logWriter.close();
         } catch (Exception ex) {
            throw new LogArchiveException(
                  "Unable to cleanup the LogFile archive.");
         }
      }
   }

   // "setAttributes(String, String)" method
   // Set the LogFile attributes (i.e. Max log size, name, other attributes).
   public void setAttributes(String key, String value)
         throws LogArchiveException {
      // Unknown keys are ignored without error.
      if (LogLeafAttr.MAX_FILE_SIZE.equals(key)) {
         synchronized(_sync) {
   
            long tempSize = 0;
   
            try {
               // Unparsable input becomes 0, which is below the minimum and so leaves the size
               // unchanged.
               tempSize = Long.parseLong(value);
            } catch (Exception ex) {
               tempSize = 0;
            }
   
            // Make sure the new size is not smaller than the minimum required
            // file size.
            if (tempSize >= _DEFAULT_MIN_LOG_SIZE) {
               // Example: a value of 5 gives 5 * 10 * 1024 * 100 = 5,120,000 bytes.
               _maxLogSize = tempSize * 10 * (long)1024 * (long)100;
            }
         }
      } else if (LogLeafAttr.FILE_NAME.equals(key)) {
         synchronized(_sync) {
   
            // The old file is deleted before switching, so its entries are not carried over. A
            // failed delete only prints a warning.
            if (!_logFile.delete()) {
               System.err.println("Unable to delete the old log file.");
            }
   
            _logFile = new File(value);
   
            // Create and print the log header information.
            try {
               printLogHeader(false);
            } catch (Exception ex) {
               throw new LogArchiveException(
                     "Unable to print the log file header.");
            }
   
         }
      } else if (LogLeafAttr.CLEAN_LOG.equals(key)) {
         synchronized(_sync) {
            // Create and print the new log header information.
            try {
               // Rewriting the header without append empties the current log.
               printLogHeader(false);
            } catch (Exception ex) {
               throw new LogArchiveException(
                     "Unable to print the log file header.");
            }
         }
      } else if (LogLeafAttr.TRUNC_PER.equals(key)) {
         synchronized(_sync) {
   
            long tempVal = 0;
   
            try {
               // Unparsable input becomes 0, which is below the minimum and leaves the percentage
               // unchanged.
               tempVal = Integer.parseInt(value);
            } catch (Exception ex) {
               tempVal = 0;
            }
   
            // If the new number is greater than 100, cap it at 100. If it is
            // smaller than the permitted percentage, keep the current value.
            if (tempVal > 100) {
               tempVal = 100;
            }
   
            // Make sure the new percentage is at least one-fourth.
            if (tempVal >= _DEFAULT_MIN_TRUNCATION_PERCENTAGE) {
               _truncPer = tempVal;
            }
         }
      }
   }

   // "LogFile(File, boolean)" method
   // constructor
   // Create the filewriter and print the log header information.
   public LogFile(File logFile, boolean append)
         throws LogArchiveException {

      _logFile = logFile;

      // Create and print the log header information.
      synchronized(_sync) {
         try {
            // Existing entries are kept only if append is true and the file is not already over
            // the limit.
            printLogHeader(append);
         } catch (Exception ex) {
            throw new LogArchiveException(
                  "Unable to print the log file header.");
         }
      }
   }
}
