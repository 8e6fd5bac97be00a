/*
 * Prepares SNMP requests for sending by packing the request ID and a channel ID into the 32-bit
 * SNMP request ID, then encoding the packet to a byte array of exact length. The request ID takes
 * the high 16 bits and the channel ID the low 16. getRequestID, getChannelID and setChannelID all
 * read or patch that PDU value.
 */
package transportImpl;

import java.io.ByteArrayOutputStream;

import transport.SendDeviceData;
import transport.SnmpDeviceData;
import transport.TransportAddress;

import transportImpl.snmp.Packet;

public class SendSnmpDeviceData extends SnmpDeviceData implements SendDeviceData {

    private short _requestID;

    public byte[] prepareForSend(byte[] packetData, short channelID) {
        // For request 0x0012 and channel 0x0034 this gives 0x00120034. Masking the channel keeps a
        // negative short such as -1 from filling the high half with ones.
        int snmpRequestID = (_requestID << 16) | (channelID & 0xFFFF);
        _thePacket.getPDU().setRequestID(snmpRequestID);

        // Must first encode it into a maximum-size buffer, and then copy only the needed bytes to allocate
        // and return a byte array of the correct length.
        byte[] tempPacketArray = new byte[super.getMaxPacketLength()];
        int packetLen = 0;
        try {
            packetLen = _thePacket.encode(tempPacketArray, tempPacketArray.length - 1);
        } catch (Exception e) {
        }

        ByteArrayOutputStream theBAOS = new ByteArrayOutputStream();
        // Copies the last packetLen bytes of the buffer. If encode threw, packetLen is still 0 and
        // the result is an empty array.
        theBAOS.write(tempPacketArray, super.getMaxPacketLength() - packetLen, packetLen);

        return theBAOS.toByteArray();
    }

    public short getRequestID() {
        return (short)((_thePacket.getPDU().getRequestID() & 0xFFFF0000) >> 16);
    }

    public short getChannelID() {
        return (short)(_thePacket.getPDU().getRequestID() & 0x0000FFFF);
    }

    public void setChannelID(short chID) {
        int initID = _thePacket.getPDU().getRequestID();
        initID = initID & 0xFFFF0000;   // delete chID
        initID = initID | (chID & 0xFFFF);    // replace with chID arg
        _thePacket.getPDU().setRequestID(initID);
    }

    public Packet getPacket() {
        return _thePacket;
    }

    public int getMaxNumberPacketRetries() {
        return 0;
    }

    // Constructor
    public SendSnmpDeviceData(String deviceID, TransportAddress addr, short requestID) {
        _deviceID = new String(deviceID);
        _address = addr;
        _requestID = requestID;
    }

}
