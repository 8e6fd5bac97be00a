/*
 * Appends each log item as a dashed text block to a file and keeps the file near a maximum size.
 * Once the file has reached that size, the next entry is built in memory and the file is renamed
 * to a temporary copy. The newer part of that copy is written back under a "continued" header, and
 * then the entry is added. setAttributes changes the size limit, the truncation share or the file,
 * or restarts the file with a fresh header; every write and attribute change runs under one lock,
 * and the constructor writes the opening header.
 */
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

class LogSyncFile extends LogLeafImpl {
   /**
    * Default cap of 102,400,000 bytes.
    */
   private static final long _DEFAULT_MAX_LOG_SIZE = 100 * 1024 * 1000;
   /**
    * The smallest cap that setAttributes accepts, 1024 bytes.
    */
   private static final long _DEFAULT_MIN_LOG_SIZE = 1 * 1024;
   /**
    * A relative name, so the temporary copy is created in the working directory.
    */
   private static final String _DEFAULT_TMP_FILE = "MSlog.tmp";
   private static final int _DEFAULT_TRUNCATION_PERCENTAGE = 50;
   private static final int _DEFAULT_MIN_TRUNCATION_PERCENTAGE = 25;

   /**
    * The target file; setAttributes may replace it, and truncation always leaves it on the same
    * path.
    */
   private File _logFile;
   private long _maxLogSize = _DEFAULT_MAX_LOG_SIZE;
   /**
    * Percentage of the combined old file and new entry dropped from the front when truncating;
    * setAttributes keeps it between 25 and 100.
    */
   private long _truncPer = _DEFAULT_TRUNCATION_PERCENTAGE;
   private final Object _sync = new Object();

   private void printLogHeader(boolean append)
      throws IOException {

      // A file already over the cap starts over, whatever the caller asked for.
      if (_logFile.length() > _maxLogSize) {
         append = false;
      }

      // FileWriter creates the file if it does not exist.
      PrintWriter writer = new PrintWriter(
         new FileWriter(_logFile.toString(), append)
      );
      writer.println(
         "--------------------------------------------------------"
      );
      writer.println(
         "--------------------------------------------------------"
      );
      writer.println(
         new StringBuffer().append("Granite Logging Started: ")
                           .append(Calendar.getInstance().getTime().toString())
                              .toString()
      );
      writer.println(
         "--------------------------------------------------------"
      );
      writer.close();
   }

   /**
    * Rebuilds the log once it has reached the cap: it keeps the tail of the old contents past the
    * truncation point, then writes logItem, the entry text already formatted by write.
    */
   private void truncateFileAndLog(String logItem) throws IOException {
      PrintWriter writer = null;
      RandomAccessFile raFile = null;
      String logFileString = _logFile.toString();
      File tmpFile = new File(_DEFAULT_TMP_FILE);

      // If the rename fails, a leftover temporary file may be in the way, so it is deleted and the
      // rename is tried once more; a second failure aborts before any content is rewritten.
      if (!_logFile.renameTo(tmpFile)) {
         tmpFile.delete();

         if (!_logFile.renameTo(tmpFile)) {
            throw new IOException(
               "Unable to rename the log file."
            );
         }
      }

      // seek to a smart position in the log file
      try {
         raFile = new RandomAccessFile(tmpFile.toString(), "rw");

         // Skips the four header lines that printLogHeader writes, so the kept part never starts
         // inside them.
         raFile.readLine();
         raFile.readLine();
         raFile.readLine();
         raFile.readLine();

         float truncPercentage = _truncPer / 100F;
         // Example: a 102,401,000-byte copy, a 1,000-character entry and 50 percent give a seek
         // point of about 51,201,000, so roughly the older half is dropped; at 100 percent the
         // point lies at or past the end and no old text is kept.
         long seekPoint = (long) (
            (tmpFile.length() + logItem.length()) * truncPercentage
         );

         // If the header alone already reaches the seek point, copying starts right after the
         // header.
         if (raFile.getFilePointer() < seekPoint) {
            raFile.seek(seekPoint);

            // Discards the rest of the line at the seek point, so copying starts at a line
            // boundary.
            raFile.readLine();
         }
      }
      catch (IOException ioe) {
         // Puts _logFile back on the original path and removes the temporary copy before
         // rethrowing.
         raFile.close();
         tmpFile.delete();
         _logFile = new File(logFileString);

         throw new IOException("Unable to truncate the log file.");
      }

      try {
         // Recreates the original path from empty, because the old contents now sit under the
         // temporary name.
         writer = new PrintWriter(new FileWriter(logFileString, false));

         writer.println(
            "--------------------------------------------------------"
         );
         writer.println(
            "--------------------------------------------------------"
         );
         writer.println(
            new StringBuffer().append("Granite Logging Continued: ")
                              .append(Calendar.getInstance().getTime()
                              .toString()).toString()
         );
         writer.println(
            "--------------------------------------------------------"
         );
         // The "..." line marks that older entries were cut.
         writer.println("...");
         writer.println(
            "--------------------------------------------------------"
         );

         byte[] bytes = null;
         bytes = new byte[1024];

         // Copies the rest of the temporary file in 1024-byte blocks, each decoded with the
         // platform default charset.
         int rlen = raFile.read(bytes);
         while(rlen != -1) {
            writer.print(new String(bytes, 0, rlen));
            rlen = raFile.read(bytes);
         }

         // The new entry goes last, after the kept history.
         writer.print(logItem);
      }
      catch (IOException ioe) {
         throw new IOException("Unable to truncate the log file.");
      }
      finally {
         // Runs on success and failure alike, so deleting the temporary copy and restoring the
         // path are attempted whenever copying ends.
         writer.close();
         raFile.close();
         tmpFile.delete();
         _logFile = new File(logFileString);
      }
   }

