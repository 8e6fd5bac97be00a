package conduits;

/**
 * Traverses a conduit graph.
 *
 * Each type of Conduit calls back the matching at* method when the
 * Visitor arrives there.
 */
public interface Visitor
{
  /**
   * Each at* callback is given the Side of the conduit involved, so handling can differ by side.
   */
  void atMux(Mux mux, Side side);

  void atSession(Session session, State state, Side side);

  void atFactory(ConduitFactory factory, Side side);

  void atAdapter(Adapter adapter, Side side);

  /**
   * Sets the Conduit that will be visited next.
   */
  void setNext(Conduit next);

  /**
   * A null next Conduit is what ends run().
   */
  Conduit getNext();

  /**
   * Returns the Conduit the Visitor is traversing from.
   */
  Conduit getPrevious();

  /**
   * Traverses the graph until there is no next Conduit.
   */
  void run();
}
