package conduits;

/**
 * This class is responsible for traversing a Message through a Conduit
 * structure.
 */
public class MessageTransporter
  extends VisitorImpl
{
  /**
   * Returns the message being traversed.
   */
  public Message getMessage()
  {
    return _message;
  }

  /**
   * @internal
   */
  public void atMux(Mux mux, Side side)
  {
    traverse(side);
  }

  /**
   * @internal
   */
  public void atSession(Session session, 
			State state, Side side)
  {
    // The next conduit is chosen before the messenger runs, so a stop or reverseDirection from the
    // messenger overrides it.
    traverse(side);
    Messenger messenger = _message.getMessenger();
    if (messenger != null) {
      messenger.apply(session, state, _message);
    }
  }

  /**
   * @internal
   */
  public void atFactory(ConduitFactory factory, Side side)
  {
    // Reversed before factor() so the factory can still stop or redirect the message.
    reverseDirection();
    factory.factor(_message);
  }

  /**
   * @internal
   */
  public void atAdapter(Adapter adapter, Side side)
  {
    // Stopped before adapt(), so traversal ends here unless adapt sets a new next conduit.
    stop();
    adapter.adapt(_message);
  }

  // --------- Private Section -----------------------

  private Message _message;

  public MessageTransporter(Conduit previous, Conduit next, Message message)
  {
    super(previous, next);
    _message = message;
    // Binds the message to this transporter so its stop and reverseDirection act here.
    _message.setMessageTransporter(this);
  }
}
