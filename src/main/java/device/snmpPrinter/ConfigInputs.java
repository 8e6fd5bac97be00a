/*
 * Reads the printer's input tray table over SNMP and turns each row into an entry with a 1-based
 * id, a display name, and optional capacity, current level, form size, form type and feed type. A
 * constructor argument of "splitRequests" requests each column separately through
 * SnmpParse.splitRequest; any other value reads the whole table in one retried command. The
 * response is standardized, then read row by row, and a missing or invalid column only drops its
 * own field, never the row. Entries are indexed by name and id through NameIdMap.addItem, and the
 * resulting map is stored on the target as "inputs" and returned.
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

import logging.Severity;
import logging.log;

import util.ObjectModel;
import util.Parameter;

public class ConfigInputs extends LazyEvalElem {
    /**
     * Shared value recorded when a form size or form type cannot be resolved.
     */
    private static final StringElem _UNKNOWN = new StringElem("Unknown");
    /**
     * Set only by the constructor. Any value other than "splitRequests", including this empty
     * default, selects the single whole-table read.
     */
    private String _action = "";

    public Element eval(Element target, ListElem params) {
	Element object = ObjectModel.getDevice(target);
	Element result;
	Command command = (Command) ObjectStore.callMethod("commands",
	  "newCommand", new ListElem().add("Snmp.Request.Read"));
	// Only the listed columns are requested, and SnmpParse.splitRequest sends them as separate
	// requests.
	if (_action.equals("splitRequests")) {
	    command.setAttribute("prtInputTable.prtInputType", null);
	    command.setAttribute("prtInputTable.prtInputDimUnit", null);
	    command.setAttribute("prtInputTable.prtInputMediaDimFeedDirDeclared", null);
	    command.setAttribute("prtInputTable.prtInputMediaDimXFeedDirDeclared", null);
	    command.setAttribute("prtInputTable.prtInputMediaDimFeedDirChosen", null);
	    command.setAttribute("prtInputTable.prtInputMediaDimXFeedDirChosen", null);
	    command.setAttribute("prtInputTable.prtInputCapacityUnit", null);

	    command.setAttribute("prtInputTable.prtInputMaxCapacity", null);
	    command.setAttribute("prtInputTable.prtInputCurrentLevel", null);
	    command.setAttribute("prtInputTable.prtInputStatus", null);
	    command.setAttribute("prtInputTable.prtInputMediaName", null);
	    command.setAttribute("prtInputTable.prtInputName", null);
	    command.setAttribute("prtInputTable.prtInputVendorName", null);
	    command.setAttribute("prtInputTable.prtInputModel", null);
	    command.setAttribute("prtInputTable.prtInputVersion", null);
	    command.setAttribute("prtInputTable.prtInputSerialNumber", null);
	    command.setAttribute("prtInputTable.prtInputDescription", null);
	    command.setAttribute("prtInputTable.prtInputSecurity", null);
	    command.setAttribute("prtInputTable.prtInputMediaWeight", null);
	    command.setAttribute("prtInputTable.prtInputMediaType", null);
	    command.setAttribute("prtInputTable.prtInputMediaColor", null);
	    command.setAttribute("prtInputTable.prtInputMediaFormParts", null);

	    // read the columns in separate requests
	    result =
		SnmpParse.splitRequest(new ListElem().add(object).add
		  ((Element) command));
	} else {
	    // The whole table is requested at once, and the retry count comes from the
	    // "commands.snmp.retries" parameter, which defaults to 1.
	    command.setAttribute("prtInputTable", null);
	    result =
		ObjectStore.callMethod("commands", "sendCommandWithRetries",
		  new ListElem().add(object).add((Element) command).add
		  (Parameter.get("commands.snmp.retries", 1)));
	}
	if (log.isLoggingEnabled(Severity.INFORMATION, "objectModel.read")) {
	    log.write("objectModel.read", Severity.INFORMATION,
	      result.print("ConfigInputs.eval() response"));
	}
	// Standardization must run before the lookups below, which read keys such as
	// "prtInputTable.count" and "prtInputTable.<index>.<column>".
	SnmpParse.snmpStandardizeResponseData(result);
	MapElem history = new MapElem();
	MapElem nameIndex = new MapElem();
	MapElem idIndex = new MapElem();
	history.addChild("name", nameIndex);
	history.addChild("id", idIndex);
	try {
	    // If the count is missing, the loop never runs, and an empty map holding only its two
	    // indexes is stored and returned.
	    int count =
		result.getChild("prtInputTable.count").intValue();
	    for (int index = 0; index < count; index++) {
		// Response rows are 0-based but ids are 1-based, so row 0 gets the id "1".
		Element name = new StringElem
		  (String.valueOf(index + 1));
		Element id;
		try {
		    // try the input's name
		    id = result.getChild(new StringBuffer().append
		      ("prtInputTable.").append(index).append
		      (".prtInputName").toString());
		    // A blank name counts as missing. The code then tries the description, and if that
		    // fails too it uses the id itself.
		    if (id.stringValue().trim().length() == 0)
			throw new NoSuchElementException();
		} catch (NoSuchElementException exc) {
		    // try the printer vendor's description
		    try {
			id = result.getChild(new StringBuffer().append
			  ("prtInputTable.").append(index).append
			  (".prtInputDescription").toString());
			if (id.stringValue().trim().length() == 0)
			    throw new NoSuchElementException();	
		    } catch (NoSuchElementException exc2) {
			id = name;
		    }
		}
		MapElem entry = new MapElem();
		entry.addChild("id", name);
		entry.addChild("name", id);
		try {
		    // add to entry
		    Element tmp =
			result.getChild(new StringBuffer().append
			  ("prtInputTable.").append(index).append
			  (".prtInputMaxCapacity").toString());
		    // A non-positive maximum capacity leaves out both capacity and capacityUnits, because
		    // the empty catch swallows the exception.
		    if (tmp.intValue() <= 0)
			throw new IllegalArgumentException();
		    entry.addChild("capacity", tmp);
		    String units =
			result.getChild(new StringBuffer().append
			  ("prtInputTable.").append(index).append
			  (".prtInputCapacityUnit").toString()).stringValue();
		    entry.addChild("capacityUnits", new StringElem(units));
		} catch (Exception exc) {
		} 
		try {
		    // add to entry
		    Element tmp =
			result.getChild(new StringBuffer().append
			  ("prtInputTable.").append(index).append
			  (".prtInputCurrentLevel").toString());
		    // A negative current level is left out, while zero is kept.
		    if (tmp.intValue() >= 0)
			entry.addChild("currentLevel", tmp);
		} catch (Exception exc) {
		}
		try {
		    // add to entry
		    String mediaType = null;
		    // The media type is optional here. When it is null, lookupFormSize searches the paper
		    // list and then the envelope list.
		    try {
			mediaType =
			    result.getChild(new StringBuffer().append
			      ("prtInputTable.").append(index).append
			      (".prtInputMediaType").toString()).stringValue
			      ().toLowerCase();
		    } catch (NoSuchElementException exc) {
		    }
		    String dimUnit = result.getChild(new StringBuffer().append
		      ("prtInputTable.").append(index).append
		      (".prtInputDimUnit").toString()).stringValue();
		    int xsize =
			result.getChild(new StringBuffer().append
			  ("prtInputTable.").append(index).append
			  (".prtInputMediaDimFeedDirChosen").toString()).intValue
			  ();
		    int size =
			result.getChild(new StringBuffer().append
			  ("prtInputTable.").append(index).append
			  (".prtInputMediaDimXFeedDirChosen").toString()).intValue
			  ();
		    // A non-positive dimension records "Unknown" and then leaves the block. An
		    // unrecognized dimension unit also leaves the block, but without adding any formSize.
		    if (xsize < 1 || size < 1) {
			entry.addChild("formSize", _UNKNOWN);
			throw new IllegalArgumentException();
		    }
		    // keep the smaller dimension in xsize
		    if (xsize > size) {
			int tmp = xsize;
			xsize = size;
			size = tmp;
		    }
		    // convert to millimetres
		    if (dimUnit.equals("Ten Thousandths of Inches")) {
			// Adding 0.5 before the int cast rounds to the nearest millimetre. For example, 82500
			// ten-thousandths of an inch gives 209.55, which rounds to 210, and 297000 micrometres
			// gives 297.
			xsize = (int) (xsize * 0.0001 * 25.4 + 0.5);
			size = (int) (size * 0.0001 * 25.4 + 0.5);
		    } else if (dimUnit.equals("Micrometers")) {
			xsize = (int) (xsize * 0.001 + 0.5);
			size = (int) (size * 0.001 + 0.5);
		    } else
			throw new IllegalArgumentException();
		    try {
			// The smaller dimension is passed first, which becomes lookupFormSize's "size"
			// parameter, so the key is built smaller-first, as in "210x297".
			entry.addChild("formSize", lookupFormSize(xsize,
			  size, mediaType));
		    } catch (Exception exc) {
			entry.addChild("formSize", _UNKNOWN);
		    }
		} catch (Exception exc) {
		}
		// The media type is read again, lowercased, and used as a key in the SnmpData "Input Media
		// Type" table. A failed lookup records "Unknown", but a missing media type column leaves
		// formType out.
		try {
		    // add to entry
		    String mediaType =
			result.getChild(new StringBuffer().append
			  ("prtInputTable.").append(index).append
			  (".prtInputMediaType").toString()).stringValue
			  ().toLowerCase();
		    try {
			entry.addChild
			  ("formType", ObjectStore.getAttribute("SnmpData").
			    getChild("Input Media Type").getChild(mediaType));
		    } catch (Exception exc) {
			entry.addChild("formType", _UNKNOWN);
		    }
		} catch (Exception exc) {
		}
		try {
		    // add to entry
		    String feedType =
			result.getChild(new StringBuffer().append
			  ("prtInputTable.").append(index).append
			  (".prtInputType").toString()).stringValue();
		    entry.addChild("feedType", new StringElem(feedType));
		} catch (Exception exc) {
		}
		// add the entry to the table
		NameIdMap.addItem(history, entry);
	    }
	} catch (NoSuchElementException exc) {
	}
	// add the table to the object
	target.addChild("inputs", history);
	// The returned map is the same instance that was just stored on the target.
	return history;
    }
    /**
     * Returns the SnmpData form-size entry keyed "<size>x<xsize>" and throws
     * NoSuchElementException when no searched list has that key.
     */
    private Element lookupFormSize(int size, int xsize, String mediaType) throws
      NoSuchElementException {
	int searchCount;
	Element standardFormSizes;

	// Media types containing the phrase "envelope" use the envelope
	// list, others the paper list. Without a media type the paper
	// list is searched first, then the envelope list.
	if (mediaType == null) {
	    searchCount = 2;
	    standardFormSizes = ObjectStore.getAttribute("SnmpData").getChild
	      ("Form Size Paper");
	} else if (mediaType.indexOf("envelope") < 0) {
	    searchCount = 1;
	    standardFormSizes = ObjectStore.getAttribute("SnmpData").getChild
	      ("Form Size Paper");
	} else {
	    searchCount = 1;
	    standardFormSizes = ObjectStore.getAttribute("SnmpData").getChild
	      ("Form Size Envelope");
	}

	// The key stays the same on every pass. With two passes, the first failure switches to the
	// envelope list, so the second pass searches that list.
	for (int index = 0; index < searchCount; index++) {
	    try {
		return standardFormSizes.getChild
		  (new StringBuffer().append(String.valueOf(size)).append
		  ("x").append(String.valueOf(xsize)).toString());
	    } catch (Exception exc) {
		if (searchCount > 1)
		    standardFormSizes = ObjectStore.getAttribute
		      ("SnmpData").getChild("Form Size Envelope");
	    }
	}
	// This line is reached only after every pass has failed.
	throw new NoSuchElementException(); 
    } 
    /**
     * The first eager argument selects the action. If it is missing or unreadable, the empty
     * default stays in place.
     */
    public ConfigInputs(ListElem eager) {
	super();
	try {
	    _action = eager.getChild(0).stringValue();
	} catch (Exception exc) {
	}
    }
}
