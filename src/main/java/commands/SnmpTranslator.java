/*
 * Converts between command objects and SnmpManagementData in both directions. translateCommand
 * maps the request name to a command type byte, records the column OID prefix of each attribute,
 * and adds each value in the form its type number needs. translateData renames the command to its
 * Snmp.Response form, copies the request's underscore attributes and response values, and sets
 * _Status and _ErrorOid. translateData reads the _command and _columns fields that
 * translateCommand sets, so the request must be translated first on the same instance.
 */
package commands;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import transport.ManagementData;

import transportImpl.SnmpManagementData;

public class SnmpTranslator implements Translator
{
    private Command _command;           // The client command
    private Vector _columns;            // Column OID prefixes; Used to match up table results

    /*
        Translates the SNMP Command and Values into SNMP API required form
        command = Command object to translate
        data = class created by the actual SNMP API
        returns the Data class filled out to the API's specifications
    */
    public ManagementData translateCommand(Command command, ManagementData data, Object param) throws Exception {
        _command = command;
        
        if ("Snmp.Request.Get".equals(_command.getCommand()))
            ((SnmpManagementData)data).setCommandType((byte) 0);
        else if ("Snmp.Request.GetNext".equals(_command.getCommand()))
            ((SnmpManagementData)data).setCommandType((byte) 1);
        else if ("Snmp.Request.Set".equals(_command.getCommand()))
            ((SnmpManagementData)data).setCommandType((byte) 3);  // SET
        else if ("Snmp.Request.Generic".equals(_command.getCommand()))
            ((SnmpManagementData)data).setCommandType((byte) 0);
        else
            throw new Exception("translateCommand: Invalid Snmp command " + _command.getCommand());    // command error

        // Rebuilt for every request, this list gets one prefix per attribute that passes the
        // prefix step below, in request order; translateData indexes it by response position.
        _columns = new Vector();

        Enumeration attrs = _command.getAttributes();
        while(attrs.hasMoreElements()) {
            String key = (String)attrs.nextElement();  // the attribute name
            Object o = (Object)_command.getAttribute(key); // the attribute value

            // Underscore names such as _oidRoot<n> and _encoding_<key> are read as settings and
            // never added to data.
            if(key.startsWith("_") == true)
                continue;
            else {
                try {
                int i = 0;
                try{
                    // Scans _oidRoot0, _oidRoot1 and so on until one is missing; the first root
                    // the key starts with becomes its column, and the stop exception ends the scan
                    // with no match.
                    while (true) {
                         Object pref = _command.getAttribute("_oidRoot"+i);
                         if (pref == null) {
                           Exception eAux = new Exception("stop");
                           throw eAux;
                         }                     
                         if (key.startsWith(pref.toString())) {
                           _columns.addElement(pref.toString());  
                           break;
                         }
                         i++;
                     }
                }    
                catch(Exception eAux) {
                    // Without a matching root, the column is the key up to its last dot, e.g.
                    // 1.3.6.1.2.1.2.2.1.2.5 gives 1.3.6.1.2.1.2.2.1.2; a key with no dot throws
                    // here, and the outer handler skips that attribute.
                    _columns.addElement(
                        key.substring(0,key.lastIndexOf('.'))); 
                }  

                // A type that is missing or not a number raises NumberFormatException, and the key
                // is then added without a value, as it is when an integer value fails to parse.
                Integer Itype =  new Integer((String)_command.getAttributeType(key));
            
                if(o instanceof String) {

                    // Types 1, 2, 3 and 7 carry integers parsed from the string, type 0 is encoded
                    // to bytes, 4 and 6 keep the string, 5 sends no value, and other types add
                    // nothing.
                    if(Itype.intValue() == 3 || Itype.intValue() == 1 
                        || Itype.intValue() == 2 || Itype.intValue() == 7) {
                        ((SnmpManagementData)data).addAttribute(key, 
                            new Integer((String)o), Itype.intValue());
                    }
                    else if(Itype.intValue() == 0) {
                        String sType = (String)_command.getAttribute("_encoding_"+key); 
                        // The charset is the _encoding_ entry for this key; getStringBytes falls
                        // back to the platform default when that name is unsupported.
                        byte []b  = getStringBytes((String)o,sType);
                        ((SnmpManagementData)data).addAttribute(key, b, Itype.intValue());
                    }
                    else if (Itype.intValue() == 6 || Itype.intValue() == 4) {
                        ((SnmpManagementData)data).addAttribute(key, o, Itype.intValue());
                    }
                    else if (Itype.intValue() == 5) {
                        ((SnmpManagementData)data).addAttribute(key, null, Itype.intValue());
                    }
                }
                else if(o instanceof byte[]) {
                    // Byte arrays are accepted only for type 0; any other kind of object adds the
                    // key alone.
                    if(Itype.intValue() == 0)
                        ((SnmpManagementData)data).addAttribute(key, o, Itype.intValue());
                }
                else  
                    ((SnmpManagementData)data).addAttribute(key);
                }  
                catch(NumberFormatException nfe) {
                    ((SnmpManagementData)data).addAttribute(key);
                }
                catch(StringIndexOutOfBoundsException sio) {
                }
            }
        }
        return data;
    }
    
