/*
 * Picks the conduit dispatch key: the protocol of the address carried by the visited message.
 */
package transportImpl.conduits;

import conduits.Accessor;
import conduits.MessageTransporter;
import conduits.Visitor;

public class TransportProtoSelectAccessor implements Accessor {
  public Object getDispatchKey(Visitor v) {
    return ((ConduitsMessage)(((MessageTransporter)v).getMessage())).getAddress().getProtocol();
  }
}
