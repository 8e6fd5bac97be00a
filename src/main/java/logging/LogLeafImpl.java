/*
 * Base for chain leaves: add, setAttributes and cleanup do nothing, so a subclass supplies write
 * and overrides only what it uses.
 */
package logging;

abstract class LogLeafImpl implements LogLeaf {
   public void add(LogItemHandler logItemHandler) {}

   public void setAttributes(String attribute, String attrVal)
      throws LogArchiveException {}

   public void cleanup() throws LogArchiveException {}

   public abstract void write(LogItem logItem)
      throws LogFilteredException, LogFlowCommException, LogArchiveException;
}
