package transportImpl;

import java.util.Enumeration;
import java.util.Vector;

import transport.DeviceData;
import transport.SnmpDeviceData;

import transportImpl.snmp.ASN1Counter;
import transportImpl.snmp.ASN1Gauge;
import transportImpl.snmp.ASN1IPAddress;
import transportImpl.snmp.ASN1Integer;
import transportImpl.snmp.ASN1Null;
import transportImpl.snmp.ASN1Object;
import transportImpl.snmp.ASN1ObjectIdentifier;
import transportImpl.snmp.ASN1String;
import transportImpl.snmp.ASN1TimeTicks;
import transportImpl.snmp.SnmpVarBind;

/**
 * SNMP management data that acts on the packet of its device data. Every method casts _deviceData
 * to SnmpDeviceData, so any other kind throws ClassCastException.
 */
public class SnmpManagementData extends ManagementDataImpl {

    /**
     * Both community names are "public" until they are set.
     */
    protected String _readCommunityName = "public";
    protected String _writeCommunityName = "public";

    // supported command type
    public final static byte CMDGET = 0x0;
    public final static byte CMDGETNEXT = 0x1;
    public static final byte CMDRESPONSE = 2;
    public final static byte CMDSET = 0x3;
    public final static byte CMDTRAP = 0x4;

    /**
     * These are local selector values for addAttribute. Each one picks the ASN.1 wrapper to build.
     */
    public static final int TYPESTRING = 0;
    public static final int TYPECOUNTER = 1;
    public static final int TYPEGAUGE = 2;
    public static final int TYPEINTEGER = 3;
    public static final int TYPEIPADDRESS = 4;
    public static final int TYPENULL = 5;
    public static final int TYPEOID = 6;
    public static final int TYPETIMETICKS = 7;

    public byte[] toByteArray() {
        return null;
    }

    public boolean responseExpected() {
        return true;  // SNMP requests always expect a response.
    }

    public void addResponsePacket(byte[] packetData, short fragPkt, boolean isLastPkt) {
        // Any packet completes the response.
        _responseComplete = true;
    }

    // Append new object identifier to construct Variable Binding
    // Do not care of the type and value fields.
    public void addAttribute(String objectID)
    {
        SnmpDeviceData theData = (SnmpDeviceData) _deviceData;
        theData.getPacket().getPDU().addVariableBinding(objectID);
    }

    // Append object identifier, with value of certain type
    // to construct Variable Binding
    public void addAttribute(String objectID, Object value, int type ) throws Exception
    {
        ASN1Object objValue = null;
        
        // The value's class must match the type: byte[] for string, Integer for counter, gauge,
        // integer and time ticks, and String for IP address and OID. A mismatch throws
        // ClassCastException. TYPENULL ignores the value.
        switch (type)
        {
            case TYPESTRING:
                objValue = new ASN1String((byte[]) value);
                break;

            case TYPECOUNTER:
                objValue = new ASN1Counter(((Integer) value).intValue());
                break;

            case TYPEGAUGE:
                objValue = new ASN1Gauge(((Integer) value).intValue());
                break;

            case TYPEINTEGER:
                objValue = new ASN1Integer(((Integer) value).intValue());
                break;

            case TYPEIPADDRESS:
                objValue = new ASN1IPAddress((String) value);
                break;

            case TYPENULL:
                objValue = new ASN1Null();
                break;

            case TYPEOID:
                objValue = new ASN1ObjectIdentifier((String) value);
                break;

            case TYPETIMETICKS:
                objValue = new ASN1TimeTicks(((Integer) value).intValue());
                break;

            default:
                // An unknown type throws before anything is added to the PDU.
                throw new Exception("Unsupported type");
        }
        
        SnmpDeviceData theData = (SnmpDeviceData) _deviceData;
        theData.getPacket().getPDU().addVariableBinding(objectID, objValue);
    }
    
    
    // Get value of the corresponding object identifier
    // in response packet
    public Object getValue(String objectID)
    {
        SnmpDeviceData theData = (SnmpDeviceData)_deviceData;
        return ( theData.getPacket().getPDU().getVariable(objectID).toValue());
    }
    
    // Get a enumeration of object identifiers
    // in response packet

