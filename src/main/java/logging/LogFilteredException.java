package logging;

/**
 * A shell containing logging data has been filtered.  The data has not made it
 * to the LogItemHandler object (i.e. the data has been filtered, but there
 * aren't any exceptional circumstances when processing it).  The application
 * should not close when this exception is received.
 * <p>
 * 
 */
class LogFilteredException extends Exception {
   // "LogFilteredException()" method
   // constructor
   LogFilteredException() {
   }

   // "LogFilteredException(String)" method
   // constructor
   LogFilteredException(String message) {
      // The message is informational, since filtered data is an expected outcome rather than a
      // failure.
      super(message);
   }

}
