package transportImpl.conduits;

import conduits.Session;
import conduits.State;

import transport.ManagementData;
import transport.ManagementDataFactory;
import transport.PacketControlInfo;

/**
 * The <b>RcvDataState</b> class is a State in the <i>Generic</i> Management 
 * Protocol's Protocol Selection SubGraph.
 * This State represents the condition where a request has been sent to the 
 * management Device, and a response is awaited for processing. This is a
 * <b>singleton</b> class.
 */
class RcvDataState extends GenericState {

    //singleton
    private static final RcvDataState instance = new RcvDataState();

    /**
     * Receives a packet of response data in the Protocol Specific format.
     * If this is a multi packet response, then the session is left in this
     * state, waiting for additional data.
     * @param m the ReceiveMessage containing the packet of response data
     * @param s the Session's interface
     * @throws Exception
     * @exception <code>Exception</code> thrown if an error is encountered 
     * during processing
     */
    public void rcvData(ReceiveMessage m, Session s) throws Exception {
        // The cast assumes this state is only ever installed on a GenericSession. Any other
        // Session type fails here with ClassCastException.
        GenericSession session = (GenericSession) s;

        // Stops the response timeout armed when the request was sent. A new one is armed below if
        // more data is still awaited.
        session.cancelTimeout();

//First check to see if this is a Single-Management Protocol request-response.
        if (m.getRcvDevData().supportsMultiPacketRequests() 
                && !m.getRcvDevData().shouldAck()) {
                   
            //Yes, this is a Generic managed device that uses multi-packets
            //for all requests
            //First cancel any retry associated with this response
            short seqNo = m.getRcvDevData().getSequenceNumber();
            // Retry timers are keyed by the sequence number boxed as an Integer. For example,
            // seqNo 7 cancels the retry stored under Integer 7, the same key retryData reads back
            // with intValue.
            session.cancelTimeout(new Integer(seqNo));
            //Then, get the ManagementData From the SndManagementData
            //Stored in the Session. Remove the response's associated
            //request (i.e. the packets with the same seqNo) from the Cache.
            ManagementData mdata = session.getSndManagementData();
            // The answered packet is removed before getNextRequestPacket is called, so it cannot
            // be picked as the next packet to send.
            mdata.removeRequestPacket(seqNo);
            // Then get the next request in the cache (if there is one).
            //and send it.
            PacketControlInfo pci = mdata.getNextRequestPacket();
            if (pci != null) {
                session.sendData(pci.getData());
                // When scheduleRetry returns false no retry is armed, so the request is failed at
                // once through timeout().
                if (!session.scheduleRetry(pci)) {
                  session.cancelTimeout();
                  this.timeout(new TimeoutMessage(),session);
                }
            }

            // Re-Schedule a timeout for next packet from device and 
            // stop the message
            session.setTimeout(
                new TimeoutMessage(TimeoutMessenger.getInstance()),
                m.getRcvDevData().getRcvTimeout() * 1000 ); // milli seconds
            // Stopping the message keeps this packet from travelling further up the graph.
            m.stop();
        }

        else {
      //No, this response came from a Multi-management Protocol Managed Device
            int rcvTimeout = 0;
                       
            //Create a ManagementData instance to represent this response. Note
            //that if any previous response packets have been processed, this
            //ManagementData will exist.
            ManagementData mdata = session.getRcvManagementData();
            // Null means this is the first packet of the response. Later packets append to the
            // same instance until the session is reset.
            if (mdata == null) {
                // Create a new receive management data for this response.
                mdata = ManagementDataFactory.getInstance().newManagementData(
                    session.getManagementProtocol(), m.getRcvDevData());

                ManagementData sndMdata = session.getSndManagementData();
                // With no stored request there is no user defined data to carry over, and the
                // response is built without it.
                if (sndMdata != null) {
                    //Copy the request's user defined data into the response
                    mdata.setUserDefinedData(sndMdata.getUserDefinedData());
                }
    
                session.setRcvManagementData(mdata);
                mdata.getDeviceData().setDeviceID(session.getDeviceID());
            }

            //Processing Mgmt Protocol Specific Data
            mdata.addResponsePacket(m.getRcvMgmtProtoData(), 
                              m.getSequenceNumber(),
                              m.isLastPacket());
            
            //Determine if the response for the request is complete.
            if (mdata.responseComplete()) {

                // The complete response is attached to the message. The message is not stopped, so
                // it continues upward carrying that data.
                m.setManagementData(session.getRcvManagementData());
                
                //Response is complete, reset the session, and return to the
                //Generic Send State (idle)
                session.resetSession();

                // mdata is still held locally and by the message, so setting the status after
                // resetSession still reaches the receiver.
                mdata.setStatus("RESPONSE COMPLETE");
                
                session.setState(SendDataState.getInstance());
            }
            else {
                
                //Response is not complete, move to rcvData and wait for the 
                //next response packet
                session.setState(this.getInstance());
                    
                // Intermediate packets are stopped so that only the completed response travels on.
                m.stop();
        
                mdata.setStatus("PROCESSING RESPONSES");
      
                //Schedule another timeout for the next response
                session.setTimeout(
                    new TimeoutMessage(TimeoutMessenger.getInstance()),
                    m.getRcvDevData().getRcvTimeout() * 1000);
            }
        }
    }

    /**
     * Called by RetryMessenger when a packet's retry timer fires. The timeout's user data must be
     * the Integer sequence number of that packet, or the cast below fails.
     */
    public void retryData(TimeoutMessage m, Session s) throws Exception {
        GenericSession session = (GenericSession) s;

        Object userData = m.getUserData();
        // Clears only the entry for this key, leaving the retry timers of other packets in place.
        session.clearTimeout(userData);

        int seqNo = ((Integer)userData).intValue();
        
        PacketControlInfo pci = 
            session.getSndManagementData().getSpecifiedRequestPacket(seqNo);
        // Null when no cached packet has this sequence number, for example because it was removed
        // when its response arrived. Nothing is resent then.
        if (pci != null) {
            session.sendData(pci.getData());
            if (!session.scheduleRetry(pci)) {
              session.cancelTimeout();
              this.timeout(new TimeoutMessage(),session);
            }
        }

    }

    /**
     * Fails the outstanding request: marks it NO RESPONSE, returns to SendDataState, reports a
     * TIMEOUT error and clears the session.
     */
    public void timeout(TimeoutMessage m, Session s) throws Exception {

        GenericSession session = (GenericSession) s;
        ManagementData mdata = session.getRcvManagementData();
        
        
        // If no packet was received there is no receive data yet, so one is created without device
        // data for the error to carry.
        if (mdata == null) {
            mdata = ManagementDataFactory.getInstance().newManagementData(
                        session.getManagementProtocol(), null);
            session.setRcvManagementData(mdata);
        }
        
        mdata.setStatus("NO RESPONSE");
        
        session.setState(SendDataState.getInstance());

        session.generateError("TIMEOUT");

        // The session is cleared only after generateError, which may still read the session's
        // data.
        session.resetSession();
    }

    public static State getInstance() {
        return instance;
    }
}
