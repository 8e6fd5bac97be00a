/*
 * Counts the HTTP link table entries on a print server and builds a map with one new
 * LexMarkNetHttpLink element per link, keyed 1 to n. It reads the count over NPA first. It
 * switches to SNMP when the device has no NPA address or any NoSuchElementException escapes the
 * NPA read. The map is cached on the element under this property's name and returned, so later
 * reads find it as a child.
 */
package device.lexPrintServer;

import commands.Command;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;

import logging.Severity;

import util.ObjectModel;
import util.Parameter;

public class QueryHttpLinks extends LazyEvalElem
{
    public Element eval(Element element, ListElem parms)
        throws ObjectStoreException
    {
        // Holds the sendCommand response; the link count is read from its "value" child under the
        // requested attribute name.
        Element results = null;
        
        Element device = ObjectModel.getDevice(element);
        Element value = new MapElem();
    
        try
        {
            // A missing NPA address is turned into a NoSuchElementException so that both "no NPA"
            // and "NPA read failed" take the same SNMP path below.
            if (ObjectStore.callMethod(device, "hasAddress", 
                new ListElem().add("NPA")).booleanValue())
            {
                String id = "HTTP Number of Links";
                Command command = (Command) ObjectStore.callMethod("commands", 
                    "newCommand",

                    new ListElem().add("Navm.Request.Read"));

                // Setting the attribute to null marks it as one to read; the response comes back
                // with a child of the same name.
                command.setAttribute(id, null);
                results = ObjectStore.callMethod("commands", "sendCommand", 
                    new ListElem().add(device).add((Element) command));
                int numLinks = results.getChild(id).getChild("value").intValue();
                // Keys start at 1, so a count of 3 gives keys 1, 2 and 3; a count of 0 leaves the
                // map empty.
                for (int counter = 1; counter <= numLinks; counter++)
                {
                    Element link = ObjectStore.instantiate("LexMarkNetHttpLink", 
                    null);
                    value.addChild(counter, link);
                }
            }
            else
            {
                throw new NoSuchElementException();
            }
        }
        catch (NoSuchElementException e1)
        {
            if (ObjectStore.callMethod(device, "hasAddress", 
                new ListElem().add("SNMP")).booleanValue())
            {
                // SNMP path, used when the NPA route is absent or failed; the retries count comes
                // from the commands.snmp.retries parameter, defaulting to "1".
                String id = "lexhttpNumLinks";
                Command command = (Command) ObjectStore.callMethod(
                    "commands", "newCommand", 
                new ListElem().add("Snmp.Request.ReadOnce"));

                command.setAttribute(id, null);
                results = ObjectStore.callMethod("commands", 
                    "sendCommand", new ListElem().add(device).add((Element) command).add(Parameter.get("commands.snmp.retries","1")));
                int numLinks = results.getChild(id).getChild("value").intValue();
                for (int counter = 1; counter <= numLinks; counter++)
                {
                    Element link = ObjectStore.instantiate("LexMarkNetHttpLink", 
                    null);
                    value.addChild(counter, link);
                }
            }
            else
            {
                // With neither address usable, the failure is logged at INFORMATION level and
                // rethrown, so no map is stored on the element.
                ObjectModel.logWithDevice(device, "objectModel.read", 
                    Severity.INFORMATION, "Unable to Query the Http "
                        + "Link Table.");
                throw new NoSuchElementException();
            }
        }
        
        // Only reached when one of the two paths produced a count; the map becomes a child of the
        // element under this property's name.
        element.addChild(getName(), value);
        return value;
    }
}
