package device.snmpPrinter;

import commands.Command;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.ObjectStore;
import core.StringElem;

import logging.Severity;
import logging.log;

import util.ObjectModel;
import util.Parameter;

/**
 * Query SNMP device and parse vendor's status info into a StatusDeviceStatus
 * structure.
 */
public class VendorStatusDeviceStatus extends LazyEvalElem {

	private static StringElem _OTHER = new StringElem("Other");
	private static StringElem _UNKNOWN = new StringElem("Unknown");
	
	//read from the first constructor parameter; null if none was provided
	private String _vendorName = null;
	
	/**
	 * @see LazyEvalElem#eval(Element, ListElem)
	 */
	public Element eval(Element root, ListElem params) {
		//utilize the regular SNMP eval
		if (_vendorName == null) {
			// With no vendor parameter, the standard SNMP status query is used. Only "qms" has its
			// own path, and any other name is rejected below.
			return new StatusDeviceStatus().eval(root, params);
		} else if ("qms".equals(_vendorName)) {
			return requestQmsStatus(root, params);
		} else {
			// Vendor names are compared case-sensitively, so "QMS" is also rejected here.
			throw new NotSupportedException("Unable to Query Status for vendor: " + _vendorName);
		}
	}

	/**
	 * The result is always a one-entry list holding a messageId/severity map, and severity is
	 * always Other.
	 */
	private Element requestQmsStatus(Element root, Element args) {
		Element device = ObjectModel.getDevice(root);
		Command request = (Command)ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Snmp.Request.Read"));
		request.setAttribute("custom_qmsStatus", null);
		Element response = ObjectStore.callMethod("commands", "sendCommandWithRetries", new ListElem().add(device).add(request).add(Parameter.get("commands.snmp.retries", 1)));
		//DEBUG BLOCK
 		if (log.isLoggingEnabled(Severity.INFORMATION, "objectModel.read")) {
 			log.write("objectModel.read", Severity.INFORMATION, response.print("StatusDeviceStatus.eval() response"));
 		}

		//standardize the SNMP data format
		SnmpParse.snmpStandardizeResponseData(response);

		ListElem responses = new ListElem();
		MapElem loop = new MapElem();
		try {
			Element status = response.getChild("custom_qmsStatus");
			// A blank or whitespace-only status counts as missing, so it falls back to the Unknown
			// default below.
			if (status.stringValue().trim().length() == 0) {
				throw new NoSuchElementException();
			}
			
			loop.addChild("messageId", status);
			loop.addChild("severity", _OTHER);
		} catch (NoSuchElementException e) {
			//no status, default to OTHER | UNKNOWN
			loop.addChild("messageId", _UNKNOWN);
			loop.addChild("severity", _OTHER);
		}
		
		responses.add(loop);
		return responses;
	}

	/**
	 * Creates a new <code>VendorStatusDeviceStatus</code> instance.
	 */
	public VendorStatusDeviceStatus(ListElem params) {
		try {
			// Only the first parameter is read. An empty list leaves _vendorName null, which
			// selects the generic SNMP eval.
			_vendorName = params.getChild(0).stringValue();
		} catch (NoSuchElementException ignore) {
			//no vendor specified
		}
	}


}
