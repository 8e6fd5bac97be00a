package transportImpl.conduits;

import conduits.Messenger;

import transport.ManagementData;

/**
 * The <b>SendMessage</b> class is a type of conduits' Message used within 
 * the Transport Service. This message is used for processing the sending of 
 * data from the application to the Management Device.
 */
public class SendMessage extends ConduitsMessage {

    // ////////// Accessors ////////////////////////////////
    
    public ManagementData getManagementData() {
        return _mdata;
    }
    
    /**
     * Filled by SnmpSendDataState with the first request packet's data, and null until then.
     */
    public byte[] getSendData() {
      return _sendData;	
    }
    
    public void setSendData(byte[] sendData) {
      _sendData = sendData;
    }
    
    public java.lang.Object getUserData() { return _userData; }
    public void setUserData(java.lang.Object userData) { _userData = userData; } 
         
    /**
     * The caller supplies the graph ID, which the send factories use as the mux key for this
     * request's session graph. mdata and its device data must be non-null.
     */
    public SendMessage(ManagementData mdata, short graphID) {
        _mdata   = mdata;
        _graphID = graphID;

        //The transport routes the message through the address if the
        //address is non-null.
        _address = _mdata.getDeviceData().getAddress();
        // Marks the message as a send command. RemoveAsyncGraphMessage sets this to false.
        setIsSendCommand(true);
    }

    public SendMessage(Messenger m) {
       super(m);
    }
    
    // ////////// Attributes ////////////////////////////////

    /**
     * The <b>sendData</b> Byte array contains the packet data to be sent to
     * the device.
     */
    
    byte[]     _sendData;
    
    java.lang.Object _userData = null;
};
