/*
 * Rewrites a filter held as a flat ListElem of string tokens, in which a field name is followed by
 * its value and then an operator, by renaming fields, translating location and paper-type values
 * through lookup tables, stripping ".*" wrappers from values and deleting per-device address and
 * model terms. The constructor builds the two lookup maps from fixed pairs of names, and
 * updateFilter reads them while it edits a clone of its input and returns that clone. A filter
 * whose last two tokens are "true" and "AND" takes the compound branch, and any other filter takes
 * the simple branch.
 */
package migration.v71to73;

import core.Element;
import core.ListElem;
import core.StringElem;

import java.util.HashMap;

class UpdateFilter {
	/**
	 * Each row pairs an old value (column 0) with its replacement (column 1), and the constructor
	 * copies the rows into the maps below.
	 */
	String[][]		_statusLocationArray,
			                          _paperTypeArray;
	/**
	 * Raw maps keyed by the old value, so lookups cast their result to String; a value missing
	 * from a map is left as it is.
	 */
	HashMap			_statusLocationMap, _paperTypeMap;
	
	/**
	 * Scans the cloned tokens by index and edits them in place, so insertions and removals shift
	 * later tokens and the loops re-read getNumChildren on each pass.
	 */
	protected ListElem updateFilter(Element le) {
		ListElem tempListElem = (ListElem) le.clone();
		String	tempString, tempString2;
		boolean compoundQuery;

		// A filter ending in "true", "AND" is a compound query
		if (le.getNumChildren() > 2 && le.getChild(le.getNumChildren() - 2).stringValue().equals("true") && le.getChild(le.getNumChildren() - 1).stringValue().equals("AND"))
			compoundQuery = true;
		else
			compoundQuery = false;

		// Here a matched field's value is read at +1 and its operator at +2, and a second copy of
		// the value is assumed at +4, so translated values overwrite both positions together.
		if (compoundQuery) {
			int tempInt = 0;
			// The index moves one token at a time, so values and operators are also compared
			// against the field names.
			while (tempInt < tempListElem.getNumChildren()) {
				tempString = tempListElem.getChild(tempInt).stringValue();
				if (tempString.equals("status.deviceStatus.*.locationId")) {
					tempString2 = tempListElem.getChild(tempInt + 1).stringValue();
					if (_statusLocationMap.containsKey(tempString2)) {
						tempListElem.setChild(tempInt + 1, new StringElem((String) _statusLocationMap.get(tempString2)));
						tempListElem.setChild(tempInt + 4, new StringElem((String) _statusLocationMap.get(tempString2)));
					}
				} else if (tempString.equals("configuration.inputs.id.*.formType") || tempString.equals("configuration.faxSettings.inbound.paperType") || tempString.equals("configuration.faxSettings.outbound.logPaperType")) {
					tempString2 = tempListElem.getChild(tempInt + 1).stringValue();
					if ((_paperTypeMap.containsKey(tempString2))) {
						tempListElem.setChild(tempInt + 1, new StringElem((String) _paperTypeMap.get(tempString2)));
						tempListElem.setChild(tempInt + 4, new StringElem((String) _paperTypeMap.get(tempString2)));
					}
				} else if (tempString.equals("configuration.scsiSettings.scanUnitName"))
					tempListElem.setChild(tempInt, new StringElem("scannerName"));
				else if (tempString.equals("configuration.netwareSettings.loginName")) {
					// A loginName term is overwritten in positions +0 to +5 by two equality tests
					// on ipx being enabled, one local and one per-device.
					tempListElem.setChild(tempInt, new StringElem("configuration.transportProtocol.ipx.enabled"));
					tempListElem.setChild(tempInt + 1, new StringElem("TRUE"));
					tempListElem.setChild(tempInt + 2, new StringElem("EQUAL"));
					tempListElem.setChild(tempInt + 3, new StringElem("connectedDevices.*.<name>.configuration.transportProtocol.ipx.enabled"));
					tempListElem.setChild(tempInt + 4, new StringElem("TRUE"));
					tempListElem.setChild(tempInt + 5, new StringElem("EQUAL"));
				} else if (tempString.equals("getAddresses.*.ipAddress") || tempString.equals("configuration.transportProtocol.tcp.serverAddress") || tempString.equals("configuration.transportProtocol.tcp.gatewayAddress") || tempString.equals("configuration.transportProtocol.tcp.winsAddress")) {
					tempString2 = tempListElem.getChild(tempInt + 1).stringValue();
					if ((tempString2.startsWith(".*") && tempString2.endsWith(".*")))
						tempListElem.setChild(tempInt + 1, new StringElem(tempString2.substring(2, tempString2.length() - 2)));
					if (tempListElem.getChild(tempInt + 2).stringValue().equals("NEQ")) {
						tempListElem.setChild(tempInt + 2, new StringElem("EQUAL"));
						tempListElem.addChild(tempInt + 3, new StringElem("NOT"));
						tempInt++;
					}
				}
				// Tests the field name read before any rewrite, and removes four tokens at the
				// same index without advancing, so the token shifted into that slot is examined
				// next.
				if (tempString.equals("connectedDevices.*.<name>.getAddresses.*.ipAddress") || tempString.equals("connectedDevices.*.<name>.getAddresses.*.hostName") || tempString.equals("connectedDevices.*.<name>.getAddresses.*.ipxAddress") || tempString.equals("connectedDevices.*.<name>.configuration.summary.modelName")) {
					tempListElem.removeChild(tempInt);
					tempListElem.removeChild(tempInt);
					tempListElem.removeChild(tempInt);
					tempListElem.removeChild(tempInt);
				} else
					tempInt++;
			}
		} else {
			int tempInt = 0;
			while (tempInt < tempListElem.getNumChildren()) {
				tempString = tempListElem.getChild(tempInt).stringValue();
				// Here the value loses two characters at each end with no check for a wrapper,
				// e.g. ".*Glossy.*" becomes "Glossy", which a formType field then maps to "Glossy
				// Paper".
				if (tempString.equals("getAddresses.*.hostName") || tempString.equals("getAddresses.*.ipxAddress") || tempString.equals("configuration.inputs.id.*.formSize") || tempString.equals("configuration.inputs.id.*.formType") || tempString.equals("connectedDevices.*.<name>.configuration.inputs.id.*.formSize") || tempString.equals("connectedDevices.*.<name>.configuration.inputs.id.*.formType")) {
					tempString2 = tempListElem.getChild(tempInt + 1).stringValue();
					tempString2 = tempString2.substring(2, tempString2.length() - 2);
					if ((tempString.equals("configuration.inputs.id.*.formType") || tempString.equals("connectedDevices.*.<name>.configuration.inputs.id.*.formType")) && _paperTypeMap.containsKey(tempString2))
						tempString2 = (String) _paperTypeMap.get(tempString2);
					tempListElem.setChild(tempInt + 1, new StringElem(tempString2));
				} else if (tempString.equals("configuration.summary.modelName")) {
					tempString2 = tempListElem.getChild(tempInt + 1).stringValue();
					// Only the leading two characters are dropped, e.g. ".*ABC" becomes "ABC".
					tempListElem.setChild(tempInt + 1, new StringElem(tempString2.substring(2, tempString2.length())));
				}
				if (tempString.equals("getAddresses.*.ipAddress")) {
					tempString2 = tempListElem.getChild(tempInt + 1).stringValue();
					tempListElem.setChild(tempInt + 1, new StringElem(tempString2.substring(2, tempString2.length() - 2)));
					// A "NOT" token is inserted after the operator while "NEQ" itself stays in
					// place.
					if (tempListElem.getChild(tempInt + 2).stringValue().equals("NEQ"))
						tempListElem.addChild(tempInt + 3, new StringElem("NOT"));
				}
				// Removes field, value and operator, then one following "OR" connector and, if the
				// next token is also "OR", a second one.
				if (tempString.equals("connectedDevices.*.<name>.getAddresses.*.ipAddress") || tempString.equals("connectedDevices.*.<name>.getAddresses.*.hostName") || tempString.equals("connectedDevices.*.<name>.getAddresses.*.ipxAddress") || tempString.equals("connectedDevices.*.<name>.configuration.summary.modelName")) {
					tempListElem.removeChild(tempInt);
					tempListElem.removeChild(tempInt);
					tempListElem.removeChild(tempInt);
					if (tempListElem.getChild(tempInt).stringValue().equals("OR")) {
						tempListElem.removeChild(tempInt);
						if (tempInt < tempListElem.getNumChildren() && tempListElem.getChild(tempInt).stringValue().equals("OR"))
							tempListElem.removeChild(tempInt);
					}
				} else
					tempInt++;
			}
		}
		return tempListElem;
	}
	
