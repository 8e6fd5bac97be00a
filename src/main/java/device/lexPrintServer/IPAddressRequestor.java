package device.lexPrintServer;

import commands.Command;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.ObjectStore;

import util.ObjectModel;
import util.Parameter;

//IPAddressRequestor attempts to determine the IP address of the device from NPA or SNMP if the link is not SNMP
//The NPA or SNMP attribute names are provided as parameters and thier order is important.

public class IPAddressRequestor extends LazyEvalElem
{
    String _npaAttribute = null;
    String _snmpAttribute = null;

    /**
     * Sources are tried in order: the SNMP transport address, then the NPA attribute, then the
     * SNMP attribute read. Only a NoSuchElementException from the first step moves on to the NPA
     * step.
     */
    public Element eval(Element object, ListElem parameters)
        {
            Element device = ObjectModel.getDevice(object);
            Element retval;

            try { // For SNMP links - we have already determined the address - this is the primary source!
                retval = ObjectStore.callMethod( device , "getAddress" , new ListElem().add("SNMP") ).getChild("transportAddress").getChild("ipAddress");
            } catch (NoSuchElementException e) {
                try { // For a NPA link, retrieve the address via the NPA attribute
                    // "none" disables the NPA step. Throwing NotSupportedException sends control
                    // to the SNMP attribute step. Any other exception in this block, such as a
                    // missing child in the reply, propagates instead.
                    if ("none".equals(_npaAttribute)) throw new NotSupportedException();
                    if ( ! ObjectStore.callMethod( device , "hasAddress" , new ListElem().add("NPA") ).booleanValue()) throw new NotSupportedException();
                    Command cmd = (Command) ObjectStore.callMethod( "commands" , "newCommand" , new ListElem().add("Navm.Request.Read") );
                    cmd.setAttribute(_npaAttribute, null);
                    retval = ObjectStore.callMethod( "commands" , "sendCommand" , new ListElem().add(device).add((Element) cmd) ).getChild(_npaAttribute).getChild("value");
                } catch (NotSupportedException ne) {
                    // When both attribute steps are disabled or unavailable, the caller gets
                    // NoSuchElementException.
                    if ("none".equals(_snmpAttribute)) throw new NoSuchElementException();
                    if ( ! ObjectStore.callMethod( device , "hasAddress" , new ListElem().add("SNMP") ).booleanValue()) throw new NoSuchElementException(); // this IS an error case
                    // For a SNMP link, retrieve the address via the SNMP attribute
                    Command cmd = (Command) ObjectStore.callMethod( "commands" , "newCommand" , new ListElem().add("Snmp.Request.ReadOnce") );
                    cmd.setAttribute(_snmpAttribute, null);
                    // The retry count comes from the commands.snmp.retries parameter, defaulting
                    // to "1".
                    Element response = ObjectStore.callMethod( "commands" , "sendCommandWithRetries" , new ListElem().add(device).add((Element) cmd).add( Parameter.get( "commands.snmp.retries" , "1" ) ) );
                    retval = response.getChild( "ipAddrTable.0.ipAdEntAddr" );
                }
            }
            return (retval);
        }

    /**
     * The first argument names the NPA attribute and the second the SNMP one, so their order
     * matters. A missing argument leaves its field null, which is not treated like "none".
     */
    public IPAddressRequestor(ListElem ctorArgs) {
        try {
            _npaAttribute = ctorArgs.getChild(0).stringValue();
            _snmpAttribute = ctorArgs.getChild(1).stringValue();
        } catch (Exception e) {
            // assume an empty or invalid constructor argument list. ok to do nothing
        }
    }
}
