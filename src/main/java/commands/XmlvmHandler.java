package commands;

import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

/**
* The XmlvmHandler will be hooked into the response to a command. <br><br>
* 
* In the case of the xmlvm, alot of special processing needs to happen to convert 
* the response back into something that the xmlvm clients will understand. To 
* facilitate this conversion, alot of the information about the command 
* needs to remain in the xmlvm format. So when we finally get the response here,
* we have to convert the repsonse from one format to another. <br><br>
*
**/

public class XmlvmHandler extends OperationElem {

    private static String TRACE_KEY = "commands.xml";
    private static String EXCEPTION_MARKER = "!";

    private ProcessXmlvm _processXmlvm;
    
    public XmlvmHandler() {
	_processXmlvm = new ProcessXmlvm();
    }

    public Element eval (Element self, ListElem arguments) {
        Element targetDevice = arguments.getChild(0);
        CommandElem command = (CommandElem) arguments.getChild(1);
        Element data = command.getChild("data");
	String xmlvmName = command.getChild("isXmlvm").stringValue();            
	CommandElem result = null;
        if (_processXmlvm.isRead(command)) {
            result = (CommandElem) 
		ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Xmlvm.Response.Read"));
	    // Checked before conversion so that an error string never reaches dataToXmlvmFormat.
	    if (isException(data)) { 
		// An error reply is a StringElem starting with "!". It is stored under "!" plus the xmlvm
		// name with the marker stripped, so data "!timeout" for "speed" becomes child "!speed"
		// holding "timeout".
		result.addChild(EXCEPTION_MARKER+xmlvmName, getExceptionText(data));
	    } else {
		data = _processXmlvm.dataToXmlvmFormat(targetDevice, command);
		result.addChild(xmlvmName, data);
            }          
        } else {
	    result = (CommandElem) 
		ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Xmlvm.Response.Write"));
	    if (isException(data)) {
		result.addChild(EXCEPTION_MARKER+xmlvmName, getExceptionText(data));
	    } else {
		// Write replies pass the data through unconverted.
		result.addChild(xmlvmName, data);
	    }
            // since its a write, theres no data to convert, yet
        }
        return result;
    }

    private boolean isException(Element data) {
	if (data instanceof StringElem) {
	    String text = data.stringValue();
	    if (text.startsWith(EXCEPTION_MARKER)) {
		return true;
	    } 
	}
	return false;
    }

    private StringElem getExceptionText(Element data) {
	String text = data.stringValue();
	String result = text.substring(EXCEPTION_MARKER.length());
	return new StringElem(result);
    }
}
