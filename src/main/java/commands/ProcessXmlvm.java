package commands;

import core.Element;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;

import device.SettingConsts;

import util.Debug;

/**
 * The <i>Xmlvm</i> module processes several different types of requests and
 * responses.
 */
class ProcessXmlvm {

    /** Indicates that its target attribute can be read */
    public final static String IS_READABLE = "R",
            /** Indicates that its target attribute can be written */
            IS_WRITEABLE = "W",
            /** Indicates that its target attribute is a Numeric type */
            IS_INTEGER = "N",
            /** Indicates that its target attribute is a String type */
            IS_STRING = "S";

    /**
     * Indicates that its target attribute is a string setting.
     */
    public final static String IS_STRINGSETTING = "X",
            /** Indicates that its target attribute is a setting */
            IS_SETTING = "Y";
    /**
     * Type strings can combine several one-letter flags, so each flag is tested by substring and
     * never by equality.
     */
    public final static String IS_RANGECOMBO = "Z";

    /**
     * This is the ObjectStore attribute holding the map of entries keyed by attribute name, each
     * with a "type" flag string.
     */
    private static String XML_MAP_NAME = "XmlVmMap";
    
    /**
     * This method checks if the target attribute is a Numeric type.
     * 
     * @param s  A String indicating the type of the target attribute
     * 
     * @return A boolean indicating whether the target attribute is a Numeric type
     */
    public static final boolean isXmlvmInteger(String s) {
        // The match is by substring, so a type such as "RWN" counts as Numeric. A null argument
        // throws NullPointerException.
        return s.indexOf("N")>=0;
    }
    
    /**
     * This method checks if the target attribute is a String type.
     * 
     * @param s  A String indicating the type of the target attribute
     * 
     * @return A boolean indicating whether the target attribute is a String type
     */
    public static final boolean isXmlvmString(String s) {
        return s.indexOf("S")>=0;
    }
    
    /**
     * This method creates a response to be sent back to the user.
     * 
     * @param device  Device
     * @param command Command
     * 
     * @return A new Data element
     */
    public Element dataToXmlvmFormat(Element device, Element command){
        Element data = command.getChild("data");
        Element result = new MapElem();
        // commandType falls back to STRING_ELEM when the map lookup fails, so building the
        // response does not fail on an unknown attribute.
        result.addChild("commandType" , getCommandType(command));
        result.addChild("value", data);
        return result;
    }
    
    /**
     * This method looks up the attribute with the given name in the
     * <em>XmlVmMap</em> and returns its entry if the entry's <tt>type</tt>
     * contains the requested type flag.
     * 
     * @param device  Device
     * @param id  A String indicating the name of the element of interest
     * @param type  A String indicating the type flag the element must have
     * 
     * @exception NoSuchElementException  Thrown if the name is not found in the
     *         <em>XmlVmMap</em> or the entry does not have the requested type
     */
    public Element findAttributeByName(Element device, 
            String id, String type) throws NoSuchElementException {
        Element mapList = ObjectStore.getAttribute(XML_MAP_NAME);
        Element entry = (Element)mapList.getChild(id);
        // Any entry whose type contains the flag qualifies, so a type of "RW" passes both
        // IS_READABLE and IS_WRITEABLE lookups.
        if (entry.getChild("type").stringValue().indexOf(type)>=0)
            return entry;
        throw new NoSuchElementException("findAttributeByName() not valid type " + type);
    }
    
    /**
     * This method determines if the method to be executed is a read - a
     * <em>callMethod</em> operation calling getvalue, or a <em>getAttribute</em>
     * operation - or a write - a <em>callMethod</em> operation calling setvalue, or a
     * <em>setAttribute</em> operation. All other cases throw an exception.
     * 
     * @param command  Command
     * 
     * @return A boolean indicating whether the method to be executed is a read
     * 
     * @exception ObjectStoreException  Thrown if the method to be executed
     *         is neither a read nor a write
     */
    public boolean isRead(CommandElem command){
        String methodName = (String)command.getAttribute("methodName");
        // A callMethod whose method is neither getvalue nor setvalue falls through to the
        // exception, as does any other methodName.
        if ("callMethod".equals(methodName)){
            String method = (String)command.getAttribute("method");
            if ("getvalue".equals(method)) 
                return true;
            if ("setvalue".equals(method)) 
                return false;
        }
        else if ("getAttribute".equals(methodName))
            return true;
        else if ("setAttribute".equals(methodName))
            return false;
        throw new ObjectStoreException("Illegal condition in ProcessXmlvm->isRead(). methodName="+methodName);
    }
    
    /**
     * This method determines the attribute type of the command. If the
     * command's attribute type is a Settings type, a SETTING_ELEM element is
     * returned. If the attribute type is a Range Combo, a RANGE_COMBO_ELEM
     * element is returned. Otherwise, or if the type cannot be resolved, a
     * STRING_ELEM element is returned.
     * 
     * @param command command to be executed
     * 
     * @return Attribute type of command
     * 
     * @see core.Element
     */
    private Element getCommandType(Element command){
        try{
            String xmlvm = command.getChild("isXmlvm").stringValue();
            String type = ObjectStore.getAttribute(XML_MAP_NAME)
                .getChild(xmlvm).getChild("type").stringValue();
            
            // Y is checked before Z, so a type holding both resolves to SETTING_ELEM.
            // IS_STRINGSETTING ("X") alone does not match here and ends up as STRING_ELEM.
            if (type.indexOf(IS_SETTING)>=0)
                return SettingConsts.SETTING_ELEM;
            
            if (type.indexOf(IS_RANGECOMBO)>=0)
                    return SettingConsts.RANGE_COMBO_ELEM;
            
            return SettingConsts.STRING_ELEM;
        }
        catch(NoSuchElementException e){
            // A missing isXmlvm child or map entry is only traced, and the command is treated as a
            // string.
            Debug.TRACE("Could not resolve command type");
            Debug.DUMP(e);
        	return SettingConsts.STRING_ELEM;
        }
    }
    
}