	/**
	 * Fills both maps so that the containsKey lookups in updateFilter find the pairs defined here.
	 */
	protected UpdateFilter(){
	_statusLocationArray = new String[][] { { "Fax1", "Standard Fax" }, { "Fax2", "Fax 1" }, { "Fax3", "Fax 2" }, { "Fax4", "Fax 3" }, { "IR1", "Standard IR" }, { "IR2", "IR 1" }, { "IR3", "IR 2" }, { "IR4", "IR 3" }, { "Internal1", "Standard Internal" }, { "Internal2", "Internal 2" }, { "Internal3", "Internal 3" }, { "LocalTalk1", "Standard LocalTalk" }, { "LocalTalk2", "LocalTalk 1" }, { "LocalTalk3", "LocalTalk 2" }, { "LocalTalk4", "LocalTalk 3" }, { "Network1", "Network 1" }, { "Network2", "Network 2" }, { "Network3", "Network 3" }, { "Network4", "Network 4" }, { "Network5", "Network 5" }, { "Network6", "Network 6" }, { "NetworkStd", "Standard Network" }, { "Parallel1", "Standard Parallel" }, { "Parallel2", "Parallel 1" }, { "Parallel3", "Parallel 2" }, { "Parallel4", "Parallel 3" }, { "Serial1", "Standard Serial" }, { "Serial2", "Serial 1" }, { "Serial3", "Serial 2" }, { "Serial4", "Serial 3" }, { "USB1", "Standard USB" }, { "USB2", "USB 1" }, { "USB3", "USB 2" }, { "USB4", "USB 3" }};
		_paperTypeArray = new String[][] {{ "Coated", "Coated Paper" }, { "Photo", "Photo Paper" }, { "Ironon", "Iron On" }, { "Glossy", "Glossy Paper" }};
		// Initial capacities equal the row counts of the arrays.
		_statusLocationMap = new HashMap(_statusLocationArray.length);
		_paperTypeMap = new HashMap(_paperTypeArray.length);

		for (int i = 0; i < _statusLocationArray.length; i++)
			_statusLocationMap.put(_statusLocationArray[i][0], _statusLocationArray[i][1]);
		for (int i = 0; i < _paperTypeArray.length; i++)
			_paperTypeMap.put(_paperTypeArray[i][0], _paperTypeArray[i][1]);
	}
}
