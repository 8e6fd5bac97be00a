/*
 * Demultiplexes traffic between side A and several B conduits held in a table by key, with B0 as
 * the fallback for keys that have no entry. A visitor arriving from A is sent to side B, where
 * toSide takes the Accessor's dispatch key and picks the keyed conduit, or B0 when there is none.
 * B0 occupies the inherited side-B slot and is created as a DefaultConduitFactory the first time
 * it is looked up empty.
 */
package conduits;

import java.util.Hashtable;

/**
 * Demultiplexes up and stream traffic.
 */
public final class Mux
  extends ConduitImpl
{
  public Mux(Accessor accessor)
  {
    _accessor = accessor;
  }

  public void attach(Object key, Conduit c)
    throws Exception
  {
    // put replaces any existing entry, so the old conduit is put back before failing, leaving the
    // table unchanged.
    Conduit old = (Conduit)_bSides.put(key, c);
    if (old != null) {
      _bSides.put(key, old);
      throw new Exception("Mux.attach(): Can't attach to an occupied side");
    }
  }

  public Conduit detach(Object key)
    throws Exception
  {
    Conduit c;
    c = (Conduit) _bSides.remove(key);
    if (c == null) {
      throw new Exception("ConduitImpl.detach(): Can't detach a null conduit");
    }
    return c;
  }

  public void attach(Side side, Conduit c)
    throws Exception
  {
    // B0 lives in the inherited B slot, while plain B stands for the keyed table and cannot be
    // attached directly.
    if (side == Side.B0) {
      side = Side.B;
    } else if (side == Side.B) {
      throw new Exception("Mux.attach(): can't explicity attach to side B");
    }
    super.attach(side, c);
  }

  public Conduit detach(Side side)
    throws Exception
  {
    return super.detach(side);
  }

  public void accept(Visitor v)
    throws Exception
  {
    Side side;
    Conduit previous = v.getPrevious();

    if (previous == getSide(Side.A)) {
      side = Side.A;
    } else if (previous == getSide(Side.B0)) {
      side = Side.B0;
    } else {
      // Anything other than A or B0 is taken as arriving from a keyed B conduit.
      side = Side.B;
    }
    v.atMux(this, side);
  }

  public void toSide(Side side, Visitor v)
    throws Exception
  {
    if (side == Side.B) {
      Object key = _accessor.getDispatchKey(v);
      Conduit c = (Conduit) _bSides.get(key);

      if (c != null) {
	// there is an active B Side for this key, go there.
	v.setNext(c);
      } else {
	// No active B Side for this key, go to B0 instead.
	super.toSide(Side.B0, v);
      }
    } else if (side == Side.A) {
      super.toSide(side, v);
    } else {
      throw new Exception();
    }
  }

  protected Conduit getSide(Side side)
    throws Exception
  {
    if (side == Side.A) {
      return super.getSide(side);
    }
    if (side == Side.B0) {
      Conduit b0 = super.getSide(Side.B);
      if (b0 == null) {
	// lazy instatiation of default B conduit
	attach(Side.B0, new DefaultConduitFactory());
	b0 = super.getSide(Side.B);
      }
      return b0;
    }
    throw new Exception();
  }

  // -------------- Private Section    ---------------

  private final Hashtable _bSides = new Hashtable();
  private final Accessor _accessor;
}
