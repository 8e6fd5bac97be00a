/*
 * A subclass of ObjectStoreException that the transport rule operations throw to wrap failures,
 * usually with the underlying cause attached.
 */
package transport.rules;

import core.ObjectStoreException;

/**
 * CommunicationException is thrown by SendData and NewManagementData
 * extend ObjectStoreException
 */

public class CommunicationException 
  extends ObjectStoreException
{

    static final long serialVersionUID = -27210734092056045L;

    public CommunicationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public CommunicationException(String message)
    {
        super(message);
    }

    public CommunicationException()
    {
    }

    public CommunicationException(Throwable cause)
    {
        // With no caller message, the fixed text "CommunicationException" is used alongside the
        // cause.
        super("CommunicationException", cause);
    }
}
