package conduits;

/**
 * Called when a Message reaches a Session.
 */
public interface Messenger
{
  /**
   * state is the Session's own State. Implementations cast it to the type they know.
   */
  void apply(Session session, State state, Message message);
}
