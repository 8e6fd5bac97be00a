/*
 * Singleton Messenger for command messages. Its apply method is empty, so applying it to a session
 * triggers no state action.
 */
package transportImpl.conduits;

import conduits.Message;
import conduits.Messenger;
import conduits.Session;
import conduits.State;

/** CommandMessenger ***********************************************************
 * Messenger for command messages; applying it does nothing.
 *****************************************************************************/
public class CommandMessenger implements Messenger
{

    ///////////////////////////////////////////////////////////////////////////
    // Singleton Instance

    private static final CommandMessenger instance = new CommandMessenger();
    
    public static CommandMessenger getInstance() { return instance; }

    /**
     * Ignores all three arguments.
     */
    public void apply(Session session, State state, Message msg)
    {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Constructors

    private CommandMessenger()
    {
    }
}
