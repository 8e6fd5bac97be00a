package transportImpl.conduits;

import conduits.Accessor;
import conduits.MessageTransporter;
import conduits.Visitor;

/** DeviceAccessor *************************************************************
 * Matches known devices (according to address and port) so that incoming
 * messages can be processed accordingly.
 *****************************************************************************/

public class DeviceAccessor implements Accessor
{
    /**
     * Valid only when the visitor is a MessageTransporter carrying a ReceiveMessage.
     */
    public Object getDispatchKey(Visitor visitor)
    {
        // Can cast because we know what kind of accessor this is.
        ReceiveMessage msg = (ReceiveMessage)(
            ((MessageTransporter)visitor).getMessage());
        // Must match the graph name built by AsyncGraphFactory, or received data reaches no graph.
        return new String(msg.getAddress().getDisplayString() + ":" +
            msg.getRcvDevData().getPortNumber());
    }
}
