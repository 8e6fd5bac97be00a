package transportImpl.conduits;

import conduits.Messenger;

import transport.DeviceData;

/** CreateAsyncGraphMessage ****************************************************
 * Requests a graph for status messages from the supplied device data.
 *****************************************************************************/
class CreateAsyncGraphMessage extends ConduitsMessage
{
    ///////////////////////////////////////////////////////////////////////////
    // Private Instance Data

    /**
     * Device specific data the graph is created for.
     */
    DeviceData _devData;

    ///////////////////////////////////////////////////////////////////////////
    // Revealing accessor for getDeviceData().

    public DeviceData getDeviceData() { return _devData; }

    ///////////////////////////////////////////////////////////////////////////
    // Constructors

    public CreateAsyncGraphMessage(DeviceData devData)
    {
        super();
        // getDeviceData returns this value in place of the base version, so no ManagementData is
        // needed.
        _devData = devData;
        // Marks the message as receive-side rather than a send.
        setIsSendCommand(false);
    }

    public CreateAsyncGraphMessage(Messenger messenger)
    {
        super(messenger);
    }
}
