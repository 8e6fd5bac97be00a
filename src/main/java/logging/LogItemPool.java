/*
 * Keeps a static free list of LogItem objects for reuse, and the most recently returned item is
 * handed out first. Every access is serialized on one lock. If the list is null, the pool
 * allocates a new item for each request and drops returned items.
 */
package logging;

import java.util.LinkedList;

class LogItemPool {
   private static LinkedList _logItemFreeList = null;
   private static final Object _sync = new Object();

   static {
      synchronized(_sync) {
         try {
            _logItemFreeList = new LinkedList();
         }
         catch (NoClassDefFoundError ncdfe) {
            _logItemFreeList = null;
         }
      }
   }

   /**
    * Takes the front item when there is one; otherwise, or when the list is null, it allocates a
    * new item.
    */
   static LogItem getLogItem() {
      LogItem logItem = null;

      synchronized(_sync) {
         try {
            if (!_logItemFreeList.isEmpty()) {
               logItem = (LogItem) _logItemFreeList.removeFirst();
            }
            else {
               logItem = new LogItem();
            }
         }
         catch (NullPointerException npe) {
            logItem = new LogItem();
         }
         catch (NoClassDefFoundError ncdfe) {
            logItem = new LogItem();
         }
      }

      return logItem;
   }

   static void addLogItemToList(LogItem logItem) {
      synchronized(_sync) {
         try {
            // Clears the message, attached object, category and thread name but leaves severity
            // and date as they were, so a caller reusing the item must set those two.
            logItem.resetMessage();
            logItem.resetSerializableObject();
            logItem.resetCategory();
            logItem.resetThreadName();

            // Pushed to the front, so the next getLogItem returns this item.
            _logItemFreeList.addFirst(logItem);
         }
         catch (NullPointerException npe) {
            // if _logItemFreeList is null
         }
      }
   }

   static void freeLogItemList() {
      synchronized(_sync) {
         try {
            _logItemFreeList.clear();
         }
         catch (NullPointerException npe) {
            // if _logItemFreeList is null
         }
      }
   }
}
