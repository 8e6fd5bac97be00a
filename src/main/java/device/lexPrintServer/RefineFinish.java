/*
 * Completes print server refinement by running the port refinement that matches the device's first
 * available management address, checked as NPA, then SNMP, then LPA. It then derives the device
 * name from the uaa that Refine stores under configuration.
 */
package device.lexPrintServer;

import core.Element;
import core.ListElem;
import core.NotSupportedException;
import core.OperationElem;
import core.StringElem;

public class RefineFinish extends OperationElem
{
    public Element eval(Element element, ListElem parms)
    {
        // Only the first matching protocol's port refinement runs, even if the device has several
        // addresses.
        if(element.getChild("hasAddress", new ListElem().add("NPA")).booleanValue())
        {
            Element address = element.getChild("getAddress",
                new ListElem().add("NPA"));
            // Reading this property is what triggers the NPA port refinement; the same pattern is
            // used for SNMP and LPA.
            element.getChild("_refinePortsUsingNpa");
               
        }
        else if(element.getChild("hasAddress", new ListElem().add("SNMP")).booleanValue())
        {
            Element address = element.getChild("getAddress",   
                new ListElem().add("SNMP"));
            element.getChild("_refinePortsUsingSnmp");
               
        }
        else if(element.getChild("hasAddress", new ListElem().add("LPA")).booleanValue())
        {
            Element address = element.getChild("getAddress", 
                new ListElem().add("LPA"));
            element.getChild("_refinePortsUsingLpa");
               
        }
        else
        {
            // No supported address means ports cannot be refined, and no name is produced.
            throw new NotSupportedException("Could not find a protocol to"
                + " refine ports for print server.");
        }
        Element element2 = element.getChild("configuration");
        String uaa = element2.getChild("uaa").stringValue();
        // The name is "ps" followed by the uaa, so a uaa of "X1" yields "psX1".
        return new StringElem(new StringBuffer("ps").append(uaa).toString());
    }
}
