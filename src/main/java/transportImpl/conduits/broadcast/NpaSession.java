/*
 * Session for one conduit graph that starts in the NpaSendDataState state, keeps its graph ID and
 * can hold the management data of the request that opened it. generateError reports a failure by
 * scheduling an ErrorMessage for that graph toward side A at normal priority, and discards any
 * exception thrown while building or scheduling it.
 */
package transportImpl.conduits.broadcast;

import conduits.MessageTransporter;
import conduits.Session;
import conduits.Side;
import conduits.VisitorScheduler;

import transport.ManagementData;

import transportImpl.conduits.ErrorMessage;
import transportImpl.conduits.ReceiveMessenger;

class NpaSession extends Session {
    short _graphID;
    String _deviceID;
    ManagementData _origMgmtData;

    public NpaSession(short graphID) {
        super(NpaSendDataState.getInstance());

        _graphID = graphID;
    }

    public void generateError(String errorText, ManagementData mgmtData) {
        try {
            ErrorMessage message = new ErrorMessage(_graphID, errorText);
            message.setMessenger(ReceiveMessenger.getInstance());
            message.setManagementData(mgmtData);
            VisitorScheduler.getInstance().schedule(new MessageTransporter(this, getSide(Side.A), message), VisitorScheduler.NORMAL_PRIORITY);
        } catch (Exception e) {

        }
    }


    /**
     * Only this setter assigns the stored data, so getOriginalManagementData returns null until it
     * is called.
     */
    public void setOriginalManagementData(ManagementData origMgmtData) {
        _origMgmtData = origMgmtData;
    }

    public ManagementData getOriginalManagementData() {
        return _origMgmtData;
    }
}
