/*
 * Decodes a received UDP 9300 v2 packet from an 11-byte header plus NPA data, treating every
 * packet as type 1. An ack is wanted only for alerts, meaning a nonzero ack number. The ack holds
 * just that number and goes to port 9301 at the sender's IP address.
 */
package transportImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import transport.RcvDeviceData;
import transport.TransportAddress;
import transport.UDP9300v2DeviceData;

public class RcvUDP9300v2DeviceData extends UDP9300v2DeviceData implements RcvDeviceData {

    short _ackNum;
    short _seqNum;
    byte[] _NPAData;

    public short getSequenceNumber() {
        return _seqNum;
    }

    public boolean isLastPacket() {
        // Return true if there is no fourth byte or its follow-on bit (0x20) is not set.
        return (_NPAData.length < 4 || (_NPAData[3] & 0x00000020) == 0);
    }

    /**
     * Returns the ack number as 2 big-endian bytes, so 0x0102 becomes {0x01, 0x02}.
     */
    public byte[] getAckData() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(2);
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeShort((int)_ackNum);

            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public TransportAddress getAckAddress() {
        try {
            // Cloning keeps the port change off the received packet's address. If the address is
            // not a TcpipAddress, the cast throws and null is returned.
            TcpipAddress newAddr = (TcpipAddress)((TcpipAddress)_address).clone();
            newAddr.setIPPortNumber(9301);
            return newAddr;
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] getMgmtProtoData() {
        return _NPAData;
    }

    public String getMgmtProtocol() {
        return "NPA";  // the payload is handled as NPA
    }

    public void setDeviceID(String deviceID) {
        _deviceID = deviceID;
    }

    public boolean shouldAck() {
        return isAlert();
    }

    public boolean isAlert() {
        return (_ackNum != 0);
    }

    public boolean supportsMultiPacketDsa() {
        // UDP 9300 v2 does not support multi-packet downloads
        return false;
    }

    // Constructor
    public RcvUDP9300v2DeviceData(byte[] packetData, TransportAddress addr) {
        _address = addr;
        _packetType = 1;
        ByteArrayInputStream theBAIS = new ByteArrayInputStream(packetData);
        DataInputStream dis = new DataInputStream(theBAIS);
        int packetLen = packetData.length;

        // 11 bytes is the header for UDP 9300 v2
        _NPAData = new byte[Math.max(0, packetLen - 11)];

        try {
            _version = (byte)dis.readByte();
            dis.readByte(); // skip one header byte
            _ackNum = dis.readShort();
            _seqNum = dis.readShort();
            _portNumber = (byte)dis.readByte();
            _requestID = (short)dis.readShort();
            _channelID = (short)dis.readShort();
            // Reads the rest of the packet as NPA data. A packet under 11 bytes leaves the array
            // empty and leaves the fields after the failed read at their defaults.
            dis.read(_NPAData);
        } catch (Exception e) {}
    }
}
