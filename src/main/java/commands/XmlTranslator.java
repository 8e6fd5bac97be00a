package commands;

import core.Element;
import core.StringElem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import logging.Severity;
import logging.log;

import transport.ManagementData;

import transportImpl.XmlManagementData;

import util.Debug;

/**
* The XmlTranslator is a Translator whose sole responsibility
* is to convert a command into a string of xml and to deserialize
* a string of incoming xml data back into data plus command name.
* The deserialized data plus command name is then handed back up
* to the calling layer as a command.
*/
public class XmlTranslator implements Translator {
    private static String METHOD_NAME_KEY = "methodName";
    private static String XML_RESPONSE_PREFIX = "Xml.Response.";
    private static String XMLVM_KEY = "isXmlvm";

    private Command _command;
    private XmlManagementData _data;
    private Object _deviceId;

    /** Constructor */
    public XmlTranslator() {}

    /**
    * Method within Translator.
    *
    * @param command - this is a command whose data has not been translated
    * @param data - data translator that is used to translated the command
    */
    public ManagementData translateCommand(Command command, ManagementData data, Object deviceId) {
	// initialize all of the member variables for this translation
        _command = command;
	// Every call overwrites these fields; translateData fills and returns the same command it was
	// given.
	_data = (XmlManagementData) data;
	_deviceId = deviceId;

	// retrieve the attributes from the command and put them into a hashtable
	// put the method name as well into the hashtable
	Hashtable attributes = retrieveAttributes(command);	

	// put the hashtable into an xml string using the data translator
	try {
	    _data.serializeData(attributes);
	} catch (Exception e) {
	    log.write("commands.xml", 
		      Severity.ERROR,
		      "Error serializing command " + attributes,
		      e);
	} 	
	
	// Returned even when serialization failed; the failure shows only in the log.
	return _data;
    }

    /**
    * Method within Translator.
    *
    * @param command - the response object
    * @param data - in this case, this is the xml data in a string
    */
    public Command translateData(Command command, ManagementData data, Object deviceId) {
	// initialize all of the member variables
	_command = command;
	_data = (XmlManagementData) data;
	_deviceId = deviceId;

	// take the string response data and translate it back
	// into a hashtable (command name is also inside the data)
	try {
	    // setCommandName runs first so that methodName is removed before reloadAttributes copies
	    // the map onto the command.
	    Hashtable attributes = _data.deserialize();
	    // from the hashtable determine the response command name
	    setCommandName(attributes);   
	    // take the hashtable and reload the new response command
	    reloadAttributes(attributes);
	} catch (Exception e) {
	    log.write("commands.xml",
		      Severity.ERROR,
		      "Error in translateData()",
		      e);
	} 

	// finally return the resurrected command back to the caller
	return _command;	
    }

/****************************************
*** Stuff to retrieve the command data ***
****************************************/

    /**
    * Put the data from the command and its method name
    * into a hash table whose key is the attribute name.
    * We also do some special handinling of the "value"
    * and "params" attributes which we assume are the
    * only attributes we could get that are not of
    * type StringElem.
    * 
    * @param command - a command object with not-yet-translated data
    * @return - a hash table filled with the data from the command
    */
    private Hashtable retrieveAttributes(Command command) {
	Hashtable result = new Hashtable(3);

	// first get the regular attributes and values
	Enumeration attribNames = command.getAttributes();
	try {
	    while (attribNames.hasMoreElements()) {
		String key = (String) attribNames.nextElement();
		
		// for "value" and "params" attributes,
		// use getChild() instead of getAttribute()
		if ("value".equals(key) || "params".equals(key)) {
		    Object value = ((CommandElem)command).getChild(key);
		    result.put(key, value);
		} else {
		    Object value = command.getAttribute(key);
		    result.put(key, value);
		}
	    }
	}	
	catch (Exception e) {
	    // An exception ends the loop but keeps the attributes already copied; Hashtable.put throws
	    // on a null value, so a null attribute stops collection here.
	    Debug.DUMP(e);
	}

	// now get the command name and put it into the hashtable too
	// keyed by "methodName" (this is used later to set the command name)
	String methodName = getMethodName(command);
	// Added after the loop, so methodName is present even when enumeration stopped early, and it
	// replaces any attribute of the same name.
	result.put(METHOD_NAME_KEY, methodName);

	return result;
    }	

    /**
    * Reload the attributes of this command from
    * the given hashtable.
    */
    private void reloadAttributes(Hashtable attributes) {
	Enumeration keys = attributes.keys();
	while (keys.hasMoreElements()) {
	    String key = (String)keys.nextElement();
	    Object value = attributes.get(key);
	    if (value instanceof Element) {
		// any non-string elem, add as a child
		((CommandElem)_command).addChild(key, (Element)value);
	    } else {	
	        // anything else is a string elem for sure
	        _command.setAttribute(key, value);
	    }
	} 
    }

    /**
    * The method name is the third part of the command.
    * e.g. Xml.Request.METHOD_NAME
    */
    private String getMethodName(Command command) {
	String inString = command.getCommand();
	StringTokenizer stringTokenizer = new StringTokenizer(inString, ".");
	// ignore the first two tokens, thats "Xml" and "Request"
	String result;
	stringTokenizer.nextToken();
	stringTokenizer.nextToken();
	// Only the third dot-separated token is kept: "Xml.Request.getAttribute" gives "getAttribute",
	// and "Xml.Request.a.b" gives "a". Fewer than three tokens throws NoSuchElementException,
	// which is outside the try in retrieveAttributes and so escapes translateCommand.
	result = stringTokenizer.nextToken();	
	return result;
    }

    /**
    * Based on the data that was obtained from the
    * xml response, determine the command's commandName.
    * This means looking for a "methodName" within the
    * hashtable. If not found, look for a "event" attribute,
    * because that means it is an alert rather than a response.
    */
    private void setCommandName(Hashtable dataMap) throws Exception {
	// first check for a methodName and use that to
	// put together the response command name
	if (dataMap.containsKey(METHOD_NAME_KEY)) {
	    // A reply carrying isXmlvm is named "Xml.Response.vm" whatever its methodName, and
	    // methodName stays in the map, so reloadAttributes also sets it on the command.
	    if (dataMap.containsKey(XMLVM_KEY)) {
                // if it has the isXmlvm key then set the command to "Xml.Response.vm"
                _command.setCommand(XML_RESPONSE_PREFIX + "vm");
            } else {
		// if there is a methodName, use it to set the command name
		_command.setCommand(
		    XML_RESPONSE_PREFIX + dataMap.get(METHOD_NAME_KEY));
		// now take the methodName out of the hashtable because it
		// was only there for us to get the method name
		dataMap.remove(METHOD_NAME_KEY);
	    }
	} else {
	    // otherwise look for an event key map
	    // and get the alert id from that
	    String alertId = ((StringElem) dataMap.get("event")).stringValue();	    
	    // With no methodName the map must hold an "event" StringElem; an event of "42" gives
	    // "Xml.Response.Alert.42". A missing event throws, and translateData logs it and returns
	    // the command unreloaded.
	    _command.setCommand(XML_RESPONSE_PREFIX + "Alert." + alertId);
	} 
    }

}
