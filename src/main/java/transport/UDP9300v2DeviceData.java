package transport;

import logging.Severity;
import logging.log;

import util.Parameter;

/**
 * This class represents the extra data needed to identify a 93x0 series device.
 * Parameter transport.UDP9300V2.timeout sets the timeout value for
 * receiving packets.
 * All other values are set by their respective access methods.
 */
public abstract class UDP9300v2DeviceData implements DeviceData {

    // Tag values for type of communication
    static final int PACKETTYPE_QUERY = 0; // query
    /**
     * Tag values for _packetType.
     */
    static final int PACKETTYPE_RESPONSE = 1; // response
    static final int PACKETTYPE_DSA = 2;

    static final String CMDQUERY = "QUERY";
  static final String CMDRESPONSE = "RESPONSE";
  static final String ALERT = "ALERT";
	
	protected String _deviceID;
	protected byte _version;
	protected byte _packetType;
	protected short _requestID;
	protected byte _portNumber;
    protected short _channelID;
	protected TransportAddress _address;
    
    // value in seconds
    protected int _timeout = Integer.parseInt(Parameter.get("transport.UDP9300V2.timeout","5"));
	
	public TransportAddress getAddress() {
		return _address;
	}
	
	public short getRequestID() {
		return _requestID;
	}
    
    public short getPortNumber() {
      // The widening cast sign-extends, so a port above 127 comes back negative; for example
      // (byte)200 returns -56.
      return (short)_portNumber;
    }
	
	/**
	 * Sets the portNumber this packet is to be sent to.
	 * @param portNumber  The port this packet is to be sent to.
	 */
	public void setPortNumber(byte portNumber) {
		_portNumber = portNumber;
	}

    /**
     * The set maximum packet length is 500 bytes.
     */
	public int getMaxPacketLength() {
      return 500;
    }

    /**
     * The device ID is the same as tcpip address.
     */
  	public String getDeviceID() {
    	return _deviceID;
    }

    /**
     * The channel ID is for use by TransportChannel
     */
    public short getChannelID() {
        return _channelID;
    }

    public void setChannelID(short channelID) {
        _channelID = channelID;
    }
  
  /**
   * Send timeouts are not supported by UDP9300v2; this always throws.
   */
  public int getSndTimeout() throws Exception{
    log.write("transport", Severity.ERROR, "Unexpected call to getSndTimeout() in UDP9300v2DeviceData");
    // Logged as ERROR before throwing, so an unexpected caller shows up in the transport log.
    throw new Exception("Send timeouts are not supported by UDP9300v2.");
  }

  /**
   * Returns the timeout in seconds
   */
  public int getRcvTimeout() {
    return _timeout;
  }

  /**
   * Since UDP is connectionless multiple data cannot be streamed.
   */
  public boolean supportsMultiPacketRequests() {
    return false;
  }

  /**
   * TODO: Is this possible under UDP 9300V2?
   */
  public boolean isAlert() {
    // No packet of this protocol is ever reported as an alert.
    return false;
  }

    /**
     * Sets the device ID, which is the IP address
     */
    public void setDeviceID(String deviceID) {
        this._deviceID = deviceID;
    }

  public String getProtocol() {
    // Reports the device protocol tag, not a transport-level one.
    return transport.TransportConsts.IP9300V2;
  }

  public String toString() {
      // Requires _address to be set.
      return _deviceID + " " + _address.getDisplayString();
  }  
}
