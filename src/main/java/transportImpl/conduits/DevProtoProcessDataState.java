package transportImpl.conduits;

import conduits.MessageTransporter;
import conduits.Session;
import conduits.State;

import logging.Severity;
import logging.log;

/** DevProtoProcessDataState ***************************************************
 * Devices that require ACKs for data get an ACK from here.  The ACK payload
 * is sent to the device's <em>ACK</em> address.
 *****************************************************************************/
class DevProtoProcessDataState extends GenericState
{
    ///////////////////////////////////////////////////////////////////////////
    // Singleton Pattern
    
    /** Singleton instance. */
    private static final DevProtoProcessDataState instance =
        new DevProtoProcessDataState();

    ///////////////////////////////////////////////////////////////////////////
    // Public Class State Interface

    public void rcvData(ReceiveMessage msg, Session session) throws Exception
    {
        //Send ACK if the received data asks for one
        if(msg.getRcvDevData().shouldAck())
            sendAck(session, msg);
    }
    
    /**
     * Sending is a no-op in this state.
     */
    public void sendData(SendMessage msg, Session session) throws Exception
    {
        //Nothing is sent in this state
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Static Helper Methods

    public static State getInstance() { return instance; }

    ///////////////////////////////////////////////////////////////////////////
    // Protected Helper Methods

    private void sendAck(Session session, ReceiveMessage msg)
    {
        //This has no regard for sendTimeout, retries etc; the ACK is
        //sent once and that's it.
        try
        {
            // The ACK goes back through the conduit the data came from, used as both start and
            // current conduit, and runs on the calling thread.
            SendMessage sndMsg = new SendMessage(SendMessenger.getInstance());
            sndMsg.setSendData(msg.getRcvDevData().getAckData());
            // The address comes from the received device data, not from the message's source
            // address.
            sndMsg.setAddress(msg.getRcvDevData().getAckAddress());
            new MessageTransporter(msg.getPreviousConduit(),
                msg.getPreviousConduit(), sndMsg).run();
        }
        catch (Exception e)
        {
            // Failures are logged and dropped, so rcvData never sees them.
            log.write(
                "transport", Severity.ERROR,
                "Unable to ACK device: " + msg.getRcvDevData());
        }
    }

}
