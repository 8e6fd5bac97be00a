/*
 * Builds outgoing NPANT query packets by putting an 8-byte header in front of each payload. The
 * header comes from the fields set in the constructor and from the sequence number passed to
 * prepareForSend.
 */
package transportImpl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import transport.NpantDeviceData;
import transport.SendDeviceData;
import transport.TransportAddress;

public class SendNpantDeviceData extends NpantDeviceData implements SendDeviceData {

    public byte[] prepareForSend(byte[] packetData, short seqNum) {
        return addHeader(packetData, seqNum);
    }

    private byte[] addHeader(byte[] packetData, short seqNum) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(packetData.length + 8);
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeByte(_version);
            dos.writeByte(_packetType);
            // The bitfield is fixed at 0x40, the bit RcvNpantDeviceData reads as multi-packet
            // download support.
            dos.writeByte(0x00000040);
            dos.writeByte(_portNumber);
            // The header is version, type, bitfield, port, request ID and sequence number:
            // 1+1+1+1+2+2 = 8 bytes, matching the buffer size hint.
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
    public SendNpantDeviceData(String deviceID, TransportAddress addr, short requestID) {
        _deviceID = new String(deviceID);
        _address = addr;
        _version = 0x01;
        this.setCommandType("QUERY");
        _portNumber = addr.getPortNumber();
        _requestID = requestID;
    }

}
