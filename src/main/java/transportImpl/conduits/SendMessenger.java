package transportImpl.conduits;

import conduits.Message;
import conduits.Messenger;
import conduits.Session;
import conduits.State;

import logging.Severity;
import logging.log;

/**
 * The <b>SendMessenger</b> class is a Messenger in the <i> Generic </i> 
 * Management Protocol's Transmit SubGraph. This messenger will route a send 
 * message from the application to the management Device.
 * This is a <b>singleton</b> class.
 */
public class SendMessenger implements Messenger {

   private static final SendMessenger instance = new SendMessenger();

    public static SendMessenger getInstance() {
        return instance;
    }


    /**
     * Delivers the application's message to the current state's sendData. Any exception is logged
     * and the message is stopped.
     */
    public void apply(Session s, State state, Message msg) {
        try {
            ((GenericState)state).sendData((SendMessage) msg, s);
        }
        catch (Exception e) {
            log.write("transport", Severity.ERROR, 
                           "Exception caught in SendMessenger: ", e);
            msg.stop();  
        }
    }

    private SendMessenger() {}
};
