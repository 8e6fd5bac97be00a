/*
 * Prepares an SNMP request: it records the device ID, initializes the request for this graph, and
 * puts only the first request packet's data on the message rather than sending it through the
 * session. When a response is expected, it arms the receive timeout and moves to SnmpRcvDataState.
 */
package transportImpl.conduits;

import conduits.Session;
import conduits.State;

class SnmpSendDataState extends GenericState {
    private static final SnmpSendDataState _instance = new SnmpSendDataState();

    public static State getInstance() {
        return _instance;
    }

    public void sendData(SendMessage m, Session s) throws Exception {
        SnmpSession session = (SnmpSession) s;
        session.cancelTimeout();

        session.setDeviceID(m.getDeviceData().getDeviceID());
        m.getManagementData().initializeRequest(m.getGraphID());

        //Put the first request packet's data into the message

        m.setSendData(
            m.getManagementData().getNextRequestPacket().getData());
    
        if (m.getManagementData().responseExpected()) {
            // getRcvTimeout is multiplied by 1000 to give milliseconds, so 5 becomes 5000.
            session.setTimeout(
                new TimeoutMessage(TimeoutMessenger.getInstance()),
                m.getManagementData().getDeviceData().getRcvTimeout() * 1000);
            session.setState(SnmpRcvDataState.getInstance());
         }
    }
     
    public void timeout(TimeoutMessage m, Session s) throws Exception {
        throw new Exception("Invalid State!");
    }
}
