package device;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;

import util.ObjectModel;

public class GetVariableInfo extends OperationElem {

    /**
     *  Returns the family-dependent information, with the current value
     * added, for each variable named.  Variables whose information cannot
     * be looked up are returned under "!" + name as not supported.
     */
    public Element eval(Element ths, ListElem args) {
        if ((args == null) || (args.getNumChildren() == 0)) {
            throw new NoSuchElementException("No variables specified.");
        }
        Element device = ObjectModel.getDevice(ths);
        Element returnValue = new MapElem();
        int i = 0;
        try {
            // The loop has no bound of its own. It ends only when getChild(i) runs past the last
            // argument and throws NoSuchElementException, which the outer catch swallows.
            for(;;i++) {
                String variableName = args.getChild(i).stringValue();
                Element familyInfo;
                try {
                    familyInfo = lookupFamilyDependentInformation(device, variableName);
                    returnValue.addChild(variableName, addCurrentValueToInfoBlock(device, variableName, familyInfo));
                } catch (ObjectStoreException ose) {
                    ObjectModel.logWithDevice(device, "device.variable.info", Severity.WARNING,
                                       "Unable to lookup family dependent information.", ose);
                    // Failures are keyed as "!" + name so they never overwrite a successful entry.
                    // All of them share the one static map below.
                    returnValue.addChild("!".concat(variableName), _SETTING_NOT_SUPPORTED);
                }
            }
        } catch(NoSuchElementException e) {
            // Okay.  Variable name list exhausted.
        }
        return returnValue;
    }

    /**
     * This single instance is added for every unsupported name, so changing it would change every
     * such result.
     */
    private static final Element _SETTING_NOT_SUPPORTED = new MapElem();
    static {
        _SETTING_NOT_SUPPORTED.addChild("errorFlags.invalidId", SettingConsts.YES_ELEM);
    }

    private Element addCurrentValueToInfoBlock(Element device, String variableName, Element info) {
        // _getVariable is asked for one name and returns a block keyed by that name. Only that
        // entry is used.
        Element returnValue = addToInfoBlock(
            device.getChild("_getVariable", new ListElem().add(variableName)).getChild(variableName),
            info
        );
        return returnValue;
    }

    /**
     * Adds the correct value to the current variable of the value block
     * given a GetVariable return.
     */
    public static Element addToInfoBlock(Element rs, Element valueBlock){
        try {
            String commandType = rs.getChild("commandType").stringValue();
            if(commandType.equals("RangeCombo")){
                Element value = rs.getChild("value");
                // For RangeCombo and Setting, a value found in the enumeration is replaced by its
                // index.
                value = convertToOffset(valueBlock, value);
                valueBlock.addChild("current", value);
                // An enumerated value, now its index, has a matching "<index>.value" child and so
                // is not a range. A value outside the enumeration is flagged as a range.
                if(valueBlock.hasChild(value +".value")){
                    valueBlock.getChild("variableInformation")
                        .addChild("rangeFlags.currentValueIsRange", SettingConsts.NO_ELEM);
                }else{
                    valueBlock.getChild("variableInformation")
                    .addChild("rangeFlags.currentValueIsRange", SettingConsts.YES_ELEM);
                }   
            }else if(commandType.equals("Setting")){
                Element value = rs.getChild("value");
                value = convertToOffset(valueBlock, value);
                valueBlock.addChild("current", value);
            }else{
                valueBlock.addChild("current", rs.getChild("value"));    
            }      
        } catch (ObjectStoreException ex) {
            // If the result has no commandType or value, the whole GetVariable result becomes the
            // current value.
            valueBlock.addChild("current", rs);
        }
        
        return valueBlock;
    }
    
    /**
     * Converts the given value to an offset from the enumeration element in
     * the valueBlock.
     */
    public static Element convertToOffset(Element valueBlock, Element value){ 
        Element returnVal = value;
        try{
            int offset;
            // This checks "0.value", "1.value" and so on until one matches. A missing index ends
            // the scan, so entries must be numbered without gaps from 0. A match at "2.value"
            // returns IntegerElem(2).
            for(offset = 0;
                value.isDataEqual(valueBlock.getChild(offset + ".value")) == false;
                ++offset){
                // continue.
            }
            returnVal = new IntegerElem(offset);
        }catch(NoSuchElementException e){
            // Note: The value was not in the enumeration but could be valid.
        }
        
        return returnVal;
    }
    
    /**
     *  Looks up family dependent information for a device.  The variable
     * name is split at the first '.' into a category and an element within
     * the device's _familyDependentInformation object.
     */
    public static Element lookupFamilyDependentInformation(Element device, String variableName) {
        // The name must contain '.', otherwise substring(0, -1) throws. For example,
        // "status.tray1.level" gives category "status" and element "tray1.level".
        String category = variableName.substring(0, variableName.indexOf('.'));
        String element = variableName.substring(variableName.indexOf('.')+1);
        return device.getChild("_familyDependentInformation").getChild(category).getChild(element);
    }
}
