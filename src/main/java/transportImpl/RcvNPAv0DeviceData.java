/*
 * Parses a received NPA v0 packet: a one-byte request ID and a one-byte sequence number, followed
 * by NPA data that is kept whole. The NPA data includes the action byte that the packet type comes
 * from. No ack is sent for this format, and the port is always 0.
 */
package transportImpl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import transport.NPAv0DeviceData;
import transport.RcvDeviceData;
import transport.TransportAddress;

public class RcvNPAv0DeviceData extends NPAv0DeviceData implements RcvDeviceData {

    byte _seqNum;
    byte[] _NPAData;

    /**
     * The signed byte is widened with sign extension, so a sequence byte of 0xFF reads as -1.
     */
    public short getSequenceNumber() {
        return (short)_seqNum;
    }

    public boolean isLastPacket() {
        // Return true if there is no fourth byte or its follow-on bit (0x20) is not set.
        return (_NPAData.length < 4 || (_NPAData[3] & 0x00000020) == 0);
    }

     public byte[] getAckData() {
        return null;
    }

    public TransportAddress getAckAddress() {
        return null;
    }

    public byte[] getMgmtProtoData() {
        return _NPAData;
    }

    public String getMgmtProtocol() {
        return "NPA";
    }

    public void setDeviceID(String deviceID) {
        _deviceID = deviceID;
    }

    public boolean shouldAck() {
        return false;
    }

    public boolean supportsMultiPacketDsa() {
        return false;
    }

    public RcvNPAv0DeviceData(byte[] packetData, TransportAddress addr) {
        _address = addr;
        ByteArrayInputStream theBAIS = new ByteArrayInputStream(packetData);
        DataInputStream dis = new DataInputStream(theBAIS);
        int byteCnt = packetData.length;
        _NPAData = new byte[Math.max(0, byteCnt - 2)];

        try {
            _requestID = (short)dis.readByte();  // 1 byte
            _seqNum = dis.readByte();  // 1 byte
            byte theActionByte;
            // peek at the action byte, then rewind so the NPA data is read whole
            dis.mark(5);      
            dis.skipBytes(3); 
            theActionByte = (byte)(dis.readByte()); 
            // Action bit 0x10 clear gives packet type 2, and set gives 1. A packet under six bytes
            // throws here, leaving the type and the NPA data unread.
            _packetType = (byte)((theActionByte & 0x00000010) == 0 ? 2 : 1);
            dis.reset();      
            dis.read(_NPAData);
            _portNumber = 0x00;
        } catch (Exception e) {
        }
    }
}
