/*
 * Fetches info about one device variable. The first six characters of getName() are dropped, and
 * the rest is looked up in the argument package's "_getData" map. That string is passed to the
 * device's getVariableInfo method, whose reply is keyed by the same string.
 */
package device;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.ObjectStore;
import core.ObjectStoreException;

import util.ObjectModel;

public class GetDeviceVariableInfo extends LazyEvalElem {
  //***************************************************************************
  //
  //   eval
  //
  //***************************************************************************
  public Element eval(Element deviceReferenceArgPackage,
                      ListElem argPackage) throws ObjectStoreException {
    Element device = ObjectModel.getDevice(deviceReferenceArgPackage);
    String getName = getName();
    // "abcdefXyz" becomes "Xyz". A name shorter than six characters throws
    // StringIndexOutOfBoundsException.
    String variable = getName.substring(6);
    Element variableWrapper =
        deviceReferenceArgPackage.getChild("_getData");
    Element variableReferenceElement =
        variableWrapper.getChild(variable);
    String variableInfoString =
        variableReferenceElement.stringValue();
    Element returnElement =
        ObjectStore.callMethod(device, "getVariableInfo",
                   new ListElem().add(variableInfoString)).
        getChild(variableInfoString);
    return returnElement;
  }
}
