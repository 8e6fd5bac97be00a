package transportImpl.conduits;

import conduits.Accessor;
import conduits.MessageTransporter;
import conduits.Visitor;

/**
 * Used in the  Multiplexor in the Device Protocol graph to process the message
 * by the appropriate session.
 */
public class SendDeviceProtoSelectAccessor implements Accessor {

    /**
     * Routes outgoing messages by the protocol of their device data. This works for any
     * ConduitsMessage, not only SendMessage.
     */
    public java.lang.Object getDispatchKey(
                 Visitor visitor) {
        ConduitsMessage message = 
            (ConduitsMessage) ((MessageTransporter) visitor).getMessage();
        return message.getDeviceData().getProtocol();
    }

}
