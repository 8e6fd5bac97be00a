/*
 * String names for high-level, device and network transport protocols, compared with equals
 * against configuration values such as transportProtocol and managementProtocol.
 */
package transport;

public interface TransportConsts {

    // high level transport protocols
    public static final String LPA   = "LPA" ;
    public static final String NPA   = "NPA" ;
    public static final String SNMP  = "SNMP";
    public static final String XML   = "XML";    
    
    // device protocols
    public static final String LPAV0 = "LPAV0";
    public static final String NPANT = "NPANT";   
    public static final String XMLNT = "XMLNT";
    /**
     * Constant names and string values differ here; code compares the values, such as "9300V2".
     */
    public static final String IP9300V2 = "9300V2";
    public static final String IP9300V1 = "9300V1";   
    public static final String NPAV0 = "NPAV0";
   
    // network transport protocols    
    public static final String IP    = "IP";
    public static final String TCP   = "TCP";
    public static final String IPX   = "IPX";    
    
}
