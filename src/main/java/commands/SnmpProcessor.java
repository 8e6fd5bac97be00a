/*
 * Turns a parsed Snmp.Request.Read, ReadOnce or Write command into a map of OIDs and values for
 * the client's object model. It then hands that map to ProcessSnmp.processRequest with the
 * matching mode name. Attribute lookup, table and column expansion and value formatting are
 * delegated to ProcessSnmp, and names the model does not know pass through. Any other command
 * returns the empty map.
 */
package commands;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.OperationElem;

import logging.Severity;
import logging.log;

public class SnmpProcessor extends OperationElem {
    ProcessSnmp _processSnmp = new ProcessSnmp();
    public Element eval(Element workData, ListElem args) {
        // Parsed command
        Element client = args.getChild(0);
        Element cmd = args.getChild(1);
        String command = args.getChild(2).stringValue();
        log.write("commands.snmp", Severity.INFORMATION,
                    "SnmpProcessor(" + command + "):\n" + cmd.print(cmd.stringValue()));
        Element oids = new MapElem();
		if ("Snmp.Request.Read".equals(cmd.stringValue()) ||
			"Snmp.Request.ReadOnce".equals(cmd.stringValue())) {
			ElementIterator it = cmd.iterator();
			while (it.hasNext()) {
				String pub = it.nextName();
				try {
					Element attr = _processSnmp.findAttributeByName(client, pub);
					String type = attr.getChild("type").stringValue();
					// Only types containing R are read; T is checked before C, so RTC expands as a
					// table, RC as a column and plain R as a singleton.
					if (type.indexOf('R') != -1) {
						if (type.indexOf('T') != -1) {
							oids = _processSnmp.processTable(client, attr, oids);
						}
						else if (type.indexOf('C') != -1) {
							oids = _processSnmp.processColumn(client, pub, attr, oids);
						}
						else {
							oids = _processSnmp.processSingleton(client, pub, attr, oids);
						}
					}
				}
				catch (NoSuchElementException e) {
					// Unknown attribute: request it with a null value
					oids.addChild(pub, NullElem.getInstance());
				}
				// The value is unused, but next() still runs after every name, unknown ones
				// included, keeping the nextName/next pairing the write loop uses.
				it.next();
			}
			if ("Snmp.Request.ReadOnce".equals(cmd.stringValue()))
				return _processSnmp.processRequest(client, oids, "ReadOnce");
			else
				return _processSnmp.processRequest(client, oids, "Read");
		}

		else if ("Snmp.Request.Write".equals(cmd.stringValue())) {
			ElementIterator it = cmd.iterator();
			while (it.hasNext()) {
				String pub = it.nextName();
				Element val = (Element)it.next();
				// If begins with _, don't do anything with it
				if (pub.startsWith("_"))
					continue;

				try {
					Element attr = _processSnmp.findAttributeByName(client, pub);
					String type = attr.getChild("type").stringValue();
					if (type.indexOf('W') != -1) {
						Element info = null;
						try {
							info = cmd.getChild("_info_" + pub);
						}
						catch (NoSuchElementException nsee) {}
						// The optional _info_<name> entry is passed along, null when absent, to
						// convert the value.
						val = _processSnmp.snmpFormatToData(client, attr, info, val);	
						String oid = attr.getChild("objectId").stringValue();
						String name = _processSnmp.checkAttributeForIndex(pub, type, oid);
						oids.addChild(name, val);
						// Each value gets companion _type_ and _encoding_ entries; SnmpTranslator
						// looks up _encoding_ plus the key when turning string values into bytes.
						oids.addChild("_type_" + name, _processSnmp.findSnmpType(type));
						oids.addChild("_encoding_" + name, _processSnmp.findSnmpEncoding(client, type));
					}
				}
				catch (NoSuchElementException e) {
					// Unknown attribute: pass the value through unchanged
					oids.addChild(pub, val);
				}
			}
			return _processSnmp.processRequest(client, oids, "Write");
		}
        return oids;
    }
}
