package commands;

import core.Element;
import core.ListElem;

import transport.ManagementData;

/**
 * The <i>Receive Alert</i> operation processes messages that may be received
 * on a port where autonomous messages (traps) are received.
 */
public class ReceiveAlert extends Process {
    /**
     * This method processes a received alert for the device and passes the result to
     * the alert handling.
     * 
     * @param rt  Subsystem
     * @param el  An ordered list holding the device and the source of the trap
     * 
     * @return Result of handling the trap
     * 
     * @see core.Element
     */
    public Element eval (Element rt, ListElem el){
        Element device = el.getChild(0);
        // The alert is processed first, and that result is then handled with the same device.
        return handleAlert(device, processAlert(device, el.getChild(1)));
    }
    
    /**
     * This method returns a protocol used for sending a trap. For management data, it
     * sets the first character of the protocol to upper case and the remaining letters
     * to lower case. For any other type of data, it returns an empty string.
     * 
     * @param source  Source of a trap
     * 
     * @return Protocol that will be used for handling a particular trap. If the trap
     * data does not conform to the ManagementData type, it returns an empty string.
     * 
     * @see transport.ManagementData
     */
    protected String getProtocol(Element source) {
        try {
            // Data that is not ManagementData raises ClassCastException here and yields an empty
            // string.
            ManagementData data = (ManagementData) source.objectValue();
            // The first letter is upper-cased and the rest lower-cased; for example, "SNMP"
            // becomes "Snmp". An empty protocol makes substring throw, which also yields an empty
            // string.
            StringBuffer buffer = new StringBuffer(data.getProtocol()
                    .substring(0, 1).toUpperCase());
            buffer.append(data.getProtocol().substring(1).toLowerCase());
            return buffer.toString();
        } catch (Exception e) {
            return "";
        }
    }
    
}