    public Enumeration getAttributes()
    {

        // This collects the same OID values as getAttributeList, but returns an enumeration over a
        // new Vector.
        Vector list = new Vector();

        SnmpDeviceData theData = (SnmpDeviceData)_deviceData;

        Enumeration it =
            theData.getPacket().getPDU().getVariableBindings().elements();

        while (it.hasMoreElements())
        {
            SnmpVarBind vb = (SnmpVarBind)it.nextElement();
            list.addElement(vb.getObjectID().toValue());
        }

        return list.elements();

    }

    // Get a vector of object identifiers
    // in response packet
    public Vector getAttributeList()
    {

        Vector list = new Vector();

        SnmpDeviceData theData = (SnmpDeviceData)_deviceData;

        Enumeration it =
            theData.getPacket().getPDU().getVariableBindings().elements();

        while (it.hasMoreElements())
        {
            SnmpVarBind vb = (SnmpVarBind)it.nextElement();
            list.addElement(vb.getObjectID().toValue());
        }

        return list;

    }

    // Get error status in response
    public String getErrorStatus()
    {
        String errStatus = null;
        SnmpDeviceData theData = (SnmpDeviceData)_deviceData;

        switch (theData.getPacket().getPDU().getErrorStatus())
        {

            // complete response
            case 0 :
                errStatus = "RESPONSE COMPLETE";
                break;

            // Response too big, one can get partial response
            case 1 :
                errStatus = "RESPONSE TOO BIG";
                break;

            // In case of GET/SET one will get empty response,
            // incase of GETNEXT one might see response partial
            case 2 :
                errStatus = "RESPONSE PARTIAL";
                break;

            // Status 5 is reported the same way as status 2.
            case 5 :
                errStatus = "RESPONSE PARTIAL";
                break;

            default : 
                errStatus = "BAD RESPONSE";
        }

        return errStatus;

    }


    // Get error index of response

    public int getErrorIndex()
    {
        SnmpDeviceData theData = (SnmpDeviceData)_deviceData;
        return theData.getPacket().getPDU().getErrorIndex();
    }

    // Returns true if oid2 equals oid1 or lies below it, matching on
    // whole nodes only

    public boolean IsInOidSubtree(String oid1, String oid2)
    {
        if (!oid2.startsWith(oid1))
            return false;
        return oid2.length() == oid1.length() || oid1.endsWith(".")
            || oid2.charAt(oid1.length()) == '.';
    }


    // Set type of SNMP command
    public void setCommandType(byte type)
    {
        SnmpDeviceData theData = (SnmpDeviceData)_deviceData;
        // The command is set first so that the community-name setters can test it later. SET uses
        // the write community, and every other command, including TRAP, uses the read one.
        theData.getPacket().getPDU().setCommand(type);

        // associate write community name to SET request

        if (CMDSET == type)
            theData.getPacket().setCommunityName(_writeCommunityName);
        else
            theData.getPacket().setCommunityName(_readCommunityName);
    }

    // Set read community name of SNMP packet

    public void setReadCommunityName(String newName)
    {

        // The name is stored even when the current command is not GET or GETNEXT, so a later
        // setCommandType picks it up.
        _readCommunityName = newName;

        // associate read community name to the packet
        // related to GET or GETNEXT SNMP requests

        SnmpDeviceData theData = (SnmpDeviceData)_deviceData;

        byte type = theData.getPacket().getPDU().getCommand(); 
    
        if (type == CMDGET || type == CMDGETNEXT)
        {
            theData.getPacket().setCommunityName(_readCommunityName);
        }
    }

    // Set write community name of SNMP packet
    public void setWriteCommunityName(String newName)
    {
        // The name is stored even when the current command is not SET, so a later setCommandType
        // picks it up.
        _writeCommunityName = newName;
        SnmpDeviceData theData = (SnmpDeviceData)_deviceData;


        // associate write community name to the packet
        // related to SET SNMP requests

        if ( CMDSET ==  theData.getPacket().getPDU().getCommand())
        {
            theData.getPacket().setCommunityName(_writeCommunityName);
        }
    }

    public SnmpManagementData(DeviceData theData) {
        _protocol = "SNMP";
        _deviceData = theData;
    }

    /**
     * packetData is not used. All values come from theData's packet.
     */
    public SnmpManagementData(byte[] packetData, DeviceData theData) {
        _protocol = "SNMP";
        _deviceData = theData;
    }
}
