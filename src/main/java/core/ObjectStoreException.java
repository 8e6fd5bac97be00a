package core;

/**
 * The root of the exceptions raised by the object store.
 * Unchecked: rules throw it from eval without declaring it.
 */
public class ObjectStoreException extends RuntimeException
{
    /**
     * With no message and no cause, getMessage and getCause return null.
     */
    public ObjectStoreException()
    {
        super();
    }

    public ObjectStoreException( String message )
    {
        super( message );
    }

    public ObjectStoreException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
