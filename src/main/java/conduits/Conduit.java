package conduits;

/**
 * A node in a conduit graph.
 *
 * A Conduit has a Side A and one or more B Sides. Visitors are passed
 * from Conduit to Conduit; each Conduit accepts a Visitor and tells it
 * where to go next.
 */
public interface Conduit
{
  /**
   * Accepts a Visitor that has arrived at this Conduit.
   */
  void accept(Visitor visitor)
    throws Exception;

  /**
   * Attach conduit to side
   */
  void attach(Side side, Conduit conduit)
    throws Exception;

  /**
   * Detach the conduit on side.
   *
   * @return the detached Conduit
   */
  Conduit detach(Side side)
    throws Exception;

  /**
   * Sends the Visitor on to the Conduit on the specified Side.
   */
  void toSide(Side side, Visitor visitor)
    throws Exception;
}
