package transportImpl.conduits;

import conduits.Message;
import conduits.Messenger;
import conduits.Session;
import conduits.State;

import logging.Severity;
import logging.log;

/**
 * The <b>RetryMessenger</b> class is a Messenger in the <i>Generic</i> 
 * management protocol. The messenger resends a request packet whose
 * retry timer has expired. This is a <b>singleton</b> class.
 */
public class RetryMessenger implements Messenger {

    private static final RetryMessenger instance = new RetryMessenger();
    
    public static RetryMessenger getInstance() {
        return instance;
    }

    /**
     * The cast requires the session to be in RcvDataState when a retry fires. In any other state
     * the ClassCastException is logged and the message stopped.
     */
    public void apply(Session s, State state, Message msg) {
        try {
            
            ((RcvDataState)state).retryData((TimeoutMessage) msg, s);

        }
        catch (Exception e) {
            log.write("transport",Severity.ERROR, "Exception caught in RetryMessenger: ", e);
            msg.stop();
        }
    }
        
    private RetryMessenger() {
    
    }
    
}
