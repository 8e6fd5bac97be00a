/*
 * Wraps one received LPA version 0 packet as incoming device data. The whole reply sits in one
 * packet, so the sequence number is always 0 and every packet is the last. No acknowledgement is
 * sent and the packet is never an alert. The packet bytes are handed out unchanged as the
 * management protocol data.
 */
package transportImpl;

import transport.LPAv0DeviceData;
import transport.RcvDeviceData;
import transport.TransportAddress;

public class RcvLPAv0DeviceData extends LPAv0DeviceData implements RcvDeviceData {


     public short getSequenceNumber() {
	     return (short) 0 ;
     }

     public boolean isLastPacket() {
	     return true; // Remember there is only one pkt for this protocol
     }

    byte[] _LPAData;

    public byte[] getAckData() {
        return null;
    }

    public TransportAddress getAckAddress() {
        return null;
    }

     public byte[] getMgmtProtoData() {
	     return _LPAData;
     }

    public String getMgmtProtocol() {
       return "LPA";
    }

    public void setDeviceID(String deviceID) {
	    _deviceID = deviceID;
    }

    public boolean shouldAck() {
        return false;
    }

    public boolean isAlert() {
	return false;   //NYI
    }

    public boolean supportsMultiPacketDsa() {
return false;
    }

    public RcvLPAv0DeviceData(byte[] data, TransportAddress address) {

      _address=address;
      _packetType = 1;
      // Copies the bytes, so later changes to the caller's array do not alter the stored packet;
      // null data throws.
      _LPAData=new byte[data.length];
      System.arraycopy(data,0,_LPAData,0,data.length);
    }

}
