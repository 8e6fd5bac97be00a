package transportImpl.conduits;

import conduits.Message;
import conduits.Messenger;
import conduits.Session;
import conduits.State;

import logging.Severity;
import logging.log;

/**
 * The <b>TimeoutMessenger</b> class is a Messenger in the <i>Generic</i> 
 * management protocol. The messenger passes a timeout to the session's
 * current state. This is a <b>singleton</b> class.
 */
public class TimeoutMessenger implements Messenger {

    private static final TimeoutMessenger instance = new TimeoutMessenger();
    
    public static TimeoutMessenger getInstance() {
        return instance;
    }

    private TimeoutMessenger() {}

    /**
     * Dispatches to the current state's timeout. The send states throw, so a late timeout there is
     * logged and the message stopped.
     */
    public void apply(Session s, State state, Message msg) {
        try {       
            ((GenericState)state).timeout((TimeoutMessage) msg, s);
        }
        catch (Exception e) {
            log.write("transport", Severity.ERROR, "Exception caught in TimeoutMessenger", e);
            msg.stop();
        }
    }
}
