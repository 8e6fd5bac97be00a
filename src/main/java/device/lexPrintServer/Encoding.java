package device.lexPrintServer;

import core.Element;
import core.ElementIterator;
import core.LazyEvalElem;
import core.ListElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import util.ObjectModel;

/**
 * Returns the most commonly supported encoding for a particular
 * object, based on the attached device
**/
public class Encoding extends LazyEvalElem {
  /**
   * One shared instance, returned as is whenever no device is connected.
   */
  private static StringElem _CP850 = new StringElem("Cp850"); // default encoding characteristic

  public Element eval(Element obj, ListElem args) throws ObjectStoreException {
    Element returnMe;
    
    Element device = ObjectModel.getDevice(obj);
    
    // encoding characteristic to look up
    String characteristic = this.getName();

    //use the encoding of the first connected device, if any
    ElementIterator iterator = device.getChild("connectedDevices").iterator();

    if(iterator.hasNext())
    {

      Element firstLink = iterator.next();
      String targetClass = firstLink.getChild("name").stringValue();

      // The first link's name is an object store class whose _encoding holds one entry per
      // characteristic, selected by this element's name.
      returnMe = ObjectStore.getObject(targetClass).getChild("_encoding").getChild(characteristic);
    }
    else
    {
      // With no connected devices, every characteristic gets Cp850.
      returnMe = _CP850;
    }

    return (returnMe);
  }
}
