package commands.pda;

/**
 * Singleton to manage <code>State</code> objects.
 */
final class StateFactory implements StateCodes
{
    private static StateFactory _instance = null;

    /**
     * Get the singleton instance of the <code>StateFactory</code>.
     * @return the only instance of the <code>StateFactory</code>
     */
    public static StateFactory getInstance()
    {
        if ( _instance == null )
        {
            _instance = new StateFactory();
        }

        return _instance;
    }

    // The states that are available to the Push-down Automaton.
    private State[] _stateArray = 
    {
        new InitialState(),
        new EventState(),
        new ExceptionState(),
        new ChildValueState(),
        new ListState(),
        new MapState(),
        new ResponseState(),
        new TerminalState()
    };

    /**
     * A code outside 0..7 throws ArrayIndexOutOfBoundsException.
     */
    public State getState ( byte code )
    {
        return _stateArray[code];
    }
    
    /**
     * Singleton - without this constructor private, the compiler will generate
     * a public one by default.
     */
    private StateFactory()
    {
    }
}
