package transportImpl.conduits;

import conduits.Message;
import conduits.Messenger;

import transport.DeviceData;
import transport.ManagementData;
import transport.TransportAddress;

/** ConduitsMessage ************************************************************
 * Base class for all <i>ConduitsMessage</i> messages.
 *****************************************************************************/
public class ConduitsMessage extends Message
{
    ///////////////////////////////////////////////////////////////////////////
    // Protected Instance Data

    /**
     * Applies to both sends and receives.
     */
    ManagementData _mdata;

    /**
     * Required for routing message/receipts.
     */
    short _graphID;

    /**
     * Required to route receipts to sender.
     */
    TransportAddress _address;

    /**
     * <i>true</i> if the message is a send command, <i>false</i> if it is
     * a receive response.
     */
    boolean _isSendCmd;

    ///////////////////////////////////////////////////////////////////////////
    // Revealing accessors for ManagementData.

    public ManagementData getManagementData() { return _mdata; }
    public void setManagementData(ManagementData mdata) {_mdata = mdata; }
    /**
     * Throws NullPointerException when no ManagementData has been set.
     */
    public DeviceData getDeviceData() { return _mdata.getDeviceData(); }

    ///////////////////////////////////////////////////////////////////////////
    // Revealing accessors for graphID.

    public short getGraphID() { return _graphID; }

    ///////////////////////////////////////////////////////////////////////////
    // Revealing accessors for address.

    public TransportAddress getAddress() { return _address; }
    public void setAddress(TransportAddress address) { _address = address; }

    ///////////////////////////////////////////////////////////////////////////
    // Revealing accessors for _isSendCommand

    public boolean isSendCommand() { return _isSendCmd; }
    /**
     * Stays false, meaning a receive response, until it is set.
     */
    public void setIsSendCommand(boolean isSend) { _isSendCmd = isSend; }

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    
    public ConduitsMessage()
    {
        super();
    }
    /**
     * Leaves all fields at their defaults.
     */
    public ConduitsMessage(Messenger messenger)
    {
        super(messenger);
    }
}
