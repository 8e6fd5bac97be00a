package commands;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import logging.Severity;
import logging.log;

/*!
The XmlvmProcessor class is responsible for translating an xmlvm command into an Xml command.
It does this by taking strings representing an xmlvm method, and finding the given attribute in the
given device. While it is doing this, it also understand alot about how the xml is formed
(the difference between calling a method, calling a regular getAttribute, and setAttribute)

It then puts all of the required information in a command and returns this from the function.
*/

public class XmlvmProcessor extends OperationElem {
	
	private static String TRACE_KEY = "commands.xml";
	private static String XMLVM_READ = "Xmlvm.Request.Read";
	private static String XMLVM_WRITE = "Xmlvm.Request.Write";
	
	private ProcessXmlvm _processXmlvm;
	
	private DOSettingsProcessor _doSettingsProcessor;
	private DefaultProcessor _defaultProcessor;	
	
	public XmlvmProcessor() {
		
		_processXmlvm = new ProcessXmlvm();
		
		_doSettingsProcessor = new DOSettingsProcessor();
		_defaultProcessor = new DefaultProcessor();
		
	}
	
    /**
     * Translates the incoming xmlvm request into an xml command.
     */
	public Element eval (Element self, ListElem arguments) 
	throws ObjectStoreException {
	
	Element targetDevice = arguments.getChild(0);
	Element request = arguments.getChild(1);
	arguments.getChild(2).stringValue();
	
        return getDelegateProcessor(targetDevice, request).generateXmlCommand(targetDevice, request);
		
  	}  	

    /**
     * Picks the processor by looking at the object the first setting
     * of the request resolves to: DOSettings objects go to the
     * DOSettings processor, everything else to the default processor.
     */
    private MaconSettingsProcessor getDelegateProcessor(Element target, Element request) {
        
        String firstSetting = getFirstSettingName(request);
        String objName = resolveSettingToObjectName(target, firstSetting);
        // The choice rests only on the first setting, which is looked up with read access even for
        // writes. The whole request then goes to whichever processor is chosen.
        if (objName.startsWith("DOSettings.")) {
            return _doSettingsProcessor;
        }
        return _defaultProcessor;
    }

    private String getFirstSettingName(Element request)
        throws ObjectStoreException 
    {    
        ElementIterator rootElements = request.iterator();
        String currentName = null;
        while (rootElements.hasNext()) {
            currentName = rootElements.nextName();
            if (currentName.startsWith("_info_")) {
                // skip any _info_ elements
                rootElements.next();
                continue;
            }
            // this is the master first name which we will
            // use to determine whice processor will be used
            break;
        }
        // Returns null for an empty request, and the last _info_ name when every entry is _info_.
        // Otherwise it returns the first non-_info_ name, left unconsumed by the iterator.
        return currentName;
    }
    
    private String resolveSettingToObjectName(Element target, String setting) {
        return _processXmlvm.findAttributeByName(target, setting, "R").getChild("objName").stringValue();
    }

    private abstract class MaconSettingsProcessor {
    
        protected static final byte READ_REQUEST = 0;
        protected static final byte WRITE_REQUEST = 1;
        
        // a temporary attribute which records the device which is currently being worked on, its a little hacky
        protected Element device; 
        
        /* the is the template implementation, everything else is hooks */
        public final Element generateXmlCommand(Element targetDevice, Element request) {
            CommandElem result = getCommandForXmlTranslator(request);
            // device is set before the load hooks because they resolve attributes against it.
            device = targetDevice;
            loadBasicInformation(result, request);
            loadAttributeInformation(result, request);
            return result;
        }        

        protected abstract void loadBasicInformation(Element result, Element request);
        protected abstract void loadAttributeInformation(Element result, Element request);
        protected abstract CommandElem getCommandForXmlTranslator(Element request); 
    
        protected final byte getRequestType(Element request) {
            // lets see what we're going to do with this thing
            String thisRequestsRequestType = request.stringValue();
            if (XMLVM_READ.equals(thisRequestsRequestType)){
                return READ_REQUEST;
            }     
            else if (XMLVM_WRITE.equals(thisRequestsRequestType)){
                return WRITE_REQUEST;
            }
            else {
                // Any request value other than the two Xmlvm request names aborts the translation.
                throw new ObjectStoreException("Unknown request type: " + thisRequestsRequestType);
            }
        }
    
        // this helper function takes values as strings and converts them
        // to the appropriate primitive CORE elements so that they can
        // be added to a CommandElem
        protected final Element resolveToElement(String xmlvmType, String str) 
            throws NoSuchElementException {                
            Element result = null;
            if (ProcessXmlvm.isXmlvmInteger(xmlvmType)) {                                
                // An integer-typed setting with an empty value stays an empty StringElem.
                // Otherwise "12" becomes IntegerElem 12, and non-numeric text throws
                // NumberFormatException from Integer.parseInt.
                if (!"".equals(str)) {
                    result = new IntegerElem(Integer.parseInt(str));
                } else {
                    result = new StringElem("");
                }
            } else if (ProcessXmlvm.isXmlvmString(xmlvmType)) {
                result = new StringElem(str);
            } else {
                throw new NoSuchElementException("attribute is not a string or integer");
            }
            return result;
        }    

    }
    
