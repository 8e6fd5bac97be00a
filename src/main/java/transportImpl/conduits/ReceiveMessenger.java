package transportImpl.conduits;

import conduits.Message;
import conduits.Messenger;
import conduits.Session;
import conduits.State;

/**
 * The <b>ReceiveMessenger</b> class is a Messenger in the <i>Generic</i> 
 * management protocol's Receive SubGraph. In this subgraph, the messenger 
 * passes received messages to the session's current state. This is a
 * <b>singleton</b> class.
 */
public class ReceiveMessenger implements Messenger {

    private static final ReceiveMessenger instance = new ReceiveMessenger();
    
    public static ReceiveMessenger getInstance() {
        return instance;
    }

    /**
     * Hands a received packet to the current state's rcvData. Any exception stops the message so
     * the packet goes no further.
     */
    public void apply(Session s, State state, Message msg) {
        try {
            ((GenericState) state).rcvData((ReceiveMessage) msg, s);
        }
        catch (Exception e) {
           msg.stop();
        }
    }

    private ReceiveMessenger() {
    
    }
    
}
