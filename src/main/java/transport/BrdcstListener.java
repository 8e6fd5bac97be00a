package transport;

import java.util.EventListener;

/**
 * This class must be implemented to be notified of broadcast responses.  
 *
 */
public interface BrdcstListener extends EventListener {

    /**
     *
     * Method that is called upon receipt of a broadcast.   For recurring broadcast, it is expected to return false if it wishes to see no
     * more responses for this request if the timeout has been exceeded.   For non-recurring broadcasts, the timeout will be ignored.
     * 
     * @return false if no more responses are wanted for this request.
     */
    boolean handleBrdcstResponse( ManagementData rx );

}
