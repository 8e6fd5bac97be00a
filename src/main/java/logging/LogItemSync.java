/*
 * Forwards each item to the next handler, and once that write returns normally, hands the item
 * back to LogItemPool for reuse. Add and cleanup pass straight down the chain.
 */
package logging;

class LogItemSync implements LogItemHandler {
   private LogItemHandler _next;

   public void add(LogItemHandler logItemHandler) {
      try {
         _next.add(logItemHandler);
      }
      catch (NullPointerException npe) {
         _next = logItemHandler;
      }
   }

   public void write(LogItem logItem)
      throws LogFilteredException, LogFlowCommException, LogArchiveException {

      try {
         _next.write(logItem);
      }
      catch (NullPointerException npe) {
         throw new LogFlowCommException(
            "LogFlowCommException in LogItemSync when logging data."
         );
      }

      // Runs only after a successful write, since an exception above leaves the item out of the
      // pool; the caller must not use the item afterwards, because it may already be handed out
      // again.
      LogItemPool.addLogItemToList(logItem);
   }

   public void cleanup()
      throws LogFlowCommException, LogArchiveException {

      try {
         _next.cleanup();
      }
      catch (NullPointerException npe) {
         throw new LogFlowCommException(
            "LogFlowCommException in LogItemSync when cleaning up."
         );
      }
   }

   public LogItemSync() {
      _next = null;
   }

   /**
    * Leaves _next at its default null, the same as the no-argument constructor.
    */
   public LogItemSync(boolean leafy) {
   }
}
