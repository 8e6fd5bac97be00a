package transport;

/**
 * This interface is implemented by a device protocol handler to store the device identification attributes.
 * 
 * 
 */
public interface DeviceData {

    /**
     * Returns the maximum number of bytes for a packet to this device or 0 if unlimited
     */
    int getMaxPacketLength();

    /**
     * Returns the address of a device
     */
    TransportAddress getAddress();

    /**
     * Returns the deviceID for this device.
     * @return the deviceId
     */
    String getDeviceID();

    /**
     * Returns the requestID used in a packet to the device.
     */
    short getRequestID();

    /**
     * Returns the channelID for this device.
     * 
     * The ChannelID is a number associated with a physical device.  
     * It is built by the protocol handler that created it to ensure uniqueness 
     * when distinguishing from ChannelIDs created for other devices.  
     * A use of this would be to use the ChannelID from the incoming 
     * device (RcvDeviceData) when sending a response.
     * By doing this, transport services can consolidate channels
     * so we don't have 1 "listening" thread on each of these
     * objects.
     */
    short getChannelID();

    /**
     * Set the channelID for this device data.
     * Used when the device has a multi-port nature and may
     * borrow the RequestID for its purpose of segregating different
     * ports (i.e. NPA broadcast).
     */
    void setChannelID(short channelID);

    /**
     * Gets the port specific number associated with this device.
     */
    short getPortNumber();

    /**
     * Gets the Send timeout.
     */
    int getSndTimeout() throws Exception;

    /**
     * Gets the Receive timeout.
     */
    int getRcvTimeout();

    /**
     * Does this protocol support multi-packet requests?
     * 
     * True means the protocol handler supports making a large data
     * request span a number of packets.
     */
    boolean supportsMultiPacketRequests();

    /**
     * Does this deviceData reference a transaction for an alert?
     * 
     * All transactions exchanged with a device are through a channel so therefore,
     * except for Alerts, a device will always be associated with a transport channelID.
     * For alerts, an alert channel is created for each protocol, transport address and port so
     * we don't have 1 channel and 1 thread of execution for each device listening for alerts.
     */
    boolean isAlert();

    /**
     * Sets the deviceID for this device.  For backwards compatibility, the database ID is being used.  
     * @param devID the deviceId
     */
    void setDeviceID(String devID);

    /**
     * Gets the protocol String descriptor for this device.
     * @return a String which is the protocol descriptor for this device
     */
    String getProtocol();

    /**
     * Gets a string descriptor suitable for debugging.
     * @return a String used for debugging purposes
     */
    String toString();
}
