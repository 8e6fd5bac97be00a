package transportImpl.conduits;

import conduits.Accessor;
import conduits.MessageTransporter;
import conduits.Visitor;

/**
 * This class extracts a boolean value from a ConduitsMessage object to be used
 * as the dispatch key for a registry. The value states whether the ConduitsMessage
 * contains a send command.
 */
public class IsSendCmdAccessor implements Accessor {
   public Object getDispatchKey(Visitor v) {
      ConduitsMessage msg = (ConduitsMessage) ((MessageTransporter)v).getMessage();
      // The key is Boolean true only when the message holds a send command; registries dispatch on
      // those two values.
      return new Boolean(msg.isSendCommand());
   }
}
