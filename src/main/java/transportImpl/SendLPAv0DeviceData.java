/*
 * Holds the addressing and request settings for sending an LPA v0 query. The payload goes out
 * unchanged with no header added, the channel ID is ignored, and packets are never retried.
 */
package transportImpl;

import transport.LPAv0DeviceData;
import transport.SendDeviceData;
import transport.TransportAddress;

public class SendLPAv0DeviceData extends LPAv0DeviceData implements SendDeviceData {

    public byte[] prepareForSend(byte[] packetData, short channelID) {
        return packetData;
    }

    public int getMaxNumberPacketRetries() {
        return 0;
    }

    // Constuctor
    public SendLPAv0DeviceData(String deviceID, TransportAddress addr, short requestID) {
        _deviceID = new String(deviceID);
        _address = addr;
        _version = 0;
        _portNumber = addr.getPortNumber();
        _requestID = requestID;
        _packetType = 0x00; // 0 = query
    }
}
