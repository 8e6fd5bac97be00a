/*
 * Base class for session states that rejects every event by default. Each handler logs and throws,
 * so a subclass overrides only the events that are valid in its own state. An unexpected receive
 * is logged at information level as a late or duplicate response, and the others as warnings.
 */
package transportImpl.conduits;

import conduits.Session;
import conduits.State;

import logging.Severity;
import logging.log;

public abstract class GenericState implements State {
   public void sendData(SendMessage msg, Session session) throws Exception {
      log.write("transport", Severity.WARNING, "Invalid State: Unexpected call to sendData()");
      throw new Exception("Invalid State! Unexpected call to sendData()" );
   }

   public void rcvData(ReceiveMessage msg, Session session) throws Exception {
      // Logged as information rather than a warning, yet the caller still gets an exception, so
      // the response is not processed further.
      log.write("transport", Severity.INFORMATION, "Ignoring duplicate response from adapter <" + msg._address.getDisplayString() + ">" );
      throw new Exception("Unexpected response received (late or duplicate) from " + msg._address.getDisplayString());
   }
   
   public void timeout(TimeoutMessage msg, Session session) throws Exception {
      log.write("transport", Severity.WARNING, "Invalid State: Unexpected call to timeout()");
      throw new Exception("Invalid State! Unexpected call to timeout()" );
   }

   public void handleError(ErrorMessage msg, Session session) throws Exception {
      log.write("transport", Severity.WARNING, "Invalid State: Unexpected call to handleError()");
      throw new Exception("Invalid State! Unexpected call to handleError()" );
   }
}
