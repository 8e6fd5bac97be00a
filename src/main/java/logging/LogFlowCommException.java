package logging;

/**
 * The LogItemHandler reference is null.  This a serious exception that deems
 * the actual Logging API useless.
 * <p>
 * 
 */
class LogFlowCommException extends Exception {
   // "LogFlowCommException()" method
   // constructor
   LogFlowCommException() {
   }

   // "LogFlowCommException(String)" method
   // constructor
   LogFlowCommException(String message) {
      // Thrown when a handler has no next link. The message names the throwing object.
      super(message);
   }

}
