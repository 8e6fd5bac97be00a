package core;

/**
 * Thrown when a named or indexed Element is not there.
 */
public class NoSuchElementException extends ObjectStoreException
{
    public NoSuchElementException()
    {
        super();
    }

    public NoSuchElementException( String name )
    {
        super( name );
    }

    /**
     * The index becomes the name, e.g. 3 gives "3".
     */
    public NoSuchElementException( int index )
    {
        super( String.valueOf( index ) );
    }
}
