/*
 * Reads one indexed variable of the device. The evaluated element's own name gives the index,
 * which is combined with the configured variable name into a property name; the device's
 * getVariable method is then called with that name and the matching child of its result is
 * returned.
 */
package device.lexPrintServer;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;

import logging.Severity;

import util.ObjectModel;
import util.Variable;

public class IndexedAttributeRequestor extends LazyEvalElem {
    String _variable = null;

    public Element eval(Element objectModel, ListElem parameters) {
        Element device = ObjectModel.getDevice(objectModel);
        
        int linkIndex;
        
        // The element's name must be a decimal integer; otherwise the failure is logged against
        // the device and NoSuchElementException is thrown.
        try {
            linkIndex = Integer.parseInt(objectModel.getName());
        } catch (Exception e) {
            // Oops! Can't get our index!
            ObjectModel.logWithDevice(device, "objectModel.read", Severity.ERROR,
                                      "Unable to find the appropriate object index.");
            throw new NoSuchElementException();
        }

        String propertyName = Variable.createIndexedVariableName(linkIndex, _variable, 95);

        Element var = ObjectStore.callMethod(device, "getVariable", new ListElem().add(propertyName));
            
        return var.getChild(propertyName);
    }

    /**
     * The first constructor argument names the variable; if it is missing, _variable stays null.
     */
    public IndexedAttributeRequestor(ListElem ctorArgs) {
        try {
            _variable = ctorArgs.getChild(0).stringValue();
        } catch (Exception e) {
            // assume an empty or invalid constructor argument list. ok to do nothing
        }
    }
}
