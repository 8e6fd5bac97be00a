/*
 * Works out how many IP trap destinations a print server has and builds a map of new
 * LexMarkNetIpTrapDest elements keyed 1 to n. SNMP is tried first with a single count read. NPA is
 * the fallback, and it is skipped for LexMarkNetXLe devices. LexMarkNet0x0100 devices get a fixed
 * count, and other devices are probed one index at a time until the read fails. The map is stored
 * on the element under this property's name and returned.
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

public class QueryIpTrapDestinations extends LazyEvalElem
{
    public Element eval(Element element, ListElem parms)
        throws ObjectStoreException
    {
        Element results = null;
        // Stays 0 unless a path sets it, and it drives the shared loop that builds the map at the
        // end.
        int numEntries = 0;
        Element device = ObjectModel.getDevice(element);
        Element value = new MapElem();
    
        try
        {
            if (ObjectStore.callMethod(device, "hasAddress", 
                new ListElem().add("SNMP")).booleanValue())
            {
                String id = "lextrapDestNum";
                Command command = (Command) ObjectStore.callMethod(
                    "commands", "newCommand", 
                new ListElem().add("Snmp.Request.ReadOnce"));

                command.setAttribute(id, null);
                results = ObjectStore.callMethod("commands", 
                    "sendCommand", new ListElem().add(device).add((Element) command).add(Parameter.get("commands.snmp.retries","1")));
                numEntries = results.getChild(id).getChild("value").intValue();
            }
            else
            {
                // A missing SNMP address is turned into a NoSuchElementException so that it joins
                // the NPA fallback below.
                throw new NoSuchElementException();
            }
        }
        catch (NoSuchElementException e1)
        {
            if (ObjectStore.callMethod(device, "hasAddress", 
                new ListElem().add("NPA")).booleanValue() && 
                !ObjectStore.instanceOf(device, "LexMarkNetXLe"))
            {
                // Starting at 21 means LexMarkNet0x0100 devices skip probing and end with
                // numEntries = 20.
                int counter = 21;
                if (!ObjectStore.instanceOf(device, "LexMarkNet0x0100"))
                {
                    // Probes "IP Trap Index.1", ".2", … with one NPA read per index. The loop
                    // stops when a NoSuchElementException is thrown by either the send or getChild
                    // on the response.
                    counter = 1;
                    boolean done = false;
                    while (!done)
                    {
                        try
                        {
                            String id = new StringBuffer("IP Trap Index.").append(
                                counter).toString();
                            Command command = (Command) ObjectStore.callMethod(
                                "commands", "newCommand", 
                            new ListElem().add("Navm.Request.Read"));
    
                            command.setAttribute(id, null);
                        
                            results = ObjectStore.callMethod("commands", 
                                "sendCommand", 
                            new ListElem().add(device).add((Element) command));
                            results.getChild(id);
                            // counter ends on the first missing index: if 1, 2 and 3 answer and 4
                            // does not, counter is 4 and numEntries becomes 3.
                            counter++;
                        }
                        catch(NoSuchElementException e)
                        {
                            done = true;
                        }
                    }
                }            
    
                numEntries = counter - 1;
            }    
            else
            {
                ObjectModel.logWithDevice(device, "objectModel.read", 
                    Severity.INFORMATION, "Unable to Query the IP Trap "
                    + "Table.");
                // Neither SNMP nor a usable NPA path exists, so the failure is logged and rethrown
                // and nothing is stored on the element.
                throw new NoSuchElementException();
            }
        }

        // One placeholder entry is built per destination, keyed from 1; with numEntries 0 the map
        // is empty.
        for (int counter = 1; counter <= numEntries; counter++)
        {
            Element entry = ObjectStore.instantiate("LexMarkNetIpTrapDest", 
                null);
            value.addChild(counter, entry);
        }

        element.addChild(getName(), value);
        return value;
    }
}
