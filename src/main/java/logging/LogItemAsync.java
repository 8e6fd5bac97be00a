package logging;

import java.util.LinkedList;

/**
 * An asynchronous communications filter (no waiting filter).
 * <p>
 * 
 */
class LogItemAsync implements LogItemHandler {
   // *************
   // private variables
   // *************
   private LogItemHandler _next = null; // Communcation liason.
   /**
    * Guarded by _sync. write adds at the front and the worker takes from the back, so items leave
    * in arrival order.
    */
   private final LinkedList _logItemQueue = new LinkedList(); // LogItem queue.
   private final LogItemQueueThread _logItemQueueThread; // A reusable instance
                                                         // of a thread
                                                         // container.
   private final Object _sync; // Locking object.
   /**
    * Cleared by cleanup, which makes the worker drain the queue, clean up the chain and exit.
    */
   private boolean _stillProcessing; // Loop constraint.


   // implemented interfaces

   // "add(LogItemHandler)" method
   // Adds a LogItem reference to the end of the chain.
   public void add(LogItemHandler ref) {
      try {
         // A NullPointerException here means this is the last link, so the new handler becomes its
         // next.
         _next.add(ref);
      } catch (NullPointerException nex) {
         // If we encountered a null reference, just assign it to this
         // communication filter.
         _next = ref;
      }
   }

   // "write(LogItem)" method
   // Queues the LogItem for the worker thread.
   public void write(LogItem item) {
      // Lock the entire object, as internal events may or may not be keeping
      // track of themselves.
      synchronized(_sync) {
         _logItemQueue.addFirst(item);
         // Wakes the worker if it is waiting for items.
         _sync.notifyAll();
      }
   }

   // "cleanup()" method
   // Stops the worker thread and waits until it has written the remaining
   // items and cleaned up the registered handlers.
   public void cleanup() {
      // Release the thread, then send out the cleanup() request.
      synchronized(_sync) {
         // Set under the lock and followed by notifyAll, so a worker blocked in wait sees the
         // change and leaves its loop.
         _stillProcessing = false;
         _sync.notifyAll();
      }

      // Wait for the worker thread to finish.
      try {
         // Returns only after the worker has written the remaining items and called cleanup on the
         // chain.
         _logItemQueueThread.join();
      } catch (InterruptedException iex) {
         // If the join fails, print the error.
         System.err
               .println("InterruptedException in LogItemAsync's cleanup().");
      }
   }


   // "LogItemAsync()" method
   // constructor
   // Start the LogItem thread immediately.
   public LogItemAsync() {
      // The thread is created here but started only after _sync is assigned, because run locks
      // owner._sync.
      _logItemQueueThread = new LogItemQueueThread(this);
      _sync = new Object();
      _stillProcessing = true;
      _stillProcessing = true;
      _logItemQueueThread.setName("LogItemHandlerThread");
      _logItemQueueThread.start();
   }

   // "LogItemAsync(boolean)" method
   // constructor
   // Start the LogItem thread immediately.
   public LogItemAsync(boolean uniqueIdentifier) {
      _logItemQueueThread = new LogItemQueueThread(this);
      _sync = new Object();
      _stillProcessing = true;
      _stillProcessing = true;
      _logItemQueueThread.setName("LogItemHandlerThread");
      _logItemQueueThread.start();
   }
   
   private static class LogItemQueueThread extends Thread {    
      
      LinkedList tmplogItemQueue;
      private final LogItemAsync owner;
      
      public void run() {
         LogItem item = null;

         while (owner._stillProcessing) {
            synchronized(owner._sync) {
               // The wait sits in a loop so a wakeup with an empty queue just waits again.
               while ((owner._logItemQueue.isEmpty()) && owner._stillProcessing) {
                  try {
                     owner._sync.wait();
                  } catch (InterruptedException iex) {
                     // The join requires that we stop immediately.
                     owner._stillProcessing = false;
                  }
               }

               // Get a clone of the list and then clear the real list.
               tmplogItemQueue = (LinkedList)owner._logItemQueue.clone();
               // Copying and clearing under the lock lets items be written outside it, so write()
               // is not held up by slow handlers.
               owner._logItemQueue.clear();
            }

            // If we have a temporary queue of data, deal with it.
            while(!tmplogItemQueue.isEmpty()) {
               
               // The last element is the oldest, because write adds new items at the front.
               item = (LogItem)tmplogItemQueue.getLast();
               tmplogItemQueue.removeLast();

               try {
                  // Errors from one item are printed and skipped so the worker keeps running. The
                  // item goes back to LogItemPool either way.
                  owner._next.write(item);
               } catch (NullPointerException nex) {
                  System.err
                        .println("LogItemHandler reference is null in LogItemAsync when logging data.");
               } catch (Exception ex) {
                  System.err.println(new StringBuffer("Exception: ").append(ex
                     .getMessage()).toString());
               }

               // Return the LogItem to the pool.
               LogItemPool.addLogItemToList(item);
            }
         }
         
         // Processing has stopped, so write the remaining queued items and
         // then clean up the registered handlers.
         synchronized(owner._sync) {
            // Items queued after the last swap are written here, before the chain is cleaned up.
            while (!owner._logItemQueue.isEmpty()) {
               item = (LogItem)owner._logItemQueue.getLast();
               owner._logItemQueue.removeLast();

               try {
                  owner._next.write(item);
               } catch (NullPointerException nex) {
                  System.err
                        .println("LogItemHandler reference is null in LogItemAsync.");
               } catch (Exception ex) {
                  System.err.println(new StringBuffer("Exception: ").append(ex
                     .getMessage()).toString());
               }

               // Return the LogItem to the pool.
               LogItemPool.addLogItemToList(item);
            }
            
            // Inform the registered leaf instances to cleanup themselves.
            try {
               owner._next.cleanup();
            } catch (Exception ex ) {
               System.err.println(ex.getMessage());
            }
         }
         
      }
      
      /**
       * Binds the thread to its owning LogItemAsync.
       */
      LogItemQueueThread(LogItemAsync outer) {
         owner = outer;
      }
   }
}
