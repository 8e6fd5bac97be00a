package transportImpl.conduits;

import conduits.Message;
import conduits.Messenger;

/**
 * The <b>TimeoutMessage</b> class is a type of conduits' Message used within
 * the Transport Service. This message is used for processing timeout cycles
 * for the session.
 */
public class TimeoutMessage extends Message {

    
    public java.lang.Object getUserData() { return _userData; }
    
    
    /**
     * Used when a state calls timeout() directly, for example after a failed scheduleRetry in
     * RcvDataState.
     */
    public TimeoutMessage() { _userData = null;  }
    public TimeoutMessage(Messenger m) { 
        super(m); 
        _userData = null;
    }
    
    /**
     * userData is the key of the timer. RcvDataState.retryData requires it to be an Integer
     * sequence number.
     */
    public TimeoutMessage(Messenger m, java.lang.Object userData) { 
        super(m); 
        _userData = userData;
    }

    java.lang.Object _userData;
    
}
