package transport;

import java.util.EventListener;

/**
 * This interface must be implemented to be notified of an alert.  
 */
public interface AlertServiceListener extends EventListener {
    /**
     *
     * Method that is called upon receipt of an alert.  
     */
    void handleAlert( ManagementData alert );
}
