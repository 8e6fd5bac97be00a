package transportImpl;

import logging.Severity;
import logging.log;

import transport.RcvDeviceData;
import transport.SnmpDeviceData;
import transport.TransportAddress;

import transportImpl.snmp.Packet;

import util.Format;

/**
 * A received SNMP packet. The raw bytes are kept and decoded into the inherited packet only on
 * demand.
 */
public class RcvSnmpDeviceData extends SnmpDeviceData implements RcvDeviceData {

    protected boolean _packetHasBeenDecoded = false;

    public byte[] _packetData;

    public short getSequenceNumber() {
        // SNMP does not support packet downloads, so tell the caller this
        // packet is in sequence.
        return 0;
    }

    public boolean isLastPacket() {
        // SNMP does not fragment, so tell the caller that this packet represents
        // complete data.
        return true;
    }

    public byte[] getAckData() {
        // SNMP does not need to send ACKs, so tell the caller there is no data.
        return new byte[0];
    }

    public byte[] getMgmtProtoData() {
        return _packetData;
    }

    public String getMgmtProtocol() {
        return "SNMP";
    }

    public void setDeviceID(String deviceID) {
        _deviceID = new String(deviceID);
    }

    public boolean shouldAck() {
        return false;
    }

    public TransportAddress getAckAddress() {
        // SNMP does not need to send ACKs, so tell the caller there is no
        // ack address to return.
        return null;
    }

    public short getRequestID() {
        // Peek at the request ID field, without modifying the packet
        try {
            // The 32-bit SNMP request ID carries the request ID in its high 16 bits and the
            // channel ID in its low 16 bits, as SendSnmpDeviceData builds it. For example,
            // 0x00070003 gives request 7.
            return (short)((_thePacket.decodeRequestIDOnly(_packetData, 0) & 0xFFFF0000) >> 16);
        } catch (Exception e) {
            log.write("transport", Severity.ERROR,
                      "Could not decode request ID from SNMP packet from " +
                      this._address.getDisplayString() + ". Data follows:\n" +
                      Format.byteArrayToString(_packetData));
            // Short.MAX_VALUE signals a decode failure after it has been logged.
            return Short.MAX_VALUE;
        }
    }

    public short getChannelID() {
        // Peek at the channel ID portion of the request ID field, without modifying the packet
        try {
            // The low 16 bits are the channel ID. For example, 0x00070003 gives channel 3.
            return (short)(_thePacket.decodeRequestIDOnly(_packetData, 0) & 0x0000FFFF);
        } catch (Exception e) {
            log.write("transport", Severity.ERROR,
                      "Could not decode channel ID from SNMP packet from " +
                      this._address.getDisplayString() + ". Data follows:\n" +
                      Format.byteArrayToString(_packetData));
            return Short.MAX_VALUE;
        }
    }

    public void setChannelID(short chID) {
        // We access the Packet itself directly, so we don't want to do anything here
    }

    public Packet getPacket() {
        try {
            // A successful decode runs only once. A failed decode leaves the flag false, so the
            // next call tries again. The packet object is returned either way.
            if (!_packetHasBeenDecoded) {
                _thePacket.decode(_packetData, 0);
                _packetHasBeenDecoded = true;
            }
        } catch (Exception e) {
            log.write("transport", Severity.ERROR,
                      "Could not decode SNMP packet from " +
                      this._address.getDisplayString() +  ". Data follows:\n" +
                      Format.byteArrayToString(_packetData));
        }
        return _thePacket;
    }

    public boolean supportsMultiPacketDsa() {
        // SNMP does not support this
        return false;
    }

    public RcvSnmpDeviceData(byte[] packetData, TransportAddress addr)
    {
        _address = addr;

        // decoding is deferred until getPacket()
        _packetData = packetData;
    }
}
