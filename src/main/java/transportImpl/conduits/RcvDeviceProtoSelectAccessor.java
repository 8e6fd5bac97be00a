package transportImpl.conduits;

import conduits.Accessor;
import conduits.MessageTransporter;
import conduits.Visitor;

/**
 * Used in the  Multiplexor in the Device Protocol graph to process the message
 * by the appropriate session.
 */
public class RcvDeviceProtoSelectAccessor implements Accessor {

    /**
     * The mux routes each received message to the session registered under the protocol of its
     * device data. The visitor must be a MessageTransporter carrying a ReceiveMessage.
     */
    public java.lang.Object getDispatchKey(
                    Visitor visitor) {
        ReceiveMessage message = 
            (ReceiveMessage) ((MessageTransporter) visitor).getMessage();
        return message.getRcvDevData().getProtocol();
    }
    

}
