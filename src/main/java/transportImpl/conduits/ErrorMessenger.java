package transportImpl.conduits;

import conduits.Message;
import conduits.Messenger;
import conduits.Session;
import conduits.State;

/** ErrorMessenger *************************************************************
 * Forwards error/timeout messages to the associated
 * <i>State.handleError()</i> method.
 *****************************************************************************/
class ErrorMessenger implements Messenger
{
    ///////////////////////////////////////////////////////////////////////////
    // Singleton Pattern

    private final static ErrorMessenger instance = new ErrorMessenger();

    public static ErrorMessenger getInstance() { return instance; }

    ///////////////////////////////////////////////////////////////////////////
    // Messenger Interface Methods

    public void apply(Session session, State state, Message msg)
    {
        // Any exception stops the message instead of propagating, including a failed cast when the
        // state is not a GenericState or the message is not an ErrorMessage.
        try
        {
            // Defer the transition to the state.
            ((GenericState)state).handleError((ErrorMessage)msg, session);
        }
        catch (Exception e)
        {
            // All exceptions are handled by shutting down this path.
            msg.stop();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Constructor

    private ErrorMessenger()
    {
    }
}
