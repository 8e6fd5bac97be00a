/*
 * Per-graph SNMP session that holds the device ID and the receive management data between the send
 * and receive states. It starts in SnmpSendDataState, and resetSession clears both fields after
 * each response or timeout. Errors travel as messages back toward side A.
 */
package transportImpl.conduits;

import conduits.MessageTransporter;
import conduits.Session;
import conduits.Side;
import conduits.VisitorScheduler;

import transport.ManagementData;

import transportImpl.SnmpManagementData;

class SnmpSession extends Session {

    // ///////////// State Accesors ////////////////////
    public void setDeviceID(String deviceID) { _deviceID = deviceID;  }
    public String getDeviceID() { return _deviceID;  }

    public void resetSession() { 
        _mdata = null; 
        _deviceID = null; 
    }
    
    public ManagementData getRcvManagementData() {
        return _mdata; 
    }


    /**
     * Because of the cast, any ManagementData that is not an SnmpManagementData throws
     * ClassCastException here.
     */
    public void setRcvManagementData(ManagementData mdata) { 
        _mdata = (SnmpManagementData) mdata; 
    }


    // ///////////// Error Processors ////////////////////

    public void generateError(String errorCode) { 
        try {
            // The error carries the current management data and is delivered through
            // ReceiveMessenger at normal priority; any failure while building or scheduling it is
            // swallowed.
            ErrorMessage msg = 
                new ErrorMessage(_graphID, errorCode);
            msg.setMessenger(ReceiveMessenger.getInstance());
            msg.setManagementData(_mdata);
            
            VisitorScheduler.getInstance().schedule(
                        new MessageTransporter(this, this.getSide(Side.A),msg),
                                        VisitorScheduler.NORMAL_PRIORITY);
        }
        catch (Exception e) {}
    }

    public SnmpSession(short graphID) {
        super(SnmpSendDataState.getInstance());
        resetSession();
        _graphID  = graphID;
    }

    String _deviceID = null;
    short  _graphID; 
    SnmpManagementData _mdata = null;
};
