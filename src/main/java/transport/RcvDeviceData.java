package transport;

/**
 * This class holds the host device destination infromation necessary
 * @exclude 
 */

public interface RcvDeviceData extends DeviceData {

    /**
     * Returns the management protocol payload of this packet data.
     */
    byte[] getMgmtProtoData();

    /**
     * Returns The protocol of the payload in this packet data.
     */
    String getMgmtProtocol();

    /**
     * Returns the sequence number of the packet.
     */
    short getSequenceNumber();

    /**
     * Returns true if this is the last packet in a sequence.
     */
    boolean isLastPacket();

    /**
     * Sets the deviceID for this device. For backwards
     * compatibility, the database ID is being used.
     */
    void setDeviceID(String devID);

    /**
      * returns the Ack Data - can be null
      */
    byte[] getAckData();

    /**
      * this is true so a response is sent
      */
    boolean shouldAck();

    /**
      * returns the address of which to return ack
      */
    TransportAddress getAckAddress();

    /**
     * Returns true if the device supports multi-packet DSAs.
     */
    boolean supportsMultiPacketDsa();


}
