/*
 * Reads the device's net mask. It tries an NPA read first and falls back to an SNMP read that is
 * indexed by the device's IP address. The configured attribute names choose what each path reads,
 * and the value none switches a path off.
 */
package device.lexPrintServer;

import commands.Command;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.ObjectStore;

import device.snmpPrinter.SnmpParse;

import util.ObjectModel;
import util.Parameter;

public class NetMaskRequestor extends LazyEvalElem
{
    String _npaAttribute = null;
    String _snmpAttribute = null;

    public Element eval(Element object, ListElem parameters) 
    {
        Element device = ObjectModel.getDevice(object);
        Element retval;

        try { // For a NPA link, retrieve the net mask via the NPA attribute
            // NotSupportedException is used only to move from the NPA path to the SNMP path. It is
            // thrown when NPA is disabled or the device has no NPA address.
            if ("none".equals(_npaAttribute)) throw new NotSupportedException();
            if ( ! ObjectStore.callMethod( device , "hasAddress" , new ListElem().add("NPA") ).booleanValue()) throw new NotSupportedException();
            Command cmd = (Command) ObjectStore.callMethod( "commands" , "newCommand" , new ListElem().add("Navm.Request.Read") );
            cmd.setAttribute(_npaAttribute, null);
            retval = ObjectStore.callMethod( "commands" , "sendCommand" , new ListElem().add(device).add((Element) cmd) ).getChild(_npaAttribute).getChild("value");
        } catch (NotSupportedException ne) {
            // If SNMP is also disabled or unavailable, the read ends with NoSuchElementException.
            if ("none".equals(_snmpAttribute)) throw new NoSuchElementException();
            if ( ! ObjectStore.callMethod( device , "hasAddress" , new ListElem().add("SNMP") ).booleanValue()) throw new NoSuchElementException(); // this IS an error case
            // For a SNMP link, retrieve the net mask via the SNMP attribute indexed by the device's IP address
            Element ipAddress = device.getChild( "getAddress" , new ListElem().add("SNMP") ).getChild("transportAddress").getChild("ipAddress");
            // The SNMP attribute is suffixed with the device's SNMP IP address: attribute m and
            // address a.b.c.d give the key m.a.b.c.d. The same key is used for the request and for
            // the response lookup.
            String currentExpr = new String(_snmpAttribute + "." + ipAddress.stringValue());
            Command cmd = (Command) ObjectStore.callMethod( "commands" , "newCommand" , new ListElem().add("Snmp.Request.ReadOnce") );
            cmd.setAttribute(currentExpr, null);
            // The retry count comes from the commands.snmp.retries parameter, and defaults to 1
            // when it is not set.
            Element response = ObjectStore.callMethod( "commands" , "sendCommandWithRetries" , new ListElem().add(device).add((Element) cmd).add( Parameter.get( "commands.snmp.retries" , "1" ) ) );
            // The response is standardized before the lookup so that the key built above can be
            // found in it.
            SnmpParse.snmpStandardizeResponseData(response);
            retval = response.getChild(currentExpr);
        }
        return (retval);
    }
    
    /**
     * The arguments are the NPA attribute name and then the SNMP one. If only the first is given,
     * _snmpAttribute stays null.
     */
    public NetMaskRequestor(ListElem ctorArgs) {
        try {
            _npaAttribute = ctorArgs.getChild(0).stringValue();
            _snmpAttribute = ctorArgs.getChild(1).stringValue();
        } catch (Exception e) {
            // assume an empty or invalid constructor argument list. ok to do nothing
        } 
    }
}
