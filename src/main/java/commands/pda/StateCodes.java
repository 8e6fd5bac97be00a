/*
 * Byte codes used as indexes into StateFactory's array, so each value must match its state's
 * position there; NUMBER_OF_STATES is the count, 8.
 */
package commands.pda;

/**
 * Interface which defines the identifiers for the response Push-down Automaton states.
 */
public interface StateCodes 
{
    public static final byte INITIAL_STATE   		= 0;
    public static final byte EVENT_STATE 			= 1;
    
    public static final byte EXCEPTION_STATE 		= 2;
    public static final byte CHILD_VALUE_STATE 		= 3;
    public static final byte LIST_STATE             = 4;
    public static final byte MAP_STATE              = 5;
    public static final byte RESPONSE_STATE 		= 6;
    /**
     * Highest valid index; getState with a larger code throws ArrayIndexOutOfBoundsException.
     */
    public static final byte TERMINAL_STATE 		= 7;
    public static final byte NUMBER_OF_STATES       = 8;
}
