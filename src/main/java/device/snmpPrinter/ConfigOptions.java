/*
 * Reads the host storage table over SNMP in one retried request and builds one entry per row with
 * a 1-based id, a display name, a size and a free space. The name comes from the storage
 * description, then from the storage type, and then from the id. Size and free space are scaled by
 * the row's allocation units. The entries are indexed by name and id through NameIdMap.addItem,
 * and the map is stored on the target as "options" and returned.
 */
package device.snmpPrinter;

import commands.Command;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NumberElem;
import core.ObjectStore;
import core.StringElem;

import device.NameIdMap;

import logging.Severity;
import logging.log;

import util.ObjectModel;
import util.Parameter;

public class ConfigOptions extends LazyEvalElem
{
    public Element eval(Element target, ListElem params)
    {
	Element object = ObjectModel.getDevice(target);
	Command command = (Command) ObjectStore.callMethod("commands",
							   "newCommand",
							   new ListElem().
							   add("Snmp.Request."+
							   "Read"));
	command.setAttribute("hrStorageTable.hrStorageIndex", null);
	command.setAttribute("hrStorageTable.hrStorageType", null);
	command.setAttribute("hrStorageTable.hrStorageDescr", null);
	command.setAttribute("hrStorageTable.hrStorageAllocationUnits",
			     null);
	command.setAttribute("hrStorageTable.hrStorageSize",
			     null);
	command.setAttribute("hrStorageTable.hrStorageUsed",
			     null);
	command.setAttribute("hrStorageTable.hrStorageAllocationFailures",
			     null);
	Element result =
	    ((Element)
	     ObjectStore.callMethod("commands",
				    "sendCommandWithRetries",
				    new ListElem().
				    add(object).add((Element)
						    command).
				    add(Parameter.get
					("commands.snmp.retries", 1))));
	if (log.isLoggingEnabled(Severity.INFORMATION,
				 "objectModel.read"))
	    log.write("objectModel.read",
		      Severity.INFORMATION,
		      result.print("ConfigOptions.eval()"
				   + " response"));
	SnmpParse.snmpStandardizeResponseData(result);
	MapElem history = new MapElem();
	MapElem nameIndex = new MapElem();
	MapElem idIndex = new MapElem();
	history.addChild("name", nameIndex);
	history.addChild("id", idIndex);
	try {
	    // If the count is missing, the loop is skipped and an empty indexed map is stored.
	    int count = result.getChild("hrStorageTable.count").intValue();
	    for (int index = 0; index < count; index++) {
		Element name = new StringElem(String.valueOf(index + 1));
		Element id;
		try {
		    // try the printer vendors description
		    id = result.getChild
			(new StringBuffer().append
			 ("hrStorageTable.").append(index).append
			 (".hrStorageDescr").toString());
		    // A blank description counts as missing and falls back to the storage type.
		    if (id.stringValue().trim().length() == 0)
			throw new NoSuchElementException();
		} catch (NoSuchElementException exc) {
		    // try the standard device type
		    try {
			id = result.getChild
			    (new StringBuffer().append
			     ("hrStorageTable.").append(index).append
			     (".hrStorageType").toString());
		    } catch (NoSuchElementException exc2) {
			id = name;
		    }
		}
		MapElem entry = new MapElem();
		entry.addChild("id", name);
		entry.addChild("name", id);
		// Masking with 0xffffffffL reinterprets the signed int as unsigned, so -1 becomes
		// 4294967295 instead of a negative size. If the size is missing, the outer catch leaves
		// out both size and freeSpace.
		try {
		    // add to entry, values are unsigned 32 bit
		    long tmp =
			(result.getChild
			 (new StringBuffer().append
			  ("hrStorageTable.").append
			  (index).append
			  (".hrStorageSize").
			  toString()).intValue()) & 0xffffffffL;
		    // values are counted in allocation units
		    long units = 1;
		    // If the allocation units are missing, they stay at 1, so the raw count is stored
		    // unscaled.
		    try {
			units = (result.getChild
				 (new StringBuffer().append
				  ("hrStorageTable.").append
				  (index).append
				  (".hrStorageAllocationUnits").
				  toString()).intValue()) & 0xffffffffL;
		    } catch (Exception exc) {
		    }
		    // Size is the count multiplied by the units, for example 1000 units of 4096 give
		    // 4096000.
		    entry.addChild
			("size", new NumberElem(new Long(tmp * units)));
		    try {
			// Free space is (size - used) × units, for example (1000 - 250) × 4096 = 3072000. If
			// the used value is missing, freeSpace is recorded as 0 instead.
			tmp -=
			    ((result.getChild
			      (new StringBuffer().append
			       ("hrStorageTable.").append
			       (index).append
			       (".hrStorageUsed").toString()).intValue()) & 0xffffffffL);
			entry.addChild
			    ("freeSpace", new NumberElem(new Long(tmp * units)));
		    } catch (Exception exc) {
			entry.addChild
			    ("freeSpace", new NumberElem(new Long(0)));
		    }
		} catch (Exception exc) {
		}
		// add the entry to the table
		NameIdMap.addItem(history, entry);
	    }
	} catch (NoSuchElementException exc) {
	}
	// add the table to the object
	target.addChild("options", history);
	// The returned map is the same instance that was stored on the target as "options".
	return history;
    } 
}
