package conduits;

/**
 * An abstract implementation of Conduit
 *
 * This abstract class contains some of the code that is common to all
 * implementations of Conduit. It is meant to make the implementation of new
 * conduits easier
 */
public abstract class ConduitImpl
  implements Conduit
{
  /**********************************************************************
   * Constructors
   **********************************************************************
   */
  public ConduitImpl()
  {
  }

  public abstract void accept(Visitor visitor)
    throws Exception;

  /**
   * Attach conduit to side
   */
  public void attach(Side side, Conduit conduit)
    throws Exception
  {
    // Each side holds at most one conduit; attaching to an occupied side throws instead of
    // replacing it.
    if (side == Side.A) {
      if (_sideA != null) {
	throw new Exception("ConduitImpl.attach(): Can't attach to" +
			    " an occupied side");
      }
      
      _sideA = conduit;
    } else if (side == Side.B) {
      if (_sideB != null) {
	throw new Exception("ConduitImpl.attach(): Can't attach to" +
			    " an occupied side");
      }
      
      _sideB = conduit;
    } else {
      throw new Exception("ConduitImpl.attach(): Bad Side");
    }
  }

  /**
   * Detach exisiting conduit.
   *
   * @return the detached Conduit
   */
  public Conduit detach(Side side)
    throws Exception
  {
    // The side is emptied before the null check, so detaching an empty side throws and leaves it
    // empty.
    Conduit c;
    if (side == Side.A) {
      c = _sideA;
      _sideA = null;
    } else if (side == Side.B) {
      c = _sideB;
      _sideB = null;
    } else {
      throw new Exception("ConduitImpl.detach(): Bad Side");
    }
    
    if (c == null) {
      throw new Exception("ConduitImpl.detach(): Can't detach a null conduit");
    }
    return c;
  }

  /**
   * Returns the Conduit on the specified Side
   */
  protected Conduit getSide(Side side)
    throws Exception
  {
    // An unattached side returns null; only a Side other than A or B throws.
    if (side == Side.A) {
      return _sideA;
    } else if (side == Side.B) {
      return _sideB;
    }
    throw new Exception("ConduitImpl.getSide(): Bad Side");
  }

  /**
   * This only sets the visitor's next conduit. In VisitorImpl a null next, from an empty side,
   * ends the run loop.
   */
  public void toSide(Side side, Visitor visitor)
    throws Exception
  {
    visitor.setNext(getSide(side));
  }

  /**********************************************************************
   * Private State
   **********************************************************************
   */
  private Conduit _sideA;
  private Conduit _sideB;
}
