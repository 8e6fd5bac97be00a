/*
 * Builds an NPA ReadWriteVariables request from an Omvar read or write command, taking the device
 * and the Omvar command as the first two operands. Each named child of the command is resolved to
 * a device attribute through ProcessOmvar. Its id is written under a dense index key such as
 * "0.variableId", both in the request and in a _handlerData map, using the same keys OmvarHandler
 * reads from _handlerData. Variables that cannot be resolved are skipped without using up an
 * index, and any other command string returns NullElem.
 */
package commands;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;
import logging.log;

public class OmvarProcessor extends OperationElem {

    ProcessOmvar _processOmvar = new ProcessOmvar();

    /* (non-Javadoc)
     * @see core.OperationElem#eval(core.Element, core.ListElem)
     */
    public Element eval(Element env, ListElem operands) {
        Element deviceC = operands.getChild(0);
        Element cmdC = operands.getChild(1);
        operands.getChild(2).stringValue();
        Element ret = NullElem.getInstance();
        // A read becomes ReadMultiple when more than one non-underscore child is present, and each
        // variable only needs to be readable ("R").
        if ("Omvar.Request.Read".equals(cmdC.stringValue())) {
            if (isMultiRequest(cmdC)) {
                ret = ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Npa.Request.LexmarkExtension.ReadWriteVariables.ReadMultiple"));
            } else {
                ret = ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Npa.Request.LexmarkExtension.ReadWriteVariables.Read"));
            }
            
            int count = 0;
            Element handlerData = new MapElem(); // to be set as handler data after command is built
            ret.addChild("_handlerData", handlerData);
            
            ElementIterator iter = cmdC.iterator();
            while (iter.hasNext()) {
                try {
                    String name = iter.nextName();
                    Element attribute = _processOmvar.findAttributeByName(deviceC, name, "R");
                    ret.addChild(count + ".variableId", attribute.getChild("id"));
                    handlerData.addChild(count + ".variableId", attribute.getChild("id"));
                    // count rises only after a successful lookup, so skipped names leave no gaps:
                    // children x, unknown, y produce indexes 0 and 1.
                    count++;
                } catch (NoSuchElementException ex) {
                    // don't process the variable -- ignore it
                }
                // The advance sits outside the try so the iterator moves on even when the lookup
                // fails; otherwise the loop would never end.
                iter.next();
            }
        } else if ("Omvar.Request.Write".equals(cmdC.stringValue())) {
            // A write accepts a single variable only; more than one non-underscore child fails the
            // whole call.
            if (isMultiRequest(cmdC)) {
                String errMsg = "Multiple OMVar commands are not supported yet.";
                log.write("commands", Severity.ERROR, errMsg);
                throw new ObjectStoreException(errMsg);
            }
            
            ret = ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Npa.Request.LexmarkExtension.ReadWriteVariables.Write"));
            
            int count = 0;
            Element handlerData = new MapElem(); // to be set as handler data after command is built
            ret.addChild("_handlerData", handlerData);
            
            ElementIterator iter = cmdC.iterator();
            while (iter.hasNext()) {
                try {
                    String name = iter.nextName();
                    // The value is fetched before the underscore check so every pass advances the
                    // iterator.
                    Element value = iter.next();
                    
                    // Underscore names carry metadata such as "_info_<name>", which is looked up
                    // for its own variable instead of being written.
                    if (!name.startsWith("_")) {
                        Element info = null;
                        Element attribute = null;
                        
                        try {
                            attribute = _processOmvar.findAttributeByName(deviceC, name, "W");
                        } catch (NoSuchElementException ex) {
                            log.write("commands", Severity.WARNING, "Variable " + name + " is unknown or not writeable...omitted from write request.", ex);
                            // Rethrowing lands in the outer catch, which drops this variable after
                            // the warning.
                            throw ex;
                        }
                        
                        try {
                            info = cmdC.getChild("_info_" + name);
                        } catch (NoSuchElementException ex) {
                            // Ignore exception.  Don't need info element.
                        }
                        Element data = _processOmvar.omvarFormatToData(deviceC, attribute, info, value); 
                        // The request gets both the id and the converted data at the same index,
                        // while handlerData keeps only the id.
                        ret.addChild(count + ".variableId", attribute.getChild("id"));
                        ret.addChild(count + ".data", data);
                        handlerData.addChild(count + ".variableId", attribute.getChild("id"));
                        count++;
                    }
                } catch (NoSuchElementException ex) {
                    // don't process the variable -- ignore it
                }
            }
            
        }
        
        return ret;
    }

    /**
     * Counts children whose names do not start with "_" and stops at the second. For "_info_x",
     * "x", "y" the count reaches 2 at y and the method returns true.
     */
    private boolean isMultiRequest(Element cmdC) {
        boolean ret = false;
        int count = 0;
        ElementIterator iter = cmdC.iterator();
        while (iter.hasNext()) {
            if (!iter.nextName().startsWith("_")) {
                count++;  // count should ignore components whose names start with '_'
            }
            
            if (count > 1) {
                ret = true;
                break;
            }
            iter.next();
        }
        return ret;
    }

}
