package transport;

import logging.Severity;
import logging.log;

import transportImpl.snmp.Packet;

import util.Parameter;

/**
 * SNMP DeviceData and PDU request superclass.
 * The device identifier is held as a String.
 * 
 * The receive timeout is a value in seconds which is read from
 * the parameter transport.SNMP.timeout.
 * 
 */
public abstract class SnmpDeviceData implements DeviceData {
  protected String _deviceID;  
  protected Packet _thePacket = new Packet();
  protected TransportAddress _address;
  protected int _timeout;
  
  /**
   * parseInt throws NumberFormatException on a non-numeric parameter, so construction fails
   * instead of falling back to the 5 second default.
   */
  public SnmpDeviceData() {
    // set from parameters if available
    _timeout = Integer.parseInt(Parameter.get("transport.SNMP.timeout", "5"));
  }
  
  /** 
   * Snmp requests must be made one packet at a time as
   * each transaction or independent entity as the request ID 
   * must be unique
   */
  public boolean supportsMultiPacketRequests() {
    return false;
  }
  
  public int getMaxPacketLength() {
    // Fixed for every SNMP device; unlike the timeout, it is not read from a parameter.
    return 484;	 // should be configurable  
  }
  
  public abstract Packet getPacket();
  
  public TransportAddress getAddress() {
    return _address;
  }
  
  public String getDeviceID() {
    return new String(_deviceID);
  }

  public void setDeviceID(String newDeviceID) {
      _deviceID = newDeviceID;
  }
    
  public short getPortNumber() {
    // SNMP device data carries no port number of its own; this is always 0.
    return 0;
  }  
  
  /** 
   * Send timeouts are not supported by SNMP; this always throws.
   */
  public int getSndTimeout() throws Exception{
    // Logged as ERROR before throwing, so an unexpected caller shows up in the transport log.
    log.write("transport", Severity.ERROR, "Unexpected call to getSndTimeout() in SnmpDeviceData");
    throw new Exception("Send timeouts are not supported by SNMP.");
  }

  /**
   * Returns the variable set from a parameter 
   */
  public int getRcvTimeout() {
    return _timeout;
  }
  
  public abstract short getRequestID();
  public abstract short getChannelID();
  public abstract void setChannelID(short channelID);
  
  //---------------------------------------------------------------------
  // implement abstract methods from DeviceData
  //---------------------------------------------------------------------
  /**
   * returns true if this data packet received from the
   * managed device is an alert.
   * In SNMP the command type is 4 which corresponds to a trap.
   */
  public boolean isAlert() {
    return (_thePacket.getPDU().getCommand() == 4); // 4 = trap
  }

  public String getCommunityName(){
    return _thePacket.getCommunityName();
  }

  public void setCommunityName(String communityName)
  {
    _thePacket.setCommunityName(communityName);
  }

  public byte getVersion() {
    // give back the signed byte as though it were an unsigned byte
    return (byte)(_thePacket.getVersion() & 0xFF);
  }

  public String getProtocol() {
    return transport.TransportConsts.SNMP;
  }  
  
  public String toString() {
      // Requires _address to be set. The format is "<deviceID> <address display string>".
      return _deviceID + " " + _address.getDisplayString();
  }
}