   public void write(LogItem logItem) throws LogArchiveException {
      synchronized(_sync) {
         try {
            // The size is checked before writing, so the file can pass the cap by one entry and
            // the next write then truncates; with a 1024-byte cap, a 1000-byte file gets a plain
            // append and the following write triggers truncation.
            if (_maxLogSize > _logFile.length()) {
               // The file is reopened in append mode for every entry.
               PrintWriter writer = new PrintWriter(
                  new FileWriter(_logFile.toString(), true)
               );

               writer.println(
                  "--------------------------------------------------------"
               );
               writer.println(
                  new StringBuffer().append("Time:         ")
                                    .append(logItem.getDate())
                                       .toString()
               );
               writer.println(
                  new StringBuffer().append("Thread Name:  ")
                                    .append(logItem.getThreadName())
                                       .toString()
               );
               writer.println(
                  new StringBuffer().append("Category:     ")
                                    .append(logItem.getCategory())
                                       .toString()
               );
               writer.println(
                  new StringBuffer().append("Severity:     ")
                                    .append(logItem.getSeverity()
                                    .getLevelString()).toString()
               );
               writer.println(
                  new StringBuffer().append(logItem.getLabel())
                                    .append(logItem.getMessage().toString())
                                       .toString()
               );

               Object serializableObject = logItem.getSerializableObject();
               if (serializableObject != null) {
                  writer.println("Serializable Object:");

                  if (serializableObject instanceof byte[]) {
                     writer.println(
                        Format.byteArrayToString((byte[]) serializableObject)
                     );
                  }
                  else if (serializableObject instanceof Throwable) {
                     StringWriter stringWriter = new StringWriter();
                     PrintWriter out = new PrintWriter(stringWriter);

                     try {
                        ((Throwable) serializableObject).printStackTrace(out);
                     }
                     catch (NullPointerException e) {
                        throw new LogArchiveException(
                           "Unable to get the stack trace of the " +
                           "throwable object."
                        );
                     }

                     writer.println(stringWriter.toString());
                  }
                  else {
                     writer.println(serializableObject.toString());
                  }
               }

               writer.println(
                  "--------------------------------------------------------"
               );
               writer.println();
               writer.close();
            }
            else {
               // Formats the same block into memory, because truncation needs the entry's length
               // to place its seek point.
               CharArrayWriter chArrWriter = new CharArrayWriter();
               BufferedWriter writer = new BufferedWriter(chArrWriter);

               writer.write(
                  "--------------------------------------------------------"
               );
               writer.newLine();
               writer.write(
                  new StringBuffer().append("Time:         ")
                                    .append(logItem.getDate())
                                    .toString()
               );
               writer.newLine();
               writer.write(
                  new StringBuffer().append("Thread Name:  ")
                                    .append(logItem.getThreadName())
                                    .toString()
               );
               writer.newLine();
               writer.write(
                  new StringBuffer().append("Category:     ")
                                    .append(logItem.getCategory())
                                    .toString()
               );
               writer.newLine();
               writer.write(
                  new StringBuffer().append("Severity:     ")
                                    .append(logItem.getSeverity()
                                    .getLevelString()).toString()
               );
               writer.newLine();
               writer.write(
                  new StringBuffer().append(logItem.getLabel())
                                    .append(logItem.getMessage().toString())
                                       .toString()
               );
               writer.newLine();

               Object serializableObject = logItem.getSerializableObject();
               if (serializableObject != null) {
                  writer.write("Serializable Object:");
                  writer.newLine();

                  if (serializableObject instanceof byte[]) {
                     writer.write(
                        Format.byteArrayToString((byte[]) serializableObject)
                     );
                  }
                  else if (serializableObject instanceof Throwable) {
                     StringWriter stringWriter = new StringWriter();
                     PrintWriter out = new PrintWriter(stringWriter);

                     try {
                        ((Throwable) serializableObject).printStackTrace(out);
                     }
                     catch (NullPointerException e) {
                        throw new LogArchiveException(
                           "Unable to get the stack trace of the " +
                           "throwable object."
                        );
                     }

                     writer.write(stringWriter.toString());
                  }
                  else {
                     writer.write(serializableObject.toString());
                  }

                  writer.newLine();
               }

               writer.write(
                  "--------------------------------------------------------"
               );
               writer.newLine();
               writer.newLine();
               // The flush moves the buffered text into the CharArrayWriter; without it the entry
               // string could come out empty or partial.
               writer.flush();

               truncateFileAndLog(chArrWriter.toString());
            }
         }
         catch (SecurityException e) {
            // File access was denied by a security manager; I/O errors and other failures below
            // keep their messages with a prefix.
            throw new LogArchiveException(
               "Unable to write to the log file."
            );
         }
         catch (IOException ioe) {
            throw new LogArchiveException(
               new StringBuffer().append("IOException: ")
                                 .append(ioe.getMessage()).toString()
            );
         }
         catch (Exception e) {
            throw new LogArchiveException(
               new StringBuffer().append("Exception: ")
                                 .append(e.getMessage()).toString()
            );
         }
      }
   }

