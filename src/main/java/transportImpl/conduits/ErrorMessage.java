/*
 * Message that reports an error of a named type, such as TIMEOUT or NETWORK_DOWN, for one graph.
 * GenericSession.generateError builds one and sends it toward side A.
 */
package transportImpl.conduits;

import conduits.Messenger;

/** ErrorMessage ***************************************************************
 * Encapsulates information about an inter <i>Session</i> error condition.
 *****************************************************************************/
public class ErrorMessage extends ConduitsMessage
{
    ///////////////////////////////////////////////////////////////////////////
    // Error Type Constants
    public static final String TIMEOUT = "TIMEOUT";
    public static final String NETWORK_DOWN = "NETWORK_DOWN";
    
    ///////////////////////////////////////////////////////////////////////////
    // Private Instance Data

    short _graphID;
    String _errType;

    ///////////////////////////////////////////////////////////////////////////
    // Revealing accessors for graphID and error type.

    public short getGraphID() { return _graphID; }
    public String getErrType() { return _errType; }

    ///////////////////////////////////////////////////////////////////////////
    // Constructors

    public ErrorMessage(short graphID, String errType)
    {
        // This class declares its own _graphID, which hides the field in ConduitsMessage. The
        // constructor sets only this one, and getGraphID here reads it.
        _graphID = graphID;
        _errType = errType;
    }

    /**
     * Leaves the graph ID at 0 and the error type null.
     */
    public ErrorMessage(Messenger messenger)
    {
        super(messenger);
    }
}
