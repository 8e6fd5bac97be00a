/*
 * Singleton Messenger paired with CreateAsyncGraphMessage. Its apply method is empty, so applying
 * the message to a session triggers no state action.
 */
package transportImpl.conduits;

import conduits.Message;
import conduits.Messenger;
import conduits.Session;
import conduits.State;

/** CreateAsyncGraphMessenger **************************************************
 * Messenger for <code>CreateAsyncGraphMessage</code>; applying it does nothing.
 *****************************************************************************/

class CreateAsyncGraphMessenger implements Messenger
{
    ///////////////////////////////////////////////////////////////////////////
    // Singleton Instance

    private static final CreateAsyncGraphMessenger instance =
        new CreateAsyncGraphMessenger();
    
    /**
     * The one shared instance; the private constructor prevents any other.
     */
    public static CreateAsyncGraphMessenger getInstance() { return instance; }

    ///////////////////////////////////////////////////////////////////////////
    // Messenger Interface Methods

    public void apply(Session session, State state, Message msg)
    {
        // Do nothing
    }

    ///////////////////////////////////////////////////////////////////////////
    // Constructor

    private CreateAsyncGraphMessenger()
    {
    }
}