   public void setAttributes(String attribute, String attrVal)
      throws LogArchiveException {

      // An unknown attribute name falls through every branch and is ignored.
      if (LogLeafAttr.MAX_FILE_SIZE.equals(attribute)) {
         synchronized(_sync) {
            long newMaxFileSize = 0;

            try {
               // An unparsable value becomes 0 and, like any value under 1024, leaves the cap
               // unchanged; "2048" would be accepted.
               newMaxFileSize = Long.parseLong(attrVal);
            }
            catch(Exception e) {
               newMaxFileSize = 0;
            }

            if (newMaxFileSize >= _DEFAULT_MIN_LOG_SIZE) {
               _maxLogSize = newMaxFileSize;
            }
         }
      }
      else if (LogLeafAttr.FILE_NAME.equals(attribute)) {
         synchronized(_sync) {
            // The current file is deleted before switching, and the new path then starts with a
            // fresh header.
            _logFile.delete();
            _logFile = new File(attrVal);

            try {
               printLogHeader(false);
            }
            catch (Exception e) {
               throw new LogArchiveException(
                  "Unable to print the log file header."
               );
            }
         }
      }
      else if (LogLeafAttr.CLEAN_LOG.equals(attribute)) {
         synchronized(_sync) {
            try {
               // Overwrites the current file with only a new header, discarding its entries.
               printLogHeader(false);
            }
            catch (Exception e) {
               throw new LogArchiveException(
                  "Unable to print the log file header."
               );
            }
         }
      }
      else if (LogLeafAttr.TRUNC_PER.equals(attribute)) {
         synchronized(_sync) {
            long perVal = 0;

            try {
               // Values above 100 are clamped to 100, and values under 25, unparsable ones
               // included, are ignored: "150" becomes 100, while "10" leaves the setting
               // unchanged.
               perVal = Integer.parseInt(attrVal);
            }
            catch(Exception e) {
               perVal = 0;
            }

            if (perVal > 100) {
               perVal = 100;
            }

            if (perVal >= _DEFAULT_MIN_TRUNCATION_PERCENTAGE) {
               _truncPer = perVal;
            }
         }
      }
   }

   /**
    * The flag is passed as printLogHeader's append argument, so true keeps the existing contents
    * and false starts a new file; a file already over the cap is overwritten either way.
    */
   public LogSyncFile(File logFile, boolean overwriteFile)
      throws LogArchiveException {

      _logFile = logFile;

      synchronized(_sync) {
         try {
            printLogHeader(overwriteFile);
         }
         catch (Exception e) {
            throw new LogArchiveException(
               "Unable to print the log file header."
            );
         }
      }
   }
}
