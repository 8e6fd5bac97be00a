package transport;

import util.Parameter;

/**
 * Xmlnt DeviceData superclass.
 * <br>The request ID is set with every packet sent
 * and is returned with every response packet
 * <br>The port number is always 49
 * <br>All others are set by the implementing classes
 */
public abstract class XmlntDeviceData implements DeviceData {
  /**
   * Tag values for _packetType; only PACKETTYPE_DSA makes isAlert true.
   */
  protected static final int PACKETTYPE_QUERY = 0;
  protected static final int PACKETTYPE_RESPONSE = 1;
  protected static final int PACKETTYPE_DSA = 2;
  protected static final int PACKETTYPE_ACK = 3;
  protected static final int PACKETTYPE_DSA_ACK = 4;
  
  private static final String CMDQUERY = "QUERY";
  private static final String CMDRESPONSE = "RESPONSE";
  private static final String ALERT = "ALERT";
  private static final String ACK = "ACK";
  private static final String DSA_ACK = "DSA_ACK";
  
  protected String _deviceID;
  protected byte _version;
  protected byte _packetType;	// Tag values for type of communication
  protected short _requestID;
  protected short _channelID;
  protected TransportAddress _address;
  protected int _rcvTimeout;
  protected int _sndTimeout;
  protected int _maxPktLen;
  
  /**
   * Sets the values of timeout and packet length to preset
   * values only changable with a bootfile parameter. If required these
   * parameters may be set in the boot file as follows:
   *
   *   BOOT transport.XMLNT.rcvTimeout   = x     ; in seconds
   *   BOOT transport.XMLNT.sndTimeout   = y     ; in seconds
   *   BOOT transport.XMLNT.pktLength    = z     ; in bytes
   */
  public XmlntDeviceData() {
    // Defaults are receive 7 s, send 5 s and packet 1024 bytes. Each is read once per instance,
    // and a non-numeric value throws NumberFormatException from the constructor.
    _rcvTimeout = Integer.parseInt(Parameter.get("transport.XMLNT.rcvTimeout", "7"));
    _sndTimeout = Integer.parseInt(Parameter.get("transport.XMLNT.sndTimeout", "5"));
    _maxPktLen = Integer.parseInt(Parameter.get("transport.XMLNT.pktLength", "1024"));
  }
  
  /**
   * Sets the packet type of the packet to be sent whether it be a
   * query or response. 
   *
   * @param cmdType the string form of the command type
   */
  public void setCommandType(String cmdType) 
  {
    // cmdType must not be null. Matching ignores case; any other string, including ALERT, ACK or
    // DSA_ACK, leaves _packetType unchanged.
    if (cmdType.equalsIgnoreCase(CMDQUERY))
      _packetType = PACKETTYPE_QUERY;
    else if (cmdType.equalsIgnoreCase(CMDRESPONSE))
      _packetType = PACKETTYPE_RESPONSE;
  }
  

  public TransportAddress getAddress() {
    return _address;
  }
  
  public short getRequestID() {
    return _requestID;
  }
  public short getPortNumber() {
    return 49;
  }
  public int getMaxPacketLength() {
      return _maxPktLen;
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
    
  public int getSndTimeout() throws Exception{
    // Unlike the SNMP and 9300V2 classes, this returns the configured value and never throws,
    // despite the throws clause.
    return _sndTimeout;
  }

  /**
   * The value returned is taken from the transport.XMLNT.rcvTimeout
   * parameter, 7 seconds by default.
   * @return receive timeout in seconds
   */
  public int getRcvTimeout() {
    return _rcvTimeout;
  }

  /**
   * XMLNT supports data streaming here
   */
  public boolean supportsMultiPacketRequests() {
    return true;
  }
  
  public boolean isAlert() {
    // A DSA_ACK packet does not count as an alert.
    return _packetType == PACKETTYPE_DSA;
  }
    
  /**
   * Sets the device ID, which is the IP address
   */
  public void setDeviceID(String deviceID) {
    this._deviceID = deviceID;
  } 
  
  public String getProtocol() {
    // Reports the device protocol tag, not the XML transport tag.
    return transport.TransportConsts.XMLNT;
  }
  
  public String toString() {
      // Requires _address to be set.
      return _deviceID + " " + _address.getDisplayString();
  }
}
