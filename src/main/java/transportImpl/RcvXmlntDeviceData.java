/*
 * Decodes a received XMLNT packet from a 12-byte header plus an XML payload, and builds the
 * matching 12-byte ack. The ack echoes the received header, including the sequence, request and
 * channel IDs, with only the packet type replaced. Packets of type 3 are never acked.
 */
package transportImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import transport.RcvDeviceData;
import transport.TransportAddress;
import transport.XmlntDeviceData;

public class RcvXmlntDeviceData extends XmlntDeviceData implements RcvDeviceData {

    short _seqNum;
    byte _bitfield;
    byte _reservedByte;
    short _reservedShort;
    byte[] _XMLData;

    public short getSequenceNumber() {
        return _seqNum;
    }

    /**
     * Bit 0x01 is the bit SendXmlntDeviceData sets on every packet except the last.
     */
    public boolean isLastPacket() {
        // Return true if the more-packets bit (0x01) is not set
        return ((_bitfield & 0x00000001) == 0);
    }

    public byte[] getAckData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(12);
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeByte(_version);
            // A received type 2 is acked with type 4, and every other type is acked with type 3.
            if (_packetType == 2)
                dos.writeByte(4);
            else
                dos.writeByte(3);
            dos.writeByte(_bitfield);
            dos.writeByte(_reservedByte);
            dos.writeShort((int)_reservedShort);
            dos.writeShort((int)_seqNum);        // Sequence number being acked
            dos.writeShort((int)_requestID);
            dos.writeShort((int)_channelID);
        } catch (Exception e) {
        }

        return baos.toByteArray();
    }

    public byte[] getMgmtProtoData() {
        return _XMLData;
    }

    public String getMgmtProtocol() {
        return "XML";
    }

    public void setDeviceID(String deviceID) {
        _deviceID = deviceID;
    }

    /**
     * Only type 3 is exempt; a type 2 packet, for example, gets a type 4 ack from getAckData.
     */
    public boolean shouldAck() {
        if (_packetType == 3) {
            return false;    // Do not auto ack
        } else {
            return true;
        }
    }

    public TransportAddress getAckAddress() {
        return this.getAddress();
    }

    public boolean supportsMultiPacketDsa() {
        // XMLNT supports multi-packet downloads.
        return true;
    }

    // Constructor
    public RcvXmlntDeviceData(byte[] packetData, TransportAddress addr) {
        _address = addr;
        ByteArrayInputStream theBAIS = new ByteArrayInputStream(packetData);
        DataInputStream dis = new DataInputStream(theBAIS);
        int packetLen = packetData.length;

        // 12 bytes is the header for XMLNT
        _XMLData = new byte[Math.max(0, packetLen - 12)];

        // The header is version, type, bitfield, reserved byte, reserved short, sequence number,
        // request ID and channel ID, 12 bytes in all. The reserved fields are kept only so they
        // can be echoed in the ack. A packet under 12 bytes yields empty XML data.
        try {
            _version = (byte)dis.readByte();
            _packetType = (byte)dis.readByte();
            _bitfield = dis.readByte();
            _reservedByte = dis.readByte();
            _reservedShort = dis.readShort();
            _seqNum = dis.readShort();
            _requestID = (short)dis.readShort();
            _channelID = (short)dis.readShort();
            dis.read(_XMLData);
        } catch (Exception e) {}
    }
}
