package transport;

/**
 * This interface is implemented by a device protocol handler to store and use
 * the device identification attributes when creating or decoding a packet buffer.
 * 
 */
public interface SendDeviceData extends DeviceData {

    /**
     * Prepares for send by appending the protocol wrapper
     * which identifies the packet to the host device the
     * response is to be routed to.
     * 
     */
    byte[] prepareForSend(byte[] mgmtPayload, short requestID);

    /**
     * Gets the maximum number of packet retries for this device.
     * 
     */
    int getMaxNumberPacketRetries();
}
