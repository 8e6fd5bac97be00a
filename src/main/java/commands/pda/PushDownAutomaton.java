package commands.pda;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Push-Down Automaton implementation to parse the core response
 * XML string back into CORE <code>Element</code>s.<br>
 * <p>
 * Singleton which manages the response <code>State</code>s and allows
 * transition to the next <code>State</code> based on element type (tags).
 * <p>
 */
public final class PushDownAutomaton  
{
    /**
     * One shared instance, so the current state carries over from one document to the next;
     * stackCheck reports whether it is back at the start.
     */
    private static PushDownAutomaton _instance = null;
    
    /**
     * Get the singleton instance of the <code>PushDownAutomaton</code>.
     * @return the only instance of the <code>PushDownAutomaton</code>
     */
    public static PushDownAutomaton getInstance()
    {
        if ( _instance == null )
        {
            _instance = new PushDownAutomaton();
        }

        return _instance;
    }
    
    /**
     * A simple Stack implementation to keep track of recent
     * <code>State</code>s.<br>
     */    
    final class StateStack
    {
        private Stack _stack = new Stack();

        public State push( State item )
        {
            _stack.push( item );
            return item;
        }

        public State pop() throws EmptyStackException
        {
            return (State)_stack.pop();
        }

        /**
         * Override the finalize method in order to clean up on
         * shutdown.
         */
        public void finalize()
        {
            _stack = null;
        }
        
        public StateStack()
        {
            // setSize(6) puts six null entries at the bottom. Up to six pops past the real pushes
            // return null before EmptyStackException is thrown.
            _stack.setSize( 6 );
        }
    }

    private StateStack   _previousStates;
    private State        _currentState;
    
    public State getCurrentState()
    {
        return _currentState;
    }

    /**
     * Determine whether or not the <code>StateStack</code> is in its "reset"
     * condition.<br>
     * @return true if the Stack is in its "reset" state.
     */
    public boolean stackCheck()
    {
        // Compares by identity, which works because StateFactory hands out one instance per state.
        return ( _currentState == StateFactory.getInstance().getState( StateCodes.INITIAL_STATE ) );
    }
    
    /**
     * Push the current <code>State</code> onto the <code>StateStack</code>,
     * and set the new current <code>State</code>.
     * @param newState the new current <code>State</code>.
     */
    void changeState( State newState )
    {
        // Every changeState should be matched by one restoreState when the element that caused it
        // ends.
        _previousStates.push( _currentState );
        _currentState = newState;
    }
    
    /**
     * "Pop" the previous <code>State</code> off the <code>StateStack</code>
     * and set it to be the current <code>State</code>.
     */
    void restoreState()
    {
        try
        {
            // On an empty stack the current state is left unchanged.
            _currentState = _previousStates.pop();
        }
        catch ( EmptyStackException e )
        {
            // ignoring this exception is ok, the current state is kept.
        }
    }

    /**
     * A singleton shouldn't have a public constructor.
     */
    private PushDownAutomaton()
    {
        super();
        _previousStates = new StateStack();
        _currentState = StateFactory.getInstance().getState( StateCodes.INITIAL_STATE );
    }    
}
