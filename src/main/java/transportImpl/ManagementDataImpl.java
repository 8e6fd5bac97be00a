/*
 * Shared state and request bookkeeping for a single-packet management exchange. Each request is
 * held as one PacketControlInfo that initializeRequest builds from the subclass's toByteArray and
 * the device data's prepareForSend. The sender then takes it once. Subclasses supply the byte
 * encoding, the response-expected test and response assembly, and set _responseComplete as reply
 * packets arrive.
 */
package transportImpl;

import transport.DeviceData;
import transport.ManagementData;
import transport.PacketControlInfo;
import transport.SendDeviceData;

public abstract class ManagementDataImpl implements ManagementData {
	private static int _lastId = 0;
	/**
	 * Each instance takes the next value of a static counter, so ids run 0, 1, 2 in construction
	 * order.
	 */
	private int _id = _lastId++;
    protected Object _userDefinedData = null;
    protected PacketControlInfo _pktCtrl;
    protected String _protocol;
    protected DeviceData _deviceData;
    protected byte[] _buffer;
    protected boolean _requestComplete;
    protected boolean _responseComplete;
    protected String _status;
    protected boolean _asyncExpected = false;

	/**  ManagementDataImpl Contract Methods  **/

    public String getProtocol() {
        return _protocol;
    }

    /**
     * Needs _deviceData set; a null device data throws here and in the device-ID accessors.
     */
    public short getRequestId() {
        // get Request Id from the DeviceData implementation
        return getDeviceData().getRequestID();
    }

    public DeviceData getDeviceData() {
	return _deviceData;
    }

    public Object getUserDefinedData(){
        return _userDefinedData;
    }

    public void setUserDefinedData(Object data){
        _userDefinedData = data;
    }

    /**
     * Requires _deviceData to be a SendDeviceData, or the cast throws; any previously prepared
     * packet is replaced.
     */
    public void initializeRequest(short id) {
	    _pktCtrl = new PacketControlInfo();
	    _pktCtrl.setSequenceNumber((int) 0);
	    _pktCtrl.setCurrentRetry((int) 0);
	    _pktCtrl.setData(((SendDeviceData)_deviceData).
		    prepareForSend(this.toByteArray(), id ));
    }

    /**
     * Hands over the single packet and clears it, so a second call returns null until
     * initializeRequest runs again.
     */
    public PacketControlInfo getNextRequestPacket() {
	    PacketControlInfo temp = _pktCtrl;
	    _pktCtrl=null;
	    return temp;
    }
    /**
     * Ignores the sequence number because only one packet exists; returns null once the packet has
     * been taken or removed.
     */
    public PacketControlInfo getSpecifiedRequestPacket(int sequenceNumber) {
	    return _pktCtrl;
    }
    public void removeRequestPacket(int sequenceNumber) {
	    _pktCtrl = null;
    }
    public abstract boolean responseExpected();

    public boolean asyncDataExpected() {
        return _asyncExpected;
    }

    public void setAsyncDataExpected(boolean flag) {
        _asyncExpected = flag;

    }
        public boolean requestComplete() {
	    return _requestComplete;
    }

    public boolean responseComplete() {
	    return _responseComplete;
    }

	// Assumptions: 1. there is only one packet per request/response
    public abstract byte[] toByteArray();

    public abstract void addResponsePacket(byte[] packet,short sequenceNumber, boolean lastPktFlag);

    public String getStatus() {
        return _status;
    }

    public void setStatus(String status) {
        _status = status;
    }

    public String getDeviceID() {
        return _deviceData.getDeviceID();
    }

    public void setDeviceID(String deviceID) {
        _deviceData.setDeviceID(deviceID);
    }

    public int getId() {
	return _id;
    }

}