    /*
        Translates the SNMP Response Data into Command for querying by the adaptor
        command = Command object to translate
        data = Class created by the actual SNMP API
        returns the Command object filled out with the data from the SNMP response
    */
    public Command translateData(Command command, ManagementData data, Object param) throws Exception {
    	boolean isError = false;
    	int ind = -1;
    	// getCommandName drops the first two dot-separated parts, so Snmp.Request.GetNext becomes
    	// Snmp.Response.GetNext.
    	command.setCommand("Snmp.Response." + getCommandName());

        if (data.getStatus().equals("RESPONSE COMPLETE") || data.getStatus().equals("RESPONSE PARTIAL")){
             command = addPrivateAttributes(command);
             int count = 0, i = 0;
             if (data.getStatus().equals("RESPONSE PARTIAL")){
             	// The error index is 1-based against the attribute list; an index outside 1..size
             	// sets isError, and then the last attribute is reported as the error OID instead.
             	ind = ((SnmpManagementData)data).getErrorIndex();      	
             	isError = ((ind < 1)||(ind > ((SnmpManagementData)data).getAttributeList().size()));
             	}
            	
            Enumeration attrs = ((SnmpManagementData)data).getAttributes();
            while(attrs.hasMoreElements()) {
                String key = (String)attrs.nextElement();
                // With ind 2, the second attribute (i 1) is marked; a later IN PROGRESS write can
                // replace PARTIAL.
                if(i + 1 == ind){
                	command.setAttribute("_Status", "PARTIAL");
                	command.setAttribute("_ErrorOid", key);
                }
                if ((isError == true) && !attrs.hasMoreElements()){
                	command.setAttribute("_Status", "PARTIAL");
                	command.setAttribute("_ErrorOid", key);   
                }         	
	            // _Table was copied from the request above. In table mode a value is kept only if
	            // it lies in the subtree of the column recorded at the same position, and count
	            // tracks how many were kept.
	            if(command.getAttribute("_Table") != null) {
	            	if(((SnmpManagementData)data).IsInOidSubtree((String)_columns.elementAt(i), key)==true){
                        command.setAttribute(key, ((SnmpManagementData)data).getValue(key));
                        count++;
                        command.setAttribute("_Status", "IN PROGRESS");
                    }
                }
                else
                    command.setAttribute(key, ((SnmpManagementData)data).getValue(key));
                i++;
            }
            // A non-table response becomes COMPLETE only for a RESPONSE COMPLETE status; for a
            // partial one the marks set above stay.
            if(command.getAttribute("_Table") == null && ind < 1 && !isError){
                command.setAttribute("_Status", "COMPLETE");
                return command;
            }
            // A table response with no value left in its columns is COMPLETE; otherwise the last
            // status written in the loop stands.
            if(command.getAttribute("_Table") != null && count == 0)
                command.setAttribute("_Status", "COMPLETE");
        }
        return command;
    }

    private String getCommandName() {
        try {
            String s = _command.getCommand();
            s = s.substring(s.indexOf('.')+1);
            s = s.substring(s.indexOf('.')+1);
            return new String(s);
        }
        catch (StringIndexOutOfBoundsException e) {
            return "";
        }
    }

    private Command addPrivateAttributes(Command command) {
        Enumeration attrs = _command.getAttributes();
        while(attrs.hasMoreElements()) {
            String key = (String)attrs.nextElement();  // the attribute name
            Object o = (Object)_command.getAttribute(key); // the attribute value
            if(key.startsWith("_") == true) {
                command.setAttribute(key, o);
            }
            else {
                continue;
            }
        }
        return command;
    }

       
    /**
     * Return the bytes for an input String using the given encoding.
     * 
     * @param value
     *              The String
     * @param encoding
     *              the encoding to use; the platform default is used if it is unsupported.
     * @return the bytes for the String
     */
    private byte[] getStringBytes(String value, String encoding) {
        try {
            return value.getBytes(encoding);
        } catch (UnsupportedEncodingException uee) {
            return value.getBytes();
        }
    }           
}
