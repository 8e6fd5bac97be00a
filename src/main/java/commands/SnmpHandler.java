package commands;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.NoSuchElementException;
import core.NonterminalElem;
import core.ObjectStore;
import core.OperationElem;

import java.util.LinkedList;

/**
 * Transforms the command (after calling ProcessSnmp to assist in calculations)
 * into an appropriate form for the server.
 */
public class SnmpHandler extends OperationElem {
    ProcessSnmp _processSnmp = new ProcessSnmp();
    public Element eval(Element workData, ListElem args) {
        // Parsed command
        Element client = args.getChild(0);
        Element cmd = args.getChild(1);
        // A clone, so command types not handled below return a copy rather than the input.
        Element next = (Element)cmd.clone();  // Transformed command
		// If this is 'Get', 'GetNext' or 'Set' need to call ProcessSnmp to create the correct command type
        if ("Snmp.Response.Get".equals(cmd.stringValue()) ||
            "Snmp.Response.GetNext".equals(cmd.stringValue()) ||
            "Snmp.Response.Set".equals(cmd.stringValue())) {
            // Get and GetNext become a Read response, and Set becomes a Write response.
            next = getNewCommand(client, cmd);
            ElementIterator it = cmd.iterator();
            while (it.hasNext()) {
                String pub = it.nextName();
                Element val = it.next();
                try {
                    // In these responses each child name is an OID.
                    Element attr = _processSnmp.findAttributeByOid(client, pub);
                    // dataToSnmpFormat reads the value from the attribute's data child, so it must
                    // be attached first.
                    attr.addChild("data", val);
                    val = _processSnmp.dataToSnmpFormat(client, attr);  // calculate the SNMP value/index
                    // A structured result carries several name/value pairs and is merged as a
                    // whole.
                    if (val instanceof NonterminalElem) {
                        next.addChildren((NonterminalElem)val);
                    }
                    else {
                        next.addChild(attr.getChild("name").stringValue(), val);
                    }
                }
                catch (NoSuchElementException e) {
                    // No reason to process data not defined in the object model
                    // Just echo to keep get/getnext working ok.
                    next.addChild(pub, val);
                }
            }
        }

		else if ("Snmp.Response.Read".equals(cmd.stringValue()) ||
			"Snmp.Response.Write".equals(cmd.stringValue())) {
			next = ObjectStore.callMethod("commands", "newCommand",
                        (new ListElem()).
                        add(cmd.stringValue()));
			// Keys are handled in the order sortChildren returns.
			LinkedList<String> keys = (LinkedList<String>)_processSnmp.sortChildren(cmd);
			for (String key : keys) {
				Element val = cmd.getChild(key);
				try {
					Element table = _processSnmp.findTable(client, key);
					Element attribute = _processSnmp.findTableAttribute(table, key);
					attribute.addChild("data", val);
					val = _processSnmp.dataToSnmpFormat(client, attribute);
					// From a structured result, only the child named after the attribute is used
					// as its value.
					if (val instanceof NonterminalElem)
						attribute.addChild("value",
							val.getChild(attribute.getChild("name").stringValue()));
					else
						attribute.addChild("value", val);
					next = _processSnmp.addTableAttribute(cmd, next, table, attribute);
				}
				catch (NoSuchElementException nsee) {
					// Unknown keys starting with "_" are dropped.
					if (!key.startsWith("_")) 
						next.addChild(key, val);
				}
			}
			// a column walked without a row: its table is empty
			for (String key : keys) {
				try {
					if (key.startsWith("_oidRoot")) {
						// The count key is "<table name>.count", e.g. "ifTable.count". It is set
						// to 0 only when no row added it.
						String count = _processSnmp.findTable(client, cmd.getChild(key).stringValue())
							.getChild("name").stringValue() + ".count";
						if (!next.hasChild(count))
							next.addChild(count, new IntegerElem(0));
					}
				}
				catch (NoSuchElementException nsee) {}
			}
		}
        return next;
    }

    private Element getNewCommand(Element client, Element cmd) {
        String name = "Snmp.Response.Read";
        // Any command containing ".Set", e.g. "Snmp.Response.Set", maps to Write.
        if (cmd.stringValue().indexOf(".Set") != -1) {
            name = "Snmp.Response.Write";
        }
        return ObjectStore.callMethod("commands", "newCommand",
            (new ListElem()).add(name));
    }
}
