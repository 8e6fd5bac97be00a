package transport;

/**
 * This interface is implemented by the objects that wish to be notified of incoming traffic on a channel setup to receive
 * asynchronous traffic (i.e. channel to receive broadcasts or unsolicited/alerts traffic).
 * 
 * @see BrdcstListener
 * @see AlertServiceListener
 *
 */
public interface AsyncListener {

    /**
     * This method is called when a packet is received on the listening channel.  
     *  
     * @param response the received data
     */
    void handleResponse( ManagementData response );

}
