package transportImpl.conduits;

import conduits.Session;
import conduits.State;

import logging.Severity;
import logging.log;

import transport.ManagementData;
import transport.PacketControlInfo;

/**
 * The <b>SendDataState</b> class is a State in the <i>Generic</i> Management 
 * Protocol's Protocol Selection SubGraph.
 * This State represents the condition where a request may be sent to the 
 * management Device. It is the state which handles messages sent from the
 * application; if a response is expected, the session moves to
 * RcvDataState. This is a <b>singleton</b> class.
 */
class SendDataState extends GenericState {

    private static final SendDataState instance = new SendDataState();

    /**
     * Sends a SendMessage Object created by the application to the management
     * Device passed in the Message. This method will send all request packets
     * obtained from the management data without waiting for a response.
     * If a response is expected, a timeout is scheduled and the session moves
     * to RcvDataState.
     * Timeout: Causes a transition from RcvDataState to this state.
     * @param m the SendMessage Object
     * @param s the Session's interface
     * @throws Exception
     * @exception <code>Exception</code> thrown if an error is encountered 
     * during processing
     */
    public void sendData(SendMessage m, Session s) throws Exception {
        GenericSession session = (GenericSession) s;       
        
        //Note that the timeout should be canceled here, in
        //so the graph is in a valid State. If the graph has
        //existing pending timeouts, these must be canceled here

        session.cancelTimeout();

        //Set the Device ID into the session
        session.setDeviceID(m.getDeviceData().getDeviceID());

        //Get the request's management data
        ManagementData mdata = m.getManagementData();

        //Set the management protocol into the session, so future errors will 
        //be created correctly.
        session.setManagementProtocol(mdata.getProtocol());

        //Set the request packet's format into the message. This prepares the
        //request packet's data (if this is a multipacket request) so it can be
        //processed correctly with it's associated response
        mdata.initializeRequest(m.getGraphID());

        //Set the management data into the Session in case of response
        //or errors.
        session.setSndManagementData(mdata);

        //Send all request packets and schedule a retry for each.
        for (PacketControlInfo pci = mdata.getNextRequestPacket();
             pci != null;
             pci = mdata.getNextRequestPacket()) {
            // Packets are sent back to back without waiting for replies. Each one gets its own
            // retry timer, so a lost packet is resent on its own.
            session.sendData(pci.getData());
            session.scheduleRetry(pci);
        }
        
        // The receive timeout is given in seconds and converted to milliseconds, so 5 becomes
        // 5000. The session then waits in RcvDataState.
        if (mdata.responseExpected()) {

            //Now schedule a timeout for a response, and move to receive data 
            //state, waiting for packets
            session.setTimeout(
                new TimeoutMessage(TimeoutMessenger.getInstance()),
                mdata.getDeviceData().getRcvTimeout() * 1000);
         
            session.setState(RcvDataState.getInstance());
        } 
        else {
          
             // With no response expected the session stays in this state. For protocol "NPA" this
             // is logged as unsupported after the packets have already been sent.
             String protocol = session.getManagementProtocol();

            if (protocol.equals("NPA")) {
                log.write("transport",Severity.ERROR,
                                   protocol + 
                                   " commands without responses are " 
                                   + "not supported!");
            }                        
        }
                                                                                                   
        // The send message always ends here, whether or not a response is awaited.
        m.stop();
    }

    /**
     * A timeout here means a timer outlived its request. TimeoutMessenger logs the exception and
     * stops the message.
     */
    public void timeout(TimeoutMessage m, Session s) throws Exception {
        throw new Exception("Invalid State! timeout in SendDataState");
    }

    public static State getInstance() {
        return instance;
    }
}
