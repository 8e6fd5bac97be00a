/*
 * One link in a log handler chain: write passes items on, add appends links, and cleanup shuts the
 * chain down.
 */
package logging;

interface LogItemHandler {
   public void write(LogItem logItem)
      throws LogFilteredException, LogFlowCommException, LogArchiveException;

   public void add(LogItemHandler logItemHandler);

   public void cleanup()
      throws LogFlowCommException, LogArchiveException;
}
