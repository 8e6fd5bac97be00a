package conduits;

public abstract class Session
  extends ConduitImpl
{
  public void accept(Visitor v)
    throws Exception
  {
    v.atSession(this, getState(), 
		v.getPrevious() == getSide(Side.A) ? Side.A : Side.B);
  }
    
  public State getState()
  {
    return _state; 
  }

  public void setState(State state)
  {
    _state = state;
  }

  /**
   * Sets a timeout on a per-Session basis. Because routing of the
   * Message occurs under the assumption that only one transaction can
   * be arranged with a single Session at a time, this is ok. 
   *
   * The time between when the timeout expires to when 
   * that Session receives a Message processed at Normal priority 
   * in the Visitor Scheduler. 
   *
   * @param message the message to deliver back to the session after
   * delivery
   *
   * @param delay the amount of time (in milliseconds)
   */
  public void setTimeout(Message message, long delay)
    throws Exception
  {
    // Only one pending timeout per session: cancel it, or let it be delivered, before setting
    // another.
    if (timeout != null) {
      throw new Exception("Session.setTimeout(): timeout != null");
    }
    // The delay is in milliseconds from now.
    timeout = new Timeout(this, message, delay);
    ConduitTimer.getInstance().schedule(timeout);
  }

  /**
   * Attemps to cancel the timeout.
   */
  public void cancelTimeout()
  {
    if (timeout != null) {
      // Try to cancel the timeout and it's processed time,
      // but it may not be possible.
      if (!ConduitTimer.getInstance().cancel(timeout)) {
	VisitorScheduler.getInstance().unschedule(timeout);
      }
      // Cleared even if the old timeout could not be stopped, so a new one can be set.
      clearTimeout();
    }
  }
  
  public void clearTimeout()
  {
    timeout = null;
  }
  // -------------- Private Section  -------------

  private State _state;
  private Timeout timeout;

  public Session(State state)
  {
    _state = state;
  }
}
