/*
 * Holds the fields and fixed behaviour shared by NPAV0 device data, with subclasses filling in the
 * protected fields. It reports a 500-byte packet limit and no multi-packet requests. It counts as
 * an alert only when the packet type equals PACKETTYPE_DSA. The receive timeout is read once per
 * object from the transport.NPAV0.timeout parameter, defaulting to 5. Asking for a send timeout
 * logs an error and throws.
 */
package transport;

import logging.Severity;
import logging.log;

import util.Parameter;

public abstract class NPAv0DeviceData implements DeviceData {

    protected String            _deviceID;
    protected byte              _version;
    protected byte              _packetType;
    protected short             _requestID;
    protected byte              _portNumber;
    protected short             _channelID;
    protected TransportAddress  _address;

    /**
     * Evaluated when each object is constructed. A non-numeric parameter value makes parseInt
     * throw NumberFormatException.
     */
    protected int _timeout = (Integer.parseInt(Parameter.get("transport.NPAV0.timeout", "5")));

    /**
     * The packet types and command names of this device data.
     */
    public static final int  PACKETTYPE_QUERY = 0;
    public static final int  PACKETTYPE_RESPONSE = 1;
    public static final int  PACKETTYPE_DSA = 2;
    public static final String CMDQUERY   = "QUERY";
    public static final String CMDRESPONSE   = "RESPONSE";
    public static final String ALERT = "ALERT";

    public TransportAddress getAddress() {
        return _address;
    }

    public short getRequestID() {
        return _requestID;
    }

    public short getPortNumber() {
        // The signed byte is widened with its sign, so ports above 127 are returned as negative
        // numbers.
        return (short)_portNumber;
    }

    public void setPortNumber(byte portNumber) {
        _portNumber = portNumber;
    }

    public int getMaxPacketLength() {
        return 500;
    }

    public String getDeviceID() {
        return _deviceID;
    }

    public short getChannelID() {
        return _channelID;
    }
    public void setChannelID(short channelID) {
        _channelID = channelID;
    }

    public int getSndTimeout() throws Exception {
        log.write("transport", Severity.ERROR, "Unexpected call to getSndTimeout() in NPAv0DeviceData");
        // Callers must not rely on a send timeout for this protocol; the call always throws after
        // logging.
        throw new Exception( "Send timeouts are not supported by NPAv0." );
    }

    public int getRcvTimeout() {
        return _timeout;
    }

    public boolean supportsMultiPacketRequests() {
        return false;
    }

    public boolean isAlert() {
        // Only packet type 2 (PACKETTYPE_DSA) counts as an alert; queries and responses do not.
        return (_packetType == PACKETTYPE_DSA );
    }


    public void setDeviceID(String devID) {
        _deviceID = devID;
      }

    public String getProtocol() { return "NPAV0"; }

    public String toString() {
        return _deviceID + " " + _address.getDisplayString();
    }

}
