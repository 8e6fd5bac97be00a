/*
 * Counts the IPX trap destinations on a print server and builds a map of new LexMarkNetIpxTrapDest
 * elements keyed 1 to n. The NPA count read is tried first for devices that are not LexMarkNetXLe.
 * The SNMP path is the fallback: it reads the table column once and counts the rows present in the
 * single response. The map is stored on the element under this property's name and returned.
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

public class QueryIpxTrapDestinations extends LazyEvalElem
{
    public Element eval(Element element, ListElem parms)
        throws ObjectStoreException
    {
        Element results = null;
        // Stays 0 unless a path sets it; it drives the final loop that builds the map.
        int numEntries = 0;
        
        Element device = ObjectModel.getDevice(element);
        Element value = new MapElem();
        
        try
        {
            // LexMarkNetXLe devices, and devices without an NPA address, are sent straight to the
            // SNMP fallback through the NoSuchElementException thrown below.
            if (ObjectStore.callMethod(device, "hasAddress", 
                new ListElem().add("NPA")).booleanValue() && 
                !ObjectStore.instanceOf(device, "LexMarkNetXLe"))
            {
                String id = "IPX Number Of Traps";
                Command command = (Command) ObjectStore.callMethod(
                    "commands", "newCommand", 
                new ListElem().add("Navm.Request.Read"));

                command.setAttribute(id, null);
                results = ObjectStore.callMethod("commands", "sendCommand", 
                    new ListElem().add(device).add((Element) command));
                numEntries = results.getChild(id).getChild("value").intValue();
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
                // Requests the whole lexipxTrapIndex column; the response is then checked for
                // per-row children named lexipxTrapTable.<row>.lexipxTrapIndex.
                String id = "lexipxTrapTable.lexipxTrapIndex";
                Command command = (Command) ObjectStore.callMethod(
                    "commands", "newCommand", 
                new ListElem().add("Snmp.Request.ReadOnce"));

                command.setAttribute(id, null);
                results = ObjectStore.callMethod("commands", 
                    "sendCommand", new ListElem().add(device).add((Element) command).add(Parameter.get("commands.snmp.retries","1")));

                // Rows are probed from 0 in the one response, with no more device reads. If rows
                // 0, 1 and 2 exist and row 3 does not, counter ends at 3.
                int counter = 0;
                try
                {
                    boolean done = false;                
                    while (!done)
                    {
                        String instance = new StringBuffer("lexipxTrapTable.")
                            .append(counter).append(".lexipxTrapIndex")
                                .toString();

                        results.getChild(instance);     
                        counter = counter + 1;          
                    }
                }
                catch (NoSuchElementException e3)
                {
                    // The count equals the first missing row number because rows start at 0; the
                    // map keys built below still start at 1.
                    numEntries = counter;
                }          

            }
            else
            {
                ObjectModel.logWithDevice(device, "objectModel.read", 
                    Severity.INFORMATION, "Unable to Query the IPX Trap "
                    + "Table.");
                // With no usable NPA or SNMP route, the failure is logged and rethrown, so no map
                // is stored.
                throw new NoSuchElementException();
            }
        }

        // Each placeholder entry is keyed 1..numEntries; zero entries leaves the map empty.
        for (int counter = 1; counter <= numEntries; counter++)
        {
            Element entry = ObjectStore.instantiate("LexMarkNetIpxTrapDest", 
                null);
            value.addChild(counter, entry);
        }
 
        element.addChild(getName(), value);
        return value;
    }
}
