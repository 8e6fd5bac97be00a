/*
 * Writes each log item as a dashed block of labelled lines to the PrintWriter given at
 * construction. An attached object, if present, is printed as formatted bytes, as a stack trace,
 * or through its toString. Writes are serialized on one lock, so blocks from different threads do
 * not interleave.
 */
package logging;

import java.io.PrintWriter;
import java.io.StringWriter;

import util.Format;

class LogStream extends LogLeafImpl {
   private PrintWriter _out;
   private final Object _sync = new Object();

   public void write(LogItem logItem) throws LogArchiveException {
      synchronized(_sync) {
         try {
            _out.println(
               "--------------------------------------------------------"
            );
            _out.println(
               new StringBuffer().append("Time:         ")
                                 .append(logItem.getDate()).toString()
            );
            _out.println(new StringBuffer().append("Thread Name:  ")
                           .append(logItem.getThreadName()).toString()
            );
            _out.println(new StringBuffer().append("Category:     ")
                           .append(logItem.getCategory()).toString()
            );
            _out.println(new StringBuffer().append("Severity:     ")
                           .append(logItem.getSeverity().getLevelString())
                              .toString()
            );
            // The label and the message share one line, with no separator between them.
            _out.println(new StringBuffer().append(logItem.getLabel())
                           .append(logItem.getMessage().toString())
                        .toString()
            );

            Object serializableObject = logItem.getSerializableObject();
            if (serializableObject != null) {
               _out.println("Serializable Object:");

               // A byte array goes through Format.byteArrayToString, while a throwable's stack
               // trace is first captured in a StringWriter and then printed whole.
               if (serializableObject instanceof byte[]) {
                  _out.println(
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
                        "Unable to get the stack trace of the throwable object."
                     );
                  }

                  _out.println(stringWriter.toString());
               }
               else {
                  _out.println(serializableObject.toString());
               }
            }

            _out.println(
               "--------------------------------------------------------"
            );
            _out.println();
         }
         catch (Exception e) {
            // Any failure while formatting, such as a null message or severity, is reported as one
            // generic archive exception.
            throw new LogArchiveException(
               "Unable to write log data in LogStream's write()."
            );
         }
      }
   }

   public LogStream(PrintWriter out) {
      synchronized(_sync) {
         _out = out;
      }
   }
}
