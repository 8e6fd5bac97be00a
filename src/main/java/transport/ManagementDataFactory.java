package transport;

import logging.Severity;
import logging.log;

import transportImpl.LpaManagementData;
import transportImpl.NpaManagementData;
import transportImpl.SnmpManagementData;
import transportImpl.XmlManagementData;

/**
 * Maps management protocol names "NPA", "XML", "SNMP" and "LPA" to implementations. These names
 * differ from the device protocol names used by DeviceDataFactory.
 */
public class ManagementDataFactory {

    // Singleton Instance
    private static ManagementDataFactory singleton = new ManagementDataFactory();

    /** Singleton accessor method */
    public static ManagementDataFactory getInstance() {
        // Both factory methods are static, so this instance holds no state.
        return singleton;
    }

    /**
     * newManagementData method creates a new ManagementData object with the supplied params.
     * @param mgmtProtocolType a String identifying the management protocol you want.
     * @param dev the DeviceData object.
     * @return the new ManagementData object if one is able to be created.
     */
    public static ManagementData newManagementData( String mgmtProtocolType, DeviceData dev ) throws Exception {
        // Case-sensitive match. A null name throws NullPointerException, and an unknown one is
        // logged and raised as a plain Exception.
        ManagementData md = null;
        if( mgmtProtocolType.equals( "NPA" ) ) {
            md = new NpaManagementData( dev );
        } else if( mgmtProtocolType.equals( "XML" ) ) {
            md = new XmlManagementData( dev );
        } else if( mgmtProtocolType.equals( "SNMP" ) ) {
            md = new SnmpManagementData( dev );
        } else if( mgmtProtocolType.equals( "LPA" ) ) {                md = new LpaManagementData( dev );
        } else {
            log.write( "transport", Severity.ERROR,"Unable to create ManagementData object for mgmt proto type <"+mgmtProtocolType+">");
            throw new Exception( "No valid ManagementData for " + mgmtProtocolType );
        }

        return md;
    }


    /**
     * newManagementData method creates a new ManagementData object with the supplied params.
     * To be used when receiving data for a device.
     * @param payload the data to be analyzed and processed into an object.
     * @param mgmtProtocolType a String identifying the management protocol you want.
     * @param dev the DeviceData object.
     * @return the new ManagementData object if one is able to be created.
     */
    public static ManagementData newManagementData( byte[] payload, String mgmtProtocolType, DeviceData dev ) throws Exception {
        ManagementData md = null;

        // Same name list as the method above, so a new protocol must be added to both.
        if( mgmtProtocolType.equals( "NPA" ) ) {
            md = new NpaManagementData( payload, dev );
        } else if( mgmtProtocolType.equals( "XML" ) ) {
            md = new XmlManagementData( payload, dev );
        } else if( mgmtProtocolType.equals( "SNMP" ) ) {
            md = new SnmpManagementData( payload, dev );
        } else if( mgmtProtocolType.equals( "LPA" ) ) {
            md = new LpaManagementData( payload, dev );
        } else {
            log.write( "transport", Severity.ERROR,"Unable to create ManagementData object for mgmt proto type <"+mgmtProtocolType+">");
            throw new Exception( "No valid ManagementData for " + mgmtProtocolType );
        }

        return md;
    }

}
