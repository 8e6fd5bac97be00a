package conduits;

import logging.Severity;
import logging.log;

/**
 * Abstract implementation of a Visitor
 *
 * Must be subclassed to add processing at each type of Conduit. The
 * default action at each type of conduit is to do nothing.
 */
public abstract class VisitorImpl
  implements Visitor
{
  void traverse(Side side)
  {
    // Leaves by the opposite side: arriving on B goes out A, and arriving on A or B0 goes out B.
    Side s = (side == Side.B) ? Side.A : Side.B;
    try {
      _current.toSide(s, this);
    } catch (Exception e) {
      log.dump("conduits", Severity.ERROR, 
	       "Exception in conduit.toSide()", e);
    }
  }

  void reverseDirection()
  {
    setNext(_previous);
  }

  void stop()
  {
    setNext(null);
  }

  public void setNext(Conduit next)
  {
    _next = next;
  }

  public Conduit getNext()
  {
    return _next;
  }

  public Conduit getPrevious()
  {
    return _previous;
  }

  public void atMux(Mux mux, Side side)
  {}

  public void atSession(Session session, State state, Side side)
  {}

  public void atFactory(ConduitFactory factory, Side side)
  {}

  public void atAdapter(Adapter adapter, Side side)
  {}

  public void run()
  {
    while ( _next != null ) {
      _previous = _current;
      _current = _next;
      // Cleared before each visit, so a conduit that sets nothing ends the traversal.
      _next = null;

      try {
	_current.accept(this);
      } catch(Exception e) {
	log.dump("conduits", Severity.ERROR, 
		 "Exception caught on conduit.accept()", e);
      }
    }
  }

  public VisitorImpl(Conduit current, Conduit next)
  {
    _current = current;
    _next = next;
  }

  // --------- Private Section --------------------
  private Conduit _next;
  private Conduit _previous;
  private Conduit _current;
}
