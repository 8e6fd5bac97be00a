/*
 * Builds DeviceData objects for the transport layer in three ways. It makes sending-side objects
 * from a protocol name and address. It makes receiving-side objects either from a received
 * packet's header bytes or from an explicit protocol name. Sending objects take a request ID from
 * one of two static counters, one for SNMP and one shared by all other protocols. Any protocol
 * that cannot be matched is logged as an error and raises TransportException.
 */
package transport;

import logging.Severity;
import logging.log;

import transportImpl.RcvLPAv0DeviceData;
import transportImpl.RcvNPAv0DeviceData;
import transportImpl.RcvNpantDeviceData;
import transportImpl.RcvSnmpDeviceData;
import transportImpl.RcvUDP9300v2DeviceData;
import transportImpl.RcvXmlntDeviceData;
import transportImpl.SendLPAv0DeviceData;
import transportImpl.SendNPAv0DeviceData;
import transportImpl.SendNpantDeviceData;
import transportImpl.SendSnmpDeviceData;
import transportImpl.SendUDP9300v2DeviceData;
import transportImpl.SendXmlntDeviceData;

public class DeviceDataFactory {
    
    /**
     * Both counters start at 2 and wrap back to 2, so IDs 0 and 1 are never handed out.
     */
    private static short _requestID = 2;
    private static short _snmpRequestID = 2;

    private static DeviceDataFactory _instance = new DeviceDataFactory();

    public static DeviceDataFactory getInstance() {
        return _instance;
    }
    
    /**
     * @throws TransportException If the protocol is not supported
     */
    public DeviceData newDeviceData(String protocol, String deviceID, TransportAddress addr) throws TransportException {

        DeviceData ret = null;
        // Names are matched exactly and case-sensitively, so "npant" falls through to the
        // unknown-protocol error.
        if (protocol.equals("NPANT")) {
            ret = new SendNpantDeviceData(deviceID, addr, getNextRequestID());
        }
        else if (protocol.equals("9300V2")) {
            ret = new SendUDP9300v2DeviceData(deviceID, addr, getNextRequestID());
        }
        else if (protocol.equals("XMLNT")) {
            ret = new SendXmlntDeviceData(deviceID, addr, getNextRequestID());
        } else if (protocol.equals("NPAV0")) {
            ret = new SendNPAv0DeviceData(deviceID, addr, getNextRequestID());
        } else if (protocol.equals("SNMP")) {
            // SNMP draws from its own counter, so its IDs advance independently of every other
            // protocol.
            ret = new SendSnmpDeviceData(deviceID, addr, getNextSnmpRequestID());
        } else if (protocol.equals("LPAV0")) {
            ret = new SendLPAv0DeviceData(deviceID, addr, getNextRequestID());
        } else {
            log.write("transport", Severity.ERROR, "DeviceDataFactory asked to create device object for unknown type <"+protocol+">");
            throw new TransportException( "Unknown device protocol: " + protocol + ": " + deviceID + ": " + addr.getDisplayString() );
        }
        return ret;
    }

    public DeviceData newDeviceData(byte[] payload, TransportAddress addr) {
        DeviceData ret = null;
        // determine the device protocol from the payload header bytes
        if ( 165 == (payload[2] & 0xff) ) {
            ret = new RcvNPAv0DeviceData(payload, addr);
        } else if ( 1 == payload[0] ) {
            ret = new RcvNpantDeviceData(payload, addr);
        } else if ( 2 == payload[0] ) {
            ret = new RcvXmlntDeviceData(payload, addr);
        } else if ( 0 == payload[0] ) {
            ret = new RcvUDP9300v2DeviceData(payload, addr);
        } else if ( 48 == payload[0] ) {
            ret = new RcvSnmpDeviceData(payload, addr);
        } else if ( 76 == payload[0] ) {
            ret = new RcvLPAv0DeviceData(payload, addr);
        } else {
            log.write("transport", Severity.ERROR, "DeviceDataFactory unable to determine device protocol type, device=<" +
                      addr.getDisplayString() + ">" );
            throw new TransportException ( "Cannot produce a DeviceData object for this packet data: " 
                                           + addr.getDisplayString() );
        }
        return ret;
    }

    /**
     * The constant string calls equals, so a null type reaches the else branch and raises
     * TransportException instead of a NullPointerException.
     */
    public DeviceData newDeviceData( String type, byte[] payload, TransportAddress addr) {
        DeviceData ret = null;
        // now, create the requested type sending the payload as arguments
        if ( "NPAV0".equals(type) ) {
            ret = new RcvNPAv0DeviceData(payload, addr);
        } else if ( "NPANT".equals(type) ) {
            ret = new RcvNpantDeviceData(payload, addr);
        } else if ( "XMLNT".equals(type) ) {
            ret = new RcvXmlntDeviceData(payload, addr);
        } else if ( "9300V2".equals(type) ) {
            ret = new RcvUDP9300v2DeviceData(payload, addr);
        } else if ( "SNMP".equals(type) ) {
            ret = new RcvSnmpDeviceData(payload, addr);
        } else if ( "LPAV0".equals(type) ) {
            ret = new RcvLPAv0DeviceData(payload, addr);
        } else {
            log.write("transport", Severity.ERROR, "Invalid device protocol for creating new DeviceData object: "
                      + type + " for device: " + addr.getDisplayString());
            throw new TransportException ( "Invalid device protocol for creating new DeviceData object: "
                                           + type + " for device: " + addr.getDisplayString() );
        }
        return ret;
    }

    private static short getNextSnmpRequestID() {
        
        // The reset happens before the value is used, so returned IDs run from 2 to 32766. For
        // example, if the counter holds 32766, that value is returned and the counter becomes
        // 32767. The next call resets it to 2, returns 2 and leaves 3.
        if ( _snmpRequestID == Short.MAX_VALUE ) {
            _snmpRequestID = 2;
        }
        return _snmpRequestID++;
    }

    private static short getNextRequestID() {
        
        // Same wrap rule as the SNMP counter: with 32767 stored, the counter is reset and this
        // call returns 2.
        if ( _requestID == Short.MAX_VALUE ) {
            _requestID = 2;
        }
        return _requestID++;
    }
}
