/*
 * Decodes a received NPANT packet from a fixed 12-byte header plus NPA data, and builds the 6-byte
 * ack for it. The constructor fills the fields that the getters and getAckData later read.
 * shouldAck decides from the ack number and the bitfield whether getAckData is sent back to the
 * packet's own address.
 */
package transportImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import transport.NpantDeviceData;
import transport.RcvDeviceData;
import transport.TransportAddress;

public class RcvNpantDeviceData extends NpantDeviceData implements RcvDeviceData {

    short _ackNum;
    short _seqNum;
    byte _bitfield;
    byte[] _NPAData;
    boolean _supportsMultiPacketDsa;

    public short getSequenceNumber() {
        return _seqNum;
    }

    public boolean isLastPacket() {
        // Return true if there is no fourth byte or its follow-on bit (0x20) is not set.
        return (_NPAData.length < 4 || (_NPAData[3] & 0x00000020) == 0);
    }

    /**
     * The ack is 6 bytes: version, packet type 3, the received bitfield and port, then the
     * received ack number as a big-endian short.
     */
    public byte[] getAckData() {

        ByteArrayOutputStream baos = new ByteArrayOutputStream(6);
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeByte(_version);
            dos.writeByte(3);
            dos.writeByte(_bitfield);
            dos.writeByte(_portNumber);
            dos.writeShort((int)(_ackNum));
        } catch (Exception e) {
        }

        return baos.toByteArray();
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
        // Ack when an ack number was given, or when bit 0x80 of the
        // bitfield is not set.

        if ( _ackNum != 0 ) {
            return true;
        } else {
            if ((_bitfield & 0x00000080) == 0)
                return true;
            else
                return false;
        }
    }

    public TransportAddress getAckAddress() {
        return this.getAddress();
    }

    public boolean supportsMultiPacketDsa() {
        return _supportsMultiPacketDsa;
    }

    public RcvNpantDeviceData(byte[] packetData, TransportAddress addr) {
        _address = addr;
        ByteArrayInputStream theBAIS = new ByteArrayInputStream(packetData);
        DataInputStream dis = new DataInputStream(theBAIS);
        int packetLen = packetData.length;

        // 12 bytes is the header
        _NPAData = new byte[Math.max(0, packetLen - 12)];

        try {
            _version = (byte)dis.readByte();
            _packetType = (byte)dis.readByte();
            _bitfield = (byte)dis.readByte();
            _portNumber = (byte)dis.readByte();
            _ackNum = dis.readShort();
            _seqNum = dis.readShort();
            _requestID = (short)dis.readShort();
            _channelID = (short)dis.readShort();
            dis.read(_NPAData);
        } catch (Exception e) {}
        // This runs after the try, so the flag comes from whatever bitfield was read. Bit 0x40 is
        // the bit SendNpantDeviceData always writes.
        _supportsMultiPacketDsa = ((_bitfield & 0x00000040) == 0x00000040) ? true : false;
    }
}
