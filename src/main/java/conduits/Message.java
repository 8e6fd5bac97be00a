package conduits;

/**
 * This class contains any interesting data that is to be traversed
 * between conduits.
 *
 * The various conduits (especially when using a Mux) should agree on
 * any subclassing scheme.
 */
public class Message
{
  public Message(Messenger messenger)
  {
    // The messenger may be null; the transporter then skips applying it at a Session.
    setMessenger(messenger);
  }

  public Message()
  {
  }

  public void setMessenger(Messenger messenger)
  {
    _messenger = messenger;
  }

  public Messenger getMessenger()
  {
    return _messenger;
  }

  /**
   * Each new MessageTransporter rebinds the message, so the last one built is the one stop and
   * reverseDirection act on.
   */
  void setMessageTransporter(MessageTransporter messageTransporter)
  {
    _messageTransporter = messageTransporter;
  }

  /**
   * Stops the message from traversing any further.
   */
  public void stop()
  {
    // Until a MessageTransporter has been built for this message the field is null, and this and
    // the methods below throw NullPointerException.
    _messageTransporter.stop();
  }

  /**
   * Causes the direction of the Message to be reversed after the
   * currently executing conduit visitation routine is complete.
   *
   * The released Message will pass through the current conduit again.
   */
  public void reverseDirection()
  {
    // Sets the transporter's next conduit to the previous one, so a later stop or setNext in the
    // same visit replaces it.
    _messageTransporter.reverseDirection();
  }

  /**
   * Returns next Conduit the message was destined for. 
   *  
   * You only really want to call this from an implementation of
   * ConduitFactory.factor. Under any other circumstances, calling
   * this method is probably a bad idea.
   */
  public Conduit getNextConduit()
  {
    return _messageTransporter.getNext();
  }

  /**
   * Returns previous Conduit the message was traversing from.
   */
  public Conduit getPreviousConduit()
  {
    return _messageTransporter.getPrevious();
  }

  // ------------ Private Section  -----------------


  // Messenger that will be called when the Session is reached by
  // the message.
  private Messenger _messenger = null;
  // MessageTransporter that is transporting the message.
  private MessageTransporter _messageTransporter = null;
}
