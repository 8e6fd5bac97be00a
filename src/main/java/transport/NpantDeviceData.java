/*
 * Holds the fields and fixed behaviour shared by NPANT device data, with subclasses filling in the
 * protected fields. It reports a 500-byte packet limit and no multi-packet requests. The receive
 * timeout comes from the transport.NPANT.timeout parameter, defaulting to 5. setCommandType maps a
 * command name to a packet type, and isAlert is true only for the DSA type. The packet type and
 * command constants have package access, so only code in the transport package can refer to them.
 */
package transport;

import logging.Severity;
import logging.log;

import util.Parameter;

/**
 * This class holds the host device destination information necessary to locate and connect to a resource.
 */
public abstract class NpantDeviceData implements DeviceData {
    protected String _deviceID;
    protected byte _version;
    protected byte _packetType;
    protected short _requestID;
    protected byte _portNumber;
    protected short _channelID;
    protected TransportAddress _address;

    /**
     * Read once per object at construction. A non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    protected int _timeout = (Integer.parseInt(Parameter.get("transport.NPANT.timeout","5")));

    /**
     * The packet types and command names of this device data.
     */
    static final int PACKETTYPE_QUERY = 0;
    static final int PACKETTYPE_RESPONSE = 1;
    static final int PACKETTYPE_DSA = 2;
    static final String CMDQUERY = "QUERY";
    static final String CMDRESPONSE = "RESPONSE";
    static final String ALERT = "ALERT";

    public void setCommandType(String cmd) 
    {
	// Matching ignores case, so "query" and "QUERY" both select PACKETTYPE_QUERY. Any other name
	// leaves _packetType unchanged, and the DSA type can only be set through the field itself.
	if (cmd.equalsIgnoreCase(CMDQUERY) ) {
	    _packetType = PACKETTYPE_QUERY;
	} else if (cmd.equalsIgnoreCase(CMDRESPONSE) ) {
	    _packetType = PACKETTYPE_RESPONSE;
	}

    }
    
    
    public TransportAddress getAddress() {
        return _address;
    }

    public short getRequestID() {
        return _requestID;
    }

    public short getPortNumber() {
        // The byte is sign-extended when widened, so (byte)200 is returned as -56.
        return (short) _portNumber;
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
        log.write("transport", Severity.ERROR, "Unexpected call to getSndTimeout() in NpantDeviceData");
        throw new Exception("Send timeouts are not supported by NPANT.");
    }

    public int getRcvTimeout() {
        return _timeout;
    }

    public boolean supportsMultiPacketRequests() {
        return false;
    }

    public boolean isAlert() {
        // True only when the packet type is 2, a value setCommandType never assigns.
        return (_packetType == PACKETTYPE_DSA);
    }

    public void setDeviceID(String devID) {
        _deviceID = devID;
    }

    public String getProtocol() {
        return "NPANT";
    }

    public String toString() {
        return _deviceID + " " + _address.getDisplayString();
    }


} /* class NpantDeviceData */
