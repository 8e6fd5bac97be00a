/*
 * Reads one device variable and can post-process it. The "_getData" map in the argument package
 * turns getName() into a variable name for the device's getVariable method. Constructor arguments
 * choose "decodeString" or "addInteger" handling. Language variables on LexNpaPrinter devices also
 * set the device's display encoding from the value read.
 */
package device;

import core.Element;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import util.Format;
import util.ObjectModel;

public class GetDeviceVariable extends LazyEvalElem {
  //****************************************************************************
  //
  //   eval
  //
  //****************************************************************************
  public Element eval(Element deviceReferenceArgPackage,
                      ListElem argPackage) throws ObjectStoreException {
    Element device = ObjectModel.getDevice(deviceReferenceArgPackage);
    String getName = getName();
    Element variable = deviceReferenceArgPackage.getChild("_getData").
                           getChild(getName);
    String getVariable = variable.stringValue();
    // The reply is keyed by the variable name, so the entry under that name is taken out.
    Element returnElement =
        ObjectStore.callMethod(device, "getVariable",
                   new ListElem().add(getVariable)).
        getChild(getVariable);

    try {
      // With no constructor arguments _additionalParsing is null, and with "addInteger" but no
      // second argument _data is null. In both cases the NullPointerException is swallowed and the
      // raw value is returned.
      if(_additionalParsing.equals("decodeString")) {
        returnElement =
            new StringElem(Format.decodeString(returnElement.stringValue()));

      } else if(_additionalParsing.equals("addInteger")) {
        // Adds the constructor's number to the value read, so data 10 and a value of 5 give 15.
        returnElement =
            new IntegerElem(_data.intValue() + returnElement.intValue());
      }
    } catch(NullPointerException npe) {
      // Do nothing.
    }

    if(getName.endsWith("Language")) {
      if(ObjectStore.instanceOf(device, "LexNpaPrinter")) {
        ObjectModel.setDeviceEncodings(device, "display", returnElement.stringValue());  
      }
    }

    return returnElement;
  }


  //****************************************************************************
  //
  //   Instance variables
  //
  //****************************************************************************
  private String _additionalParsing = null;
  private Element _data = null;


  //****************************************************************************
  //
  //   Constructor
  //
  //****************************************************************************
  public GetDeviceVariable(ListElem argPackage) {
    try {
      _additionalParsing = argPackage.getChild(0).stringValue();

      try {
        _data = argPackage.getChild(1);
      } catch(NoSuchElementException nsee) {
        // Do nothing
      }
    } catch(NoSuchElementException nsee) {
      // Do nothing
    }
  }
}
