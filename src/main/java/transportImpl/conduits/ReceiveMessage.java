package transportImpl.conduits;

import conduits.Messenger;

import transport.ManagementData;
import transport.RcvDeviceData;

/**
 * The <b>ReceiveMessage</b> class is a type of conduits' Message used
 * within the Transport Service. This message is used for processing
  * responses received from the Reception SubGraph and delivered to the 
 * Application.
 */
public class ReceiveMessage extends ConduitsMessage {

    /**
     * Returns a reference to the RcvDeviceData which contains the raw
     * response packet data
     * @return A RcvDeviceData containing the response
     */
    public RcvDeviceData getRcvDevData() {
        return _rcvDevData;
    }
     
    /**
     * Get the Management Protocol Specific data. This is the data
     * which is associated with the management protocol, and is in
     * the format specific to that management protocol.
     * @return the managaement protocol specific data
     */
    public byte[] getRcvMgmtProtoData() {
        return _rcvMgmtProtoData;
    }

    /**
     * Get sequence number of packet
     * @return the sequence number
     */
    public short getSequenceNumber() {
        return _seqNumber;
    }

    /**
     * Get boolean indicating whether the packet is last in a response
     * @return true if last packet.  false otherwise.
     */
    public boolean isLastPacket() {
        return this._isLastPacket;
    }

    /**
     * Set by the receive states once a response is complete. Until then getManagementData returns
     * null.
     */
    public void setManagementData(ManagementData mdata) {
        _mdata = mdata;
    }

    public ManagementData getManagementData() {
        return _mdata;
    }

    /**
     * Copies the address, channel ID and packet fields out of the device data once. rdata must not
     * be null.
     */
    public ReceiveMessage(RcvDeviceData rdata) {
        _rcvDevData = rdata;
        _address    = rdata.getAddress();
        // The channel ID becomes the graph ID, which the muxes use as the key for the session
        // graph.
        _graphID    = rdata.getChannelID();

        _seqNumber       = _rcvDevData.getSequenceNumber();
        _isLastPacket    = rdata.isLastPacket();
        _rcvMgmtProtoData = rdata.getMgmtProtoData();
    }

    /**
     * This constructor leaves every packet field at its default (null, 0, false), and the getters
     * return those defaults.
     */
    public ReceiveMessage(Messenger m) {
       super(m);
    }

    RcvDeviceData _rcvDevData;
    byte[]        _rcvMgmtProtoData;
    short         _seqNumber;
    boolean       _isLastPacket;
    ManagementData _mdata;
};