    private class DOSettingsProcessor extends MaconSettingsProcessor {

        protected final CommandElem getCommandForXmlTranslator(Element request) {
            return (CommandElem) ObjectStore.callMethod("commands", 
                                                        "newCommand",
                                                        new ListElem().add("Xml.Request.callMethod"));
        }
        
        protected final void loadBasicInformation(Element result, Element request) {
            result.addChild("objName", new StringElem("DOSettings"));

            // which of these cases is it
            switch(getRequestType(request)) {
                case READ_REQUEST: 
                    result.addChild("method", new StringElem("getvalue"));
                    break;
                case WRITE_REQUEST:
                    result.addChild("method", new StringElem("setvalue"));
                    break;
                default:
                    break;
            }            
        }

        protected final void loadAttributeInformation(Element result, Element request) {
            // which of these cases is it
            switch(getRequestType(request)) {
                case READ_REQUEST: 
                    loadReadRequestAttributes(result, request);
                    break;
                case WRITE_REQUEST:
                    loadWriteRequestAttributes(result, request);
                    break;
                default:
                    // this shouldn't happen since we would have thrown
                    // an exception already if the request wasn't a VALID request type
                    break;
            }        
        } 
        
        private void loadReadRequestAttributes(Element result, Element request) {            

            ListElem requestParams = new ListElem();
            String firstSetting = getFirstSettingName(request);
            try {
                Element attribute = _processXmlvm.findAttributeByName(device, firstSetting, "R");
                
                requestParams.add(attribute.getChild("objName"));
                // A read sends a one-element params list holding only the object name; only the
                // first setting of the request is read.
                result.addChild("params", new ListElem().add(attribute.getChild("objName")));
                
                // isXmlvm carries the xmlvm setting name. XmlTranslator checks this key to name
                // the reply "Xml.Response.vm", and XmlvmHandler uses its value as the reply child
                // name.
                result.addChild("isXmlvm", new StringElem(firstSetting));
            } catch (NoSuchElementException nsee) {
                log.write(TRACE_KEY, Severity.ERROR, "Unknown Attribute: " + firstSetting, nsee);
            }
            
        }
        
        private void loadWriteRequestAttributes(Element result, Element request) {
                        
            ListElem requestParams = new ListElem();
            String firstSetting = getFirstSettingName(request);
            Element firstSettingsValue = request.getChild(firstSetting);
            
            try {
                Element attribute = _processXmlvm.findAttributeByName(device, firstSetting, "W");
                requestParams.add(attribute.getChild("objName"));
                // Write params are [objName, value], with the value converted by the setting's
                // declared type.
                requestParams.add(resolveToElement(attribute.getChild("type").stringValue(), firstSettingsValue.stringValue()));
                
                result.addChild("isXmlvm", new StringElem(firstSetting));
            } catch (NoSuchElementException nsee) {
                log.write(TRACE_KEY, Severity.ERROR, "Unknown Attribute: " + firstSetting, nsee);
            }
                        
            // Added even when a lookup failed, so params is then empty, or holds only the objName
            // if the value could not be converted.
            result.addChild("params", requestParams);
        }
                
    }

    private class DefaultProcessor extends MaconSettingsProcessor {

        protected final CommandElem getCommandForXmlTranslator(Element request) {            
            switch(getRequestType(request)) {
                case READ_REQUEST:                    
                    return (CommandElem) ObjectStore.callMethod("commands", 
                                                                "newCommand",
                                                                new ListElem().add("Xml.Request.getAttribute"));
                case WRITE_REQUEST:
                    // Writes are rejected for any object outside DOSettings.
                    throw new ObjectStoreException("SetAttribute not supported for >= MVP 7.4.1");                                                            
            }
            throw new ObjectStoreException("Unexpectedly reached end of getCommandForXmlTranslator() ");
        }

        // currently, nothing needs to be done here
        protected void loadBasicInformation(Element result, Element request) {            
        }
            
        protected void loadAttributeInformation(Element result, Element request) {                       
            Element resolvedAttribute = null;

            ElementIterator rootElements = request.iterator();
            while (rootElements.hasNext()) {
                try {                
                    String xmlvmName = rootElements.nextName();
                    // Every name in the request that resolves is added, not just the first;
                    // unresolved names are dropped without logging.
                    resolvedAttribute = _processXmlvm.findAttributeByName(device, xmlvmName, "R");
                    result.addChild("objName", resolvedAttribute.getChild("objName"));
                    result.addChild("attribName", resolvedAttribute.getChild("attribName"));                    
                    result.addChild("isXmlvm", new StringElem(xmlvmName));
                } catch (NoSuchElementException nsee) {};                
                
                // Advancing here, outside the try, means a name that fails to resolve is skipped
                // rather than stopping the loop.
                rootElements.next();
            }
            
        }
        
    }

}
