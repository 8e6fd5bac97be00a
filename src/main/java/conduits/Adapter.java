/*
 * Terminal conduit with only side A: a MessageTransporter stops on reaching it and passes its
 * message to adapt.
 */
package conduits;

public abstract class Adapter
    extends ConduitImpl
{
  public abstract void adapt(Message message);
    
  public void accept(Visitor v)
    throws Exception
  {
    v.atAdapter(this, Side.A);
  }

  protected Conduit getSide(Side side)
    throws Exception
  {
    if (side != Side.A) {
      throw new Exception();
    }
    return super.getSide(side);
  }
}
