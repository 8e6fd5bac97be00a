/*
 * Turns a device's NPA ReadWriteVariables response into an Omvar response command, taking the
 * device and the response as the first two operands. Each variable in the response sits under
 * indexed keys such as "0.variableId" and "1.data". Every branch walks those indexes from 0 until
 * a lookup throws NoSuchElementException. Variable ids are mapped back to attributes through the
 * shared ProcessOmvar helper, so results are keyed by attribute name, and a leading "!" marks a
 * failed variable.
 */
package commands;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NonterminalElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

public class OmvarHandler extends OperationElem {

    ProcessOmvar _processOmvar = new ProcessOmvar();

    /* (non-Javadoc)
     * @see core.OperationElem#eval(core.Element, core.ListElem)
     */
    public Element eval(Element env, ListElem operands) {
        Element deviceC = operands.getChild(0);
        Element cmdC = operands.getChild(1);
        Element handlerData = null;
        
        // The _handlerData child is taken off the command before any branch runs. Only the bare
        // ReadWriteVariables branch reads it, using the indexed variableIds that OmvarProcessor
        // stores under this name.
        if (cmdC.hasChild("_handlerData")) {
            try {
                handlerData = cmdC.removeChild("_handlerData");
            } catch (ObjectStoreException ex) {
                // Ignore exception, handlerData will be null
            }
        }
        
        // Stays NullElem when the command string matches none of the three response names.
        Element ret = NullElem.getInstance();
        
        if ("Npa.Response.LexmarkExtension.ReadWriteVariables.Read".equals(cmdC.stringValue())
                || "Npa.Response.LexmarkExtension.ReadWriteVariables.ReadMultiple".equals(cmdC.stringValue())) {
           
            ret = ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Omvar.Response.Read"));
    
            int idx = 0;
            try {
                while (true) {
                    // A missing idx.variableId ends the loop, and a NoSuchElementException from
                    // the attribute lookup ends it too, dropping any later variables.
                    int id = cmdC.getChild(idx + ".variableId").intValue();
                    Element attribute = _processOmvar.findAttributeById(deviceC, id);
                    NonterminalElem omvarMap = null;
                    try {
                        // Example: with 0.variableId=12 and 0.data present, and 1.variableId=13
                        // without data, only variable 12 is merged into ret; then idx 2 has no
                        // variableId and the loop stops.
                        omvarMap = (NonterminalElem)_processOmvar.dataToOmvarFormat(deviceC, attribute, cmdC.getChild(idx + ".data"));
                        ret.addChildren(omvarMap);
                    } catch (NoSuchElementException ex) {
                        //no data element, this is OK.  just ignore it
                    }
                    idx++;
                }
            } catch (NoSuchElementException ex) {
                // Ran off the end of the variables.  Fall through.
            }
        } else if ("Npa.Response.LexmarkExtension.ReadWriteVariables.Write".equals(cmdC.stringValue())) {
            ret = ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Omvar.Response.Write"));

            int idx = 0;
            try {
                while (true) {
                    int id = cmdC.getChild(idx + ".variableId").intValue();
                    Element attribute = _processOmvar.findAttributeById(deviceC, id);
                    String name = attribute.getChild("name").stringValue();
                    // An absent returnCode counts as success and gives a name child with a null
                    // value; any other code yields a "!name" child holding the processed failure.
                    String returnCode = "Success";
                    try {
                        returnCode = cmdC.getChild(idx + ".returnCode").stringValue();
                    } catch (NoSuchElementException ex) {
                        // this is ok for the Success case, just ignore it
                    }
                    if (returnCode.equals("Success")) {
                        ret.addChild(name, NullElem.getInstance());
                    } else {
                        Element failure = _processOmvar.processReturnCode(returnCode);
                        ret.addChild("!" + name, failure);
                    }
                    idx++;
                }
            } catch (NoSuchElementException ex) {
                // Ran off the end of the variables.  Fall through.
            }

        } else if ("Npa.Response.LexmarkExtension.ReadWriteVariables".equals(cmdC.stringValue())) {
            // A bare ReadWriteVariables response carries no per-variable results, so every
            // variable recorded in handlerData is reported under "!name" with the invalid-id code.
            ret = ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Omvar.Response.Read"));

            int idx = 0;
            try {
                while (true) {
                    int id = handlerData.getChild(idx + ".variableId").intValue();
                    Element attribute = _processOmvar.findAttributeById(deviceC, id);
                    String name = attribute.getChild("name").stringValue();
                    ret.addChild("!" + name, ProcessOmvar._INVALID_ID_RC); 
                    idx++;
                }
            } catch (NoSuchElementException ex) {
                // Ran off the end of the variables.  Fall through.
            }
        }
         
        return ret;
    }

}
