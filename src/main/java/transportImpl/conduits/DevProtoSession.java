package transportImpl.conduits;

import conduits.Session;

/** DevProtoSession ************************************************************
 * Session at the bottom of the transport conduits graph.  It is responsible
 * for handling status messages from the device.
 *****************************************************************************/
// Protocol and device agnostic layer.
public class DevProtoSession extends Session
{
    public DevProtoSession()
    {
        // Every session starts in DevProtoProcessDataState, which ACKs received data when the data
        // asks for it.
        super(DevProtoProcessDataState.getInstance());
    }
}
