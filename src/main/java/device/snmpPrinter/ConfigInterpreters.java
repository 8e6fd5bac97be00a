/*
 * Reads the printer's interpreter table over SNMP and builds one entry per row with a 1-based id,
 * a display name, and optional language level, language version, interpreter version and default
 * orientation. Objects of type SnmpPrinterHpLaserJet5 or SnmpPrinterXeroxDocuPrintN17 get the
 * columns through SnmpParse.splitRequest, and all other objects get a single request retried as
 * set by "commands.snmp.retries". Once the response is standardized, the entries are indexed by
 * name and id through NameIdMap.addItem, and the map is stored on the target as "interpreters" and
 * returned.
 */
package device.snmpPrinter;

import commands.Command;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.StringElem;

import device.NameIdMap;

import java.util.StringTokenizer;

import logging.Severity;
import logging.log;

import util.ObjectModel;
import util.Parameter;

public class ConfigInterpreters extends LazyEvalElem
{
    public Element eval(Element target, ListElem params)
    {
	Element object = ObjectModel.getDevice(target);
	Command command = (Command) ObjectStore.callMethod("commands",
							   "newCommand",
							   new ListElem().
							   add("Snmp.Request."+
							   "Read"));
	command.setAttribute("prtInterpreterTable.prtInterpreterLangFamily",
			     null);
	command.setAttribute("prtInterpreterTable.prtInterpreterLangLevel",
			     null);
	command.setAttribute("prtInterpreterTable.prtInterpreterLangVersion",
			     null);
	command.setAttribute("prtInterpreterTable.prtInterpreterDescription",
			     null);
	command.setAttribute("prtInterpreterTable.prtInterpreterVersion",
			     null);
	command.setAttribute
	    ("prtInterpreterTable.prtInterpreterDefaultOrientation",
	     null);
	Element result;
	// Unlike ConfigInputs, this class picks the split request by the device's type rather than by
	// a constructor argument.
	if (ObjectStore.instanceOf(object,
                                   "SnmpPrinterHpLaserJet5")
		|| ObjectStore.instanceOf(object,
                                   "SnmpPrinterXeroxDocuPrintN17")) {
	    result =
		SnmpParse.splitRequest(new ListElem().add(object).add
				       ((Element) command));
	} else {
	    result =
		((Element)
		 ObjectStore.callMethod("commands",
					"sendCommandWithRetries",
					new ListElem().
					add(object).add((Element)
							command).
					add(Parameter.get
					    ("commands.snmp.retries",
					     1))));
	}
	if (log.isLoggingEnabled(Severity.INFORMATION,
				 "objectModel.read"))
	    log.write("objectModel.read",
		      Severity.INFORMATION,
		      result.
		      print("ConfigInterpreters.eval()"
			    + " response"));
	SnmpParse.snmpStandardizeResponseData(result);
	MapElem history = new MapElem();
	MapElem nameIndex = new MapElem();
	MapElem idIndex = new MapElem();
	history.addChild("name", nameIndex);
	history.addChild("id", idIndex);
	try {
	    // If the count is missing, the loop is skipped and an empty indexed map is stored.
	    int count =
		result.getChild("prtInterpreterTable.count").intValue();
	    for (int index = 0; index < count; index++) {
		// Response rows are 0-based and ids are 1-based, so row 0 becomes "1".
		Element name = new StringElem(String.valueOf(index + 1));
		Element id;
		try {
		    // try the printer vendors description
		    id = result.getChild
			(new StringBuffer().append
			 ("prtInterpreterTable.").append(index).append
			 (".prtInterpreterDescription").toString());
		    // A blank description falls back to the language family, which is used even if it is
		    // blank, and the id is used only when the family is missing too.
		    if (id.stringValue().trim().length() == 0)
			throw new NoSuchElementException();
		    // keep only the part before the first comma
		    if (ObjectStore.instanceOf
			(object, "SnmpPrinterXeroxDocumentCentreAlt4")) {
			// This trimming applies only to the SnmpPrinterXeroxDocumentCentreAlt4 type, so a
			// description such as "PCL 5e, Printer Control Language" becomes "PCL 5e".
			StringTokenizer tokens =
			    new StringTokenizer(id.stringValue(), ",");
			id = new StringElem(tokens.nextToken());
		    }
		} catch (NoSuchElementException exc) {
		    // try the family name
		    try {
			id = result.getChild
			    (new StringBuffer().append
			     ("prtInterpreterTable.").append(index).append
			     (".prtInterpreterLangFamily").toString());
		    } catch (NoSuchElementException exc2) {
			id = name;
		    }
		}
		MapElem entry = new MapElem();
		entry.addChild("id", name);
		entry.addChild("name", id);
		// Each optional column has its own try, so a missing value drops only that field.
		try {
		    // add to entry
		    entry.addChild
			("languageLevel", result.getChild
			 (new StringBuffer().append
			  ("prtInterpreterTable.").append
			  (index).append
			  (".prtInterpreterLangLevel").toString()));
		} catch (Exception exc) {
		}
		try {
		    // add to entry
		    entry.addChild
			("languageVersion", result.getChild
			 (new StringBuffer().append
			  ("prtInterpreterTable.").append
			  (index).append
			  (".prtInterpreterLangVersion").toString()));
		} catch (Exception exc) {
		}
		try {
		    // add to entry, without trailing NUL characters
		    String tmp =
			(result.getChild
			 (new StringBuffer().append
			  ("prtInterpreterTable.").
			  append(index).
			  append(".prtInterpreterVersion").
			  toString()).stringValue()); 
		    // Trailing NUL characters are removed one at a time, so "1.0" followed by two NULs
		    // becomes "1.0", and a string made only of NULs ends up empty.
		    while (tmp.length() > 0 &&
			   (tmp.charAt(tmp.length()-1) == (char) 0))
			tmp = tmp.substring(0, tmp.length()-1);
		    entry.addChild("interpreterVersion", new StringElem(tmp));
		} catch (Exception exc) {
		}
		try {
		    // add to entry
		    entry.addChild
			("defaultOrientation", result.getChild
			 (new StringBuffer().append
			  ("prtInterpreterTable.").append
			  (index).append
			  (".prtInterpreterDefaultOrientation").
			  toString()));
		} catch (Exception exc) {
		}
		// add the entry to the table
		NameIdMap.addItem(history, entry);
	    }
	} catch (NoSuchElementException exc) {
	}
	// add the table to the object
	target.addChild("interpreters", history);
	// The returned map is the same instance that was stored on the target as "interpreters".
	return history;
    } 
}
