package device.lexPrintServer;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import util.ObjectModel;

// Sets an IP information variable. If the value differs from the current
// one, the IP transport protocol is disabled first, then the new value is
// written and, if requested, the device is reset.
public class SetIpInformation extends OperationElem  { 

  String _variable = null; 
  boolean _reset = true; 

  /**
   * Argument 0 is the new value. An optional argument 1 overrides the reset default of true.
   */
  public Element eval(Element self, ListElem a) { 
    Element device = ObjectModel.getDevice(self);
    String value = a.getChild(0).stringValue();
    int i = 0;
    
    // get the reset flag if passed, otherwise just use the default value 
    boolean reset = _reset;
    try {
      reset = a.getChild(1).booleanValue(); 
    } catch (NoSuchElementException e) { }
   
   // Check to see if the value has changed or not 
    Element retVal = ObjectStore.callMethod
                      (device, "getVariable", 
                       new ListElem().add(_variable));
    String current = null; 
    try { 
      current = retVal.getChild(_variable).stringValue(); 
    } catch (NoSuchElementException e) { }
    // A null current value also raises NullPointerException here, so an unread value is treated as
    // changed. An equal value skips the disable, the write and the reset.
    try { 
      if (!current.equals(value)) { 
        throw new NullPointerException(); 
      }
    } catch (NullPointerException npe) {  
      // the IP information changed (or is unknown), so turn off the protocol 
      // so that we can set the information that we want to set
      if (!ProtocolStateChange.disableTransportProtocol(device, "IP")) {
        // The write is never attempted while the IP protocol is still enabled.
        throw new ObjectStoreException("Unable to disable the IP transport protocol. " +
                                       "Therefore, we could not write the new IP information.");
      }
      ObjectStore.callMethod
           (device, "setVariable",
            new ListElem().add( _variable ).add( value ));
      
      // get a reset if necessary
      if (reset) { 
        // Only the lookup matters here; its result is not used.
        device.getChild("reset");
      }
    } 
    
    return NullElem.getInstance();
  }

  // the first argument names the variable to write
  public SetIpInformation(ListElem a) { 
    // If no argument is given, _variable stays null.
    try { 
      _variable = a.getChild(0).stringValue();
    } catch (Exception e) {}
  }
}
