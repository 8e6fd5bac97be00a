package transportImpl.conduits;

import conduits.Accessor;
import conduits.MessageTransporter;
import conduits.Visitor;

/**
 * Returns true if the retrieved message came from a device that sent unsolicited
 * data.
 */
public class IsAsyncAccessor implements Accessor {
  public IsAsyncAccessor () {};
  public Object getDispatchKey(Visitor v) {
     ReceiveMessage msg = (ReceiveMessage) ((MessageTransporter)v).getMessage();
     // The key is Boolean true for alerts and false for responses.
     return new Boolean(msg.getRcvDevData().isAlert());
  }
}
