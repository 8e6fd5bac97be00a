/*
 * Handles SNMP responses and timeouts while a session waits for a reply. Each received packet is
 * added to the session's receive management data, which is created on the first packet. A complete
 * response is attached to the message and the session returns to SnmpSendDataState; an incomplete
 * one throws. A timeout marks the data NO RESPONSE and raises a TIMEOUT error.
 */
package transportImpl.conduits;

import conduits.Session;
import conduits.State;

import transport.ManagementData;
import transport.ManagementDataFactory;
import transport.TransportException;

import transportImpl.SnmpManagementData;

class SnmpRcvDataState extends GenericState {
   private static final SnmpRcvDataState instance = new SnmpRcvDataState();
    public static State getInstance() {
        return instance;
    }

    private SnmpRcvDataState() {}

    
    public void rcvData(ReceiveMessage m, Session s) throws Exception {

        s.cancelTimeout();
        SnmpSession session = (SnmpSession) s;
        ManagementData mdata = session.getRcvManagementData();

        if (mdata == null) {
            mdata = ManagementDataFactory.getInstance().newManagementData(
                        "SNMP", m.getRcvDevData());
            session.setRcvManagementData(mdata);
        }

        mdata.addResponsePacket(m.getRcvMgmtProtoData(), 
                                  m.getSequenceNumber(),
                                  m.isLastPacket());

        // An SNMP reply must fit in one packet, so the first packet has to complete it; otherwise
        // the exception goes to the calling messenger, which in ReceiveMessenger stops the
        // message.
        if (mdata.responseComplete()) {
            m.setManagementData(mdata);
            // resetSession clears the session's fields, but the local mdata reference still holds
            // the response, so its status can still be set from the SNMP error status.
            session.resetSession();
            mdata.setStatus(((SnmpManagementData) mdata).getErrorStatus());
            session.setState(SnmpSendDataState.getInstance());
        } else {
	    throw new TransportException("Cannot have a multi-packet response in SNMP.");
        }
    }
                                                                                                                          
    public void timeout(TimeoutMessage m, Session s) throws Exception {
        SnmpSession session = (SnmpSession) s;
        ManagementData mdata = session.getRcvManagementData();

        if (mdata == null) {
            mdata = ManagementDataFactory.getInstance().newManagementData("SNMP", null);
            session.setRcvManagementData(mdata);
        }
        
        mdata.setStatus("NO RESPONSE");
        session.setState(SnmpSendDataState.getInstance());
        // generateError reads the session's management data, so it must run before resetSession
        // clears it.
        session.generateError("TIMEOUT");
        session.resetSession();

    }
}
