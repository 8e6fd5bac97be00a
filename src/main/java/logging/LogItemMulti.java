/*
 * Fans each log item and each cleanup out to a list of handlers, in the order they were added.
 * When one handler fails, the constructor flag decides what happens: the pass is aborted with an
 * archive exception, or the failure is printed to standard error and the pass goes on. In write,
 * the lock guards only the list lookups, so handlers can be added while a write is running.
 */
package logging;

import java.util.LinkedList;

class LogItemMulti implements LogItemHandler {
   private final LinkedList _logItemHandlers = new LinkedList();
   private final Object _sync = new Object();
   /**
    * When true, the first failing handler stops the pass and its message is rethrown as an archive
    * exception.
    */
   private boolean _throwArchiveExceptions;

   public void add(LogItemHandler logItemHandler) {
      synchronized(_sync) {
         _logItemHandlers.add(logItemHandler);
      }
   }

   public void write(LogItem logItem)
      throws LogFilteredException, LogFlowCommException, LogArchiveException {

      LogItemHandler itemHandler;
      int i = 0;


      try {
         // Runs until get(i) passes the end of the list and throws IndexOutOfBoundsException.
         while (true) {
            synchronized(_sync) {
               // Each element is fetched under the lock but written outside it, so a slow handler
               // does not block add; a handler added during a pass is still reached if its index
               // has not yet been passed.
               itemHandler = ((LogItemHandler)
                  _logItemHandlers.get(i)
               );
            }

            try {
               itemHandler.write(logItem);
            }
            catch (Exception e) {
               if (_throwArchiveExceptions) {
                  throw new LogArchiveException(e.getMessage());
               }
               else {
                  System.err.println(e.getMessage());
               }
            }

            ++i;
         }
      }
      catch (IndexOutOfBoundsException ioobe) {
         // finished looping through the list of LogItemHandlers
      }
   }

   public void cleanup()
      throws LogFlowCommException, LogArchiveException {

      LogItemHandler loggingHandler;
      int i = 0;

      // Unlike write, cleanup holds the lock for the whole pass, so no handler can be added while
      // the handlers are being cleaned up.
      synchronized(_sync) {
         try {
            while (true) {
               loggingHandler = ((LogItemHandler)
                  _logItemHandlers.get(i)
               );

               try {
                  loggingHandler.cleanup();
               }
               catch (Exception e) {
                  // Rethrowing skips the clear below, so in this mode a failed cleanup leaves
                  // every handler in the list.
                  if (_throwArchiveExceptions) {
                     throw new LogArchiveException(e.getMessage());
                  }
                  else {
                     System.err.println(e.getMessage());
                  }
               }

               ++i;
            }
         }
         catch (IndexOutOfBoundsException ioobe) {
            // finished looping through the list of LogItemHandlers

            _logItemHandlers.clear();
         }
      }
   }

   public LogItemMulti()
      throws NoClassDefFoundError {

      // Defaults to printing handler failures rather than throwing them.
      this(false);
   }

   public LogItemMulti(boolean throwArchiveExceptions)
      throws NoClassDefFoundError {

      _throwArchiveExceptions = throwArchiveExceptions;
   }
}
