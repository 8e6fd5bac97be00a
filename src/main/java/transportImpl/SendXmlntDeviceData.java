/*
 * Builds outgoing XMLNT packets with a 12-byte header that RcvXmlntDeviceData decodes field for
 * field. It also supplies a sender's flow-control limits: how many packets may be outstanding and
 * how often each may be retried. Only the four-argument prepareForSend produces a packet; the
 * interface form returns null.
 */
package transportImpl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import logging.Severity;
import logging.log;

import transport.SendDeviceData;
import transport.TransportAddress;
import transport.XmlntDeviceData;

import util.Parameter;

public class SendXmlntDeviceData extends XmlntDeviceData implements SendDeviceData {

    /**
     * Both limits are read from configuration when the object is created, with defaults of 5 and
     * 2. A non-numeric setting makes Integer.parseInt throw, so the constructor fails.
     */
    protected int _maxOutstandingPkts = Integer.parseInt(Parameter.get("transport.XMLNT.maxOutstandingPkts", "5"));
    protected int _maxPktRetries = Integer.parseInt(Parameter.get("transport.XMLNT.maxPktRetries", "2"));

    public byte[] prepareForSend(byte[] packetData, short channelID) {
        // Only the sequence-number variant below is supported for XMLNT.
        log.write("transport", Severity.ERROR,
                  "Unexpected call to prepareForSend() in SendXmlntDeviceData");
        return null;
    }

    public byte[] prepareForSend(byte[] packetData, short channelID,
                                 short sequenceNum, boolean isLastPkt) {
        return addHeader(packetData, channelID, sequenceNum, isLastPkt);
    }

    private byte[] addHeader(byte[] packetData, short channelID,
                                       short sequenceNum, boolean isLastPkt) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(packetData.length + 12);
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeByte(_version);
            dos.writeByte(_packetType);
            // Bitfield 1 marks that more packets follow. The receiver's isLastPacket tests this
            // bit, so the final packet must be sent with isLastPkt true.
            if (isLastPkt)
                dos.writeByte(0);
            else
                dos.writeByte(1);

            dos.writeByte(0);   // "reserved" header byte
            dos.writeShort(0);  // "reserved" header short
            // The sequence number comes before the request and channel IDs, the same order
            // RcvXmlntDeviceData reads and echoes in its ack.
            dos.writeShort((int)sequenceNum);
            dos.writeShort((int)_requestID);
            dos.writeShort((int)channelID);
            dos.write(packetData);
        } catch (Exception e) {
        }
        return baos.toByteArray();
    }

    public int getMaxNumberPacketRetries() {
        return _maxPktRetries;
    }

    public int getMaxNumberOutstandingPackets() {
        return _maxOutstandingPkts;
    }

    // Constuctor
    public SendXmlntDeviceData(String deviceID, TransportAddress addr, short requestID) {
        _deviceID = new String(deviceID);
        _address = addr;
        _version = 2;
        this.setCommandType("QUERY");
        _requestID = requestID;
    }
}
