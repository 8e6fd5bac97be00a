/*
 * Message that carries a command and its ManagementData through the conduits. The data constructor
 * fills in graph ID, address and the send flag, while the messenger constructor leaves them at
 * their defaults.
 */
package transportImpl.conduits;

import conduits.Messenger;

import transport.ManagementData;

/** CommandMessage *************************************************************
 * Encapsulates a single command sent through the conduits.
 *****************************************************************************/
public class CommandMessage extends ConduitsMessage
{
    ///////////////////////////////////////////////////////////////////////////
    // Command Type Constants

    public static final String SHUTDOWN_RECEIVER = "SHUTDOWN_RECEIVER";
    
    ///////////////////////////////////////////////////////////////////////////
    // Instance Data

    String _cmdType;

    ///////////////////////////////////////////////////////////////////////////
    // Revealing Accessors

    public short getGraphID() { return _graphID; }
    public String getCommandType() { return _cmdType; }

    ///////////////////////////////////////////////////////////////////////////
    // Constructors

    public CommandMessage(ManagementData data, short graphID, String cmdType)
    {
        _mdata = data;
        _graphID = graphID;
        // Requires non-null data that has device data; the routing address is that device's
        // address.
        _address = _mdata.getDeviceData().getAddress();
        _cmdType = cmdType;
        // Marks the message as a send command.
        setIsSendCommand(true);
    }

    public CommandMessage(Messenger messenger)
    {
        super(messenger);
    }
}
