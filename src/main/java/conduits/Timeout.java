/*
 * Per-session timeout that the ConduitTimer fires after the delay. Expiry queues it on the
 * VisitorScheduler at normal priority, and its run visits only the session, clearing the session's
 * timeout before applying the message's Messenger.
 */
package conduits;

public class Timeout 
  extends VisitorImpl
  implements ConduitTimer.Timeout 
{
  public long getExpiresTime()
  {
    return _expiresTime;
  }

  public void expired()
  {
    VisitorScheduler.getInstance().schedule(this, VisitorScheduler.NORMAL_PRIORITY);
  }

  public void atSession(Session session,
			State state, Side side)
  {
    session.clearTimeout();
    Messenger messenger = _message.getMessenger();
    if (messenger != null) {
      messenger.apply(session, state, _message);
    }
  }

  public Timeout(Session session, Message message, long delay)
  {
    super(session, session);
    _message = message;
    _expiresTime = System.currentTimeMillis() + delay;
  }

  private final Message _message;
  private final long _expiresTime;
}
