package device.lexPrintServer;

import commands.Command;

import core.Element;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;

import util.ObjectModel;

/* 
 * Looks up the family ID for the given device. The device's Model ID is read with a
 * Navm.Request.Read command and combined with the manufacturer value, which makes up
 * the upper 16 bits of the familyId. If the Model ID cannot be read, 0xFFFF is used
 * in its place. The result is stored as the familyId child of the evaluated element.
 */
public class LookUpFamilyId extends LazyEvalElem {
    /*
     * manufacturerValue defines the upper 16 bits of the familyId - the
     * manufacturer value.
     */
    private int _manufacturerValue = 0xFF00;
    
    public Element eval( Element deviceObjModel, ListElem parameters ) {
        Element objModel = ObjectModel.getDevice( deviceObjModel );
        Element familyIdElem = NullElem.getInstance();
        
        // Only NoSuchElementException falls back to the dummy value. Other exceptions propagate
        // and nothing is stored.
        try {    
            Command command = (Command) ObjectStore.callMethod("commands",
                "newCommand", new ListElem().add("Navm.Request.Read"));
            command.setAttribute((String) "Model ID", (Element) null);
            
            Element response = ObjectStore.callMethod("commands",
                "sendCommand", new ListElem().add(objModel).add((Element) command));        
            int modelId = response.getChild("Model ID").getChild("value").intValue(); 
            
            // The manufacturer value fills the upper 16 bits. For example, 0xFF00 << 16 =
            // 0xFF000000, and with a model ID of 0x12 the result is 0xFF000012, which is negative
            // as a Java int. A model ID above 0xFFFF would overwrite bits of the manufacturer
            // half.
            familyIdElem = new IntegerElem((_manufacturerValue << 16) | modelId); 
        } catch(NoSuchElementException e) {
            // Assign a dummy familyId since we can't get all of the information at this time
            familyIdElem = new IntegerElem((_manufacturerValue << 16) | 0xFFFF); 
        }
        
        // Always stored as "familyId", regardless of this element's name.
        deviceObjModel.addChild("familyId", familyIdElem); 
    
        return deviceObjModel.getChild("familyId");
    }
}
