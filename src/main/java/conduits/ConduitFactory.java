package conduits;

/**
 * Builds new conduits when a Mux has no B Side for a Message.
 *
 * A factory sits on side B0 of a Mux. The Message arriving there is
 * reversed and handed to factor(), which typically attaches a new
 * Session to the Mux under the Message's key.
 */
public abstract class ConduitFactory
  extends ConduitImpl
{
  /**
   * Gets the already reversed Message that found no B Side for its key.
   */
  public abstract void factor(Message message);
}
