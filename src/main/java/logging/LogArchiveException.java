package logging;

/**
 * An exception signaling that a problem has occurred within the archive.
 * <p>
 * 
 */
class LogArchiveException extends Exception {
   // "LogArchiveException()" method
   // constructor
   LogArchiveException() {
   }

   // "LogArchiveException(String)" method
   // constructor
   LogArchiveException(String message) {
      // The message becomes the detail text that getMessage() returns.
      super(message);
   }

}
