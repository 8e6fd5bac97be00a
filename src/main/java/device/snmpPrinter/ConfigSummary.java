/*
 * Evaluates one configuration-summary property of an SNMP printer, chosen by getName(), by sending
 * at most one of two read commands and parsing the reply. The six fixed properties (speed,
 * speedUnits, markingTechnology, duplexCapabilities, colorCapabilities, supportedLanguages) are
 * served by the table command. addRequest routes modelName, serialNumber, productRevision and ram
 * to either command according to the device's "_parseData" entries. Whichever command holds the
 * requested property is sent, and every property that same reply can answer is filled in too, so
 * one evaluation merges several properties into the object. A property with no source is marked
 * missing on the object and raises NoSuchElementException.
 */
package device.snmpPrinter;

import commands.Command;

import core.BooleanElem;
import core.Element;
import core.ExceptionElem;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.StringElem;

import device.NameIdMap;

import java.util.Vector;

import logging.Severity;
import logging.log;

import util.Format;
import util.ObjectModel;
import util.Parameter;

public class ConfigSummary extends LazyEvalElem {
    public Element eval(Element object, ListElem context ) {

	Element printer = ObjectModel.getDevice( object );
	// Holds the names of properties answered by the plain get command; only addRequest adds to it.
	Vector requestGet = new Vector();
	// Holds the names of properties answered by the table command: the six fixed names added
	// below, plus any that addRequest routes here.
	Vector requestGetNext = new Vector();

	// The columns named here are later read from row 0 or scanned row by row in the reply.
	Command requestGetNextCommand = (Command)ObjectStore.callMethod( "commands", "newCommand", new ListElem().add("Snmp.Request.Read") );
 	requestGetNextCommand.setAttribute( "prtMediaPathTable.prtMediaPathMaxSpeedPrintUnit", null );
  	requestGetNextCommand.setAttribute( "prtMediaPathTable.prtMediaPathMaxSpeed", null );
  	requestGetNextCommand.setAttribute( "prtMediaPathTable.prtMediaPathType", null );
	requestGetNextCommand.setAttribute( "prtMarkerTable.prtMarkerMarkTech", null );
	requestGetNextCommand.setAttribute( "prtMarkerTable.prtMarkerProcessColorants", null );
	requestGetNextCommand.setAttribute( "prtMarkerTable.prtMarkerSpotColorants", null );
	requestGetNextCommand.setAttribute( "prtLocalizationTable.prtLocalizationLanguage", null );
	requestGetNextCommand.setAttribute( "prtLocalizationTable.prtLocalizationCharacterSet", null );

	requestGetNext.addElement( "speed" );
	requestGetNext.addElement( "speedUnits" );
	requestGetNext.addElement( "markingTechnology" );
	requestGetNext.addElement( "duplexCapabilities" );
	requestGetNext.addElement( "colorCapabilities" );
	requestGetNext.addElement( "supportedLanguages" );

	Command requestGetCommand = (Command)ObjectStore.callMethod( "commands", "newCommand", new ListElem().add("Snmp.Request.Read") );
	// Each call returns the device's parse entry, or null when "_parseData" lacks it. With a null
	// entry, the matching parse block below lands in its catch and the fallback value is stored.
	// Note that productRevision is looked up under the request id "base".
	Element modelNameRequest = addRequest( printer, "modelName", "modelName", requestGetNextCommand, requestGetCommand, requestGet, requestGetNext );
	Element serialNumberRequest = addRequest( printer, "serialNumber", "serialNumber", requestGetNextCommand, requestGetCommand, requestGet, requestGetNext );
	Element prodRevisionRequest = addRequest( printer, "productRevision", "base", requestGetNextCommand, requestGetCommand, requestGet, requestGetNext );
	Element ramRequest = addRequest( printer, "ram", "ram", requestGetNextCommand, requestGetCommand, requestGet, requestGetNext );

	MapElem result = new MapElem();
	String property = getName();
	Element requestGetNextResult = null;
	Element requestGetResult = null;
	// The get list is tested first, so a property that appears in both lists is served by the get
	// command.
	boolean isGetRequest = (requestGet.indexOf( property ) >=0 );
	boolean isGetNextRequest = (requestGetNext.indexOf( property ) >= 0 );

	if ( isGetRequest ) {
	    if ( log.isLoggingEnabled( Severity.INFORMATION, "objectModel.read" ) )
	     log.write( "objectModel.read", Severity.INFORMATION, ((Element)requestGetCommand).print( "ConfigSummary.eval() requestGet" ) );

	    // For three specific device object types, the get command is split into separate requests.
	    // All other devices send it as one command with the "commands.snmp.retries" parameter,
	    // which defaults to 1.
	    if ( ObjectStore.instanceOf( printer, "SnmpPrinterMinolta" ) || ObjectStore.instanceOf( printer, "SnmpPrinterQms" ) || ObjectStore.instanceOf( printer, "SnmpPrinterMinoltaQms" ) ) {
		requestGetResult = SnmpParse.splitRequest( new ListElem().add(printer).add((Element)requestGetCommand) );
	    }
	    else requestGetResult = (Element)ObjectStore.callMethod( "commands", "sendCommandWithRetries", new ListElem().add(printer).
		add((Element)requestGetCommand).add( Parameter.get("commands.snmp.retries",1) ) );

	    if ( log.isLoggingEnabled( Severity.INFORMATION, "objectModel.read" ) )
	     log.write( "objectModel.read", Severity.INFORMATION, requestGetResult.print( "ConfigSummary.eval() responseGet" ) );

	    SnmpParse.snmpStandardizeResponseData( requestGetResult );
	}
	else if ( isGetNextRequest ) {
	    if ( log.isLoggingEnabled( Severity.INFORMATION, "objectModel.read" ) )
	     log.write( "objectModel.read", Severity.INFORMATION, ((Element)requestGetNextCommand).print( "ConfigSummary.eval() requestGetNext" ) );

	    requestGetNextResult = (Element)ObjectStore.callMethod( "commands", "sendCommandWithRetries", new ListElem().add(printer).
	     add((Element)requestGetNextCommand).add( Parameter.get("commands.snmp.retries",1) ) );

	    if ( log.isLoggingEnabled( Severity.INFORMATION, "objectModel.read" ) )
	     log.write( "objectModel.read", Severity.INFORMATION, requestGetNextResult.print( "ConfigSummary.eval() responseGetNext" ) );

	    SnmpParse.snmpStandardizeResponseData( requestGetNextResult );

	/* Analyze the GetNext response */
	    try {
		int speed = requestGetNextResult.getChild( "prtMediaPathTable.0.prtMediaPathMaxSpeed" ).intValue();

		try {
		    String units = requestGetNextResult.getChild( "prtMediaPathTable.0.prtMediaPathMaxSpeedPrintUnit" ).stringValue();
		    // Unless the units are per hour, the speed is divided by 60 and rounded half up. For
		    // example, 1250 gives 1250/60 + 0.5 = 21.33, which truncates to 21.
		    if ( !units.equals("Feet Per Hour") && !units.equals("Meters Per Hour") ) speed = (int)((double)speed/60.0 + 0.5);
		    result.addChild( "speedUnits", new StringElem(units) );
		} catch ( Exception e ) {
		    // If the units are missing, the speed is still stored unconverted and only the units
		    // are marked missing.
		    result.addChild( "speedUnits", ExceptionElem.getNoSuchElementException() );
		}

		result.addChild("speed",new IntegerElem(speed));
	    } catch ( Exception e ) {
		// If the speed itself is missing, both speed and units are marked missing.
		result.addChild("speed",ExceptionElem.getNoSuchElementException());
		result.addChild( "speedUnits", ExceptionElem.getNoSuchElementException() );
	    }
	    try {
		String technology = requestGetNextResult.getChild( "prtMarkerTable.0.prtMarkerMarkTech" ).stringValue();
		result.addChild("markingTechnology",new StringElem(technology));
	    } catch ( Exception e ) {
		result.addChild("markingTechnology",ExceptionElem.getNoSuchElementException());
	    }
	    try {
		boolean longEdge = false, shortEdge = false;
		// Duplex scans every media-path row. One unreadable row type aborts the whole map, and
		// duplexCapabilities is then marked missing.
		int count = requestGetNextResult.getChild("prtMediaPathTable.count").intValue();

		for ( int i = 0; i < count; i++ ) {
		    String mediaPathType = requestGetNextResult.getChild( "prtMediaPathTable." + i + ".prtMediaPathType" ).stringValue();

		    if ( mediaPathType.equals("Long Edge Binding") ) longEdge = true;
		    else if ( mediaPathType.equals("Short Edge Binding") ) shortEdge = true;
		}
		MapElem duplexCapabilities = new MapElem();
		duplexCapabilities.addChild("shortEdge",shortEdge? BooleanElem.TRUE : BooleanElem.FALSE );
		duplexCapabilities.addChild("longEdge",longEdge? BooleanElem.TRUE : BooleanElem.FALSE );

		result.addChild("duplexCapabilities",duplexCapabilities);
	    } catch ( Exception e ) {
		result.addChild("duplexCapabilities",ExceptionElem.getNoSuchElementException());
	    }
	    try {
		// One device object type always reports "CMYK Color". Other devices use the process
		// colorants, falling back to the spot colorants when the process value is "Unknown".
		if ( ObjectStore.instanceOf( printer, "SnmpPrinterHp2250" ) ) result.addChild( "colorCapabilities", new StringElem("CMYK Color") );
		else {
		    String color = requestGetNextResult.getChild( "prtMarkerTable.0.prtMarkerProcessColorants" ).stringValue();
		    if ( color.equals("Unknown") ) color = requestGetNextResult.getChild( "prtMarkerTable.0.prtMarkerSpotColorants" ).stringValue();
		    result.addChild( "colorCapabilities", new StringElem(color) );
		}
	    } catch ( Exception e ) {
		result.addChild( "colorCapabilities", ExceptionElem.getNoSuchElementException() );
	    }
	    MapElem supportedLanguages = new MapElem();
	    MapElem names              = new MapElem();
	    MapElem ids                = new MapElem();
	    supportedLanguages.addChild( "name", names );
	    supportedLanguages.addChild( "id", ids );

	    try {
		int index = 0;
		// The loop has no bound: it ends when the next row's language is missing. The catch is
		// therefore its normal exit and stores every language collected up to that point, with
		// one-based ids.
		for ( ; ; index++ ) {
		    MapElem language = new MapElem();
		    String name = requestGetNextResult.getChild( "prtLocalizationTable." + index + ".prtLocalizationLanguage" ).stringValue();

		    language.addChild( "id", new IntegerElem(index+1) );
		    language.addChild( "name", new StringElem(name) );
		    NameIdMap.addItem( supportedLanguages, language );
		}
	    } catch ( Exception e ) { result.addChild( "supportedLanguages", supportedLanguages ); }
	}
    /* Fall back to the default model name */
	else if ( property.equals("modelName") ) result.addChild("modelName", object.getChild("_defaultModelName"));
    // Any other property is unavailable:
	else {
	    // The missing marker is placed on the object before the exception is thrown.
	    object.addChild( property, ExceptionElem.getNoSuchElementException() );
	    throw new NoSuchElementException();
	}

    /* Parse the per-device requests */
	if ( isGetNextRequest || isGetRequest ) {
	    try {
		// Each block below parses its property only if its request went into the command that was
		// actually sent. If the get command was sent (isGetRequest true) and the entry's isGetNext
		// is false, then true != false holds and the value is read from requestGetResult. A table
		// entry is skipped in that case.
		boolean isGetNext = modelNameRequest.getChild("isGetNext").booleanValue();
		if ( isGetRequest != isGetNext ) {
		    Element response = requestGetNextResult;
		    if ( !isGetNext ) response = requestGetResult;
		    // The response path comes from the entry's "snmpResponseName", and
		    // SnmpParse.parseValue narrows the text using the entry's "location".
		    String modelName = SnmpParse.parseValue( response.getChild(modelNameRequest.getChild("snmpResponseName").stringValue()).stringValue(), modelNameRequest.getChild("location"));
		    // One device object type gets an extra model-name parsing step.
		    if ( ObjectStore.instanceOf( printer, "SnmpPrinterRicoh" ) ) modelName = SnmpParse.parseRicohModelName( printer, modelName );
		    try {
			// An optional per-object prefix is put in front of the model name; without one, the
			// name is unchanged.
			String prefix = object.getChild( "_modelNamePrefix" ).stringValue();
			modelName = prefix + modelName;
		    } catch ( NoSuchElementException e ) {  }
		    result.addChild("modelName",new StringElem(modelName));
		}
	    } catch ( Exception e ) {
		// Any failure, including a null parse entry, falls back to the object's
		// "_defaultModelName".
		result.addChild("modelName",object.getChild("_defaultModelName"));
	    }
	    try {
		boolean isGetNext = serialNumberRequest.getChild("isGetNext").booleanValue();
		if ( isGetRequest != isGetNext ) {
		    Element response = requestGetNextResult;
		    if ( !isGetNext ) response = requestGetResult;
		    String serialNumber = SnmpParse.parseValue( response.getChild(serialNumberRequest.getChild("snmpResponseName").stringValue()).stringValue(), serialNumberRequest.getChild("location") );
		    // Non-ASCII characters are stripped before the serial number is stored.
		    serialNumber = Format.filterNonAscii( serialNumber );
		    result.addChild("serialNumber",new StringElem(serialNumber));
		}
	    } catch ( Exception e ) {
		result.addChild("serialNumber",ExceptionElem.getNoSuchElementException());
	    }
	    try {
		boolean isGetNext = prodRevisionRequest.getChild("isGetNext").booleanValue();
		if ( isGetRequest != isGetNext ) {
		    Element response = requestGetNextResult;
		    if ( !isGetNext ) response = requestGetResult;
		    String productRevision = SnmpParse.parseValue( response.getChild(prodRevisionRequest.getChild("snmpResponseName").stringValue()).stringValue(), prodRevisionRequest.getChild("location") );
		    result.addChild("productRevision",new StringElem(productRevision));
		}
	    } catch ( Exception e ) {
		result.addChild("productRevision",ExceptionElem.getNoSuchElementException());
	    }
	    try {
		boolean isGetNext = ramRequest.getChild("isGetNext").booleanValue();
		if ( isGetRequest != isGetNext ) {
		    Element response = requestGetNextResult;
		    if ( !isGetNext ) response = requestGetResult;
		    String ramString = SnmpParse.parseValue( response.getChild(ramRequest.getChild("snmpResponseName").stringValue()).stringValue(), ramRequest.getChild("location") );
		    // Text that is not a number lands in the catch, and ram is marked missing.
		    int ram = Integer.parseInt(ramString);
		    // Values above 2097151, that is (1<<21) - 1, keep their size, and smaller ones are
		    // multiplied by 1024. For example, 65536 becomes 67108864, while 4194304 is unchanged.
		    // The largest scaled value, 2097151 * 1024 = 2147482624, still fits in an int.
		    if ( ram > ((1<<21) - 1) ) ram = ram * 1;
		    else ram = ram * 1024;
		    result.addChild("ram",new IntegerElem(ram));
		}
	    } catch ( Exception e ) {
		result.addChild("ram",ExceptionElem.getNoSuchElementException());
	    }
	}
	// Every property collected in this pass is merged into the object, but only the requested one
	// is returned.
	object.addChildren( result );

	return result.getChild(property);
    }

    /**
     * Looks up the device's "_parseData" entry for requestId. Based on its isGetNext flag, the
     * entry's "snmpRequestName" is added to either the table command or the get command, and
     * propertyId goes into the matching list. When the entry or one of its fields is missing, null
     * is returned and neither command nor list changes.
     */
    private Element addRequest( Element device, String propertyId, String requestId, Command getNextCommand, Command getCommand, Vector requestGet, Vector requestGetNext ) {
	try {
	    Element result = device.getChild("_parseData").getChild(requestId);
	    if ( result.getChild("isGetNext").booleanValue() ) {
		getNextCommand.setAttribute( result.getChild("snmpRequestName").stringValue(), null );
		requestGetNext.addElement( propertyId );
	    } else {
		getCommand.setAttribute( result.getChild("snmpRequestName").stringValue(), null );
		requestGet.addElement( propertyId );
	    }
	    return result;
	} catch ( NoSuchElementException e ) { return null; }
    }

}
