package core;

/**
 * Thrown when an Element is created under a name that is already taken.
 */
public class ElementAlreadyExistsException extends ObjectStoreException
{
    public ElementAlreadyExistsException()
    {
        super();
    }

    /**
     * The name that was already taken, passed on to ObjectStoreException.
     */
    public ElementAlreadyExistsException( String name )
    {
        super( name );
    }
}
