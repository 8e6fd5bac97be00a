/*
 * Writes one indexed variable on the device, the counterpart of the indexed reader. The index is
 * parsed from the evaluated element's name and the value comes from the first parameter. An
 * optional memory check can refuse the write before setVariable is called.
 */
package device.lexPrintServer;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;

import util.ObjectModel;
import util.Variable;

public class IndexedAttributeWriter extends OperationElem {
    boolean _httpMemoryCheck = false;
    String _variable = null;
    
    public Element eval(Element objectModel, ListElem parameters) {
        Element device = ObjectModel.getDevice(objectModel);
        
        int linkIndex;
        
        try {
            // The element's name must parse as an integer index; a non-numeric name is logged and
            // turned into NoSuchElementException, so nothing is written.
            linkIndex = Integer.parseInt(objectModel.getName());
        } catch (Exception e) {
            // Oops! Can't get our index!
            ObjectModel.logWithDevice(device, "objectModel.write", Severity.ERROR,
                                      "Unable to find the appropriate object index.");
            throw new NoSuchElementException();
        }
        
        // With no parameter, NullElem is written as the value.
        Element value = NullElem.getInstance();
        
        try {
            value = parameters.getChild(0);
        } catch (NoSuchElementException e) {
            // We'll just take the default
        }
            
        String propertyName = Variable.createIndexedVariableName(linkIndex, _variable, 95);
        
        // The value's string length plus one must be strictly less than _bytesRemaining: with 10
        // bytes left, a 9-character value (9 + 1 >= 10) is refused, while an 8-character value
        // passes.
        if(_httpMemoryCheck) {
            int bytesLeft = device.getChild("configuration").getChild("httpSettings").getChild("_bytesRemaining").intValue();
            
            if (value.stringValue().length() + 1 >= bytesLeft) {
                ObjectModel.logWithDevice(device, "objectModel.write", Severity.ERROR,
                                          "There is not enough memory available to store HTTP link information.");
                throw new ObjectStoreException("Not enough memory available to store HTTP link information.");
            }
        }
        
        ObjectStore.callMethod(device, "setVariable", new ListElem().add(propertyName).add(value));
        return NullElem.getInstance();
    }

    /**
     * The arguments are the variable name and an optional second argument; only the exact string
     * httpMemoryCheck turns the memory check on.
     */
    public IndexedAttributeWriter(ListElem ctorArgs) {
        try {
            _variable = ctorArgs.getChild(0).stringValue();
            
            try {
                if("httpMemoryCheck".equals(ctorArgs.getChild(1).stringValue())) {
                    _httpMemoryCheck = true;
                }
            } catch (NoSuchElementException e) {
                // That's ok; our parameter is optional!
            }
        } catch (Exception e) {
            // assume an empty or invalid constructor argument list. ok to do nothing
        }
    }
        
}
