package conduits;

public abstract class Protocol
  extends ConduitImpl
{
  public void accept(Visitor v)
    throws Exception
  {
    Conduit next;
    Conduit previous = v.getPrevious();

    // Outer side A leads to _insideA and outer side B to _insideB, and the reverse; a visitor from
    // anywhere else throws.
    if (previous == getSide(Side.A)) {
      next = _insideA;
    } else if (previous == getSide(Side.B)) {
      next = _insideB;
    } else if (previous == _insideA) {
      next = getSide(Side.A);
    } else if (previous == _insideB) {
      next = getSide(Side.B);
    } else {
      // If this is a true code assumption violation, we should probably
      // throw an AssertionViolation. Let the Visitor worry about it.
      throw new Exception();
    }
    v.setNext(next);
  }

  public Protocol(Conduit castA,
                  Side sideOnCastA,
                  Conduit castB,
                  Side sideOnCastB)
    throws Exception
  {
    // Attaches this protocol to both inner conduits. If the second attach throws, the first stays
    // attached.
    _insideA = castA;
    _insideA.attach(sideOnCastA, this);
    _insideB = castB;
    _insideB.attach(sideOnCastB, this);
  }

  Conduit _insideA;
  Conduit _insideB;
}
