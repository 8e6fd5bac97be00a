/*
 * Wraps an int in a NumberElem as a boxed Integer.
 */
package core;

/**
 * An int value.
 */
public class IntegerElem extends NumberElem
{
    public IntegerElem( int i )
    {
        super( Integer.valueOf( i ) );
    }
}
