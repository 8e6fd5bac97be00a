package commands;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

/**
 * The <i>Register Alert</i> operation registers the alert and calls a method used for
 * starting a thread that listens for autonomous messages (traps).
 */
public class RegisterAlert extends OperationElem {
    /**
     * This method starts listening for incoming traps and then calls the device's
     * command handler for the given type to register the alert. The default behavior
     * is that a listening thread be started unless a command gives instructions to
     * the contrary.
     * 
     * @param rt  Subsystem
     * @param el  An ordered list conforming to the List interface
     * 
     * @return The result of the command handler, or a <em>NullElem</em> instance if
     *    no handler exists
     * 
     * @see core.Element
     * @see core.ListElem
     * @see core.NullElem
     * @see core.ObjectStore
     */
    public Element eval(Element rt, ListElem el) {
        Element device = el.getChild(0);
        String type = el.getChild(1).stringValue();
        String registrar = el.getChild(2).stringValue();
        boolean noListener = false;
        try{
        	// The optional fourth element is removed from el, so the handler below never sees it.
        	// When it is absent, a listener is started.
        	noListener = el.removeChild(3).booleanValue();
        }catch(NoSuchElementException e){}
        if (!noListener){
	        // The default behavior is that a listening thread be started
	        // unless the command asks otherwise
	        try {
	            // A transport that is not ready is ignored, and registration still goes to the
	            // command handler.
	            ObjectStore.callMethod("transport", "startListening", new ListElem().add(device).add("commands.receiveAlert"));
	        } catch (NoSuchElementException e) {
	            // Transport wasn't ready
	        }
        }

        Element result = NullElem.getInstance();
        try {
            // The handler is looked up by type in _commandHandlers and receives el with "Register"
            // appended. A missing handler leaves NullElem.
            result = ObjectStore.callMethod(device.getChild("_commandHandlers"), type, el.add("Register"));
        } catch (NoSuchElementException e) {
            // No handler
        }
        return result;
    }
    
}
