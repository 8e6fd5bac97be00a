/*
 * Builds outgoing UDP 9300 v2 query packets by putting a 7-byte header in front of each payload.
 * No packet retries are allowed.
 */
package transportImpl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import transport.SendDeviceData;
import transport.TransportAddress;
import transport.UDP9300v2DeviceData;

public class SendUDP9300v2DeviceData extends UDP9300v2DeviceData implements SendDeviceData {

    public byte[] prepareForSend(byte[] packetData, short seqNum) {
        return addHeader(packetData, seqNum);
    }

    private byte[] addHeader(byte[] packetData, short seqNum) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(packetData.length + 7);
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeByte(_version);
            // The second byte is the fixed value 5.
            dos.writeByte(5);
            dos.writeByte(_portNumber);
            // The header is version, 5, port, request ID and sequence number: 1+1+1+2+2 = 7 bytes,
            // matching the buffer size hint.
            dos.writeShort((int)_requestID);
            dos.writeShort((int)seqNum);
            dos.write(packetData);
        } catch (Exception e) {
        }
        return baos.toByteArray();
    }

    public int getMaxNumberPacketRetries() {
        return 0;
    }

    // Constuctor
    public SendUDP9300v2DeviceData(String deviceID, TransportAddress addr, short requestID) {
        _deviceID = new String(deviceID);
        _address = addr;
        _version = 0;
        _portNumber = addr.getPortNumber();
        _requestID = requestID;
        _packetType = 0x00; // 0 = query
    }


}
