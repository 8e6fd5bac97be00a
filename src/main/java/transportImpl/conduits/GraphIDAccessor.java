package transportImpl.conduits;

import conduits.Accessor;
import conduits.MessageTransporter;
import conduits.Visitor;

/**
 * This class extracts the graph ID out of a ConduitsMessage object to be used
 * as the dispatch key for a registry.
 */
public class GraphIDAccessor implements Accessor {
   public Object getDispatchKey(Visitor v) {
      // Assumes a MessageTransporter carrying a ConduitsMessage; anything else throws
      // ClassCastException.
      ConduitsMessage msg = (ConduitsMessage) ((MessageTransporter)v).getMessage();
      // Boxed so the graph ID can serve as a registry key.
      return new Short(msg.getGraphID());
   }
}
