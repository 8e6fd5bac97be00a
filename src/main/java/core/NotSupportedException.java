package core;

/**
 * Thrown when an Element does not support an operation.
 */
public class NotSupportedException extends ObjectStoreException
{
    public NotSupportedException()
    {
        super();
    }

    /**
     * message: what is not supported, e.g. the operation.
     */
    public NotSupportedException( String message )
    {
        super( message );
    }
}
